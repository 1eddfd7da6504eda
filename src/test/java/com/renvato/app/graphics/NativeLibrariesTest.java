/*
 * Checks that Util.blurBitmap returns a bitmap separate from its source, leaves the source's
 * pixels unchanged, and averages a hard black-to-white edge over a five-pixel box.
 */
package com.renvato.app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvato.app.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

    @Test
    public void blurBitmapBlursANewBitmapThroughTheNativeBlur() {
        // Columns 0 to 3 are black and columns 4 to 7 are white, so the only edge lies between
        // columns 3 and 4.
        Bitmap src = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                src.setPixel(x, y, x < 4 ? Color.BLACK : Color.WHITE);
            }
        }

        Bitmap blurred = Util.blurBitmap(src, 2);

        assertNotSame(src, blurred);
        assertEquals(Color.BLACK, src.getPixel(3, 0));
        // Beside the edge the five-pixel box holds 3 black and 2 white pixels: 2/5 of 255.
        assertEquals(Color.rgb(102, 102, 102), blurred.getPixel(3, 0));
        // For column 0, a radius of 2 reaches only as far as column 2, and columns 0 to 2 are all
        // black, so the pixel stays black.
        assertEquals(Color.BLACK, blurred.getPixel(0, 2));
    }
}
