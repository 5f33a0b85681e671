/*
 * Averages each channel over every height and width position. initialize records the number of
 * positions, and poolChannel sums one channel and divides by that count.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import java.io.Serializable;

/**
 * Pools over (H, W) to produce a single scalar for every depth in the input.
 */
public class GlobalAveragePool2D
    extends AbstractGlobalPool2D 
    implements Serializable
{
    private int _nSamples;
    private static final long serialVersionUID = 1L;

    @Override
    public int[] initialize(int[] shape) 
    {
        int[] outputShape = super.initialize(shape);
        // This must follow super.initialize, which sets _height and _width.
        _nSamples = _height * _width;
        return outputShape;
    }
    
    @Override
    protected float poolChannel(float[] input, int channelOffset) 
    {
        float value = 0.0f;
        int ii;
        
        // The outer loop steps through row starts; the inner loop walks one row with a stride of
        // _depth. For a 2x2x3 input, channel 1 reads indices 1, 4, 7 and 10 and divides the sum by
        // 4.
        for (int r = 0; r < input.length; r += _rowLength) {
            ii = r;
            for (int c = 0; c < _width; c++) {
                value += input[ii + channelOffset];
                ii += _depth;
            } 
        }
        return value / _nSamples;
    }

}
