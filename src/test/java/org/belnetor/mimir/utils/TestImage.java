package org.belnetor.mimir.utils;

import java.awt.image.BufferedImage;
import java.io.File;

import org.belnetor.mimir.image.IO;

/**
 * Useful image testing methods.
 * 
 */
public class TestImage {

    /**
     * Show an image in a quick and dirty GUI.
     * 
     * @param file the file to show
     */
    public static void showImage(File file) {
        ImageDisplay.showImage(IO.readImage(file));
    }

    /**
     * Show an image in a quick and dirty GUI.
     * 
     * <p>
     * Useful for looking at generated grayscale data, for example.
     * 
     * @param data the grayscale data to show
     */
    public static void showImage(double[][] data) {
        // Rows must be non-empty and as long as row 0, which sets the width. Each value is rounded
        // and used as the same red, green and blue level with full alpha, so values are expected
        // in 0 to 255.
        final int rows = data.length;
        final int cols = data[0].length;
        final BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < data.length; r++) {
            for (int c = 0; c < data[0].length; c++) {
                final int v = (int) Math.round(data[r][c]);
                // For example, 127.6 rounds to 128 and gives 0xFF808080.
                final int rgb = 0xFF << 24 | v << 16 | v << 8 | v;
                image.setRGB(c, r, rgb);
            }
        }
        ImageDisplay.showImage(image);
    }

}
