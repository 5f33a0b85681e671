/*
 * Applies a named activation function to flat float vectors, both as a layer of its own and
 * through static helpers that other layers call. getActivator turns a case-insensitive name into
 * an ActivationFn, and activate hands the vector to the matching Vectors routine. A layer instance
 * writes into one reusable output buffer shaped like its input. That buffer is made by either
 * initialize form, or on the first propagate, and is rebuilt after deserialization because it is
 * transient. propagate2D applies softmax separately to each run of the last dimension; every other
 * function runs over the whole buffer.
 */
package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.Layer2D;
import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.Vectors;

public class Activation implements Layer, Layer2D {

    private final static long serialVersionUID = 1;

    /**
     * The names that getActivator accepts map onto these constants, with "linear" as a second name
     * for IDENTITY.
     */
    public enum ActivationFn {
        IDENTITY,
        RELU,
        SOFTPLUS,
        SOFTMAX,
        RELU6,
        SIGMOID,
        TANH,
        SELU,
        SWISH,
        MISH,
        LEAKY_RELU;
    }

    /**
     * Given an activation function name returns the appropriate
     * enum for it
     */
    public static ActivationFn getActivator(String fn) {
        // A null name gives a null function, which activate treats like identity by returning its
        // input unchanged.
        if (null == fn) {
            return null;
        }
        // Matching ignores case, so "ReLU" and "RELU" both become "relu" and give RELU.
        fn = fn.toLowerCase();
        if (fn.equals("identity")) {
            return ActivationFn.IDENTITY;
        } else if (fn.equals("leaky_relu")) {
            return ActivationFn.LEAKY_RELU;
        } else if (fn.equals("linear")) {
            return ActivationFn.IDENTITY;
        } else if (fn.equals("mish")) {
            return ActivationFn.MISH;
        } else if (fn.equals("relu")) {
            return ActivationFn.RELU;
        } else if (fn.equals("relu6")) {
            return ActivationFn.RELU6;
        } else if (fn.equals("selu")) {
            return ActivationFn.SELU;
        } else if (fn.equals("sigmoid")) {
            return ActivationFn.SIGMOID;
        } else if (fn.equals("softmax")) {
            return ActivationFn.SOFTMAX;
        } else if (fn.equals("softplus")) {
            return ActivationFn.SOFTPLUS;
        } else if (fn.equals("swish")) {
            return ActivationFn.SWISH;
        } else if (fn.equals("tanh")) {
            return ActivationFn.TANH;
        }
        // The message shows the lowercased name, not the text the caller passed in.
        throw new IllegalArgumentException(String.format("Unknown activation fn '%s'", fn));
    }


    /**
     * The given activation function on the given input
     */
    public static float[] activate(float[] netInput, ActivationFn afn) {
        // The very same array comes back here, so the caller gets no copy.
        if (null == afn) {
            return netInput;
        }
        switch (afn) {
            case RELU:
                return Vectors.ReLU(netInput);
            case SOFTPLUS:
                return Vectors.softPlus(netInput);
            case SOFTMAX:
                return Vectors.softmax(netInput);
            case SIGMOID:
                return Vectors.sigmoid(netInput);
            case TANH:
                return Vectors.tanh(netInput);
            case SELU:
                return Vectors.selu(netInput);
            case RELU6:
                return Vectors.relu6(netInput);
            case LEAKY_RELU:
                return Vectors.leakyReLU(netInput);
            case SWISH:
                return Vectors.swish(netInput);
            case MISH:
                return Vectors.mish(netInput);
            // IDENTITY, and any constant without its own case, returns the input array itself.
            case IDENTITY:
            default:
                return netInput;
        }
    }

    /**
     * The given activation function on the given input into the given
     * output array
     */
    public static float[] activate(float[] netInput, float[] output, ActivationFn afn) {
        // Only output.length elements are copied, so netInput must be at least that long. The
        // function then works on the copy, so identity returns the output buffer rather than
        // netInput.
        System.arraycopy(netInput, 0, output, 0, output.length);
        return activate(output, afn);
    }

    /**
     * Null when the layer was built with a null name.
     */
    private final ActivationFn _afn;
    private int _index;
    /**
     * Kept by serialization so readObject can rebuild the transient buffer.
     */
    private int[] _inputShape;
    private transient OutputTensor _output;

    public Activation(String activationFn) {
        _afn = getActivator(activationFn);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int i) {
        _index = i;
    }

    // the output shape is the same as the input shape
    public int[] initialize(int[] shape) {
        // The caller's array is stored as is, without a copy, and the same shape is returned as
        // the output shape.
        _inputShape = shape;
        _output = new OutputTensor(_inputShape);
        return shape;
    }

    public int getOutputLength() {
        // Only the first dimension is returned: for the shape {2, 3, 4} this gives 2. Both getters
        // need the buffer, so initialize or propagate must run first.
        return getOutputShape()[0];
    }

    public int[] getOutputShape() {
        return _output.getShape();
    }

    public int[] getInputShape() {
        return _inputShape;
    }

    /**
     * Synchronized with a null check so that concurrent first calls create the buffer only once. A
     * buffer that already exists is kept even if length differs from it.
     */
    public synchronized void initialize(int length) {
        if (null == _output) {
            _inputShape = new int[] {length};
            _output = new OutputTensor(_inputShape);
        }
    }

    public float[] propagate(float[] netInput) {
        // On the first call the buffer size is taken from this input's length.
        if (null == _output) {
            initialize(netInput.length);
        }
        return activate(netInput,_output.get(),  _afn);
    }

    public float[] propagate2D(float[] netInput) {
        // A single softmax over the flattened input would mix positions. For the shape {2, 2, 3},
        // the 12 values are normalized in the runs [0,3), [3,6), [6,9) and [9,12).
        if (_afn == ActivationFn.SOFTMAX) {
            // softmax is applied separately over each run of the last dimension
            float[] result = _output.get();
            System.arraycopy(netInput, 0, result, 0, result.length);

            // The run length is the size of the last dimension, so _inputShape must have been set
            // by initialize.
            int batchSize = _inputShape[_inputShape.length - 1];
            for (int i = 0; i < netInput.length; i += batchSize) {
                Vectors.softmax(result, i, i + batchSize); // apply softmax on chunks
            }
            return result;
        } else {
            return activate(netInput, _output.get(), _afn);
        }
    }

    public double[][][] propagateArray(double[][][] netInput) {
        // Flattens the 3D input, activates it through the 2D path and reshapes the result to the
        // buffer's shape.
        return Matrices.reshape(propagate2D(Matrices.unroll(netInput)), _output.getShape());
    }

    @Override
    public float[] getLastOutput() {
        return _output.get();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Without a saved shape the buffer stays null until the first propagate creates it.
        if (null != _inputShape) {
            _output =  new OutputTensor(_inputShape);
        }
    }

    public ActivationFn getFunction() {
        return _afn;
    }

}
