/*
 * Background thread that sends outgoing packets for one ServerLink and watches for stalls, closing
 * that link's stream and socket once it is no longer MainCanvas.serverLink or has lost its stream.
 */
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Socket output handler - batches and sends outgoing data.
 */
final class SocketWriter extends Thread {

    private final ServerLink link;
    SocketWriter(ServerLink serverLink) {
        this.link = serverLink;
    }

    /**
     * Synchronized because wait(7) requires the monitor; the loop polls about every 7 ms.
     */
    public final synchronized void run() {
        try {
            while (MainCanvas.serverLink == link && ServerLink.getOutputStream(link) != null) {
                byte[] data;
                // Sends when messages are queued or more than 20 frames have passed since the last
                // tick. buildAckPacket may return null, and packets of 6 bytes or less leave the
                // timeout timer running.
                if ((MainCanvas.messageQueue.size() > 0) || MainCanvas.frameCounter - ServerLink.getLastTick() > 20) {
                    if ((data = ServerLink.buildAckPacket(link)) != null) {
                        ServerLink.sentBytes += data.length;
                        ServerLink.getOutputStream(link).write(data);
                        ServerLink.getOutputStream(link).flush();

                        // Reset timer if real data was sent
                        if (data.length > 6) {
                            ServerLink.setTimerStart(MainCanvas.frameCounter);
                        }
                    }
                }

                // Connection timeout handling
                if (MainCanvas.frameCounter - ServerLink.getTimerStart() > 133) {
                    // After 133 frames without a longer packet the timer restarts. While loading,
                    // login is retried up to 5 times with a countdown of 140 before the link fails
                    // through onError.
                    ServerLink.setTimerStart(MainCanvas.frameCounter);
                    if (MainCanvas.loadingTicks > 0) {
                        if (ServerLink.getFailCount() < 5) {
                            MainCanvas.countdown = 140;
                            MainCanvas.startLogin();
                            ServerLink.incrementFailCount();
                        } else {
                            ServerLink.onError(link, (Exception) null);
                        }
                    }
                }
                yield();
                this.wait(7L);
            }
            if (ServerLink.getOutputStream(link) != null) {
                ServerLink.getOutputStream(link).close();
                ServerLink.clearOutputStream(link, (OutputStream) null);
            }
            if (ServerLink.getSocket(link) != null) {
                ServerLink.getSocket(link).close();
                ServerLink.clearSocket(link, (StreamConnection) null);
            }
        } catch (Exception ex) {
            // Failures from writing or closing are all reported through onError.
            ex.printStackTrace();
            ServerLink.onError(link, ex);
        }
    }
}
