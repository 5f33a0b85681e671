package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.gpu.GPURunnable;
import org.belnetor.mimir.math.gpu.Program;

/**
 * A separable convolution combining a depthwise convolution with a pointwise product. Contains
 * a biases array for the pointwise convolution.
 * 
 * Implemented as a depthwise convolution, the output of which is fed into a pointwise
 * reduction definable as a single Convolution2D layer with strides = (1, 1). 
 * 
 * The strides are for the depthwise convolution; the pointwise convolution uses (1, 1).
 * 
 */
public class SeparableConvolution2D
    implements Layer2D, GPURunnable
{
    private int _index;
    private final Layer2D[] _layers;

    private static final long serialVersionUID = 1L;

    public SeparableConvolution2D(double[][][][] depthKernel, double[][][][] pointKernel,
                                  double[] biases, 
                                  int[] strides, boolean same)
    {
        // The depthwise stage uses zero biases, so only the pointwise stage adds a bias.
        double[] zeros = new double[depthKernel[0][0].length];
        _layers = new Layer2D[2];
        _layers[0] = new DepthwiseConvolution2D(depthKernel, zeros, strides, same);
        // The pointwise stage always uses stride 1; the layer's strides apply only to the
        // depthwise stage.
        _layers[1] = new Convolution2D(pointKernel, biases, new int[] { 1, 1 }, same);
    }
    
    @Override
    public int getIndex() 
    {
        return _index;
    }

    @Override
    public void setIndex(int index)     
    {
        _index = index;
    }

    @Override
    public int[] initialize(int[] inputShape)
    {
        return Layer2D.initialize(_layers, inputShape);
    }
    
    /**
     * Return the shape of the resulting tensor.
     * @return the output shape
     */
    @Override
    public int[] getOutputShape()
    {
        return _layers[1].getOutputShape();
    }

    /**
     * Return the shape of the input tensors.
     * @return the input shape
     */
    @Override
    public int[] getInputShape() 
    {
        return _layers[0].getInputShape();
    }

    @Override
    public Program.Type getProgramType() 
    {
        // There is no single GPU program; run() sends each inner layer to the device on its own.
        return null;
    }


    @Override
    public float[] run(float[] inputArray, int deviceIndex) 
    {
        return Layer2D.propagate2D(_layers, inputArray, deviceIndex);
    }
    
    public float[] propagate2D(float[] inputArray) 
    {
        // Device -1 forces the CPU path for both inner layers.
        return run(inputArray, -1);
    }

    @Override
    public double[][][] propagateArray(double[][][] inputs) 
    {
        return (Matrices.reshape(propagate2D(Matrices.unroll(inputs)), getOutputShape()));
    }
    
    @Override
    public float[] getLastOutput() 
    {
        return _layers[1].getLastOutput();
    }

}
