/*
 * STAND-IN (test only, not app code): a phone for the phone-projection code (com.jalbevo.link).
 * This machine has no phone, so this plays one on 127.0.0.1:
 *  - adbd's side of the ADB transport on a TCP port (CNXN, AUTH with the car's RSA key, OPEN,
 *    WRTE/OKAY/CLSE) with the services shell:, sync: (stores pushed files) and localabstract:;
 *  - shell commands against its own small state (getprop, package lists, am, wm, pkill) and the
 *    scrcpy server start command, which serves the server's two sockets: video in scrcpy's
 *    framing (dummy byte, device name, codec meta with its own screen size, config and frame
 *    packets; the frames are placeholder bytes, not real H.264) and control (records the control
 *    messages, answers GET_CLIPBOARD/SET_CLIPBOARD, can send clipboard messages);
 *  - the phone app's bridge line protocol (GET_APPS / PING / LAUNCH / HOME) and its UDP
 *    discovery datagram.
 */
package com.jalbevo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubPhone implements Closeable {
    public static final String DEVICE_NAME = "StubPhone";
    public static final String PHONE_APP = "com.jalbevo.touping";
    /** Its own screen, portrait. */
    public static final int SCREEN_WIDTH = 1080;
    public static final int SCREEN_HEIGHT = 2400;

    private static final int CNXN = fourCC("CNXN");
    private static final int AUTH = fourCC("AUTH");
    private static final int OPEN = fourCC("OPEN");
    private static final int OKAY = fourCC("OKAY");
    private static final int CLSE = fourCC("CLSE");
    private static final int WRTE = fourCC("WRTE");
    private static final int MAX_PAYLOAD = 64 * 1024;
    private static final byte[] SHA1_DIGEST_INFO = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final Map<String, String> props = new LinkedHashMap<>();
    /** Installed apps: package → label; the first ones have a launcher entry. */
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> authorizedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, ScrcpyServer> servers = new ConcurrentHashMap<>();
    private final List<byte[]> controlMessages = new CopyOnWriteArrayList<>();
    private final Set<Closeable> openSockets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket adbd;
    private volatile String clipboard = "";
    private volatile String foregroundPackage = "";
    private volatile int videoWidth;
    private volatile int videoHeight;
    private final AtomicInteger keyPrompts = new AtomicInteger();
    private volatile boolean closed;

    public StubPhone() throws IOException {
        props.put("ro.build.version.sdk", "34");
        props.put("ro.build.version.release", "14");
        props.put("ro.product.model", DEVICE_NAME);
        apps.put("com.example.maps", "Maps");
        apps.put("com.example.music", "Music");
        apps.put(PHONE_APP, "Touping");
        adbd = listen(0);
        acceptLoop(adbd, socket -> new AdbConnection(socket).run(), "stubphone-adbd");
    }

    // ───────── what tests look at ─────────

    public String adbTarget() {
        return "127.0.0.1:" + adbd.getLocalPort();
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    public int videoWidth() {
        return videoWidth;
    }

    public int videoHeight() {
        return videoHeight;
    }

    /** How often a car offered its public key (the phone's "allow this computer?" prompt). */
    public int keyPrompts() {
        return keyPrompts.get();
    }

    public String foregroundPackage() {
        return foregroundPackage;
    }

    /** Waits until a control message equal to {@code expected} has arrived. */
    public boolean awaitControlMessage(byte[] expected, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            for (byte[] message : controlMessages) {
                if (Arrays.equals(message, expected)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The phone's clipboard changed: sends a clipboard device message on each control socket. */
    public void sendClipboard(String text) throws IOException {
        clipboard = text;
        for (ScrcpyServer server : servers.values()) {
            server.sendClipboard(text);
        }
    }

    /** Starts the phone app's bridge (line protocol) on 127.0.0.1:port. */
    public void startBridge(int port) throws IOException {
        acceptLoop(listen(port), this::serveBridge, "stubphone-bridge");
    }

    /** Sends the phone app's discovery datagram to 127.0.0.1:port. */
    public void announce(int port) throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "scrcpy-phone").put("ip", "127.0.0.1").put("port", adbd.getLocalPort())
                    .put("device", DEVICE_NAME).put("vdm", 1).put("vd", 0).put("nav", 1.0)
                    .put("wdb", 0).put("wdb_port", 0).put("pairing_port", 0);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Override
    public void close() {
        closed = true;
        for (ScrcpyServer server : servers.values()) {
            server.stop();
        }
        for (Closeable c : openSockets) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ───────── sockets ─────────

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        openSockets.add(server);
        return server;
    }

    private void acceptLoop(ServerSocket server, Handler handler, String name) {
        background(name, () -> {
            while (!closed) {
                Socket socket = server.accept();
                openSockets.add(socket);
                background(name + "-conn", () -> {
                    try {
                        handler.handle(socket);
                    } finally {
                        openSockets.remove(socket);
                        socket.close();
                    }
                });
            }
        });
    }

    private interface Job {
        void run() throws IOException, InterruptedException;
    }

    private static void background(String name, Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException | InterruptedException ignored) {
                // peer gone or stand-in closed
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ───────── adbd ─────────

    private static int fourCC(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /** One TCP connection from the car, speaking the device side of the ADB transport. */
    private final class AdbConnection {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
        private int nextId = 1;

        AdbConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        void run() throws IOException {
            try {
                if (read()[0] != CNXN) {
                    return;
                }
                authenticate();
                send(CNXN, 0x01000000, MAX_PAYLOAD, ("device::ro.product.name=stub;ro.product.model="
                        + DEVICE_NAME + ";ro.product.device=stub;features=\0").getBytes(StandardCharsets.UTF_8));
                while (true) {
                    int[] h = read();
                    byte[] payload = lastPayload;
                    AdbStream stream = streams.get(h[2]);
                    if (h[0] == OPEN) {
                        open(h[1], new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                    } else if (stream == null) {
                        continue;
                    } else if (h[0] == WRTE) {
                        send(OKAY, stream.localId, stream.remoteId, new byte[0]);
                        stream.incoming.add(payload);
                    } else if (h[0] == OKAY) {
                        stream.okays.release();
                    } else if (h[0] == CLSE) {
                        stream.close();
                    }
                }
            } finally {
                for (AdbStream s : streams.values()) {
                    s.close();
                }
            }
        }

        private byte[] lastPayload;

        /** Reads one packet; returns {command, arg0, arg1} and leaves the payload in lastPayload. */
        private int[] read() throws IOException {
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(header.array());
            int command = header.getInt(0);
            int length = header.getInt(12);
            // Like adbd, a packet longer than the payload size announced in CNXN ends the connection.
            if (header.getInt(20) != ~command || length < 0 || length > MAX_PAYLOAD) {
                throw new IOException("bad adb packet");
            }
            lastPayload = new byte[length];
            in.readFully(lastPayload);
            return new int[] {command, header.getInt(4), header.getInt(8)};
        }

        void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            int sum = 0;
            for (byte b : payload) {
                sum += b & 0xff;
            }
            ByteBuffer packet = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum)
                    .putInt(~command).put(payload);
            synchronized (out) {
                out.write(packet.array());
                out.flush();
            }
        }

        /** AUTH TOKEN; a signature by a known key passes, an offered public key is "always allowed". */
        private void authenticate() throws IOException {
            byte[] token = new byte[20];
            random.nextBytes(token);
            send(AUTH, 1, 0, token);
            while (true) {
                int[] h = read();
                if (h[0] != AUTH) {
                    throw new IOException("expected AUTH");
                }
                if (h[1] == 2 && verify(token, lastPayload)) {
                    return;
                }
                // Any offered public key is accepted at once and stored, and the connection goes
                // online with no user confirmation, unlike a real phone, where the user must allow
                // the computer before adbd answers; keyPrompts only counts these offers.
                if (h[1] == 3) {
                    String key = new String(lastPayload, StandardCharsets.US_ASCII).replace("\0", "").trim();
                    parseAdbKey(key.split(" ")[0]);
                    authorizedKeys.add(key.split(" ")[0]);
                    keyPrompts.incrementAndGet();
                    return;
                }
                random.nextBytes(token);
                send(AUTH, 1, 0, token);
            }
        }

        private boolean verify(byte[] token, byte[] signature) {
            for (String key : authorizedKeys) {
                try {
                    Signature s = Signature.getInstance("NONEwithRSA");
                    s.initVerify(parseAdbKey(key));
                    s.update(SHA1_DIGEST_INFO);
                    s.update(token);
                    if (s.verify(signature)) {
                        return true;
                    }
                } catch (Exception ignored) {
                    // not this key
                }
            }
            return false;
        }

        private void open(int remoteId, String service) throws IOException {
            int localId = nextId++;
            Job job;
            AdbStream stream = new AdbStream(this, localId, remoteId);
            if (service.startsWith("shell:")) {
                job = () -> runShell(stream, service.substring(6));
            } else if (service.equals("sync:")) {
                job = () -> runSync(stream);
            } else if (service.startsWith("localabstract:")
                    && servers.containsKey(service.substring(14))) {
                ScrcpyServer server = servers.get(service.substring(14));
                job = server.attach(stream);
            } else {
                job = null;
            }
            if (job == null) {
                // No such service (a real adbd has no forward:, and no one listens on the socket).
                send(CLSE, 0, remoteId, new byte[0]);
                return;
            }
            streams.put(localId, stream);
            send(OKAY, localId, remoteId, new byte[0]);
            background("stubphone-" + service, () -> {
                try {
                    job.run();
                } finally {
                    stream.close();
                }
            });
        }
    }

    /** One open service: bytes in from the car's WRTEs, bytes out as WRTEs, each awaiting OKAY. */
    private static final class AdbStream {
        private static final byte[] EOF = new byte[0];
        final AdbConnection connection;
        final int localId;
        final int remoteId;
        final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        final Semaphore okays = new Semaphore(0);
        private volatile boolean closed;
        final InputStream in = new InputStream() {
            private byte[] current = new byte[0];
            private int offset;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (offset >= current.length) {
                    if (current == EOF) {
                        return -1;
                    }
                    try {
                        current = incoming.take();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    offset = 0;
                    if (current == EOF) {
                        incoming.add(EOF);
                        return -1;
                    }
                }
                int n = Math.min(len, current.length - offset);
                System.arraycopy(current, offset, b, off, n);
                offset += n;
                return n;
            }
        };

        AdbStream(AdbConnection connection, int localId, int remoteId) {
            this.connection = connection;
            this.localId = localId;
            this.remoteId = remoteId;
        }

        synchronized void write(byte[] data) throws IOException {
            for (int offset = 0; offset < data.length; offset += MAX_PAYLOAD) {
                if (closed) {
                    throw new IOException("stream closed");
                }
                connection.send(WRTE, localId, remoteId,
                        Arrays.copyOfRange(data, offset, Math.min(data.length, offset + MAX_PAYLOAD)));
                try {
                    while (!okays.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                        if (closed) {
                            throw new IOException("stream closed");
                        }
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            incoming.add(EOF);
            connection.streams.remove(localId);
            try {
                connection.send(CLSE, localId, remoteId, new byte[0]);
            } catch (IOException ignored) {
            }
        }
    }

    /** Base64 of Android's RSAPublicKey struct: u32 words, u32 n0inv, modulus LE, R² LE, u32 e. */
    static PublicKey parseAdbKey(String base64) throws IOException {
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
            int bytes = b.getInt() * 4;
            b.getInt();
            byte[] modulus = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                modulus[bytes - 1 - i] = b.get(8 + i);
            }
            int exponent = b.getInt(8 + 2 * bytes);
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
        } catch (Exception e) {
            throw new IOException("bad adb public key", e);
        }
    }

    // ───────── shell ─────────

    private void runShell(AdbStream stream, String commandLine) throws IOException, InterruptedException {
        if (commandLine.contains("com.genymobile.scrcpy.Server") && commandLine.contains("app_process")) {
            runScrcpyServer(stream, commandLine);
            return;
        }
        StringBuilder output = new StringBuilder();
        // Commands are split only on ';', and only redirections to /dev/null are dropped, so
        // pipes, quoting, && and variables are not interpreted as a real Android shell would
        // interpret them.
        for (String command : commandLine.split(";")) {
            output.append(runCommand(command.replaceAll("\\d?>\\s*/dev/null", "").trim()));
        }
        if (output.length() > 0) {
            stream.write(output.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String runCommand(String command) {
        String[] a = command.split("\\s+");
        if (a[0].equals("getprop")) {
            // A bare getprop prints nothing here, while on a real device it lists every property;
            // a property that is not set gives an empty line, as on a device.
            return a.length > 1 ? props.getOrDefault(a[1], "") + "\n" : "";
        }
        if (a[0].equals("echo")) {
            return command.substring(4).trim() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (command.startsWith("pm list packages")) {
            for (String pkg : apps.keySet()) {
                out.append("package:").append(pkg).append('\n');
            }
            return out.toString();
        }
        if (command.startsWith("cmd package query-activities")) {
            for (String pkg : apps.keySet()) {
                out.append(pkg).append("/.MainActivity\n");
            }
            return out.toString();
        }
        if (a[0].equals("am") && a.length > 1) {
            return runAm(a);
        }
        // Any wm command does nothing and prints nothing here, whereas the real wm reports or
        // changes display size and density.
        if (a[0].equals("wm")) {
            return "";
        }
        if (a[0].equals("pkill")) {
            // As pkill -f: the last argument is a pattern matched against each server's command line.
            Pattern pattern = Pattern.compile(a[a.length - 1]);
            for (ScrcpyServer server : servers.values()) {
                if (pattern.matcher(server.commandLine).find()) {
                    server.stop();
                }
            }
            return "";
        }
        return "/system/bin/sh: " + a[0] + ": inaccessible or not found\n";
    }

    private String runAm(String[] a) {
        String component = "";
        for (int i = 0; i + 1 < a.length; i++) {
            if (a[i].equals("-n")) {
                component = a[i + 1];
            }
        }
        if (a[1].equals("force-stop")) {
            // force-stop only clears the foreground package when it names that package; no app or
            // service is stopped as on a real phone.
            if (a.length > 2 && a[2].equals(foregroundPackage)) {
                foregroundPackage = "";
            }
            return "";
        }
        String pkg = component.contains("/") ? component.substring(0, component.indexOf('/')) : component;
        if (!apps.containsKey(pkg)) {
            return "Error: Not found; no service started.\n";
        }
        switch (a[1]) {
            case "start-foreground-service":
            case "startservice":
                // Nothing is actually started here: the reply only echoes the component, while the
                // real am would start the service or deliver the broadcast.
                return "Starting service: Intent { cmp=" + component + " }\n";
            case "broadcast":
                return "Broadcasting: Intent { flg=0x20 cmp=" + component + " }\nBroadcast completed: result=0\n";
            case "start":
                foregroundPackage = pkg;
                return "Starting: Intent { cmp=" + component + " }\n";
            default:
                return "Error: unknown command '" + a[1] + "'\n";
        }
    }

    // ───────── sync (push) ─────────

    private void runSync(AdbStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream.in);
        String path = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
            int length = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("SEND")) {
                byte[] spec = new byte[length];
                in.readFully(spec);
                String pathMode = new String(spec, StandardCharsets.UTF_8);
                path = pathMode.substring(0, pathMode.lastIndexOf(','));
                data.reset();
            } else if (id.equals("DATA") && path != null) {
                byte[] chunk = new byte[length];
                in.readFully(chunk);
                data.write(chunk);
            } else if (id.equals("DONE") && path != null) {
                // The length field of DONE is the file's mtime; there is no payload.
                files.put(path, data.toByteArray());
                path = null;
                stream.write(new byte[] {'O', 'K', 'A', 'Y', 0, 0, 0, 0});
            } else {
                return;
            }
        }
    }

    // ───────── scrcpy server ─────────

    private void runScrcpyServer(AdbStream shell, String commandLine) throws IOException {
        Matcher classpath = Pattern.compile("CLASSPATH=(\\S+)").matcher(commandLine);
        if (!classpath.find() || !files.containsKey(classpath.group(1))) {
            shell.write(("Error: Could not find or load main class com.genymobile.scrcpy.Server\n"
                    + "Caused by: java.lang.ClassNotFoundException: com.genymobile.scrcpy.Server\n")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> args = new LinkedHashMap<>();
        for (String token : commandLine.split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                args.put(token.substring(0, eq), token.substring(eq + 1));
            }
        }
        ScrcpyServer server = new ScrcpyServer(args, shell, commandLine);
        servers.put(server.socketName, server);
        StringBuilder log = new StringBuilder("[server] INFO: Device: [Stub] " + DEVICE_NAME
                + " (Android " + props.get("ro.build.version.release") + ")\n");
        if (args.containsKey("new_display")) {
            log.append("[server] INFO: New display: 2 (").append(args.get("new_display")).append(")\n");
        }
        shell.write(log.toString().getBytes(StandardCharsets.UTF_8));
        // The server lives as long as its shell (cleanup=true) or until pkill.
        try {
            while (shell.in.read() >= 0) {
                // the car never writes to the server's shell
            }
        } finally {
            server.stop();
        }
    }

    /** The server of one scid: first socket video, second control. */
    private final class ScrcpyServer {
        final String socketName;
        final int width;
        final int height;
        final int maxFps;
        final AdbStream shell;
        final String commandLine;
        volatile boolean stopped;
        private AdbStream video;
        private AdbStream control;

        ScrcpyServer(Map<String, String> args, AdbStream shell, String commandLine) {
            this.shell = shell;
            this.commandLine = commandLine;
            socketName = "scrcpy_" + args.getOrDefault("scid", "");
            int w = SCREEN_WIDTH;
            int h = SCREEN_HEIGHT;
            Matcher vd = Pattern.compile("(\\d+)x(\\d+)").matcher(args.getOrDefault("new_display", ""));
            if (vd.lookingAt()) {
                w = Integer.parseInt(vd.group(1));
                h = Integer.parseInt(vd.group(2));
            }
            // As scrcpy does: fit the longer side into max_size, keep both sides multiples of 8.
            int maxSize = Integer.parseInt(args.getOrDefault("max_size", "0"));
            if (maxSize > 0 && Math.max(w, h) > maxSize) {
                boolean portrait = h > w;
                int minor = (maxSize * Math.min(w, h) / Math.max(w, h) + 4) & ~7;
                w = portrait ? minor : maxSize;
                h = portrait ? maxSize : minor;
            }
            width = w & ~7;
            height = h & ~7;
            maxFps = Math.max(1, Integer.parseInt(args.getOrDefault("max_fps", "30")));
            videoWidth = width;
            videoHeight = height;
        }

        /** Returns the socket's job, or null once both sockets are taken. */
        synchronized Job attach(AdbStream stream) {
            if (stopped || control != null) {
                return null;
            }
            if (video == null) {
                video = stream;
                return () -> {
                    stream.write(new byte[] {0}); // dummy byte
                    synchronized (this) {
                        while (control == null && !stopped) {
                            wait();
                        }
                    }
                    streamVideo(stream);
                };
            }
            control = stream;
            notifyAll();
            return () -> readControl(stream);
        }

        private void streamVideo(AdbStream stream) throws IOException, InterruptedException {
            byte[] name = Arrays.copyOf(DEVICE_NAME.getBytes(StandardCharsets.UTF_8), 64);
            stream.write(name);
            stream.write(ByteBuffer.allocate(12).putInt(0x68323634).putInt(width).putInt(height).array());
            // Placeholder SPS/PPS, then one frame per 1/max_fps with a key frame every second.
            stream.write(packet(1L << 63, new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce}));
            long startNs = System.nanoTime();
            for (int n = 0; !stopped; n++) {
                boolean key = n % maxFps == 0;
                long pts = (System.nanoTime() - startNs) / 1000;
                byte[] frame = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (n >> 8), (byte) n};
                stream.write(packet((key ? 1L << 62 : 0) | pts, frame));
                Thread.sleep(1000 / maxFps);
            }
        }

        private byte[] packet(long header, byte[] payload) {
            return ByteBuffer.allocate(12 + payload.length).putLong(header).putInt(payload.length)
                    .put(payload).array();
        }

        /** Splits the control stream into messages by the scrcpy 3.x layouts and acts on a few. */
        private void readControl(AdbStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream.in);
            while (!stopped) {
                int type = in.read();
                if (type < 0) {
                    return;
                }
                int fixed;
                switch (type) {
                    case 0: fixed = 13; break;             // key: action, keycode, repeat, meta
                    case 1: fixed = 4; break;              // text: u32 length + text
                    case 2: fixed = 31; break;             // touch
                    case 3: fixed = 20; break;             // scroll
                    case 4: case 8: case 10: fixed = 1; break;
                    case 5: case 6: case 7: case 11: case 15: fixed = 0; break;
                    case 9: fixed = 13; break;             // set clipboard: seq, paste, u32 length + text
                    case 16: fixed = 1; break;             // start app: u8 length + name
                    default: return;                       // unknown: the real server gives up too
                }
                byte[] head = new byte[1 + fixed];
                head[0] = (byte) type;
                in.readFully(head, 1, fixed);
                int textLength = type == 1 || type == 9 ? ByteBuffer.wrap(head, head.length - 4, 4).getInt()
                        : type == 16 ? head[1] & 0xff : 0;
                byte[] message = Arrays.copyOf(head, head.length + textLength);
                in.readFully(message, head.length, textLength);
                controlMessages.add(message);
                String text = new String(message, head.length, textLength, StandardCharsets.UTF_8);
                if (type == 8) {
                    sendClipboard(clipboard);
                } else if (type == 9) {
                    clipboard = text;
                    long sequence = ByteBuffer.wrap(message, 1, 8).getLong();
                    if (sequence != 0) {
                        writeControl(ByteBuffer.allocate(9).put((byte) 1).putLong(sequence).array());
                    }
                } else if (type == 16) {
                    foregroundPackage = text;
                }
            }
        }

        void sendClipboard(String text) throws IOException {
            byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
            writeControl(ByteBuffer.allocate(5 + utf8.length).put((byte) 0).putInt(utf8.length).put(utf8).array());
        }

        private void writeControl(byte[] message) throws IOException {
            AdbStream c;
            synchronized (this) {
                c = control;
            }
            if (c != null) {
                c.write(message);
            }
        }

        synchronized void stop() {
            stopped = true;
            servers.remove(socketName, this);
            notifyAll();
            shell.close();
            if (video != null) {
                video.close();
            }
            if (control != null) {
                control.close();
            }
        }
    }

    // ───────── bridge (phone app, line protocol) ─────────

    private void serveBridge(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String request = line.toString("UTF-8").trim();
            line.reset();
            String reply;
            if (request.equals("GET_APPS")) {
                JSONArray list = new JSONArray();
                try {
                    for (Map.Entry<String, String> app : apps.entrySet()) {
                        if (!app.getKey().equals(PHONE_APP)) {
                            list.put(new JSONObject().put("pkg", app.getKey()).put("label", app.getValue())
                                    .put("dock", false));
                        }
                    }
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
                byte[] json = list.toString().getBytes(StandardCharsets.UTF_8);
                out.write(("APPS " + json.length + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(json);
                reply = null;
            } else if (request.equals("PING")) {
                reply = "PONG\n";
            } else if (request.startsWith("LAUNCH ") && apps.containsKey(request.substring(7).trim())) {
                foregroundPackage = request.substring(7).trim();
                reply = "OK\n";
            } else if (request.equals("HOME")) {
                foregroundPackage = "";
                reply = "OK\nFG HOME\n";
            } else {
                reply = "ERR " + request + "\n";
            }
            if (reply != null) {
                out.write(reply.getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        }
    }
}
