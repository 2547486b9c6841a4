package com.lanrono.vnchid;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The remote framebuffer: the connection's thread draws the server's updates into the pixels,
 * and updateView, on the UI thread, copies the newest pixels into the Bitmap that the canvas
 * shows.
 */
public class AbstractBitmapData {

    final int width, height;
    final int[] pixels;
    final Bitmap bitmap;
    /**
     * Starts true so the first updateView copies the pixels even if no update has been drawn yet.
     */
    private boolean changed = true;

    public AbstractBitmapData(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Raw rectangle of 32-bit little-endian pixels, red, green and blue at shifts 16, 8 and 0.
     */
    public synchronized void drawRaw(int x, int y, int w, int h, byte[] raw) {
        int i = 0;
        for (int row = y; row < y + h; row++) {
            // p starts at the row's first pixel; raw advances 4 bytes per pixel, so it must hold
            // at least w*h*4 bytes.
            for (int p = row * width + x, end = p + w; p < end; p++, i += 4) {
                // Bytes come as blue, green, red, unused; alpha is forced opaque. Example: 0x10,
                // 0x20, 0x30, 0x00 gives 0xff302010.
                pixels[p] = 0xff000000 | (raw[i + 2] & 0xff) << 16 | (raw[i + 1] & 0xff) << 8
                        | (raw[i] & 0xff);
            }
        }
        changed = true;
    }

    public synchronized void copyRect(int srcX, int srcY, int x, int y, int w, int h) {
        // Rows are copied bottom up when the area moves down, so an overlap is read before it
        // is overwritten; System.arraycopy handles the overlap within a row.
        boolean down = y > srcY;
        for (int r = 0; r < h; r++) {
            int row = down ? h - 1 - r : r;
            System.arraycopy(pixels, (srcY + row) * width + srcX, pixels, (y + row) * width + x,
                    w);
        }
        changed = true;
    }

    public synchronized void updateView(ImageView view) {
        // The copy is skipped when nothing changed, but the bitmap is still set so a fresh view
        // shows it.
        if (changed) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            changed = false;
        }
        view.setImageBitmap(bitmap);
        view.invalidate();
    }
}
