/*
 * Stand-in for play-services-vision's Frame (com.google.android.gms.vision), which needs Google Play
 * services on the device: one camera image, as CameraSource hands it to a Detector. It holds the
 * pixels as ARGB ints, row by row.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final int[] argbPixels;
    private final int width;
    private final int height;

    private Frame(int[] argbPixels, int width, int height) {
        this.argbPixels = argbPixels;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * width * height ARGB values, row by row from the top left.
     */
    public int[] getArgbPixels() {
        return argbPixels;
    }

    public static class Builder {
        private int[] argbPixels;
        private int width;
        private int height;

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            return setArgbPixels(pixels, w, h);
        }

        public Builder setArgbPixels(int[] argbPixels, int width, int height) {
            if (argbPixels == null || width <= 0 || height <= 0 || argbPixels.length < width * height) {
                throw new IllegalArgumentException("Need " + width + " x " + height + " pixels");
            }
            this.argbPixels = argbPixels;
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Throws IllegalStateException when no image was set.
         */
        public Frame build() {
            if (argbPixels == null) {
                throw new IllegalStateException("Missing image data. Call setBitmap or setArgbPixels.");
            }
            return new Frame(argbPixels, width, height);
        }
    }
}
