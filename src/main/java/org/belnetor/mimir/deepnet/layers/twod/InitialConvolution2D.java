/*
 * Convolution used as the first layer of a model. Its unrolled filters get one extra zero weight
 * at each filter position, which raises the kernel depth to the input channel count plus one. The
 * assert expects that depth to be 4, and the GPU program is chosen from it.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.gpu.Convolution2DKernel;

public class InitialConvolution2D 
    extends Convolution2D
{
    private static final long serialVersionUID = 1L;

    public InitialConvolution2D(double[][][][] filters, double[] biases, int[]strides, boolean same)
    {
        super(filters, biases, strides, same);
        // With three input channels this gives 4; _kernelShape and the program type are set again
        // after super so they reflect the widened depth.
        int kernelDepth = filters[0][0].length + 1;
        assert kernelDepth == 4;
        _kernelShape[2] = kernelDepth;
        _programType = Convolution2DKernel.getProgramType(kernelDepth);    }

    public float[] unrollFilters(double[][][][] filters)
    {
        int filterH = filters.length;
        int filterW = filters[0].length;
        int inChannels = filters[0][0].length;
        int outChannels = filters[0][0][0].length;
        // Example: a 3x3 filter with 3 inputs and 8 outputs needs 8*3*3*4 = 288 floats.
        float[] f = new float[(outChannels * filterH * filterW * (inChannels + 1))];
        int index = 0;
        for (int z = 0; z < outChannels; z++) {
            for (int r = 0; r < filterH; r++) {
                for (int c = 0; c < filterW; c++) {
                    for (int d = 0; d < inChannels; d++) {
                        f[index] = (float)filters[r][c][d][z];
                        index++;
                    }
                    // The zero is appended after each position's input weights, so whatever sits
                    // in a fourth input slot adds nothing to the sum.
                    f[index] = 0.0f;
                    index++;                    
                }
            }
        }
        return f;
    }
}
