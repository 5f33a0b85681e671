package org.belnetor.mimir.math.gpu;

import org.belnetor.mimir.deepnet.layers.twod.AbstractConvolution2D;
import org.belnetor.mimir.deepnet.layers.twod.Convolution2D;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_mem;

/**
 * Runs a Convolution2D (or an InitialConvolution2D) on an OpenCL device, one work item per output
 * value. Argument 0 is the padded HWC input, 1 the output, and from 2 on the layer's constants.
 */
public class Convolution2DKernel extends KernelFunction {

  /**
   * The input depth is read in float16 steps when it is a multiple of 16, and in float4 steps
   * when it is a multiple of 4; any other depth stays on the CPU.
   */
  public static Program.Type getProgramType(int inputChannels) {
    // 16 is tested first so depths like 32 take the wider reads: 12 gets CONV_2D_4, 6 gets null.
    if (inputChannels % 16 == 0) {
      return Program.Type.CONV_2D_16;
    } else if (inputChannels % 4 == 0) {
      return Program.Type.CONV_2D_4;
    } else {
      return null;
    }
  }

  public Convolution2DKernel(Device device, Convolution2D layer) {
    super(device.getProgram(layer.getProgramType()), "convolution_2d", layer);
  }

  protected Convolution2DKernel(Program program, String function, Object layer) {
    super(program, function, layer);
  }

  /**
   * The sizes every convolution kernel reads: filter height and width, input depth, the length of
   * one padded input row, the strides, and the output width and depth.
   */
  static int[] convolutionSizes(AbstractConvolution2D layer) {
    int[] filters = layer.getFiltersShape();
    int[] padded = layer.getPaddedInputShape();
    int[] output = layer.getOutputShape();
    // The kernel reads these by position, so the order is fixed. Example: 3x3 filters on a padded
    // 34x34x16 input start {3, 3, 16, 544, ...}.
    return new int[] { filters[0], filters[1], padded[2], padded[1] * padded[2],
                       layer.getStrides()[0], layer.getStrides()[1], output[1], output[2] };
  }

  /**
   * One work item per output value, split into the largest groups the device takes.
   */
  void setSizes(Program program, int[] outputShape) {
    // Kept in long: a 112x112x64 output alone is 802,816 work items, and the product can pass int
    // range.
    long outputs = (long) outputShape[0] * outputShape[1] * outputShape[2];
    _gSize = new long[] { outputs };
    _lSize = new long[] { findChunkSize(outputs, program.getDevice().getMaxLocalWorkSize()) };
  }

  @Override
  protected void setArgsAndSize(Program program, Object layer) {
    AbstractConvolution2D conv = (AbstractConvolution2D) layer;
    _kernel.addArg(2, conv.getFilters());
    _kernel.addArg(3, conv.getBiases());
    _kernel.addArg(4, convolutionSizes(conv));
    setSizes(program, conv.getOutputShape());
  }

  @Override
  public float[] execute(float[] input, float[] output) {
    // Only input and output are bound per call; the layer constants were set in setArgsAndSize.
    cl_mem inputMem = _kernel.setReadArg(0, input);
    cl_mem outputMem = _kernel.setWriteArg(1, output);
    // Byte count in long: 4 bytes per float.
    runKernel(_program.getDevice().getQueue(), _kernel.get(), (long) Sizeof.cl_float * output.length,
              Pointer.to(output), outputMem);
    CL.clReleaseMemObject(inputMem);
    return output;
  }
}
