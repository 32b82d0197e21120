package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The committed R.java ids reach the resources that aapt builds from src/main/res. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedIdsResolve() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("正在投屏 1080×1920", c.getString(R.string.status_streaming_size, 1080, 1920));
        assertEquals(0xFFFFFFFF, c.getColor(R.color.text_main));
        Bitmap wall = BitmapFactory.decodeResource(c.getResources(), R.drawable.wallpaper_2);
        assertNotNull(wall);
        assertEquals(1280, wall.getWidth());
        assertEquals("drawable", c.getResources().getResourceTypeName(R.drawable.mz_colon));
    }
}
