package org.belnetor.mimir.deepnet.layers.twod;

/**
 * A multi-dimensional array of 32-bit floats, used as output from layers.
 */
public class OutputTensor
    extends ThreadLocal<float[]>
{
    private final int _totalLength;
    private final int[] _shape;
    
    /**
     * Instantiate a multi-dimensional array to hold cumulative partial products.
     * @param h the first dimension
     * @param w the second dimension
     * @param d the third dimension
     */
    public OutputTensor(int h, int w, int d)
    {
        // Each thread gets its own buffer of h * w * d floats, created lazily through
        // initialValue.
        _totalLength = (h * w * d);
        _shape = new int[] { h, w, d };
    }
    
    public OutputTensor(int[] shape)
    {
        int length = 1;
        for (int i : shape) {
            length *= i;
        }
        _totalLength = length;
        // The shape array is kept by reference, not copied.
        _shape = shape;
    }
    
    /**
     * @return the shape of this array (corresponds to current shape of the layer)
     */
    public int[] getShape()
    {
        return _shape;
    }

    @Override
    protected float[] initialValue() {
        return new float[_totalLength];
    }

}
