/*
 * Copies an [H][W][D] double array into one flat array in row-major order, so the last index
 * changes fastest.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import java.io.Serializable;

public class Flatten
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static double[] flatten(double[][][] image)
    {
        // Sizes come from the first row and column, so the array must be rectangular. For
        // [2][3][4], element [1][2][3] lands at 1*12+2*4+3 = 23.
        double[] o = new double[image.length * image[0].length * image[0][0].length];
        int i = 0;
        for (int k = 0; k < image.length; k++) {
            for (int j = 0; j < image[0].length; j++) {
                for (int l = 0; l < image[0][0].length; l++) {
                    o[i] = image[k][j][l];
                    i++;
                }
            }
        }
        return o;
    }
}
