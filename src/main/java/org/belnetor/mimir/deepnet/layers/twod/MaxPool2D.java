/*
 * Max pooling over a window of _filterH by _filterW at each depth separately. The window size
 * comes from poolSize, and the superclass handles strides and padding.
 */
package org.belnetor.mimir.deepnet.layers.twod;

public class MaxPool2D
    extends AbstractPool2D
{
    private static final long serialVersionUID = 1L;

    public MaxPool2D(int[] strides, int[]poolSize, boolean same)
    {
        super(strides, -1, same);
        _filterH = poolSize[0];
        _filterW = poolSize[1];
        // Used as the fill value, negative infinity never beats a real input in the maximum.
        _pad = Float.NEGATIVE_INFINITY;
    }
    
    /**
     * Inputs are interleaved by channel, so one step along a row is _inputChannels floats. For a
     * 2x2 window at depth 1 of a 3-channel input, this reads offsets 1 and 4 in each of two rows
     * that are _rowLength apart.
     */
    protected float _convolveAtDepth(float[] input, int rowStart, int offset, int depth)
    {
        float value = Float.NEGATIVE_INFINITY;
        int rowOffset = rowStart, inputOffset;
        for (int i = 0; i < _filterH; i++) {
            inputOffset = rowOffset + offset;
            for (int j = 0; j < _filterW; j++) {
                float f = input[inputOffset + depth];
                if (f > value) {
                    value = f;
                }
                inputOffset += _inputChannels;
            }
            rowOffset += _rowLength;
        }
        return value;
    }
}
