/*
 * Standard 2D convolution with one bias per output channel, built from a height×width×in×out
 * filter array. The constructor fixes the filter size, the kernel shape and the GPU program type
 * from the input channel count, then flattens the filters. initialize rejects inputs whose channel
 * count differs from the filters'. kernelsForPixel computes every output channel for one window on
 * the CPU.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import java.util.Arrays;

import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.gpu.Convolution2DKernel;

public class Convolution2D extends AbstractConvolution2D {
    private static final long serialVersionUID = 2L;

    public Convolution2D(double[][][][] filters, double[] bias, int[] strides, boolean same) {
        super(strides, bias.length, same);

        _biases = Matrices.toFloat(bias);
        _filterH = filters.length;
        _filterW = filters[0].length;
        var inputChannels = filters[0][0].length;
        _kernelShape = new int[]{_filterH, _filterW, inputChannels, _outputDepth};

        _programType = Convolution2DKernel.getProgramType(inputChannels);
        _filters = unrollFilters(filters);
    }

    @Override
    public void kernelsForPixel(float[] data, int i, int j, float[] out, int outp) {
        // k is never reset between output channels. The flattened filters hold each channel's
        // H*W*IC weights back to back, so k runs on from one channel straight into the next.
        int k = 0;
        for (int l = 0; l < _biases.length; l++) {
            int rowStart = i;
            var c = _biases[l];
            for (int i0 = 0; i0 < _filterH; i0++) {
                // One filter row covers filterW*channels contiguous input elements, so inputOffset
                // simply increments.
                int inputOffset = rowStart + j;
                for (int j0 = 0; j0 < _filterW; j0++) {
                    for (int d = 0; d < _inputChannels; d++) {
                        c = c + data[inputOffset] * _filters[k];
                        inputOffset = inputOffset + 1;
                        k = k + 1;
                    }
                }
                // Moves to the same column in the next input row of the window.
                rowStart = rowStart + _rowLength;
            }
            // Writes one value per output channel at consecutive positions, starting at outp,
            // which the caller advances by the output depth per window.
            out[outp+l] = c;
        }
    }

    @Override
    public int[] initialize(int[] shape) {
        if (shape[2] != _kernelShape[2]) {
            var msg = "Input shape mismatch:  " +
                    Arrays.toString(shape) +
                    " cannot be convolved with " +
                    Arrays.toString(_kernelShape);
            throw new IllegalArgumentException(msg);
        }
        return super.initialize(shape);
    }
}
