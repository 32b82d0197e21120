/*
 * Speaks the ADB packet protocol over one TCP socket to open services on a device. connect() opens
 * the socket, and the constructor sends CNXN and runs handshake(), which answers AUTH challenges
 * first with an RSA signature and then with the public key until the device replies with CNXN.
 * openService() sends OPEN and reads packets itself until the device's OKAY arrives. From then on
 * an AdbService pump thread reads every further packet off the shared socket, queues WRTE payloads
 * and counts OKAY acknowledgements. The forward, reverse, push, shell and local-socket helpers are
 * service strings layered on that, and readPacket() and writePacket() are the only code touching
 * the streams, each behind its own lock.
 */
package com.jalbevo.link;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Instances come only from connect(), and the constructor blocks until the handshake ends, so a
 * returned client is always past CNXN. Closing it closes the socket for every service opened on
 * it.
 */
final class ScrcpyAdbClient implements Closeable {
    private static final String TAG = "ScrcpyAdbClient";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset US_ASCII = Charset.forName("US-ASCII");
    /**
     * AUTH arg0 values: the device sends a token, and the client answers with a signature or,
     * after that, with its public key.
     */
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_PUBLIC_KEY = 3;
    private static final byte[] EMPTY = new byte[0];
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int HANDSHAKE_AUTH_TIMEOUT_MS = 15000;
    private static final int ADB_VERSION = 0x01000000;
    /**
     * Upper bound on accepted payload size; readPacket() rejects anything larger, and it is also
     * the size offered to the device in the CNXN banner.
     */
    private static final int ADB_MAX_DATA = 256 * 1024;
    /**
     * Cap on one sync DATA chunk in push(), applied together with the device's negotiated maxData.
     */
    private static final int MAX_SYNC_CHUNK = 65536;
    /**
     * Sent verbatim after the comma in the sync SEND request as the file mode for the pushed file.
     */
    private static final int PUSH_FILE_MODE = 33188;
    /**
     * Each command is four ASCII bytes read as a little-endian int, matching the packet header
     * layout readPacket() decodes.
     */
    private static final int CMD_CNXN = fourCC("CNXN");
    private static final int CMD_OPEN = fourCC("OPEN");
    private static final int CMD_OKAY = fourCC("OKAY");
    private static final int CMD_CLSE = fourCC("CLSE");
    private static final int CMD_WRTE = fourCC("WRTE");
    private static final int CMD_AUTH = fourCC("AUTH");
    /**
     * Copied in front of the 20-byte token inside the signature block that
     * buildAdbSignatureBlock() assembles.
     */
    private static final byte[] ADB_SHA1_DIGEST_INFO = new byte[] {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };
    private static final int SHELL_START_WAIT_MS = 1200;

    private final Socket socket;
    private final ScrcpyHostKeyPair hostKeyPair;
    private final String target;
    /**
     * Separate monitors let one thread block in readPacket() while another writes, while packets
     * in the same direction never interleave on the socket.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    private final BufferedInputStream input;
    private final BufferedOutputStream output;
    /**
     * Stream ids handed out by openService(); the device echoes this value in arg1 of its replies,
     * which is how packets are matched to a service.
     */
    private int nextLocalId = 1;
    /**
     * Decide what handleAuth() answers: the first AUTH gets a signature, and any later one gets
     * the public key; a failure after the key was sent is reported as unauthorized.
     */
    private boolean authSignatureSent;
    private boolean authPublicKeySent;
    private boolean connected;
    private boolean closed;
    /** The largest payload the device takes in one packet, from its CNXN reply. */
    private int maxData = ADB_MAX_DATA;

    /**
     * The CNXN must be written before handshake() starts reading, because the device only answers
     * once it has seen it.
     */
    private ScrcpyAdbClient(Socket socket, ScrcpyHostKeyPair hostKeyPair, String target) throws IOException {
        this.socket = socket;
        this.hostKeyPair = hostKeyPair;
        this.target = target;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.output = new BufferedOutputStream(socket.getOutputStream());
        sendConnect();
        handshake();
    }

    /**
     * Service names and the banner go out NUL-terminated; e.g. "host::" (6 bytes) becomes a 7-byte
     * array ending in 0.
     */
    private static byte[] appendNul(byte[] value) {
        byte[] out = Arrays.copyOf(value, value.length + 1);
        out[out.length - 1] = 0;
        return out;
    }

