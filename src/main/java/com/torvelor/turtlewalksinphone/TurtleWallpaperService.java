package com.torvelor.turtlewalksinphone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper that draws a single bitmap scaled to the surface size.
 */
public class TurtleWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * The bitmap is first subsampled while decoding to save memory, then scaled exactly to the
     * requested size.
     */
    public static Bitmap loadScaledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        Bitmap source = decodeSampled(resources, resId, reqWidth, reqHeight);
        return Bitmap.createScaledBitmap(source, reqWidth, reqHeight, true);
    }

    private static Bitmap decodeSampled(Resources resources, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills in outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image with a 500x500 request uses the shorter side, 1000/500,
        // giving a sample size of 2.
        if (height > reqHeight || width > reqWidth) {

            // Use the ratio of the shorter side to its requested size
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }


        return inSampleSize;
    }

    private class WallpaperEngine extends Engine {

        private Bitmap wallpaper;
        private Object bitmapLock = new Object();
        private int wallpaperResId;
        private int surfaceWidth;
        private int surfaceHeight;

        @Override
        public void onVisibilityChanged(boolean visible) { // Called when this wallpaper
            // becomes visible or hidden
            if (visible) {
                drawFrame();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The bitmap is released with the surface. It is reloaded on the next surface change.
            wallpaper = null;
            System.gc();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Reloads when the bitmap was released with the surface, or when both width and height
            // differ from the last size. A change in just one of them is ignored.
            if (width > 0 && height > 0 && (wallpaper == null || this.surfaceWidth != width && this.surfaceHeight != height)) {
                this.surfaceWidth = width;
                this.surfaceHeight = height;
                loadWallpaper(wallpaperResId);
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                synchronized (bitmapLock) {
                    // A null canvas means the surface is not ready, and nothing is drawn.
                    if (c != null && wallpaper != null) {
                        // Draw the Bitmap onto the Canvas
                        c.drawBitmap(wallpaper, 0, 0, null);
                    }
                }
            } finally {
                if (c != null) {
                    // Make sure we always unlock canvas. Otherwise
                    // the next call to lockCanvas fails
                    holder.unlockCanvasAndPost(c);
                }
            }
        }


        private void loadWallpaper(int resId) {
            synchronized (bitmapLock) {
                // The resId argument is not used here; R.drawable.wall is always loaded.
                this.wallpaper = loadScaledBitmap(getResources(), R.drawable.wall, surfaceWidth, surfaceHeight);
            }
            drawFrame();
        }
    }
}
