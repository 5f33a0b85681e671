/*
 * Static helpers for one-dimensional arrays. Most take a float array, overwrite each element with
 * its activation and return that same array, so a caller can chain them or ignore the return
 * value. The element-wise scalar work is done in double and cast back to float. A few methods
 * (exp, both concat and add) build new arrays instead, and toTensor wraps a vector as a one-row
 * TensorFlow tensor.
 */
package org.belnetor.mimir.math;

import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;

/**
 * Static helpers over one-dimensional arrays. The activations change the given array in place
 * and return it.
 */
public class Vectors {

    /**
     * leakyReLU multiplies only negative inputs by this, so -5 becomes -1 and positive values pass
     * unchanged.
     */
    private static final float _LEAKY_SLOPE = 0.2f;
    /**
     * These are the standard SELU constants; for x <= 0 the result is scale * alpha * (e^x - 1),
     * which approaches about -1.758 as x goes to minus infinity.
     */
    private static final double _SELU_ALPHA = 1.6732632423543772;
    private static final double _SELU_SCALE = 1.0507009873554805;

    /**
     * Logs are taken of values no smaller than this.
     */
    private static final double _LOG_FLOOR = 1e-10;

    /**
     * The normal quantile for a one-sided 95% lower bound.
     */
    private static final double _Z_95 = 1.6448536269514722;

    public static float[] ReLU(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.max(x[i], 0f);
        }
        return x;
    }

    /**
     * Clamps each value to [0, 6]; for example, -2 becomes 0 and 9 becomes 6.
     */
    public static float[] relu6(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.min(Math.max(x[i], 0f), 6f);
        }
        return x;
    }

    public static float[] leakyReLU(float[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] < 0) {
                x[i] = x[i] * _LEAKY_SLOPE;
            }
        }
        return x;
    }

    /**
     * For x = 1000, exp(1000) would be infinite, but here it is 1000 + log1p(e^-1000), which is
     * 1000.
     */
    private static double softPlus(double x) {
        // log(1 + e^x) without overflow for large x
        return Math.max(x, 0) + Math.log1p(Math.exp(-Math.abs(x)));
    }

    public static float[] softPlus(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) softPlus(x[i]);
        }
        return x;
    }

    /**
     * For very negative x, exp(-x) overflows to infinity and the result is 0 rather than NaN.
     */
    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    public static float[] sigmoid(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) sigmoid(x[i]);
        }
        return x;
    }

    public static float[] tanh(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) Math.tanh(x[i]);
        }
        return x;
    }

    public static float[] selu(float[] x) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] > 0) {
                x[i] = (float) (_SELU_SCALE * x[i]);
            } else {
                x[i] = (float) (_SELU_SCALE * _SELU_ALPHA * (Math.exp(x[i]) - 1));
            }
        }
        return x;
    }

    public static float[] swish(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) (x[i] * sigmoid(x[i]));
        }
        return x;
    }

    /**
     * Each value becomes x * tanh(softPlus(x)), using the overflow-free softPlus above.
     */
    public static float[] mish(float[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) (x[i] * Math.tanh(softPlus(x[i])));
        }
        return x;
    }

    public static float[] softmax(float[] x) {
        return softmax(x, 0, x.length);
    }

    /**
     * Softmax over x[start] to x[end - 1] only; the rest of x is left alone.
     */
    public static float[] softmax(float[] x, int start, int end) {
        // Subtracting the maximum keeps every exponent at or below 0, so exp cannot overflow; for
        // [1, 2, 3] the shifted values give about 0.090, 0.245 and 0.665.
        float max = Float.NEGATIVE_INFINITY;
        for (int i = start; i < end; i++) {
            max = Math.max(max, x[i]);
        }
        // The total is summed in double even though the entries are floats; an empty range leaves
        // x untouched.
        double total = 0;
        for (int i = start; i < end; i++) {
            x[i] = (float) Math.exp(x[i] - max);
            total += x[i];
        }
        for (int i = start; i < end; i++) {
            x[i] = (float) (x[i] / total);
        }
        return x;
    }

    public static double sum(double[] x) {
        double total = 0;
        for (double v : x) {
            total += v;
        }
        return total;
    }

    public static float[] concat(float[] a, float[] b) {
        float[] out = new float[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static double[] concat(double[] a, double[] b) {
        double[] out = new double[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Unlike the activations, this returns a new array and leaves x unchanged.
     */
    public static double[] exp(double[] x) {
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = Math.exp(x[i]);
        }
        return out;
    }

    /**
     * The input is changed in place, and zero or negative entries give log(1e-10), about -23.03,
     * instead of -Infinity or NaN.
     */
    public static double[] boundedLog(double[] x) {
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.log(Math.max(x[i], _LOG_FLOOR));
        }
        return x;
    }

    /**
     * A one-sided 95% lower confidence bound of the mean of x: mean - z * stdev / sqrt(n).
     */
    public static double lowerBound(double[] x) {
        // For x = [1, 2, 3], the mean is 2 and the sample stdev is 1, so the bound is 2 - 1.645 /
        // 1.732, about 1.05; an empty x gives NaN.
        double mean = sum(x) / x.length;
        double squares = 0;
        for (double v : x) {
            squares += (v - mean) * (v - mean);
        }
        // A single value has no spread, so the bound equals that value.
        double stdev = x.length > 1 ? Math.sqrt(squares / (x.length - 1)) : 0;
        return mean - _Z_95 * stdev / Math.sqrt(x.length);
    }

    /**
     * The weighted mean (wa * a + wb * b) / (wa + wb), as a new array.
     */
    public static double[] add(double[] a, double[] b, double wa, double wb) {
        // The output takes its length from a, so b must be at least as long; for a = [0], b =
        // [10], wa = 1 and wb = 3, the result is [7.5].
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (wa * a[i] + wb * b[i]) / (wa + wb);
        }
        return out;
    }

    /**
     * Only the first x.length entries of y are read.
     */
    public static void addInPlace(double[] x, double[] y) {
        for (int i = 0; i < x.length; i++) {
            x[i] += y[i];
        }
    }

    public static void subtractInPlace(float[] x, float[] y) {
        for (int i = 0; i < x.length; i++) {
            x[i] -= y[i];
        }
    }

    public static void divideInPlace(double[] x, double divisor) {
        for (int i = 0; i < x.length; i++) {
            x[i] /= divisor;
        }
    }

    /**
     * Scale x to unit L2 norm, in place; an all-zero x is left as it is.
     */
    public static double[] normInPlace(double[] x) {
        double norm = 0;
        for (double v : x) {
            norm += v * v;
        }
        // Each entry is divided by the Euclidean length, so [3, 4] becomes [0.6, 0.8].
        norm = Math.sqrt(norm);
        if (norm > 0) {
            for (int i = 0; i < x.length; i++) {
                x[i] /= norm;
            }
        }
        return x;
    }

    /**
     * A tensor of shape [1, n] holding x.
     */
    public static TFloat32 toTensor(float[] x) {
        // The leading dimension of 1 makes the vector a batch of one row.
        return TFloat32.tensorOf(Shape.of(1, x.length), DataBuffers.of(x));
    }
}
