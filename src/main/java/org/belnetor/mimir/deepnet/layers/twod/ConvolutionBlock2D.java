/*
 * Fuses a convolution, the batch normalization after it and the activation after that into one
 * layer. The constructor takes the convolution's state through the superclass and keeps the
 * normalization vectors and the activation function. It also picks a GPU program from the kernel
 * depth. On the CPU path, kernelsForPixel computes each filter's weighted sum plus bias and then
 * normalizes it, and run applies the activation afterwards. When a GPU kernel is used, run returns
 * the superclass output unchanged.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.deepnet.layers.Activation;
import org.belnetor.mimir.deepnet.layers.BatchNormalize;
import org.belnetor.mimir.math.gpu.ConvolutionBlock2DKernel;
import org.belnetor.mimir.math.gpu.Device;

/**
 * A fused Convolution2D + BatchNormalize + Activation block. All parameters written out per depth.
 * 
 */
public class ConvolutionBlock2D
    extends AbstractConvolution2D
{
    private float[] _mean;
    private float[] _stdev;
    private float[] _gamma;
    private float[] _beta;
    private Activation.ActivationFn _afn;
    
    private static final long serialVersionUID = 1L;

    public ConvolutionBlock2D(Convolution2D conv,
                              BatchNormalize normalize,
                              Activation activation) 
    {
        super(conv);
        // This runs after super(conv) because _kernelShape is only filled in there; its third
        // entry, the kernel depth, selects the program.
        _programType = ConvolutionBlock2DKernel.getProgramType(_kernelShape[2]);
        _mean = normalize.getMean();
        _stdev = normalize.getStDev();
        _beta = normalize.getBeta();
        _gamma = normalize.getGamma();
        _afn = activation.getFunction();
        // The block takes the index of the activation, the last of the three fused layers;
        // Layer2D.makeLayers later sets it again through setIndex.
        _index = activation.getIndex();
    }

    @Override
    public float[] run(float[] input, int device) 
    {
        float[] output = super.run(input, device);
        // When a GPU kernel ran, it applied the activation already; on the CPU path (device -1, or
        // a device without a kernel) it is applied here after the fused normalization.
        if ((device >= 0) && (device < Device.numberOfDevices()) && (_kernels[device] != null)) {
            return output;
        } else {
            return (Activation.activate(output, _afn));
        }
    }
    
    protected void kernelsForPixel(float[] input, int rowOffset, int pixelOffset, 
                                   float[] output, int outputOffset) 
    {
        int filterOffset = 0;
        int inputOffset;
        float tmp;
        // Gives one output per filter, and _biases.length is the filter count. Filters are laid
        // out one after another, each taking _filterH*_filterW*_inputChannels weights, so
        // filterOffset keeps running across filters and is never reset.
        for (int f = 0; f < _biases.length; f++) {
            int rowStart = rowOffset;
            float value = _biases[f];
            for (int r = 0; r < _filterH; r++) {
                // pixelOffset picks the column start inside a row; rowStart moves down one input
                // row (_rowLength floats) for each filter row.
                inputOffset = rowStart + pixelOffset;
                for (int c = 0; c < _filterW; c++) {
                    for (int d = 0; d < _inputChannels; d++) {
                        value += (input[inputOffset] * _filters[filterOffset]);
                        inputOffset++;
                        filterOffset++;
                    }
                }
                rowStart += _rowLength;
            }
            // Now, fold in the batch normalization...
            tmp = ((value - _mean[f]) / _stdev[f]);
            output[outputOffset + f] = _gamma[f] * tmp + _beta[f];
        }    
    }
    
    
    // Accessors for the folded batch normalization and activation:
    
    public float[] getMean()
    {
        return _mean;
    }
    
    public float[] getStDev()
    {
        return _stdev;
    }
    
    public float[] getBeta()
    {
        return _beta;
    }
    
    public float[] getGamma()
    {
        return _gamma;
    }
    
    public Activation.ActivationFn getFunction()
    {
        return _afn;
    }
}
