/*
 * Declares a bitmap transform together with a string key that describes it.
 */
package com.renvato.app.graphics;

import android.graphics.Bitmap;

public interface BitmapProcessor {

    Bitmap process(Bitmap b);
    String getCacheKey();
}
