package com.solteno.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

/**
 * Blurs screen captures for the overlays shown in Ekstra mode. RenderScript's intrinsic blur does
 * the work; where RenderScript is not available (e.g. under Robolectric) a box blur in Java does.
 */
public class BlurProcessor {

    /**
     * The capture is taken at 1/DOWNSCALE of the view's size in each direction.
     */
    private static final int DOWNSCALE = 4;

    private RenderScript rs;

    public BlurProcessor(RenderScript rs) {
        this.rs = rs;
    }

    /**
     * Draws the activity's window background and then the view into a bitmap DOWNSCALE times
     * smaller than the view.
     */
    public static LowMemoryBitmap getLowMemoryBitmapFromView(View view, Activity activity) {
        int width = Math.max(1, view.getWidth() / DOWNSCALE);
        int height = Math.max(1, view.getHeight() / DOWNSCALE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        Drawable windowBackground = activity.getWindow().getDecorView().getBackground();
        if (windowBackground != null) {
            windowBackground.setBounds(0, 0, view.getWidth(), view.getHeight());
            windowBackground.draw(canvas);
        }
        view.draw(canvas);

        return new LowMemoryBitmap(bitmap);
    }

    /**
     * Returns a blurred copy of the bitmap; radius is in pixels (RenderScript takes at most 25)
     * and the blur is applied repeat times.
     */
    public Bitmap blur(Bitmap bitmap, float radius, int repeat) {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        try {
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(Math.max(1f, Math.min(25f, radius)));
            for (int i = 0; i < repeat; i++) {
                Allocation input = Allocation.createFromBitmap(rs, output);
                Allocation result = Allocation.createTyped(rs, input.getType());
                script.setInput(input);
                script.forEach(result);
                result.copyTo(output);
            }
            return output;
        } catch (RuntimeException | LinkageError e) {
            // No RenderScript here (rs is null or its native part is missing).
            return boxBlur(output, Math.max(1, Math.round(radius)), repeat);
        }
    }

    /**
     * Averages each pixel with its neighbours up to radius away, along rows and then along
     * columns, repeat times.
     */
    private static Bitmap boxBlur(Bitmap bitmap, int radius, int repeat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < repeat; i++) {
            boxBlurPass(pixels, buffer, width, height, 1, width, radius);
            boxBlurPass(buffer, pixels, height, width, width, 1, radius);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One direction of the box blur: lines of length pixels, step apart inside a line and
     * lineStep apart from line to line; edges repeat the border pixel.
     */
    private static void boxBlurPass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + Math.min(Math.max(k, 0), length - 1) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int x = 0; x < length; x++) {
                out[start + x * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + Math.max(x - radius, 0) * step];
                int entering = in[start + Math.min(x + radius + 1, length - 1) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
