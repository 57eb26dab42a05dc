import java.io.IOException;
import java.io.InputStream;

/**
 * Socket input handler - reads the server's frames and hands them to the link.
 * Frame: [T0 T1 T2 T3][L0 L1][payload], len = (L0 | L1 << 8) ^ lengthMask,
 * payload chained-XOR with key L0; T is the token echoed back by SocketWriter.
 */
final class WorkerThread extends Thread {

    private final ServerLink link;
    WorkerThread(ServerLink serverLink) {
        this.link = serverLink;
    }

    public final void run() {
        try {
            byte[] head = new byte[6];
            // Ends when MainCanvas.serverLink points to another link or the stream is cleared, so
            // a stale reader stops after its current frame.
            while (MainCanvas.serverLink == link && ServerLink.getInputStream(link) != null) {
                InputStream in = ServerLink.getInputStream(link);

                // token and masked length
                for (int n = 0; n < 6; ) {
                    // read may return fewer bytes than asked, so this loops until all 6 are in; -1
                    // means the socket closed.
                    int read = in.read(head, n, 6 - n);
                    if (read < 0) {
                        throw new IOException("socket closed");
                    }
                    n += read;
                }
                // Little-endian 16-bit. Example: L0 0x10, L1 0x01, mask 0x0003 gives 0x0110 ^
                // 0x0003 = 275.
                int length = ((head[4] & 255) | ((head[5] & 255) << 8)) ^ MainCanvas.lengthMask;

                // payload, in chunks of 128 bytes
                ServerLink.setBuffer(link, new byte[length]);
                ServerLink.resetReadPos(link, 0);
                while (ServerLink.getReadPos(link) < length) {
                    int chunkSize = length - ServerLink.getReadPos(link) > 128 ?
                            128 : length - ServerLink.getReadPos(link);
                    int read = in.read(ServerLink.getBuffer(link), ServerLink.getReadPos(link), chunkSize);
                    if (read < 0) {
                        throw new IOException("socket closed");
                    }
                    ServerLink.advanceReadPos(link, read);
                }

                byte[] data = ServerLink.getBuffer(link);
                // The key is L0 as received, before the mask is applied.
                MainCanvas.xorUnmixBytes(data, head[4]);

                // latest token, sent back with every frame
                byte[] token = new byte[4];
                // A fresh copy each frame, since head is reused for the next one.
                System.arraycopy(head, 0, token, 0, 4);
                MainCanvas.ackTokens.addElement(token);

                ServerLink.resetFailCount(0);
                ServerLink.feed(link, data);
            }
            if (ServerLink.getInputStream(link) != null) {
                ServerLink.getInputStream(link).close();
                ServerLink.clearInputStream(link, (InputStream) null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, a closed socket included, goes to onError.
            ServerLink.onError(link, ex);
        }
    }
}
