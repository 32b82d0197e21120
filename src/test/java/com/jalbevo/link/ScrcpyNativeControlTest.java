package com.jalbevo.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Control-message layouts of scrcpy 3.x (touch and key are checked end to end in ScrcpyCarSessionTest). */
public class ScrcpyNativeControlTest {

    @Test
    public void scrollAndClipboardFollowTheServerLayouts() {
        // One wheel notch up: the server multiplies the i16 fixed point by 16, so 1/16 goes out.
        byte[] scroll = ByteBuffer.allocate(21).put((byte) 3).putInt(10).putInt(20)
                .putShort((short) 488).putShort((short) 1080)
                .putShort((short) 0).putShort((short) 2048).putInt(0).array();
        assertArrayEquals(scroll, ScrcpyNativeControl.serializeScroll(10, 20, 488, 1080, 0f, 1f, 0));

        byte[] clip = ByteBuffer.allocate(16).put((byte) 9).putLong(7L).put((byte) 1).putInt(2)
                .put("hi".getBytes(StandardCharsets.UTF_8)).array();
        assertArrayEquals(clip, ScrcpyNativeControl.serializeSetClipboard(7L, "hi".getBytes(StandardCharsets.UTF_8), true));
        assertEquals(14, ScrcpyNativeControl.serializeSetClipboard(1L, null, false).length);
    }

    @Test
    public void longTextIsCutAtACharacterBoundary() {
        // 101 three-byte characters = 303 bytes; the 300-byte cap falls inside the 101st.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            text.append('中');
        }
        byte[] packet = ScrcpyNativeControl.serializeText(text.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(300, ByteBuffer.wrap(packet, 1, 4).getInt());
        assertEquals(text.substring(0, 100), new String(packet, 5, 300, StandardCharsets.UTF_8));
    }
}
