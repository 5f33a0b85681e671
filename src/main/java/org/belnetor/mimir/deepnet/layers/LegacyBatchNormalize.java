/*
 * Normalizes each vector element with a stored mean and standard deviation, then scales and shifts
 * it, using float copies of the constructor's doubles. The output buffer is transient, sized from
 * the mean array, and rebuilt after deserialization.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;
import org.belnetor.mimir.math.Matrices;

public class LegacyBatchNormalize implements Layer {
    private final float[] _offset;
    private final float[] _scale;
    private final float[] _mean;
    private final float[] _stdev;
    private transient OutputTensor _output;

    private static final long serialVersionUID = 1L;

    public LegacyBatchNormalize(double[] offset, double[] scale, double[] mean, double[] stdev) {
        _offset = Matrices.toFloat(offset);
        _mean = Matrices.toFloat(mean);
        _scale = Matrices.toFloat(scale);
        _stdev = Matrices.toFloat(stdev);
        _output = new OutputTensor(new int[] {_mean.length});
    }

    @Override
    public int getOutputLength() {
        return _mean.length;
    }

    @Override
    public float[] propagate(float[] input) {
        var out = _output.get();
        for (int i = 0; i < input.length; i++) {
            // Example: x=3, mean=1, stdev=2, scale=4, offset=0.5 gives 1, then 4.5. The loop runs
            // over input.length, so the input must be no longer than the parameter arrays.
            out[i] = (input[i] - _mean[i]) / _stdev[i];
            out[i] = _scale[i] * out[i] + _offset[i];
        }
        return out;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The transient buffer is not restored by default reading, so it is recreated here.
        in.defaultReadObject();
        _output = new OutputTensor(new int[]{getOutputLength()});
    }
}
