/*
 * Part of the stand-in for play-services-vision's CameraSource: reads the camera image with
 * javax.imageio, which a JVM (e.g. under Robolectric) has and a device does not. It is a class of
 * its own so that CameraSource still loads where javax.imageio is missing.
 */
package com.google.android.gms.vision;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

final class JvmImageReader {

    private JvmImageReader() {
    }

    /**
     * The image as a Frame, or null when the file is not an image ImageIO can read.
     */
    static Frame read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return new Frame.Builder().setArgbPixels(pixels, width, height).build();
    }
}
