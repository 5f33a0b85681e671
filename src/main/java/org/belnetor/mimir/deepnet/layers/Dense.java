/*
 * A fully connected layer: each weight row gives one output as the dot product of that row with
 * the input. The optional offset is added next, then the activation unless that is null or
 * identity. Results go into a reusable transient buffer with one slot per weight row. readObject
 * rebuilds that buffer after deserialization.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;
import org.belnetor.mimir.math.Matrices;

public class Dense implements Layer {

    private final static long serialVersionUID = 1;

    private final float[] _offset;
    private final float[][] _weights;
    private final Activation.ActivationFn _afn;

    private transient OutputTensor _output;

    /**
     * A null offset means no bias is added.
     */
    public Dense(String af, double[][] weights, double[] offset) {
        _afn = Activation.getActivator(af);
        _weights = Matrices.toFloat(weights);
        if (null != offset) {
            _offset = Matrices.toFloat(offset);
        } else {
            _offset = null;
        }
        _output = new OutputTensor(new int[] {_weights.length});
    }

    public int getOutputLength() {
        return _weights.length;
    }

    public float[] propagate(float[] netInput) {
        // Only the first row's length is checked, so every row is expected to have the same
        // length.
        if (netInput.length != _weights[0].length) {
            throw new IllegalArgumentException("Input size " + netInput.length +
                                               " != " + _weights[0].length);
        }

        float[] r = _output.get();

        // For example, weights [[1,2],[3,4]] and input [1,1] give [3,7].
        for (int i = 0; i < _weights.length; i++) {
            float s = 0;
            for (int j = 0; j < netInput.length; j++) {
                s += netInput[j] * _weights[i][j];
            }
            r[i] = s;
        }
        if (_offset != null) {
            // The loop runs over the offset's length, which must not exceed the number of rows.
            for (int i = 0; i < _offset.length; i++) {
                r[i] += _offset[i];
            }
        }

        // When this is skipped, the returned array is the reused buffer itself.
        if (null != _afn && !_afn.equals(Activation.ActivationFn.IDENTITY)) {
            r = Activation.activate(r, _afn);
        }
        return r;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        _output = new OutputTensor(new int[] {getOutputLength()});
    }
}
