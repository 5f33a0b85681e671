package org.belnetor.mimir.deepnet.layers.twod;

import java.io.Serializable;

/**
 * Pools over (H, W) to produce a single scalar for every depth in the input.
 */
public class GlobalMaxPool2D 
    extends AbstractGlobalPool2D 
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    protected float poolChannel(float[] input, int channelOffset)
    {
        // If the input is empty, this returns negative infinity.
        float value = Float.NEGATIVE_INFINITY;
        int ii;
        
        for (int r = 0; r < input.length; r += _rowLength) {
            ii = r;
            for (int c = 0; c < _width; c++) {
                float f = input[ii + channelOffset];
                if (f > value) {                
                    value = f;
                }
                ii += _depth;
            } 
        }
        return value;
    }
}
