import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 存档
 */
public final class SaveData {
    /**
     * schedule数值
     */
    int level;
    /**
     * 存档tab名称
     */
    String type;
    /**
     * 存档名称
     */
    String title;

    boolean loaded;
    String note = "";
    long minTime = Long.MAX_VALUE;
    long maxTime;
    /**
     * 解析时传入的索引
     */
    int index;
    /**
     * 记录缓存，每条记录为 3 个字段
     */
    Vector rows;

    /**
     * 最大记录条数
     */
    private int maxRecords = 22;

    /**
     * 解析存档数据
     *
     * @param saveInfo 存档二进制数据
     * @param index    解析时传入的索引
     * @return 存档：成功、失败
     * @throws UnsupportedEncodingException 编码格式不支持
     */
    public final boolean parse(byte[] saveInfo, int index) throws UnsupportedEncodingException {
        this.index = index;
        rows = new Vector();
        String[] cols = null;
        int offset = 0;
        int fieldIndex = 0;
        for (int i = 0; i < saveInfo.length; i++) {
            if (saveInfo[i] == 0) {
                byte[] b = new byte[i - offset];
                System.arraycopy(saveInfo, offset, b, 0, b.length);
                // 字节转换为字符串
                String str = new String(b, "UTF-8");
                if (fieldIndex >= 4) {

                    // 每 3 个字段为一条记录
                    if (fieldIndex % 3 == 0) {
                        if (cols != null) {
                            rows.addElement(cols);
                        }
                        cols = new String[3];
                    }

                    cols[fieldIndex % 3] = str;
                    if (fieldIndex % 3 == 0) {
                        // 记录的第一列为时间
                        long val = Long.parseLong(cols[0]);
                        if (val > maxTime) {
                            maxTime = val;
                        }
                        if (val < minTime) {
                            minTime = val;
                        }
                    }
                } else if (fieldIndex == 0) {
                    type = str;
                } else if (fieldIndex == 1) {
                    title = str;
                } else if (fieldIndex == 2) {
                    // schedule int类型
                    this.level = Integer.parseInt(str);
                } else if (fieldIndex == 3) {
                    note = str;
                    fieldIndex = 5;
                }

                offset = i + 1;
                fieldIndex++;
            }
        }

        if (cols != null) {
            rows.addElement(cols);
        }

        if (rows.size() >= maxRecords) {
            // 数量太多了，删除最原始的一条
            rows.removeElementAt(0);
        }
        loaded = true;
        return true;
    }

    /**
     * 转换为byte
     *
     * @return 存档数据
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = null;
        try {
            // 输出流
            baos = new ByteArrayOutputStream();
            // 写入存档tab名称  结束符'\0'
            baos.write(type.getBytes("UTF-8"));
            baos.write(0);
            // 写入存档名称 结束符'\0'
            baos.write(title.getBytes("UTF-8"));
            baos.write(0);
            // 写入schedule数值 结束符'\0'
            baos.write(String.valueOf(level).getBytes("UTF-8"));
            baos.write(0);
            // 写入note 结束符'\0'
            baos.write(note.getBytes("UTF-8"));
            baos.write(0);
            // 写入其他数据 结束符'\0'
            for (int i = 0; i < rows.size(); i++) {
                String[] arr = (String[]) rows.elementAt(i);
                for (int k = 0; k < arr.length; k++) {
                    baos.write(arr[k].getBytes("UTF-8"));
                    baos.write(0);
                }
            }

            // 写入结束：返回整个数据
            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }

            } catch (IOException e2) {
            }
        }
        return null;
    }
}
