/*
 * Base for pooling that reduces each channel of a height×width×depth input to one value, giving a
 * 1×1×depth output. initialize records the dimensions that the subclass's poolChannel works from.
 * propagateArray flattens a 3D array, pools it and reshapes the result. Unlike the windowed pools,
 * it allocates a fresh vector on every call and keeps no stored output.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import java.io.Serializable;

import org.belnetor.mimir.math.Matrices;

public abstract class AbstractGlobalPool2D implements Serializable, Layer2D {
    private static final long serialVersionUID = 1L;

    protected int _height;
    protected int _width;
    protected int _depth;
    protected int _rowLength;
    protected int _index;

    protected int[] _outputShape;
    protected int[] _inputShape;

    protected abstract float poolChannel(float[] data, int depth);

    public float[] toPooledVector(float[] data) {
        var out = new float[_depth];
        for (var i = 0; i < _depth; i++) {
            out[i] = poolChannel(data, i);
        }
        return out;
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public void setIndex(int idx) {
        _index = idx;
    }

    @Override
    public int[] initialize(int[] shape) {
        _inputShape = shape;
        _height = shape[0];
        _width = shape[1];
        _depth = shape[2];
        _rowLength = _width * _depth;
        _outputShape = new int[] {1, 1, _depth};
        return _outputShape;
    }

    @Override
    public int[] getOutputShape() {
        return _outputShape;
    }

    @Override
    public int[] getInputShape() {
        return _inputShape;
    }

    @Override
    public double[][][] propagateArray(double[][][] x) {
        var flat = Matrices.unroll(x);
        return Matrices.reshape(propagate2D(flat), _outputShape);
    }

    @Override
    public float[] propagate2D(float[] x) {
        return toPooledVector(x);
    }

    @Override
    public float[] getLastOutput() {
        // No result is kept, so this layer cannot serve as a source for Concatenate2D, which reads
        // its sources' last outputs.
        throw new UnsupportedOperationException("Cannot get last output of global pool");
    }
}
