/*
 * Builds a tile block from a slice of a resource buffer. A header byte gives the entry count and
 * an animation flag, then come 20 bytes per entry of frame table, and the rest of the slice is
 * decoded as the tile image. When a chapter is active, a variant file may first be copied over
 * part of the image bytes in data.
 */
import javax.microedition.lcdui.Image;

public final class ImageBlock {
    // 数据
    byte[] frameTable;
    // 由 (data[offset] & 0x10) >= 16 来决定
    boolean fastAnim;
    byte entryCount;
    boolean joinTop;
    boolean joinLeft;
    boolean joinRight;
    byte[] quarterFrames;
    int frame;
    boolean joinBottom;
    boolean joinTopLeft;
    boolean joinTopRight;
    boolean joinBottomLeft;
    boolean joinBottomRight;
    Image image;

    public ImageBlock(byte[] data, int offset, int size, int resourceIndex) {
        this.quarterFrames = new byte[4];
        // 低4位 + 1 的值
        // 如:值为 10 则 entryCount = 11
        this.entryCount = (byte) ((data[offset] & 15) + 1);
        // Bit 4 of the header. Example: header 0x13 gives 4 entries, an 80-byte table and fastAnim
        // true.
        this.fastAnim = (data[offset] & 16) >= 16;
        // entries的长度
        this.frameTable = new byte[20 * this.entryCount];

        // The table starts two bytes in, so byte offset+1 is not read here.
        System.arraycopy(data, offset + 2, this.frameTable, 0, 20 * this.entryCount);

        byte[] imageData;
        if (MapScreen.chapterIndex > -1 && resourceIndex != -1) {
            System.out.println(new StringBuffer().append("index  ").append(resourceIndex).append("   ")
                    .append(MapScreen.tileVariants[MapScreen.chapterIndex][resourceIndex]).toString());
            if (MapScreen.tileVariants[MapScreen.chapterIndex][resourceIndex] > 0) {
                // The variant bytes overwrite data in place, starting 41 bytes into the image
                // part, before createImage decodes it.
                System.arraycopy((imageData = MapScreen
                                .loadResource(new StringBuffer().append("/d/").append(resourceIndex).append(".tij")
                                        .append(MapScreen.tileVariants[MapScreen.chapterIndex][resourceIndex]).toString())), 0,
                        data, 20 * this.entryCount + offset + 2 + 41, imageData.length);
            }
        }
        // The length is size minus the two header bytes and the table.
        this.image = Image.createImage(data, 20 * this.entryCount + offset + 2,
                size - (20 * this.entryCount + 2));
    }
}
