/*
 * Runs its inner layers in sequence, adds the block's original input back onto the result, and
 * applies one activation to the sum. Output length is that of the last inner layer. The transient
 * output buffer is rebuilt after deserialization.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;

public class LegacyResidualBlock implements Layer {
    private Layer[] _layers;
    private final Activation.ActivationFn _afn;
    private transient OutputTensor _output;

    private static final long serialVersionUID = 1L;

    public LegacyResidualBlock(String activation, Layer[] layers) {
        _afn = Activation.getActivator(activation);
        _layers = layers;
        _output = new OutputTensor(new int[]{getOutputLength()});
    }

    @Override
    public int getOutputLength() {
        return _layers[_layers.length-1].getOutputLength();
    }

    @Override
    public float[] propagate(float[] input) {
        var x = input;
        for (int i = 0; i < _layers.length; i++) x = _layers[i].propagate(x);
        var out = _output.get();
        // The copy length is the block's output length, so the last inner layer's result must be
        // at least that long.
        System.arraycopy(x, 0, out, 0, out.length);
        // The input is indexed modulo its length: with input length 2 and output length 4, the
        // added values are input[0], input[1], input[0], input[1]. Equal lengths give a plain
        // elementwise sum.
        for (int i = 0; i < out.length; i++) out[i] += input[i % input.length];
        return Activation.activate(out, _afn);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _output = new OutputTensor(new int[]{getOutputLength()});
    }
}
