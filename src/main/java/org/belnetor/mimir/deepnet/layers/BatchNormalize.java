/*
 * Applies batch normalization with fixed per-channel statistics. The constructor turns the inputs
 * into floats and computes each standard deviation once as sqrt(var + epsilon). propagate
 * normalizes a 1D vector, using each element's own index into the parameter arrays. propagate2D
 * reuses the channel parameters for each run of the last dimension. The output buffer is transient
 * and is rebuilt from the saved input shape after deserialization.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.Layer2D;
import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;
import org.belnetor.mimir.math.Matrices;

public class BatchNormalize implements Layer, Layer2D {

    public BatchNormalize(double[] mean, double[] var, double[] beta, double[] gamma) {
        _mean = Matrices.toFloat(mean);
        _beta = Matrices.toFloat(beta);
        _gamma = Matrices.toFloat(gamma);

        // Computed here once so propagation only divides. For example, a variance of 0.999 plus
        // 0.001 gives a stdev of exactly 1.
        _stdev = new float[var.length];
        for (int i = 0; i < var.length; i++) {
            _stdev[i] = (float) Math.sqrt(var[i] + _EPSILON);
        }
        // The default shape is one dimension of channel length, which initialize(int[]) replaces
        // with a 2D shape.
        _inputShape = new int[]{_mean.length};
        _output = new OutputTensor(_inputShape);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int i) {
        _index = i;
    }

    public int[] initialize(int[] shape) {
        _inputShape = shape;
        _output = new OutputTensor(_inputShape);
        return shape;
    }

    public int getOutputLength() {
        // Returns the channel count, not the size of the full 2D output.
        return _mean.length;
    }

    public int[] getOutputShape() {
        return _output.getShape();
    }

    public int[] getInputShape() {
        return _inputShape;
    }

    /**
     * Element i uses the parameters at index i, so end must not exceed the channel count.
     */
    public void normalize(float[] inOut, int start, int end) {
        for (int i = start; i < end; i++) {
            inOut[i] = (inOut[i] - _mean[i]) / _stdev[i];
            inOut[i] = _gamma[i] * inOut[i] + _beta[i];
        }
    }

    /**
     * For each (vector) element in the input, normalize it, performing:
     *
     *   gamma * ((val - mean[index]) / sqrt(var[index] + epsilon)) + beta
     */
    public float[] propagate(float[] netInput) {
        float[] result = _output.get();
        // The copy size comes from the buffer, so netInput must hold at least that many values.
        System.arraycopy(netInput, 0, result, 0, result.length);
        normalize(result, 0, result.length);
        return result;
    }

    // the per-channel normalization is repeated over every run of the
    // last dimension
    public float[] propagate2D(float[] netInput) {
        float[] result = _output.get();

        int out = 0;
        // i only moves forward inside the inner loop, which covers one full set of channels per
        // pass. The input length must therefore be a multiple of the channel count: with 2
        // channels and 6 inputs, j runs 0,1,0,1,0,1.
        for (int i = 0; i < netInput.length;) {
            for (int j = 0; j < _mean.length; j++) {
                float val = (netInput[i] - _mean[j]) / _stdev[j];
                result[out] = _gamma[j] * val  + _beta[j];
                out++;
                i++;
            }
        }
        return result;
    }

    public double[][][] propagateArray(double[][][] netInput) {
        return Matrices.reshape(propagate2D(Matrices.unroll(netInput)), _output.getShape());
    }

    public float[] getLastOutput() {
        return _output.get();
    }

    public float[] getMean() {
        return _mean;
    }

    public float[] getStDev() {
        return _stdev;
    }

    public float[] getBeta() {
        return _beta;
    }

    public float[] getGamma() {
        return _gamma;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // The buffer takes the saved input shape again, 2D or of channel length.
        _output = new OutputTensor(_inputShape);
    }

    /**
     * Added to each variance before the square root, so a variance of zero still gives a finite
     * stdev of about 0.0316.
     */
    private static float _EPSILON = 0.001f;

    private int _index;
    private int[] _inputShape;

    private float[] _mean;
    private float[] _stdev;
    private float[] _beta;
    private float[] _gamma;

    private transient OutputTensor _output;

    private static final long serialVersionUID = 1L;
}
