package org.belnetor.mimir.math;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over nested arrays. Three-dimensional arrays are indexed (height, width,
 * channel), and their flat forms are laid out in that order, channel innermost.
 */
public class Matrices {

    public static float[] toFloat(double[] x) {
        float[] out = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = (float) x[i];
        }
        return out;
    }

    public static float[][] toFloat(double[][] x) {
        float[][] out = new float[x.length][];
        for (int i = 0; i < x.length; i++) {
            out[i] = toFloat(x[i]);
        }
        return out;
    }

    public static double[] toDouble(float[] x) {
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = x[i];
        }
        return out;
    }

    /**
     * Flatten an (h, w, c) array in h, w, c order.
     */
    public static float[] unroll(double[][][] x) {
        // Sizes come from element 0 at each level, so x must be non-empty and rectangular; a
        // longer later row throws.
        float[] out = new float[x.length * x[0].length * x[0][0].length];
        int i = 0;
        for (double[][] row : x) {
            for (double[] pixel : row) {
                for (double value : pixel) {
                    // Narrowing to float keeps about 7 significant digits.
                    out[i++] = (float) value;
                }
            }
        }
        return out;
    }

    /**
     * The inverse of {@link #unroll(double[][][])} for the given (h, w, c) shape; only the first
     * h * w * c entries of x are read.
     */
    public static double[][][] reshape(float[] x, int[] shape) {
        // Only shape[0] to shape[2] are used; an x shorter than their product throws.
        double[][][] out = new double[shape[0]][shape[1]][shape[2]];
        int i = 0;
        for (int h = 0; h < shape[0]; h++) {
            for (int w = 0; w < shape[1]; w++) {
                for (int c = 0; c < shape[2]; c++) {
                    out[h][w][c] = x[i++];
                }
            }
        }
        return out;
    }

    /**
     * The length at each nesting level, following element 0 of each level.
     */
    public static int[] shape(Object array) {
        List<Integer> dims = new ArrayList<>();
        Object level = array;
        while (level != null && level.getClass().isArray()) {
            int length = Array.getLength(level);
            dims.add(length);
            // An empty level ends the walk: new double[0][5] reports {0}, and a non-array or null
            // gives {}.
            level = length > 0 ? Array.get(level, 0) : null;
        }
        int[] shape = new int[dims.size()];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = dims.get(i);
        }
        return shape;
    }

    public static double[][] transpose(double[][] x) {
        // x must be non-empty and rectangular; a 2x3 input gives 3x2.
        double[][] out = new double[x[0].length][x.length];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < x[0].length; j++) {
                out[j][i] = x[i][j];
            }
        }
        return out;
    }

    public static void subtractInPlace(double[][][] x, double[][][] y) {
        for (int h = 0; h < x.length; h++) {
            // Sizes follow x; y must be at least as large in each dimension.
            for (int w = 0; w < x[h].length; w++) {
                for (int c = 0; c < x[h][w].length; c++) {
                    x[h][w][c] -= y[h][w][c];
                }
            }
        }
    }

    public static void divideInPlace(double[][] x, double divisor) {
        for (double[] row : x) {
            for (int i = 0; i < row.length; i++) {
                row[i] /= divisor;
            }
        }
    }

    /**
     * Join two flat (h, w, c) tensors of the same height and width along the channel axis: each
     * pixel of out holds depthA values from a, then depthB values from b.
     */
    public static float[] concatenate(float[] a, float[] b, int depthA, int depthB, float[] out) {
        // The pixel count comes from a: b needs pixels * depthB values and out pixels * (depthA +
        // depthB). Example: depths 3 and 1 give a0 a1 a2 b0 per pixel.
        int pixels = a.length / depthA;
        int o = 0;
        for (int p = 0; p < pixels; p++) {
            System.arraycopy(a, p * depthA, out, o, depthA);
            o += depthA;
            System.arraycopy(b, p * depthB, out, o, depthB);
            o += depthB;
        }
        return out;
    }
}
