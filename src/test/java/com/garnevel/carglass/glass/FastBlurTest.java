/*
 * Checks that `FastBlur.blur` at scale 1f returns a blurred bitmap of the input's width and leaves
 * the caller's immutable bitmap unchanged. NATIVE graphics mode keeps real pixel data, so
 * `getPixel` reads what was drawn.
 */
package com.garnevel.carglass.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The blur that the glass backdrop makes from a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastBlurTest {

    @Test
    public void aBlurAtFullSizeLeavesTheCallersPictureAsItWas() {
        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLACK);
        // A single white pixel on black; a radius-2 blur spreads it, so the centre can no longer
        // be pure white.
        drawn.setPixel(20, 10, Color.WHITE);
        Bitmap picture = drawn.copy(Bitmap.Config.ARGB_8888, false); // immutable, as a decoded picture is
        Bitmap blurred = FastBlur.blur(picture, 2, 1f);
        assertEquals(40, blurred.getWidth());
        assertEquals(Color.WHITE, picture.getPixel(20, 10));
        assertNotEquals(Color.WHITE, blurred.getPixel(20, 10));
    }
}
