/*
 * Carries one server-to-client message. Each factory sets the fields its type uses and leaves the
 * rest as 0 or null: text for clipboard, sequence for the clipboard ack, and id with data for UHID
 * output.
 */
package com.jalbevo.link;

/** A message the scrcpy server sends on the control socket: 0 clipboard, 1 clipboard ack, 2 UHID output. */
final class ScrcpyDeviceMessage {
    static final int TYPE_CLIPBOARD = 0;
    static final int TYPE_ACK_CLIPBOARD = 1;
    static final int TYPE_UHID_OUTPUT = 2;

    private final int type;
    private final String text;
    private final long sequence;
    private final int id;
    /**
     * The constructor stores the caller's array and getData returns that same array.
     */
    private final byte[] data;

    /**
     * Private, so messages come only from the three factories and each type's fields stay
     * consistent.
     */
    private ScrcpyDeviceMessage(int type, String text, long sequence, int id, byte[] data) {
        this.type = type;
        this.text = text;
        this.sequence = sequence;
        this.id = id;
        this.data = data;
    }

    static ScrcpyDeviceMessage clipboard(String text) {
        return new ScrcpyDeviceMessage(TYPE_CLIPBOARD, text, 0L, 0, null);
    }

    static ScrcpyDeviceMessage ackClipboard(long sequence) {
        return new ScrcpyDeviceMessage(TYPE_ACK_CLIPBOARD, null, sequence, 0, null);
    }

    static ScrcpyDeviceMessage uhidOutput(int id, byte[] data) {
        return new ScrcpyDeviceMessage(TYPE_UHID_OUTPUT, null, 0L, id, data);
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getSequence() {
        return sequence;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }
}