    // PKCS#1 v1.5 type 1 block: 00 01 FF..FF 00 DigestInfo token
    private static byte[] buildAdbSignatureBlock(byte[] token, int blockSize) throws IOException {
        // Only a 20-byte token fits the fixed layout below; a null token is reported with length
        // -1.
        if (token == null || token.length != 20) {
            throw new IOException("Unexpected adb auth token length: " + (token == null ? -1 : token.length));
        }
        // With a 2048-bit key, blockSize is 256, dataLength is 15 + 20 = 35 and paddingLength is
        // 221. FF fills indices 2..219, the 00 separator sits at 220, the digest prefix at
        // 221..235 and the token at 236..255.
        int dataLength = ADB_SHA1_DIGEST_INFO.length + token.length;
        int paddingLength = blockSize - dataLength;
        // paddingLength - 3 is the count of FF bytes, since the 00 01 lead and the 00 separator
        // take three; at least 8 are required, so a block under 46 bytes is rejected.
        if (paddingLength - 3 < 8) {
            throw new IOException("Invalid RSA block size: " + blockSize);
        }
        byte[] block = new byte[blockSize];
        block[0] = 0x00;
        block[1] = 0x01;
        int padEnd = paddingLength;
        Arrays.fill(block, 2, padEnd - 1, (byte) 0xff);
        block[padEnd - 1] = 0x00;
        System.arraycopy(ADB_SHA1_DIGEST_INFO, 0, block, padEnd, ADB_SHA1_DIGEST_INFO.length);
        System.arraycopy(token, 0, block, padEnd + ADB_SHA1_DIGEST_INFO.length, token.length);
        return block;
    }

