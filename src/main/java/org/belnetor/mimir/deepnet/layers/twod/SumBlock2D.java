/*
 * Runs one input through two stacks of 2D layers, adds their outputs elementwise and applies an
 * optional activation to the sum. makeSumBlock reads both stacks from JSON under keys chosen by
 * the block type name. initialize passes the input shape through each stack and allocates the
 * shared output buffer, and run or propagate2D then do the forward pass. initialize must be called
 * before any forward pass, since the output buffer and the shapes are set only there.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;

import org.belnetor.mimir.deepnet.layers.Activation;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.gpu.GPURunnable;
import org.belnetor.mimir.math.gpu.Program;

/**
 * Block with two parallel paths that are combined by summing.
 *
 * We assume that the path1 and path2 outputs are the same size.
 */
public class SumBlock2D implements Layer2D, GPURunnable {

    private int _index;

    protected int[] _inputShape;

    protected Layer2D[] _path1;
    protected Layer2D[] _path2;

    protected Activation.ActivationFn _afn;

    protected transient OutputTensor _output;

    private enum SumBlockType {
        RESIDUAL, XCEPTION
    };
    /**
     * Maps each accepted JSON block type name to its kind; the kind only decides which two JSON
     * keys hold the paths. Four names map to RESIDUAL and one maps to XCEPTION.
     */
    private static HashMap<String, SumBlockType> _BLOCK_TYPES;

    static {
        _BLOCK_TYPES = new HashMap<String, SumBlockType>();
        _BLOCK_TYPES.put("resnet_block", SumBlockType.RESIDUAL);
        _BLOCK_TYPES.put("resnet18_block", SumBlockType.RESIDUAL);
        _BLOCK_TYPES.put("mobilenet_residual_block", SumBlockType.RESIDUAL);
        _BLOCK_TYPES.put("darknet_residual_block", SumBlockType.RESIDUAL);
        _BLOCK_TYPES.put("xception_block", SumBlockType.XCEPTION);
    }

    public static boolean isSumBlockType(String type) {
        return _BLOCK_TYPES.containsKey(type);
    }

    /**
     * Example: type "resnet_block" reads its layers from "convolution_path" and "identity_path".
     * "activation_function" is optional and stays null when absent. Both paths are built with the
     * same false flag passed to Layer2D.makeLayers.
     */
    public static SumBlock2D makeSumBlock(JsonNode json, String type) {
        String path1Key;
        String path2Key;
        switch (_BLOCK_TYPES.get(type)) {
        case RESIDUAL:
            path1Key = "convolution_path";
            path2Key = "identity_path";
            break;
        case XCEPTION:
            path1Key = "separable_convolution_path";
            path2Key = "single_convolution_path";
            break;
        default:
            String message = "Block type '" + type + "' unknown!";
            throw new IllegalArgumentException(message);
        }

        JsonNode path1Node = json.get(path1Key);
        JsonNode path2Node = json.get(path2Key);

        Layer2D[] path1Layers = Layer2D.makeLayers(path1Node, false);
        Layer2D[] path2Layers = Layer2D.makeLayers(path2Node, false);

        String activation = null;
        JsonNode activationNode = json.get("activation_function");
        if (activationNode != null) {
            activation = activationNode.asText();
        }

        return new SumBlock2D(path1Layers, path2Layers, activation);
    }

    public SumBlock2D(Layer2D[] path1, Layer2D[] path2, String activation) {
        _path1 = path1;
        _path2 = path2;

        _afn = Activation.getActivator(activation);
    }

    public int getIndex() {
        return this._index;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    /**
     * Both paths receive the same input shape, and their output shapes are compared dimension by
     * dimension so the elementwise sum lines up. The block's output shape is the first path's.
     */
    public int[] initialize(int[] inputShape) {
        _inputShape = inputShape;
        int[] shape1 = Layer2D.initialize(_path1, inputShape);
        int[] shape2 = Layer2D.initialize(_path2, inputShape);

        try {
            assert shape1[0] == shape2[0];
            assert shape1[1] == shape2[1];
            assert shape1[2] == shape2[2];
        } catch (Throwable e) {
            // On a mismatch both shapes are printed before the error is rethrown, so the log shows
            // which dimension differs.
            System.err.println(Arrays.toString(shape1));
            System.err.println(Arrays.toString(shape2));
            throw e;
        }

        // One buffer is allocated here and reused by every call to run, so getLastOutput returns
        // the most recent result.
        _output = new OutputTensor(shape1);

        return shape1;
    }

    public int[] getOutputShape() {
        return _output.getShape();
    }

    public int[] getInputShape() {
        return _inputShape;
    }

    public Program.Type getProgramType() {
        return null;
    }

    /**
     * Both paths see the same input. The loop length comes from path 1 and relies on the equal
     * shapes checked in initialize. Example: path outputs [1,2] and [3,-5] give [4,-3] before
     * activation.
     */
    public float[] run(float[] input, int device) {
        float[] output = _output.get();

        float[] path1Out = Layer2D.propagate2D(_path1, input, device);
        float[] path2Out = Layer2D.propagate2D(_path2, input, device);
        for (int k = 0; k < path1Out.length; k++) {
            output[k] = path1Out[k] + path2Out[k];
        }

        return Activation.activate(output, _afn);
    }

    /**
     * Device -1 is passed through to both paths' propagation.
     */
    public float[] propagate2D(float[] input) {
        return run(input, -1);
    }

    /**
     * Flattens the 3D array, runs the 1D pass, then reshapes the result to the block's output
     * shape.
     */
    public double[][][] propagateArray(double[][][] input) {
        return Matrices.reshape(propagate2D(Matrices.unroll(input)),
                                _output.getShape());
    }

    public float[] getLastOutput() {
        return _output.get();
    }

    private static final long serialVersionUID = 1L;
}
