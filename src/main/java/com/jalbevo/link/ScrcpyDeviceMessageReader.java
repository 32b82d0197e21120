/*
 * Parses device-to-host messages from a blocking byte stream, one per read call, in big-endian
 * order through DataInputStream. The first unsigned byte selects the type and a type-specific body
 * follows: 0 is clipboard text with a 4-byte length, 1 is a clipboard acknowledgement carrying an
 * 8-byte sequence, and 2 is UHID output with a 2-byte id and a 2-byte length.
 */
package com.jalbevo.link;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class ScrcpyDeviceMessageReader {

    private static final int TEXT_MAX_SIZE = 262139;
    private static final int MESSAGE_MAX_SIZE = 262144;

    private final DataInputStream input;

    public ScrcpyDeviceMessageReader(InputStream inputStream) {
        // Buffering keeps the many small fixed-width reads from each going to the underlying
        // stream.
        input = new DataInputStream(new BufferedInputStream(inputStream));
    }

    private ScrcpyDeviceMessage readClipboard() throws IOException {
        int length = input.readInt();
        // Rejects a negative or oversized length before allocating, so a corrupt header cannot
        // trigger a huge allocation.
        if (length < 0 || length > TEXT_MAX_SIZE) {
            throw new IOException("Invalid scrcpy clipboard payload length: " + length);
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return ScrcpyDeviceMessage.clipboard(new String(bytes, StandardCharsets.UTF_8));
    }

    private ScrcpyDeviceMessage readUhidOutput() throws IOException {
        int id = input.readUnsignedShort();
        int payloadLength = input.readUnsignedShort();
        if (payloadLength < 0 || payloadLength > MESSAGE_MAX_SIZE) {
            throw new IOException("Invalid scrcpy UHID payload length: " + payloadLength);
        }
        byte[] data = new byte[payloadLength];
        input.readFully(data);
        return ScrcpyDeviceMessage.uhidOutput(id, data);
    }

    public ScrcpyDeviceMessage read() throws IOException {
        int type = input.readUnsignedByte();
        if (type == 0) {
            return readClipboard();
        }
        if (type == 1) {
            return ScrcpyDeviceMessage.ackClipboard(input.readLong());
        }
        if (type == 2) {
            return readUhidOutput();
        }
        // Any other type byte throws, because the body length is unknown and the stream cannot be
        // resynchronized; EOFException is an IOException, so the reading loop treats it as a
        // channel failure.
        throw new EOFException("Unknown scrcpy device message type: " + type);
    }
}