    /**
     * Unsigned byte sum used in the header's checksum field; e.g. {0xFF, 0x01} gives 256. Even a
     * full 256 KiB payload sums to at most 66,846,720, so the int does not overflow.
     */
    private static int checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        return sum;
    }

    /**
     * Loads the host key pair before connecting, so a key problem fails before any network
     * traffic. A target without a numeric port fails in splitHostPort() or Integer.parseInt.
     */
    public static ScrcpyAdbClient connect(Context context, ScrcpyServerConfig config) throws Exception {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            throw new IOException("missing adb target");
        }
        ScrcpyHostKeyPair hostKeyPair = ScrcpyHostKeyPair.load(context);
        String[] hostPort = splitHostPort(config.adbTarget);
        Socket socket = new Socket();
        socket.connect(
                new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])),
                CONNECT_TIMEOUT_MS
        );
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // The 15 s read timeout bounds each wait during the handshake, including the time a user
        // needs to accept the authorization prompt; handshake() lifts it once connected.
        socket.setSoTimeout(HANDSHAKE_AUTH_TIMEOUT_MS);
        Log.d(TAG, "socket connected to " + config.adbTarget);
        LinkLog.stage("ADB TCP 已连接", config.adbTarget);
        return new ScrcpyAdbClient(socket, hostKeyPair, config.adbTarget);
    }

    /**
     * Called at the start of each packet read or write and in openService(), so calls after
     * close() fail with an IOException rather than touching a closed socket.
     */
    private void ensureOpen() throws IOException {
        if (closed || socket.isClosed()) {
            throw new IOException("ADB client closed");
        }
    }

    /**
     * Packs the first four ASCII bytes little-endian; e.g. "CNXN" (43 4E 58 4E) becomes
     * 0x4E584E43.
     */
    private static int fourCC(String text) {
        byte[] bytes = text.getBytes(US_ASCII);
        return (bytes[0] & 0xff)
                | ((bytes[1] & 0xff) << 8)
                | ((bytes[2] & 0xff) << 16)
                | ((bytes[3] & 0xff) << 24);
    }

    /**
     * Inverse of fourCC(), used only to make command values readable in log lines and error
     * messages.
     */
    private static String fourCCToString(int value) {
        char[] chars = new char[4];
        chars[0] = (char) (value & 0xff);
        chars[1] = (char) ((value >> 8) & 0xff);
        chars[2] = (char) ((value >> 16) & 0xff);
        chars[3] = (char) ((value >> 24) & 0xff);
        return new String(chars);
    }

    /**
     * Only token challenges with exactly 20 bytes are handled; any other AUTH packet aborts the
     * handshake.
     */
    private void handleAuth(AdbPacket packet) throws IOException {
        if (packet.arg0 != AUTH_TOKEN || packet.payload == null || packet.payload.length != 20) {
            throw new IOException("Unsupported ADB auth packet");
        }
        String label;
        // The signature is tried once; a second token means the device did not accept it, so the
        // public key is offered so the device can prompt the user to trust it.
        if (!authSignatureSent) {
            writePacket(CMD_AUTH, AUTH_SIGNATURE, 0, signToken(packet.payload));
            authSignatureSent = true;
            label = "已发送签名，请在手机弹窗点「允许」（勾选始终允许）";
        } else {
            writePacket(CMD_AUTH, AUTH_PUBLIC_KEY, 0, hostKeyPair.getPublicKey().getBytes(US_ASCII));
            authPublicKeySent = true;
            label = "已推送公钥，请拔插 USB 并在手机弹窗点「允许」";
        }
        LinkLog.stage("ADB 需要授权", label);
    }

    /**
     * Loops on raw packets because no service pump exists yet, so this thread is the only reader.
     * AUTH packets are answered, CNXN ends the loop, and CLSE or any other command fails.
     */
    private void handshake() throws IOException {
        try {
            while (!connected) {
                AdbPacket packet = readPacket();
                Log.d(TAG, "handshake packet=" + fourCCToString(packet.command)
                        + " arg0=" + packet.arg0 + " arg1=" + packet.arg1 + " len=" + (packet.payload == null ? 0 : packet.payload.length));
                if (packet.command == CMD_CNXN) {
                    // arg1 of the device's CNXN is its largest accepted payload, clamped to this
                    // client's limit; e.g. a device offering 4096 gives maxData 4096, which later
                    // sizes push() chunks.
                    maxData = Math.min(packet.arg1, ADB_MAX_DATA);
                    connected = true;
                    break;
                } else if (packet.command == CMD_AUTH) {
                    handleAuth(packet);
                } else if (packet.command == CMD_CLSE) {
                    // A close after the public key was pushed means the user did not accept it, so
                    // the error carries the authorization hint instead of a plain close.
                    if (authPublicKeySent) {
                        throw unauthorized(target, null);
                    }
                    throw new IOException("ADB connection closed");
                } else {
                    throw new IOException("Unexpected ADB handshake packet: " + fourCCToString(packet.command));
                }
            }
            // Zero removes the read timeout, so service pumps can wait indefinitely for device
            // data after the handshake.
            socket.setSoTimeout(0);
            Log.d(TAG, "ADB connected to " + target);
            LinkLog.stage("ADB 握手完成", target);
        } catch (SocketTimeoutException error) {
            if (authPublicKeySent) {
                throw unauthorized(target, error);
            }
            throw new IOException("ADB handshake timed out: " + target, error);
        }
    }

    /**
     * Same byte order as the packet header, used for sync request lengths and the DONE timestamp.
     */
    private static byte[] intToLittleEndianBytes(int value) {
        return new byte[] {
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff)
        };
    }

    /**
     * Runs on the caller's thread and reads packets directly until this id's OKAY, so no other
     * pump should be reading the socket during an open. Packets for other ids are skipped by the
     * loop.
     */
    private AdbService openService(String service) throws IOException {
        ensureOpen();
        // Ids start at 1 and grow by one per open for the life of the client; they are never
        // reused.
        int localId = nextLocalId++;
        Log.d(TAG, "OPEN " + service + " localId=" + localId);
        LinkLog.stage("ADB OPEN", "localId=" + localId + ", " + service);
        writePacket(CMD_OPEN, localId, 0, appendNul(service.getBytes(UTF_8)));
        while (true) {
            AdbPacket packet = readPacket();
            Log.d(TAG, "openService packet=" + fourCCToString(packet.command)
                    + " arg0=" + packet.arg0 + " arg1=" + packet.arg1 + " len=" + (packet.payload == null ? 0 : packet.payload.length));
            // In OKAY, arg0 carries the device-side id, which every later packet of this service
            // must quote.
            if (packet.command == CMD_OKAY && packet.arg1 == localId) {
                return new AdbService(this, localId, packet.arg0);
            }
            // A WRTE before OKAY is the device rejecting the open. It is acknowledged first, then
            // the text after a leading "FAIL" becomes the error; e.g. "FAILunknown" yields
            // "unknown".
            if (packet.command == CMD_WRTE && packet.arg1 == localId) {
                writePacket(CMD_OKAY, localId, packet.arg0, EMPTY);
                String payload = packet.payload == null ? "" : new String(packet.payload, UTF_8);
                // Only the FAIL case sends CLSE back; the other branch throws without closing the
                // stream.
                if (payload.startsWith("FAIL")) {
                    writePacket(CMD_CLSE, localId, packet.arg0, EMPTY);
                    String error = payload.length() > 4 ? payload.substring(4) : "ADB service failed";
                    LinkLog.stage("!! ADB 服务被拒绝", service + " => " + error);
                    throw new IOException(error);
                }
                LinkLog.stage("!! ADB 服务异常返回", service + " => " + payload);
                throw new IOException(payload.length() > 0 ? payload : "ADB service write before OKAY");
            }
            // The device refused or ended the stream before accepting it; the CLSE is echoed so
            // both sides drop the id.
            if (packet.command == CMD_CLSE && packet.arg1 == localId) {
                writePacket(CMD_CLSE, localId, packet.arg0, EMPTY);
                LinkLog.stage("!! ADB 服务被关闭", service);
                throw new IOException("ADB service closed");
            }
        }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops until length bytes are in
     * place; end of stream before that is an error.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int cursor = 0;
        while (cursor < length) {
            int read = stream.read(buffer, offset + cursor, length - cursor);
            if (read < 0) {
                throw new IOException("ADB stream closed");
            }
            cursor += read;
        }
    }

    /**
     * Decodes four bytes little-endian; e.g. 10 00 00 00 gives 16.
     */
    private static int readIntLe(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff)
                | ((buffer[offset + 1] & 0xff) << 8)
                | ((buffer[offset + 2] & 0xff) << 16)
                | ((buffer[offset + 3] & 0xff) << 24);
    }

    /**
     * A sync reply is an 8-byte header, four ASCII id bytes and a little-endian length, followed
     * by that many payload bytes read across service payloads as needed.
     */
    private SyncResponse readSyncResponse(AdbService service) throws IOException {
        byte[] header = service.readExact(8);
        String id = new String(header, 0, 4, US_ASCII);
        int length = readIntLe(header, 4);
        byte[] payload = length > 0 ? service.readExact(length) : EMPTY;
        // Only a FAIL reply carries a text message; for other ids the message stays null and
        // callers rely on the id.
        String message = "FAIL".equals(id) ? new String(payload, UTF_8) : null;
        return new SyncResponse(id, message, payload);
    }

    /**
     * The banner and the maximum payload tell the device what this client accepts; the version
     * value is sent as the protocol expects.
     */
    private void sendConnect() throws IOException {
        byte[] banner = "host::".getBytes(US_ASCII);
        writePacket(CMD_CNXN, ADB_VERSION, ADB_MAX_DATA, appendNul(banner));
    }

    /**
     * Raw RSA over a hand-built PKCS#1 type 1 block produces the signature of the token; any
     * failure, including a key or cipher error, becomes an IOException naming the target.
     */
    private byte[] signToken(byte[] token) throws IOException {
        try {
            // Rounds bits up to whole bytes; e.g. a 2048-bit modulus gives 256.
            int modulusSize = (hostKeyPair.getPrivateKey().getModulus().bitLength() + 7) / 8;
            byte[] block = buildAdbSignatureBlock(token, modulusSize);
            // NoPadding is used because buildAdbSignatureBlock() has already added the padding.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, hostKeyPair.getPrivateKey());
            return cipher.doFinal(block);
        } catch (Exception error) {
            throw new IOException("Could not sign ADB token for " + target, error);
        }
    }

    /**
     * Splits at the last colon, so only the final segment is the port; e.g. "phone:5555" gives
     * "phone" and "5555".
     */
    private static String[] splitHostPort(String target) throws IOException {
        int separator = target.lastIndexOf(':');
        // Rejects a missing host (":5555"), a missing port ("phone:") or no colon at all.
        if (separator <= 0 || separator >= target.length() - 1) {
            throw new IOException("Invalid adb target: " + target);
        }
        return new String[] {
                target.substring(0, separator),
                target.substring(separator + 1)
        };
    }

    /**
     * Builds the authorization hint error, with the timeout as cause when one triggered it.
     */
    private static IOException unauthorized(String target, Exception error) {
        String message = "ADB 未授权，请在手机上勾选“始终允许来自此车机”后点击“允许”：" + target;
        return error != null ? new IOException(message, error) : new IOException(message);
    }

    /**
     * Writes into the buffered stream only; bytes reach the socket when writePacket() flushes.
     */
    private void writeIntLe(int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >> 8) & 0xff);
        output.write((value >> 16) & 0xff);
        output.write((value >> 24) & 0xff);
    }

    /**
     * Frames one sync request as a four-character id, a little-endian length and the payload; e.g.
     * a 3-byte payload becomes an 11-byte service write. A null payload is sent with length 0.
     */
    private void writeSyncPacket(AdbService service, String id, byte[] payload) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(id.getBytes(US_ASCII));
        buffer.write(intToLittleEndianBytes(payload == null ? 0 : payload.length));
        if (payload != null && payload.length > 0) {
            buffer.write(payload);
        }
        service.write(buffer.toByteArray());
    }

    /**
     * Idempotent, and synchronized so concurrent closes run the body once. Closing the socket
     * makes any pump blocked in readPacket() fail, which marks its service as errored and wakes
     * its waiters.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Asks the device to forward the local TCP port to the remote one; any reply up to 1500 bytes
     * is accepted if it is empty or begins with OKAY.
     */
    public boolean forward(int localPort, int remotePort) throws IOException {
        try (AdbService service = openService("forward:tcp:" + localPort + ";tcp:" + remotePort)) {
            String result = service.readFullyToString(1500);
            // The same acceptance test is repeated in removeForward(), reverse() and
            // removeReverse().
            return result == null || result.isEmpty() || result.startsWith("OKAY");
        }
    }

    /**
     * Returns a byte stream to a named abstract socket on the device, backed by a pumped service.
     */
    public AdbStream openLocalAbstract(String socketName) throws IOException {
        if (TextUtils.isEmpty(socketName)) {
            throw new IOException("missing localabstract target");
        }
        AdbService service = openService("localabstract:" + socketName);
        return new AdbStream(service);
    }

    /**
     * The session's pump closes the whole client when the shell ends, so this client is tied to
     * the command's lifetime.
     */
    public AdbShellSession openShell(String command) throws IOException {
        if (TextUtils.isEmpty(command)) {
            throw new IOException("missing shell command");
        }
        LinkLog.stage("ADB shell", command);
        AdbService service = openService("shell:" + command);
        AdbShellSession session = new AdbShellSession(this, service);
        // Waits up to 1.2 s so an immediate failure or an exception printed early is thrown here
        // instead of surfacing later.
        session.awaitStartup(SHELL_START_WAIT_MS);
        return session;
    }

    /**
     * Sequence over one sync service: SEND with "path,mode", a DATA request per file chunk, DONE
     * with a timestamp, then one reply that must be OKAY.
     */
    public boolean push(File source, String devicePath) throws IOException {
        if (source == null || !source.isFile() || TextUtils.isEmpty(devicePath)) {
            throw new IOException("invalid push arguments");
        }
        LinkLog.stage("推送文件", source.length() + "B -> " + devicePath);
        try (AdbService service = openService("sync:")) {
            // The device path and the file mode travel as one comma-joined UTF-8 string.
            writeSyncPacket(service, "SEND", (devicePath + "," + PUSH_FILE_MODE).getBytes(UTF_8));
            try (InputStream inputStream = new FileInputStream(source)) {
                // With maxData 262144 the chunk is 65536 bytes; with maxData 4096 it is 4088, so
                // header plus data stays within one device packet.
                byte[] buffer = new byte[Math.min(MAX_SYNC_CHUNK, maxData - 8)];
                int read;
                // Each chunk is one service write, which blocks until the device acknowledges it.
                // The 8-byte sync header plus the chunk fits in one packet of the device's size.
                while ((read = inputStream.read(buffer)) != -1) {
                    writeSyncPacket(service, "DATA", Arrays.copyOf(buffer, read));
                }
            }
            // The DONE argument is the current time in seconds since the epoch, cast to an int.
            writeSyncPacket(service, "DONE", intToLittleEndianBytes((int) (System.currentTimeMillis() / 1000L)));
            SyncResponse response = readSyncResponse(service);
            // A non-OKAY reply uses the device's FAIL text when present, else a generic message.
            if (!"OKAY".equals(response.id)) {
                throw new IOException(TextUtils.isEmpty(response.message) ? "adb push failed" : response.message);
            }
        }
        return true;
    }

    /**
     * Removes one local forward; the reply is handled as in forward().
     */
    public boolean removeForward(int localPort) throws IOException {
        try (AdbService service = openService("killforward:tcp:" + localPort)) {
            String result = service.readFullyToString(1500);
            return result == null || result.isEmpty() || result.startsWith("OKAY");
        }
    }

    /**
     * Removes the reverse mapping for the named abstract socket; the reply is handled as in
     * forward().
     */
    public boolean removeReverse(String socketName) throws IOException {
        try (AdbService service = openService("reverse:killforward:localabstract:" + socketName)) {
            String result = service.readFullyToString(1500);
            return result == null || result.isEmpty() || result.startsWith("OKAY");
        }
    }

    /**
     * Makes the named abstract socket on the device connect back to the local TCP port; the reply
     * is handled as in forward().
     */
    public boolean reverse(String socketName, int localPort) throws IOException {
        try (AdbService service = openService("reverse:forward:localabstract:" + socketName + ";tcp:" + localPort)) {
            String result = service.readFullyToString(1500);
            return result == null || result.isEmpty() || result.startsWith("OKAY");
        }
    }

    /**
     * Reads one 24-byte header of six little-endian ints (command, arg0, arg1, length, checksum,
     * magic) and then the payload. The read lock keeps two readers from splitting one packet.
     */
    public AdbPacket readPacket() throws IOException {
        synchronized (readLock) {
            ensureOpen();
            byte[] header = new byte[24];
            readFully(input, header, 0, header.length);
            int command = readIntLe(header, 0);
            int arg0 = readIntLe(header, 4);
            int arg1 = readIntLe(header, 8);
            int length = readIntLe(header, 12);
            int packetChecksum = readIntLe(header, 16);
            int magic = readIntLe(header, 20);
            // The magic must be the bitwise NOT of the command; a mismatch means the stream is out
            // of step.
            if (~command != magic) {
                throw new IOException("Invalid ADB packet magic");
            }
            // The limit is the fixed maximum rather than the negotiated one, and a negative length
            // is rejected before allocation.
            if (length < 0 || length > ADB_MAX_DATA) {
                throw new IOException("Invalid ADB payload length: " + length);
            }
            byte[] payload = new byte[length];
            // Empty payloads skip the checksum test; their checksum field is not compared.
            if (length > 0) {
                readFully(input, payload, 0, payload.length);
                if (checksum(payload) != packetChecksum) {
                    throw new IOException("Invalid ADB packet checksum");
                }
            }
            Log.d(TAG, "readPacket " + fourCCToString(command) + " arg0=" + arg0 + " arg1=" + arg1 + " len=" + length);
            return new AdbPacket(command, arg0, arg1, payload);
        }
    }

    /**
     * Holding the write lock across header, payload and flush keeps concurrent writers from
     * interleaving bytes of different packets.
     */
    public void writePacket(int command, int arg0, int arg1, byte[] payload) throws IOException {
        synchronized (writeLock) {
            ensureOpen();
            // Null is sent as a zero-length payload with checksum 0.
            byte[] safePayload = payload == null ? EMPTY : payload;
            Log.d(TAG, "writePacket " + fourCCToString(command) + " arg0=" + arg0 + " arg1=" + arg1 + " len=" + safePayload.length);
            writeIntLe(command);
            writeIntLe(arg0);
            writeIntLe(arg1);
            writeIntLe(safePayload.length);
            writeIntLe(checksum(safePayload));
            // Magic field: bitwise NOT of the command, checked the same way by readPacket().
            writeIntLe(~command);
            if (safePayload.length > 0) {
                output.write(safePayload);
            }
            // Flushes each packet at once, so the device sees it without waiting for the buffer to
            // fill.
            output.flush();
        }
    }

    /**
     * One parsed sync reply: the four-character id, the FAIL text if any, and the raw payload.
     */
    public static final class SyncResponse {
        final String id;
        final String message;
        final byte[] payload;

        public SyncResponse(String id, String message, byte[] payload) {
            this.id = id;
            this.message = message;
            this.payload = payload;
        }
    }

    /**
     * One decoded protocol packet; the payload array is never null when built by readPacket().
     */
    public static final class AdbPacket {
        final int command;
        final int arg0;
        final int arg1;
        final byte[] payload;

        public AdbPacket(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }

    /**
     * An open stream keyed by localId and remoteId. A pump thread owns reading from the client,
     * while callers take data from payloadQueue and block in write() until the device's OKAY;
     * monitor guards the queue and all flags.
     */
    public static final class AdbService implements Closeable {
        final int localId;
        final int remoteId;

        private final ScrcpyAdbClient client;
        private final Object monitor = new Object();
        /**
         * Payloads are kept as received, one array per WRTE, in arrival order.
         */
        private final ArrayDeque<byte[]> payloadQueue = new ArrayDeque<>();
        private final Thread pumpThread;
        private boolean closeSent;
        private boolean remoteClosed;
        /**
         * Writes sent but not yet acknowledged; write() waits for this to drop back to zero.
         */
        private int pendingWrites;
        private IOException pumpError;

        public AdbService(ScrcpyAdbClient client, int localId, int remoteId) {
            this.client = client;
            this.localId = localId;
            this.remoteId = remoteId;
            // The pump starts as soon as the service exists, so it immediately becomes a reader of
            // the client's socket.
            this.pumpThread = new Thread(this::pumpLoop, "scrcpycar-adb-service-" + localId);
            this.pumpThread.setDaemon(true);
            this.pumpThread.start();
        }

        /**
         * Must be called holding monitor. A stored pump error takes priority over the plain closed
         * state.
         */
        private void ensureActiveLocked() throws IOException {
            if (pumpError != null) {
                throw pumpError;
            }
            if (remoteClosed) {
                throw new IOException("ADB service already closed");
            }
        }

        /**
         * Every WRTE is acknowledged with OKAY before its payload is queued. Any other packet,
         * including one carrying other ids, ends the pump with an error that readers and writers
         * then see.
         */
        private void pumpLoop() {
            try {
                while (true) {
                    AdbPacket packet = client.readPacket();
                    if (packet.command == CMD_WRTE && packet.arg0 == remoteId && packet.arg1 == localId) {
                        // The OKAY goes out from the pump thread, so the device can keep sending
                        // even while no caller is reading the queue.
                        client.writePacket(CMD_OKAY, localId, remoteId, EMPTY);
                        synchronized (monitor) {
                            payloadQueue.addLast(packet.payload == null ? EMPTY : packet.payload);
                            monitor.notifyAll();
                        }
                    } else if (packet.command == CMD_OKAY && packet.arg0 == remoteId && packet.arg1 == localId) {
                        synchronized (monitor) {
                            // Guarded so a stray OKAY cannot push the count below zero.
                            if (pendingWrites > 0) {
                                pendingWrites--;
                            }
                            monitor.notifyAll();
                        }
                    } else if (packet.command == CMD_CLSE && packet.arg0 == remoteId && packet.arg1 == localId) {
                        synchronized (monitor) {
                            remoteClosed = true;
                            monitor.notifyAll();
                        }
                        // Echoes CLSE once, unless close() already sent it.
                        if (!closeSent) {
                            client.writePacket(CMD_CLSE, localId, remoteId, EMPTY);
                            closeSent = true;
                        }
                        return;
                    } else {
                        // Thrown into the catch below, which records it and marks the service
                        // closed.
                        throw new IOException("Unexpected packet on adb service: " + fourCCToString(packet.command));
                    }
                }
            } catch (IOException error) {
                synchronized (monitor) {
                    pumpError = error;
                    remoteClosed = true;
                    monitor.notifyAll();
                }
            }
        }

        /**
         * Idempotent. Marking remoteClosed wakes blocked readers and writers at once, before the
         * CLSE is sent.
         */
        @Override
        public void close() {
            synchronized (monitor) {
                if (closeSent) {
                    return;
                }
                closeSent = true;
                remoteClosed = true;
                monitor.notifyAll();
            }
            // On the main thread the whole connection is dropped instead of writing to the socket.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Closing the client ends every service on this connection, not only this one.
                client.close();
                return;
            }
            try {
                client.writePacket(CMD_CLSE, localId, remoteId, EMPTY);
            } catch (IOException ignored) {
            }
        }

        /**
         * Assembles exactly length bytes from successive payloads; e.g. asking for 8 with payloads
         * of 3 and 5 bytes copies both. Close before length bytes arrive throws.
         */
        public byte[] readExact(int length) throws IOException {
            byte[] buffer = new byte[length];
            int copied = 0;
            byte[] source = null;
            int sourceOffset = 0;
            while (copied < length) {
                if (source == null || sourceOffset >= source.length) {
                    source = readPacketPayload();
                    if (source == null) {
                        throw new IOException("ADB service closed");
                    }
                    sourceOffset = 0;
                }
                int copyLength = Math.min(length - copied, source.length - sourceOffset);
                System.arraycopy(source, sourceOffset, buffer, copied, copyLength);
                copied += copyLength;
                sourceOffset += copyLength;
            }
            return buffer;
        }

        /**
         * Blocks until a payload, close or error. Payloads queued before a close are still
         * returned; after the queue drains, it throws the pump error if there is one, otherwise it
         * returns null. Empty payloads are returned as is.
         */
        public byte[] readPacketPayload() throws IOException {
            synchronized (monitor) {
                while (payloadQueue.isEmpty() && !remoteClosed && pumpError == null) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting ADB payload", error);
                    }
                }
                if (payloadQueue.isEmpty()) {
                    if (pumpError != null) {
                        throw pumpError;
                    }
                    return null;
                }
                return payloadQueue.removeFirst();
            }
        }

        /**
         * Sends one WRTE and blocks until the device acknowledges it, so each call is one packet
         * and callers are paced by the device.
         */
        public void write(byte[] payload) throws IOException {
            synchronized (monitor) {
                ensureActiveLocked();
                // The count is raised before sending, so an OKAY processed by the pump before this
                // thread waits is not lost.
                pendingWrites++;
            }
            client.writePacket(CMD_WRTE, localId, remoteId, payload == null ? EMPTY : payload);
            synchronized (monitor) {
                // Ends on an OKAY, a remote close or a pump error; an interrupt is turned into an
                // IOException with the flag restored.
                while (pendingWrites > 0 && !remoteClosed && pumpError == null) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting ADB OKAY", error);
                    }
                }
                // Fails the write if the service closed or errored while waiting, even though the
                // packet was already sent.
                ensureActiveLocked();
            }
        }

        // Reads until a payload shorter than the maximum packet size arrives or the service closes.
        public String readFullyToString(long limit) throws IOException {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            while (true) {
                byte[] payload = readPacketPayload();
                if (payload == null) {
                    break;
                }
                if (payload.length == 0) {
                    continue;
                }
                // The limit counts total bytes; e.g. with a limit of 1500, payloads of 1000 and
                // then 600 bytes throw.
                if (stream.size() + payload.length > limit) {
                    throw new IOException("ADB service response too large");
                }
                stream.write(payload, 0, payload.length);
                // Only a payload of exactly the maximum size makes it wait for more data.
                if (payload.length < ADB_MAX_DATA) {
                    break;
                }
            }
            return stream.size() == 0 ? "" : new String(stream.toByteArray(), UTF_8);
        }
    }

    /**
     * Runs a shell command on its own service and keeps reading its output so the device is never
     * stalled. The first 8 KiB are kept for startup checks, and the end of the stream, an error or
     * close() shuts the service and the whole client.
     */
    public static final class AdbShellSession implements com.jalbevo.link.AdbShellSession {
        private final ScrcpyAdbClient client;
        private final AdbService service;
        private final Thread thread;
        private volatile boolean running = true;
        private volatile IOException error;
        private volatile String earlyOutput = "";

        public AdbShellSession(ScrcpyAdbClient client, AdbService service) {
            this.client = client;
            this.service = service;
            // Started in the constructor, before openShell() calls awaitStartup().
            this.thread = new Thread(this::pumpLoop, "scrcpycar-adb-shell");
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * earlyOutput is republished after each append, so readers on other threads see the
         * growing text through the volatile field.
         */
        private void pumpLoop() {
            ByteArrayOutputStream earlyBuffer = new ByteArrayOutputStream();
            try {
                while (running && !Thread.currentThread().isInterrupted()) {
                    byte[] payload = service.readPacketPayload();
                    if (payload == null) {
                        break;
                    }
                    // Output beyond 8192 bytes is read and dropped; e.g. with 8000 bytes kept, a
                    // 500-byte payload adds only 192.
                    if (payload.length > 0 && earlyBuffer.size() < 8192) {
                        earlyBuffer.write(payload, 0, Math.min(8192 - earlyBuffer.size(), payload.length));
                        earlyOutput = new String(earlyBuffer.toByteArray(), UTF_8);
                    }
                }
            } catch (IOException error) {
                this.error = error;
            } finally {
                running = false;
                service.close();
                client.close();
            }
        }

        @Override
        public String getEarlyOutput() {
            return earlyOutput;
        }

        /**
         * Waits up to timeoutMillis for the pump to end; a command still running at the timeout
         * counts as started. A stored error or output containing "exception" in any case is
         * thrown.
         */
        @Override
        public void awaitStartup(long timeoutMillis) throws IOException {
            try {
                thread.join(timeoutMillis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (error != null) {
                throw error;
            }
            String text = earlyOutput == null ? "" : earlyOutput.trim();
            if (!TextUtils.isEmpty(text) && text.toLowerCase().contains("exception")) {
                throw new IOException(text);
            }
        }

        /**
         * True only while the pump runs without an error.
         */
        @Override
        public boolean isAlive() {
            return running && thread.isAlive() && error == null;
        }

        /**
         * Stops the pump by closing the service, which wakes its blocked read, then waits up to 1
         * s for the thread to end.
         */
        @Override
        public void close() {
            running = false;
            service.close();
            client.close();
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Adapts a service to the stream pair ScrcpyChannel exposes: reads drain queued payloads, and
     * each write becomes one acknowledged WRTE.
     */
    public static final class AdbStream implements ScrcpyChannel {
        private final AdbService service;
        private final InputStream input;
        private final OutputStream output;
        private boolean closed;

        public AdbStream(AdbService service) {
            this.service = service;
            // Holds the payload being consumed and the next byte to hand out, so one payload can
            // serve several read calls.
            this.input = new InputStream() {
                private byte[] packet;
                private int offset;

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int read = read(one, 0, 1);
                    return read < 0 ? -1 : (one[0] & 0xff);
                }

                @Override
                public int read(byte[] target, int targetOffset, int targetLength) throws IOException {
                    if (targetLength == 0) {
                        return 0;
                    }
                    // Fetches payloads until a non-empty one arrives; null from the service means
                    // end of stream and is returned as -1.
                    while (packet == null || offset >= packet.length) {
                        packet = service.readPacketPayload();
                        offset = 0;
                        if (packet == null) {
                            return -1;
                        }
                        // Empty payloads are dropped so the loop keeps waiting instead of
                        // returning 0, which read() reserves for a zero-length request.
                        if (packet.length == 0) {
                            packet = null;
                        }
                    }
                    int copyLength = Math.min(targetLength, packet.length - offset);
                    System.arraycopy(packet, offset, target, targetOffset, copyLength);
                    offset += copyLength;
                    // Dropping a used-up payload makes the next call fetch a fresh one.
                    if (offset >= packet.length) {
                        packet = null;
                        offset = 0;
                    }
                    return copyLength;
                }
            };
            this.output = new OutputStream() {
                @Override
                public void write(int value) throws IOException {
                    write(new byte[]{(byte) value});
                }

                // Each call is one service write and blocks until acknowledged. A slice of the
                // array is copied first so only the requested bytes are sent.
                @Override
                public void write(byte[] payload, int offset, int length) throws IOException {
                    if (length <= 0) {
                        return;
                    }
                    // The whole array is passed without copying when the call covers all of it.
                    if (offset == 0 && length == payload.length) {
                        service.write(payload);
                    } else {
                        service.write(Arrays.copyOfRange(payload, offset, offset + length));
                    }
                }
            };
        }

        @Override
        public InputStream input() {
            return input;
        }

        @Override
        public OutputStream output() {
            return output;
        }

        /**
         * Idempotent; the closed flag keeps a second call from reaching the service again.
         */
        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            service.close();
        }
    }
}
