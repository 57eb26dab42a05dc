import javax.microedition.lcdui.Image;

public final class ImageBlock {
    // 数据
    byte[] entries;
    // 由 (expresionData[offset] & 0x10) >= 16 来决定
    boolean hasAlpha;
    byte entryCount;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    byte[] buffer;
    int dataLength;
    boolean flagE;
    boolean flagF;
    boolean flagG;
    boolean flagH;
    boolean flagI;
    Image image;

    public ImageBlock(byte[] expresionData, int offset, int size, int resourceIndex) {
        this.buffer = new byte[4];
        // 低4位 + 1 的值
        // 如:值为 10 则 entryCount = 11
        this.entryCount = (byte) ((expresionData[offset] & 15) + 1);
        this.hasAlpha = (expresionData[offset] & 16) >= 16;
        // entries的长度
        this.entries = new byte[20 * this.entryCount];

        System.arraycopy(expresionData, offset + 2, this.entries, 0, 20 * this.entryCount);

        byte[] imageData;
        if (MapScreen.chapterIndex > -1 && resourceIndex != -1) {
            System.out.println(new StringBuffer().append("index  ").append(resourceIndex).append("   ")
                    .append(MapScreen.animSteps[MapScreen.chapterIndex][resourceIndex]).toString());
            if (MapScreen.animSteps[MapScreen.chapterIndex][resourceIndex] > 0) {
                System.arraycopy((imageData = MapScreen
                                .loadResource(new StringBuffer().append("/d/").append(resourceIndex).append(".tij")
                                        .append(MapScreen.animSteps[MapScreen.chapterIndex][resourceIndex]).toString())), 0,
                        expresionData, 20 * this.entryCount + offset + 2 + 41, imageData.length);
            }
        }
        this.image = Image.createImage(expresionData, 20 * this.entryCount + offset + 2,
                size - (20 * this.entryCount + 2));
    }
}
