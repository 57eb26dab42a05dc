import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one or more web pages (the UA probe, a wap recharge page) in its own thread.
 * Each line of a reply is queued as an event; the loading bar is cleared at the end.
 * index is the network choice of the caller; every page is opened at its own address.
 */
final class HttpTask extends Thread {

    private final Vector urls;
    private final String kind;
    private final long timeLimit;  // time limit for all pages, 0 = none

    /**
     * The thread starts here, after the fields are set, so run sees them.
     */
    HttpTask(Vector urls, String kind, int index, long timeLimit) {
        this.urls = urls;
        this.kind = kind;
        this.timeLimit = timeLimit;
        start();
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < urls.size(); i++) {
            // Checked only between pages and between chunks; a page that has begun may run past
            // the limit until its next chunk.
            if (timeLimit > 0 && System.currentTimeMillis() - startTime > timeLimit) {
                break;
            }
            String url = (String) urls.elementAt(i);
            HttpConnection conn = null;
            InputStream is = null;
            try {
                System.out.println("http " + kind + " " + url);
                conn = (HttpConnection) Connector.open(url, Connector.READ, true);
                // Redirects and error codes queue nothing.
                if (conn.getResponseCode() < 300) {
                    is = conn.openInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[128];
                    int read;
                    while ((read = is.read(chunk)) >= 0) {
                        baos.write(chunk, 0, read);
                        // A body cut off by the limit is still decoded and split into events.
                        if (timeLimit > 0 && System.currentTimeMillis() - startTime > timeLimit) {
                            break;
                        }
                    }
                    String text = new String(baos.toByteArray(), "UTF-8");
                    baos.close();

                    // every line of the reply is an event
                    int start = 0;
                    while (start < text.length()) {
                        int end = text.indexOf('\n', start);
                        if (end < 0) {
                            end = text.length();
                        }
                        String line = text.substring(start, end).trim();
                        // trim drops the '\r' of CRLF lines, so blank lines queue nothing.
                        if (line.length() > 0) {
                            System.out.println("received:" + line);
                            MainCanvas.pendingEvents.addElement(line);
                        }
                        start = end + 1;
                    }
                }
            } catch (Exception e) {
                // A failing page is only logged; the loop goes on with the next address.
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Reached after the loop, whether the pages were read, failed or were cut off by the
        // limit.
        MainCanvas.loadingTicks = -1;
    }
}
