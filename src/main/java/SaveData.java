/*
 * Holds one conversation record, parsed from and written back to a list of zero-terminated UTF-8
 * fields. The fields are sender id, sender name, unread count and a note, followed by rows of
 * three fields each whose first field is a numeric time. parse fills the fields and the rows
 * Vector and tracks the earliest and latest time. toBytes writes the same layout, so its output
 * can be parsed again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 一个私信会话（与一位发信人的往来消息）
 */
public final class SaveData {
    /**
     * 未读条数
     */
    int unreadCount;
    /**
     * 发信人 id
     */
    String senderId;
    /**
     * 发信人名字
     */
    String senderName;

    boolean loaded;
    String note = "";
    /**
     * These start values make the first parsed time both the minimum and the maximum. parse never
     * resets them, so repeated calls keep the extremes from earlier data.
     */
    long minTime = Long.MAX_VALUE;
    long maxTime;
    /**
     * 会话所在的记录号
     */
    int recordId;
    /**
     * 记录缓存，每条记录为 3 个字段
     */
    Vector rows;

    /**
     * 最大记录条数
     */
    private int maxRecords = 22;

    /**
     * 解析会话记录
     *
     * @param data     会话记录的二进制数据
     * @param recordId 会话所在的记录号
     * @return 解析成功与否
     * @throws UnsupportedEncodingException 编码格式不支持
     */
    public final boolean parse(byte[] data, int recordId) throws UnsupportedEncodingException {
        this.recordId = recordId;
        rows = new Vector();
        String[] row = null;
        int offset = 0;
        int fieldIndex = 0;
        // Each 0 byte ends a field, and bytes after the last 0 are never read. After the note,
        // fieldIndex jumps to 6, so row fields run 6,7,8 then 9,10,11, and fieldIndex % 3 gives
        // the column.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                byte[] fieldBytes = new byte[i - offset];
                System.arraycopy(data, offset, fieldBytes, 0, fieldBytes.length);
                // 字节转换为字符串
                String field = new String(fieldBytes, "UTF-8");
                if (fieldIndex >= 4) {

                    // 每 3 个字段为一条记录
                    if (fieldIndex % 3 == 0) {
                        if (row != null) {
                            rows.addElement(row);
                        }
                        row = new String[3];
                    }

                    row[fieldIndex % 3] = field;
                    if (fieldIndex % 3 == 0) {
                        // 记录的第一列为时间
                        long time = Long.parseLong(row[0]);
                        if (time > maxTime) {
                            maxTime = time;
                        }
                        if (time < minTime) {
                            minTime = time;
                        }
                    }
                } else if (fieldIndex == 0) {
                    senderId = field;
                } else if (fieldIndex == 1) {
                    senderName = field;
                } else if (fieldIndex == 2) {
                    // 未读条数 int类型
                    this.unreadCount = Integer.parseInt(field);
                } else if (fieldIndex == 3) {
                    note = field;
                    fieldIndex = 5;
                }

                offset = i + 1;
                fieldIndex++;
            }
        }

        if (row != null) {
            rows.addElement(row);
        }

        // Only one row is dropped, so 22 rows leave 21 and 30 leave 29. The dropped row's time
        // still counts in minTime and maxTime.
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
     * @return 会话记录数据
     */
    public final byte[] toBytes() {
        // Each value is followed by a 0 byte, matching the separators parse splits on. Any
        // exception, such as one from a null field, is printed and null is returned. The stream is
        // closed in the finally block either way.
        ByteArrayOutputStream baos = null;
        try {
            // 输出流
            baos = new ByteArrayOutputStream();
            // 写入发信人 id  结束符'\0'
            baos.write(senderId.getBytes("UTF-8"));
            baos.write(0);
            // 写入发信人名字 结束符'\0'
            baos.write(senderName.getBytes("UTF-8"));
            baos.write(0);
            // 写入未读条数 结束符'\0'
            baos.write(String.valueOf(unreadCount).getBytes("UTF-8"));
            baos.write(0);
            // 写入note 结束符'\0'
            baos.write(note.getBytes("UTF-8"));
            baos.write(0);
            // 写入其他数据 结束符'\0'
            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[]) rows.elementAt(i);
                for (int k = 0; k < row.length; k++) {
                    baos.write(row[k].getBytes("UTF-8"));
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
