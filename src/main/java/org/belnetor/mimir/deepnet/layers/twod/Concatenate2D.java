/*
 * Joins the stored last outputs of two other 2D layers along the channel axis, ignoring the input
 * passed to it. initialize reads both sources' output shapes, so they must be initialized first.
 * Their heights and widths must match, which is checked only when assertions are enabled.
 * propagate2D must run after both sources have propagated in the current pass, because it reads
 * what they stored.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;

public class Concatenate2D implements Layer2D {
    private Layer2D _layer1;
    private Layer2D _layer2;
    private int _index;

    private transient OutputTensor _output;

    private static final long serialVersionUID = 1L;

    public Concatenate2D(Layer2D layer1, Layer2D layer2) {
        _layer1 = layer1;
        _layer2 = layer2;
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
    public int[] initialize(int[] inputShape) {
        var shape1 = _layer1.getOutputShape();
        var shape2 = _layer2.getOutputShape();
        assert(shape1[0] == shape2[0]);
        assert(shape1[1] == shape2[1]);

        // Example: sources of 8×8×16 and 8×8×32 give an 8×8×48 output. The inputShape argument is
        // not used.
        var outputShape = new int[] {shape1[0], shape1[1], shape1[2] + shape2[2]};
        _output = new OutputTensor(outputShape);
        return _output.getShape();
    }

    @Override
    public int[] getOutputShape() {
        return _output.getShape();
    }

    @Override
    public int[] getInputShape() {
        throw new UnsupportedOperationException("Concatenation layers do not have an input shape");
    }

    @Override
    public float[] propagate2D(float[] ignore) {
        return Matrices.concatenate(_layer1.getLastOutput(),
                                    _layer2.getLastOutput(),
                                    _layer1.getOutputShape()[2],
                                    _layer2.getOutputShape()[2],
                                    _output.get());
    }

    @Override
    public double[][][] propagateArray(double[][][] x) {
        var x_flat = Matrices.unroll(x);
        return Matrices.reshape(propagate2D(x_flat), _output.getShape());
    }

    @Override
    public float[] getLastOutput() {
        return _output.get();
    }
}
