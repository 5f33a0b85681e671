package org.belnetor.mimir.math.gpu;

import org.belnetor.mimir.deepnet.layers.Activation;
import org.belnetor.mimir.deepnet.layers.twod.ConvolutionBlock2D;

/**
 * Runs a ConvolutionBlock2D on an OpenCL device: the convolution, then the batch normalization,
 * then the activation. Softmax spans the whole output, so it is applied here after the kernel.
 */
public class ConvolutionBlock2DKernel extends Convolution2DKernel {

  private final boolean _softmax;

  public static Program.Type getProgramType(int depth) {
    // Same choice as Convolution2DKernel, made on the depth passed in.
    if (depth % 16 == 0) {
      return Program.Type.CONV_BLOCK_2D_16;
    } else if (depth % 4 == 0) {
      return Program.Type.CONV_BLOCK_2D_4;
    } else {
      return null;
    }
  }

  public ConvolutionBlock2DKernel(Device device, ConvolutionBlock2D layer) {
    super(device.getProgram(layer.getProgramType()), "convolution_block_2d", layer);
    // Fixed at construction; softmax then runs on the CPU after every kernel call.
    _softmax = layer.getFunction() == Activation.ActivationFn.SOFTMAX;
  }

  @Override
  protected void setArgsAndSize(Program program, Object layer) {
    ConvolutionBlock2D block = (ConvolutionBlock2D) layer;
    // The activation goes to the kernel as its ordinal in Activation.ActivationFn, -1 for none.
    int[] sizes = convolutionSizes(block);
    int[] sizesAndActivation = new int[sizes.length + 1];
    System.arraycopy(sizes, 0, sizesAndActivation, 0, sizes.length);
    // Index 8, after the eight convolution sizes; reordering ActivationFn changes the value the
    // kernel sees.
    sizesAndActivation[sizes.length] = (block.getFunction() == null) ? -1 : block.getFunction().ordinal();

    _kernel.addArg(2, block.getFilters());
    _kernel.addArg(3, block.getBiases());
    _kernel.addArg(4, sizesAndActivation);
    // Arguments 5 to 8 are the batch normalization mean, stdev, gamma and beta, in the kernel's
    // order.
    _kernel.addArg(5, block.getMean());
    _kernel.addArg(6, block.getStDev());
    _kernel.addArg(7, block.getGamma());
    _kernel.addArg(8, block.getBeta());
    setSizes(program, block.getOutputShape());
  }

  @Override
  public float[] execute(float[] input, float[] output) {
    super.execute(input, output);
    if (_softmax) {
      Activation.activate(output, Activation.ActivationFn.SOFTMAX);
    }
    return output;
  }
}
