package com.jalbevo.link;

import java.nio.ByteBuffer;

/**
 * Serializes scrcpy 3.x control messages (big-endian). Each method returns the complete packet;
 * ScrcpyControlSender treats null or empty as "not sent". Written in Java, so it is always
 * available.
 */
final class ScrcpyNativeControl {
    private static final int TYPE_INJECT_KEYCODE = 0;
    private static final int TYPE_INJECT_TEXT = 1;
    private static final int TYPE_INJECT_TOUCH_EVENT = 2;
    private static final int TYPE_INJECT_SCROLL_EVENT = 3;
    private static final int TYPE_BACK_OR_SCREEN_ON = 4;
    private static final int TYPE_EXPAND_NOTIFICATION_PANEL = 5;
    private static final int TYPE_EXPAND_SETTINGS_PANEL = 6;
    private static final int TYPE_COLLAPSE_PANELS = 7;
    private static final int TYPE_GET_CLIPBOARD = 8;
    private static final int TYPE_SET_CLIPBOARD = 9;
    private static final int TYPE_SET_DISPLAY_POWER = 10;
    private static final int TYPE_ROTATE_DEVICE = 11;
    private static final int TYPE_OPEN_HARD_KEYBOARD_SETTINGS = 15;

    /** Limits of the scrcpy client: text injection 300 bytes, clipboard 256 KiB minus the 14-byte header. */
    static final int INJECT_TEXT_MAX_LENGTH = 300;
    static final int CLIPBOARD_TEXT_MAX_LENGTH = 262144 - 14;

    private ScrcpyNativeControl() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static byte[] serializeCollapsePanels() {
        return new byte[] {TYPE_COLLAPSE_PANELS};
    }

    public static byte[] serializeExpandNotificationPanel() {
        return new byte[] {TYPE_EXPAND_NOTIFICATION_PANEL};
    }

    public static byte[] serializeExpandSettingsPanel() {
        return new byte[] {TYPE_EXPAND_SETTINGS_PANEL};
    }

    public static byte[] serializeOpenHardKeyboardSettings() {
        return new byte[] {TYPE_OPEN_HARD_KEYBOARD_SETTINGS};
    }

    public static byte[] serializeRotateDevice() {
        return new byte[] {TYPE_ROTATE_DEVICE};
    }

    /** copyKey: 0 none, 1 copy, 2 cut. */
    public static byte[] serializeGetClipboard(int copyKey) {
        return new byte[] {TYPE_GET_CLIPBOARD, (byte) copyKey};
    }

    public static byte[] serializeBackOrScreenOn(int action) {
        return new byte[] {TYPE_BACK_OR_SCREEN_ON, (byte) action};
    }

    /** Any non-zero mode turns the display on (the server reads a boolean). */
    public static byte[] serializeSetScreenPowerMode(int mode) {
        return new byte[] {TYPE_SET_DISPLAY_POWER, (byte) mode};
    }

    public static byte[] serializeKey(int action, int keyCode, int repeat, int metaState) {
        return ByteBuffer.allocate(14)
                .put((byte) TYPE_INJECT_KEYCODE)
                .put((byte) action)
                .putInt(keyCode)
                .putInt(repeat)
                .putInt(metaState)
                .array();
    }

    public static byte[] serializeText(byte[] utf8) {
        if (utf8 == null || utf8.length == 0) {
            return null;
        }
        int length = utf8TruncationIndex(utf8, INJECT_TEXT_MAX_LENGTH);
        return ByteBuffer.allocate(5 + length)
                .put((byte) TYPE_INJECT_TEXT)
                .putInt(length)
                .put(utf8, 0, length)
                .array();
    }

    /** Pressure is already in [0, 1]; it goes out as unsigned 16-bit fixed point. */
    public static byte[] serializeTouch(int action, long pointerId, int x, int y, int w, int h,
                                        float pressure, int actionButton, int buttons) {
        ByteBuffer buffer = ByteBuffer.allocate(32)
                .put((byte) TYPE_INJECT_TOUCH_EVENT)
                .put((byte) action)
                .putLong(pointerId);
        putPosition(buffer, x, y, w, h);
        return buffer.putShort((short) floatToU16FixedPoint(pressure))
                .putInt(actionButton)
                .putInt(buttons)
                .array();
    }

    /**
     * hScroll and vScroll are already in [-1, 1]. As in the scrcpy client they are divided by 16
     * before the signed 16-bit fixed point encoding; the server multiplies by 16 again.
     */
    public static byte[] serializeScroll(int x, int y, int w, int h, float hScroll, float vScroll,
                                         int buttons) {
        ByteBuffer buffer = ByteBuffer.allocate(21).put((byte) TYPE_INJECT_SCROLL_EVENT);
        putPosition(buffer, x, y, w, h);
        return buffer.putShort(floatToI16FixedPoint(hScroll / 16f))
                .putShort(floatToI16FixedPoint(vScroll / 16f))
                .putInt(buttons)
                .array();
    }

    /** A null text is sent as an empty clipboard. */
    public static byte[] serializeSetClipboard(long seq, byte[] utf8OrNull, boolean paste) {
        byte[] text = utf8OrNull != null ? utf8OrNull : new byte[0];
        int length = utf8TruncationIndex(text, CLIPBOARD_TEXT_MAX_LENGTH);
        return ByteBuffer.allocate(14 + length)
                .put((byte) TYPE_SET_CLIPBOARD)
                .putLong(seq)
                .put((byte) (paste ? 1 : 0))
                .putInt(length)
                .put(text, 0, length)
                .array();
    }

    private static void putPosition(ByteBuffer buffer, int x, int y, int w, int h) {
        buffer.putInt(x).putInt(y).putShort((short) w).putShort((short) h);
    }

    private static int floatToU16FixedPoint(float value) {
        long u = (long) (value * 65536f);
        return (int) Math.max(0L, Math.min(0xffffL, u));
    }

    private static short floatToI16FixedPoint(float value) {
        int i = (int) (value * 32768f);
        return (short) Math.max(-0x8000, Math.min(0x7fff, i));
    }

    /** Largest length <= max that does not cut a UTF-8 sequence in two. */
    private static int utf8TruncationIndex(byte[] utf8, int max) {
        if (utf8.length <= max) {
            return utf8.length;
        }
        int index = max;
        // Step back over continuation bytes (10xxxxxx) to the start of the cut character.
        while (index > 0 && (utf8[index] & 0xc0) == 0x80) {
            index--;
        }
        return index;
    }
}
