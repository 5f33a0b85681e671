/*
 * Holds one padded buffer per thread for a Padding2D. Each thread's first get builds an array
 * through the padder's makePad, filled with the pad value. copyToPad writes the input only into
 * the interior, so the border keeps the pad value on every reuse.
 */
package org.belnetor.mimir.deepnet.layers.twod;

/**
 * A multi-dimensional array of 32-bit floats, used for intermediate results.
 */
public class PaddedTensor
    extends ThreadLocal<float[]>
{
    private float _padValue;
    private int[] _inputShape;
    private int[] _outputShape;
    private Padding2D _padder;
    
    public PaddedTensor(int[] shape, Padding2D padder, float padValue)
    {
        _inputShape = shape;
        _padder = padder;
        _padValue = padValue;
        
        // Example: a 4x4x3 input with 1 on every side gives a 6x6x3 output shape.
        int height = _inputShape[0] + _padder._top + _padder._bottom;
        int width = _inputShape[1] + _padder._left + _padder._right;
        _outputShape = new int[] { height, width, _inputShape[2] };
    }
    
    public int[] getOutputShape()
    {
        return _outputShape;
    }
    
    public float[] copyToPad(float[] input)
    {
        // The same per-thread array is returned on every call, so the next call from this thread
        // overwrites it.
        float[] ret = this.get();
        _padder.copyToPad(input, ret, _outputShape);
        return ret;
    }

    @Override
    protected float[] initialValue() {
        return _padder.makePad(_inputShape, _padValue);
    }

}
