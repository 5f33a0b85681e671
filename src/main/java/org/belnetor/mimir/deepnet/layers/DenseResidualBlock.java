package org.belnetor.mimir.deepnet.layers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.deepnet.layers.twod.OutputTensor;

public class DenseResidualBlock implements Layer {

    private final static long serialVersionUID = 2;

    private Layer[] _densePath;
    private Layer[] _identityPath;
    private Activation.ActivationFn _afn;

    private transient OutputTensor _output;

    public DenseResidualBlock(Layer[] densePath, Layer[] identityPath, String afn) {
        _densePath = densePath;
        _identityPath = identityPath;
        _afn = Activation.getActivator(afn);
        _output = new OutputTensor(new int[] {getOutputLength()});
    }

    /**
     * The output length is taken from the last dense-path layer, whose output is summed.
     */
    public int getOutputLength() {
        return _densePath[_densePath.length - 1].getOutputLength();
    }

    /**
     * Runs the input through both the dense and the identity paths,
     * adds the two results and applies the activation function.
     */
    public float[] propagate(float[] netInput) {
        // Both paths must produce arrays at least as long as the dense result, since they are
        // summed element by element.
        float[] dense = Layer.propagate(_densePath, netInput);
        float[] identity = Layer.propagate(_identityPath, netInput);

        float[] result = _output.get();
        for (int i = 0; i < dense.length; i++) {
            result[i] = dense[i] + identity[i];
        }
        // A null activation leaves the sum unchanged.
        return Activation.activate(result, _afn);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        _output = new OutputTensor(new int[] {getOutputLength()});
    }
}
