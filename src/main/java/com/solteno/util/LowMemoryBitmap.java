package com.solteno.util;

import android.graphics.Bitmap;

/**
 * A picture of a view taken at a fraction of its size (see BlurProcessor.getLowMemoryBitmapFromView),
 * small enough to blur and stretch back as a background.
 */
public class LowMemoryBitmap {

    private Bitmap bitmap;

    public LowMemoryBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
