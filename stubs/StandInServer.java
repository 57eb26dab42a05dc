/*
 * Stand-in for the game's server (the hosts named in the newproxy record), for local runs and tests.
 * Not part of the client; no game rules: it relays the server lines it is given (script file, stdin,
 * or send() from a test) and prints what the client sends. Wire formats: as ServerLink.java and
 * SocketWriter.java read and write them.
 *   java StandInServer [--socket N] [--http N] [script-file]    (defaults 18080 / 18081; 127.0.0.1 only)
 *
 * Prints "C> line" per client line, "W> METHOD URL" per other HTTP request, "P> ..." per photo upload,
 * "-- ..." for socket events; control chars as backslash-u escapes.
 * Script items, one per line (the file and stdin are separate readers; blank lines are skipped):
 *   text            a server line, with backslash-uXXXX and double-backslash escapes
 *                   (a leading '!' or '?' is sent as backslash-u0021 / backslash-u003f)
 *   ?PREFIX         wait for a client line starting with PREFIX, received since this reader's last match
 *   !sleep MS       !flush (what is queued goes out as one payload)    !drop (close the client's socket)
 *   !page TEXT      a body line for the next non-game HTTP request (lines accumulate)
 *   !map KEY FILE   item 7F: 00 00 7F key 00 lenLo lenHi blob        !image NAME FILE  item 7E (PNG; NAME 2+ bytes)
 *   !sprite ID FILE item 7D: 00 00 7D 01 lenLo lenHi idLo idHi bytes  !nosprite 00 00 7D 00 (ends its payload)
 *   !event HEX      raw bytes of a binary item, e.g. "00 06 01 84 61 62 63 00" = [lenHi lenLo type body]
 *   !end            HTTP: answer a poll with the length 0xFFFF, which ends the client's session (ServerLink.run)
 * Relative FILEs are read from the script file's directory (else the working directory).
 * HTTP: a poll takes the oldest closed payload, else all that is queued. Socket: the queue goes out as
 * one frame whenever its reader pauses (before ?, !sleep, !drop; end of input or of send(); stdin idle).
 *
 * Client -> server. Socket (ServerLink.buildAckPacket): [A0..A3][H0 H1][payload]; J=J*214013+2531011 per
 * frame, J=0 per connection; shift=(((J&0xF0000)>>>16)+A0)&15; len=rotl16(H,shift); key H0.
 * HTTP (buildPacket): [H0 H1][payload], H = len ^ (lengthMask + sn), key H0.
 * Server -> client: [L0 L1][payload], L = len ^ lengthMask, key L0 (socket: behind a 00000000 token).
 *
 * lengthMask = sum of the chars of X once the client's UI thread has handled "<cid>X"; 0 after
 * startLogin. A length read before that moment is unmasked with the old value. So:
 * - HTTP: each request's body length shows the client's lengthMask; the answer uses it. While a sent
 *   "<cid>" is not yet seen in use (at most 3 s), polls get only an idle answer; a client that switched
 *   between sending and reading reads length old^new, hits the end and asks ?pos=: it gets a filler line.
 * - Socket: the mask starts at 0 (fresh) or the sum of the resumed cid. After a frame holding "<cid>X"
 *   it becomes the new sum and the next frame waits 500 ms. For certainty send "<echo>X" with the <cid>
 *   and wait for "?X".
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

public class StandInServer {
    static final int MAX_PAYLOAD = 0xFFFE;      // 16-bit length; 0xFFFF ends the session (ServerLink.run)
    static final long SOCKET_CID_SETTLE_MS = 500, HTTP_CID_HOLD_MS = 3000;
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    private final int socketPort, httpPort;
    private ServerSocket socketServer, httpServer;
    private Thread socketAcceptor, httpAcceptor;
    private volatile boolean stopped;
    PrintStream out = System.out;

    private static final class Payload {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int cid = -1;                            // the mask set by the last <cid> line in it
        boolean end;                             // !end: the length 0xFFFF instead of a payload
    }
    private final LinkedList<Payload> outbox = new LinkedList<>();
    private Payload open = new Payload();
    private final List<String> pageLines = new ArrayList<>();
    private final List<String> clientLines = new ArrayList<>();
    private final BitSet consumed = new BitSet();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final Object sendLock = new Object();
    private volatile Conn current;               // the latest socket client
    private int httpPendingCid = -1;             // HTTP: <cid> sent, not yet seen in use
    private long httpPendingSince;
    private byte[] resumeBody;                   // HTTP: filler for a ?pos= request

    public StandInServer(int socketPort, int httpPort) { this.socketPort = socketPort; this.httpPort = httpPort; }

    public static void main(String[] args) throws Exception {
        int socketPort = 18080, httpPort = 18081; String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--socket")) socketPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--http")) httpPort = Integer.parseInt(args[++i]);
            else file = args[i];
        }
        StandInServer s = new StandInServer(socketPort, httpPort);
        s.out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        s.start();
        if (file != null) {
            File f = new File(file).getAbsoluteFile();
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), UTF8));
            thread(() -> s.runScript(r, f.getParentFile(), new int[1]));
        }
        thread(() -> s.runScript(new BufferedReader(new InputStreamReader(System.in, UTF8)), null, new int[1]));
        synchronized (s) { while (!s.stopped) s.wait(); }
    }

    // ---- public API for in-process tests ----

    public void start() throws IOException {
        socketServer = bind(socketPort);
        httpServer = bind(httpPort);
        socketAcceptor = thread(() -> accept(socketServer, s -> new Conn(s).run()));
        httpAcceptor = thread(() -> accept(httpServer, this::handleHttp));
    }

    /** One script line (or several, separated by newlines), as in a script file. */
    public void send(String scriptLines) {
        runScript(new BufferedReader(new StringReader(scriptLines)), null, new int[1]);
    }

    /** The first not-yet-consumed client line starting with prefix, or null at timeout. */
    public String awaitClientLine(String prefix, long timeoutMs) {
        int i = waitFor(prefix, 0, System.currentTimeMillis() + timeoutMs);
        synchronized (clientLines) { return i >= 0 ? clientLines.get(i) : null; }
    }

    /** Index of the first unconsumed client line at or after from that starts with prefix (consumed now), or -1. */
    private int waitFor(String prefix, int from, long deadline) {
        synchronized (clientLines) {
            int i;
            for (long left; (i = find(prefix, from)) < 0 && !stopped && (left = deadline - System.currentTimeMillis()) > 0; ) {
                try { clientLines.wait(left); } catch (InterruptedException e) { return -1; }
            }
            return i;
        }
    }

    public void stop() {
        stopped = true;
        close(socketServer);
        close(httpServer);
        synchronized (sockets) { for (Socket s : sockets) close(s); }
        synchronized (clientLines) { clientLines.notifyAll(); }
        synchronized (this) { notifyAll(); }
        try {                                    // the port is free only once accept() has returned
            socketAcceptor.join(2000); httpAcceptor.join(2000);
        } catch (InterruptedException e) { /* stop waiting */ }
    }

    // ---- script ----

    void runScript(BufferedReader r, File dir, int[] cursor) {
        try {
            for (String line; !stopped && (line = r.readLine()) != null; ) {
                try { item(line, dir, cursor); } catch (Exception e) { warn(line + ": " + e); }
                if (!r.ready()) flush(false);
            }
        } catch (IOException e) {
            warn("script: " + e);
        }
        flush(false);
    }

    private void item(String line, File dir, int[] cursor) throws Exception {
        if (line.isEmpty()) return;
        if (line.startsWith("?")) {
            flush(false);
            cursor[0] = waitFor(unescape(line.substring(1)), cursor[0], Long.MAX_VALUE) + 1;
            return;
        }
        if (!line.startsWith("!")) {
            String text = unescape(line);
            byte[] b = (text + "\n").getBytes(UTF8);
            if (b[0] >= 0 && b[0] < 9 || (b[0] & 0xC0) == 0x80 || (b[0] & 0xF0) == 0xF0)     // ServerLink.processData
                warn("the client drops or misreads a line starting with byte " + (b[0] & 0xFF));
            add(b, cidMask(text), false);
            return;
        }
        String[] words = line.split(" ", 3);
        String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "!sleep": flush(false); Thread.sleep(Long.parseLong(words[1])); break;
            case "!flush": flush(true); break;
            case "!drop": flush(false); Conn c = current; current = null; if (c != null) close(c.s); break;
            case "!page": synchronized (pageLines) { pageLines.add(unescape(arg)); } break;
            case "!map": add(named(0x7F, words[1], read(dir, words[2])), -1, false); break;
            case "!image": add(named(0x7E, words[1], read(dir, words[2])), -1, false); break;
            case "!sprite": {
                byte[] f = read(dir, words[2]);
                int id = Integer.parseInt(words[1]);
                add(cat(new byte[] {0, 0, 0x7D, 1, (byte) f.length, (byte) (f.length >> 8), (byte) id, (byte) (id >> 8)}, f), -1, false);
                break;
            }
            case "!nosprite": add(new byte[] {0, 0, 0x7D, 0}, -1, true); break;
            case "!end": synchronized (this) { closeOpen(); Payload p = new Payload(); p.end = true; outbox.add(p); } break;
            case "!event": {
                String h = arg.replaceAll("[^0-9A-Fa-f]", "");
                byte[] b = new byte[h.length() / 2];
                for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
                if (b.length < 3 || b[0] < 0 || b[0] > 8 || b[2] < 0x7C && (b[0] << 8) + (b[1] & 0xFF) + 2 != b.length)
                    warn("length/type bytes do not fit the " + b.length + " bytes: " + line);
                add(b, -1, false);
                break;
            }
            default: warn("unknown directive: " + line);
        }
    }

    private static byte[] named(int type, String name, byte[] data) throws IOException {
        if (data.length > 0xFFFF) throw new IOException("file longer than 65535 bytes");
        return cat(new byte[] {0, 0, (byte) type}, name.getBytes(UTF8), new byte[] {0, (byte) data.length, (byte) (data.length >> 8)}, data);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    private static byte[] read(File dir, String name) throws IOException {
        File f = new File(name);
        return Files.readAllBytes((f.isAbsolute() || dir == null ? f : new File(dir, name)).toPath());
    }

    /** The mask a "<cid>X" line sets, as the client sees the line (chars < 10 removed, trimmed), else -1. */
    static int cidMask(String text) {
        String s = text.replaceAll("[\\x00-\\x09]", "").trim();
        int m = 0;
        for (int i = 5; i < s.length(); i++) m += s.charAt(i);
        return s.startsWith("<cid") && s.length() >= 5 ? m : -1;
    }

    // ---- outgoing queue ----

    private synchronized void add(byte[] item, int cid, boolean mustBeLast) throws IOException {
        if (item.length > MAX_PAYLOAD) throw new IOException("item longer than " + MAX_PAYLOAD + " bytes");
        if (open.bytes.size() + item.length > MAX_PAYLOAD) closeOpen();
        open.bytes.write(item, 0, item.length);
        if (cid >= 0) open.cid = cid;
        if (mustBeLast) closeOpen();
    }

    private synchronized void closeOpen() {
        if (open.bytes.size() == 0) return;
        if (open.bytes.size() == 0x3F3C) open.bytes.write('\n');   // not the "<?" length, ServerLink.run
        outbox.add(open);
        open = new Payload();
    }

    private synchronized Payload takeNext() {
        closeOpen();
        return outbox.poll();
    }

    /** Socket: send all that is queued. explicit (!flush): close the open payload even with no socket. */
    void flush(boolean explicit) {
        if (explicit) closeOpen();
        synchronized (sendLock) {
            Conn c = current;
            for (Payload p; c != null && (p = takeNext()) != null; ) {
                if (!c.send(p)) { synchronized (this) { outbox.addFirst(p); } return; }   // for the next connection
            }
        }
    }

    /** [L0 L1] + payload chained-XORed with key L0, L = len ^ mask. */
    static byte[] body(byte[] payload, int mask) {
        int l = (payload.length ^ mask) & 0xFFFF;
        byte[] b = cat(new byte[] {(byte) l, (byte) (l >> 8)}, payload);
        mix(b, 2, b[0]);
        return b;
    }

    static void mix(byte[] b, int from, byte key) {
        for (int i = from; i < b.length; i++) key = b[i] = (byte) (b[i] ^ key);
    }

    static void unmix(byte[] b, byte key) {
        for (int i = b.length - 1; i > 0; i--) b[i] ^= b[i - 1];
        if (b.length > 0) b[0] ^= key;
    }

    // ---- client lines ----

    private void clientText(byte[] p) {
        String[] lines = new String(p, UTF8).split("\n", -1);
        for (int i = 0; i < lines.length && (i < lines.length - 1 || !lines[i].isEmpty()); i++) {
            print("C> " + esc(lines[i]));
            synchronized (clientLines) { clientLines.add(lines[i]); clientLines.notifyAll(); }
        }
    }

    private int find(String prefix, int from) {
        int i = consumed.nextClearBit(from);
        while (i < clientLines.size() && !clientLines.get(i).startsWith(prefix)) i = consumed.nextClearBit(i + 1);
        if (i >= clientLines.size()) return -1;
        consumed.set(i);
        return i;
    }

    // ---- socket mode ----

    private final class Conn {
        final Socket s;
        OutputStream os;
        int mask, j;
        long holdUntil;

        Conn(Socket s) { this.s = s; }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                os = s.getOutputStream();
                String connect = readLine(in), how = "fresh";
                byte[] handshake = new byte[10];                           // 80 5E xx|rr 80 "kawa" 0A
                in.readFully(handshake);
                if (handshake[0] != (byte) 0x80 || handshake[1] != '^' || handshake[4] != (byte) 0x80 || handshake[9] != '\n') {
                    print("-- socket: " + esc(connect) + ", unknown handshake " + Arrays.toString(handshake));
                    return;
                }
                if (handshake[2] == 'r') {                                  // resume: cid 0A token[4]
                    String cid = readLine(in);
                    byte[] token = new byte[4];
                    in.readFully(token);
                    mask = cidMask("<cid>" + cid);
                    how = "resume cid=" + esc(cid) + " token=" + String.format("%08x", ByteBuffer.wrap(token).getInt());
                }
                print("-- socket: " + esc(connect) + ", " + how);
                current = this;
                flush(false);
                for (byte[] head = new byte[6]; ; ) {
                    in.readFully(head);
                    j = j * 214013 + 2531011;
                    int shift = (((j & 0xF0000) >>> 16) + head[0]) & 15;
                    int h = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
                    byte[] p = new byte[((h << shift) | (h >>> (16 - shift))) & 0xFFFF];
                    in.readFully(p);
                    unmix(p, head[4]);
                    clientText(p);
                }
            } catch (IOException e) { /* closed */
            } finally {
                close(s);
                if (current == this) current = null;
                print("-- socket closed");
            }
        }

        synchronized boolean send(Payload p) {
            if (p.end) { warn("!end is an HTTP answer; not sent on the socket"); return true; }
            try {
                Thread.sleep(Math.max(0, holdUntil - System.currentTimeMillis()));
                os.write(cat(new byte[4], body(p.bytes.toByteArray(), mask)));   // token 00000000
                os.flush();
            } catch (Exception e) {
                return false;
            }
            if (p.cid >= 0) { mask = p.cid; holdUntil = System.currentTimeMillis() + SOCKET_CID_SETTLE_MS; }
            return true;
        }
    }

    // ---- HTTP mode ----

    private void handleHttp(Socket s) throws IOException {
        s.setSoTimeout(15000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        String[] req = readLine(in).trim().split(" ");
        Map<String, String> hdr = new HashMap<>();
        for (String h; !(h = readLine(in).trim()).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) hdr.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(hdr.getOrDefault("content-length", "0"))];
        in.readFully(body);
        String target = req.length > 1 ? req[1] : "", type = "application/octet-stream";
        byte[] reply;
        if (target.startsWith("/") && target.contains(".jsp?sn=")) reply = poll(target, body);
        else if (target.startsWith("/") && target.contains(".jsp?pos=")) reply = resume(target);
        else {
            reply = web(req[0], target.startsWith("/") ? "http://" + hdr.get("host") + target : target, body);
            type = "text/plain; charset=utf-8";
        }
        OutputStream os = s.getOutputStream();
        os.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(reply);
        os.flush();
    }

    /** A game poll: POST /<gw>/<cid>.jsp?sn=N, body [H0 H1]+payload, H = len ^ (lengthMask + N). */
    private byte[] poll(String target, byte[] req) {
        int sn = Integer.parseInt(target.substring(target.indexOf("?sn=") + 4).split("&")[0]), lengthMask = 0;
        if (req.length >= 2) {
            lengthMask = ((((req[0] & 0xFF) | (req[1] & 0xFF) << 8) ^ (req.length - 2)) - sn) & 0xFFFF;
            byte[] p = Arrays.copyOfRange(req, 2, req.length);
            unmix(p, req[0]);
            clientText(p);
        }
        Payload next = null;
        synchronized (this) {
            resumeBody = null;
            if (httpPendingCid >= 0 && (lengthMask == httpPendingCid
                    || System.currentTimeMillis() - httpPendingSince > HTTP_CID_HOLD_MS)) httpPendingCid = -1;
            if (httpPendingCid < 0) {
                next = takeNext();
                if (next != null && next.cid >= 0 && next.cid != lengthMask) httpPendingCid = next.cid;
                httpPendingSince = System.currentTimeMillis();
            } else {                               // idle answer; filler in case the client switched
                byte[] fill = new byte[(lengthMask ^ httpPendingCid) & 0xFFFF];
                Arrays.fill(fill, (byte) 0x80);      // a line starting with 0x80 is dropped (ServerLink.processData)
                if (fill.length > 0) fill[fill.length - 1] = '\n';
                mix(fill, 0, (byte) lengthMask);
                resumeBody = fill;
            }
        }
        if (next != null && next.end) return new byte[] {(byte) (0xFFFF ^ lengthMask), (byte) ((0xFFFF ^ lengthMask) >> 8)};
        return body(next == null ? new byte[0] : next.bytes.toByteArray(), lengthMask);
    }

    /** POST …jsp?pos=N, no body: the client got a shorter body than the length it decoded. */
    private synchronized byte[] resume(String target) {
        int pos = Integer.parseInt(target.substring(target.indexOf("?pos=") + 5).split("&")[0]);
        print("-- resume at " + pos + (resumeBody == null ? " (nothing to resume)" : ""));
        httpPendingCid = -1;
        return resumeBody == null ? new byte[0] : Arrays.copyOfRange(resumeBody, Math.min(pos, resumeBody.length), resumeBody.length);
    }

    private byte[] web(String method, String url, byte[] body) {
        print("W> " + method + " " + url + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
        String photo = photo(body);
        if (photo != null) print("P> " + photo);
        else if (body.length > 0) print("W> " + esc(new String(body, 0, Math.min(body.length, 300), UTF8)));
        synchronized (pageLines) {
            String page = pageLines.isEmpty() ? "" : String.join("\n", pageLines) + "\n";
            pageLines.clear();
            return page.getBytes(UTF8);
        }
    }

    /** PhotoUploader: usr 1D pwd 1A name 00 lenLo lenHi png, chained-XOR with key (byte) total length. */
    static String photo(byte[] body) {
        byte[] d = body.clone();
        unmix(d, (byte) d.length);
        String t = new String(d, StandardCharsets.ISO_8859_1);
        int a = t.indexOf(0x1D), b = t.indexOf(0x1A, a + 1), c = t.indexOf(0, b + 1);
        if (a < 0 || b < 0 || c < 0 || c + 3 > d.length) return null;
        int n = d.length - c - 3, p = c + 3;
        if (((d[c + 1] & 0xFF) | (d[c + 2] & 0xFF) << 8) != (n & 0xFFFF)) return null;
        String dim = n >= 24 && d[p] == (byte) 0x89 && d[p + 1] == 'P' && d[p + 2] == 'N' && d[p + 3] == 'G'
                ? " " + ByteBuffer.wrap(d).getInt(p + 16) + "x" + ByteBuffer.wrap(d).getInt(p + 20) : " (not a PNG)";
        return "user=" + esc(new String(d, 0, a, UTF8)) + " password=" + esc(new String(d, a + 1, b - a - 1, UTF8))
                + " name=" + esc(new String(d, b + 1, c - b - 1, UTF8)) + " png=" + n + " bytes" + dim;
    }

    // ---- helpers ----

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return ss;
    }

    private interface Handler { void handle(Socket s) throws IOException; }

    private void accept(ServerSocket ss, Handler h) {
        while (!stopped) {
            try {
                Socket s = ss.accept();
                sockets.add(s);
                thread(() -> {
                    try { h.handle(s); } catch (Exception e) { if (!stopped && !(e instanceof EOFException)) warn("" + e); }
                    finally { close(s); sockets.remove(s); }
                });
            } catch (IOException e) {
                if (!stopped) warn("accept: " + e);
                return;
            }
        }
    }

    private static Thread thread(Runnable r) {
        Thread t = new Thread(r, "StandInServer");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* ignore */ }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) throw new EOFException();
        return new String(b.toByteArray(), UTF8);
    }

    private static void warn(String s) {
        System.err.println("StandInServer: " + s);
    }

    private void print(String s) {
        synchronized (out) { out.println(s); out.flush(); }
    }

    static String esc(String s) {
        return Pattern.compile("[\\x00-\\x1f\\x7f]").matcher(s)
                .replaceAll(m -> Matcher.quoteReplacement(String.format("\\u%04x", (int) m.group().charAt(0))));
    }

    /** Backslash-u plus 4 hex digits gives that char, two backslashes give one. */
    static String unescape(String s) {
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|\\\\)").matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                m.group(1).length() == 1 ? "\\" : String.valueOf((char) Integer.parseInt(m.group(1).substring(1), 16))));
    }
}
