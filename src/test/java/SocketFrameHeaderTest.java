import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The socket wire edge: each client frame's length is rotated by a shift that steps per frame, anew per connection. */
public class SocketFrameHeaderTest extends PhoneTest {
    @Test
    public void framesOfManyLengthsStayReadableAcrossTheRotationAndAReconnect() throws Exception {
        phone = Phone.enteredAsNew();   // frame 1, shift 6
        // frames 2..9 (shifts 7, 6, 5, 7, 5, 13, 13, ...), one line each, lengths across byte boundaries; the 7th reconnects
        int[] lengths = {200, 255, 256, 300, 77, 400, 504, 3, 1};
        for (int i = 0; i < lengths.length; i++) {
            if (i == 6) {
                phone.serve("!drop");   // the client reconnects; both sides start the steps again
            }
            // The index digit plus x's. For a single-digit i the line is exactly lengths[i] chars,
            // e.g. "1" and 254 x's for 255.
            String line = i + new String(new char[lengths[i] - 1]).replace('\0', 'x');
            phone.serve("<echo>" + line);
            assertEquals(line, phone.sent(line));
        }
    }
}
