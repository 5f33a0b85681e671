/*
 * Chains a Dense layer, a legacy batch normalization and an optional activation into one layer.
 * The normalized values are copied into the block's own buffer before the activation is applied in
 * place. Output length comes from the batch normalization, and the transient buffer is recreated
 * on deserialization.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;

public class LegacyBlock implements Layer {
    private Dense _dense;
    private LegacyBatchNormalize _batchnorm;
    private final Activation.ActivationFn _afn;
    private transient OutputTensor _output;

    private static final long serialVersionUID = 1L;

    public LegacyBlock(String activation, Dense dense, LegacyBatchNormalize batchnorm) {
        _afn = Activation.getActivator(activation);
        _dense = dense;
        _batchnorm = batchnorm;
        _output = new OutputTensor(new int[] {getOutputLength()});
    }

    @Override
    public int getOutputLength() {
        return _batchnorm.getOutputLength();
    }

    @Override
    public float[] propagate(float[] input) {
        var x = _dense.propagate(input);
        x = _batchnorm.propagate(x);
        var out = _output.get();
        // Copying first means the in-place activation changes only this block's buffer, not the
        // batch normalization's result.
        System.arraycopy(x, 0, out, 0, x.length);
        // A null activator or the identity function leaves the copied values as they are.
        if (_afn != null && !_afn.equals(Activation.ActivationFn.IDENTITY))
            Activation.activate(out, _afn);
        return out;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _output = new OutputTensor(new int[]{getOutputLength()});
    }
}
