package org.belnetor.mimir.math.gpu;

import org.belnetor.mimir.deepnet.layers.twod.DepthwiseConvolution2D;

/**
 * Runs a DepthwiseConvolution2D with 3x3 filters on an OpenCL device. Each output depth convolves
 * the same input depth with its own filter slice, stored depth-major.
 */
public class DepthwiseConvolution2DKernel extends Convolution2DKernel {

  public DepthwiseConvolution2DKernel(Device device, DepthwiseConvolution2D layer) {
    // Arguments and work sizes come from Convolution2DKernel: one work item per output value.
    super(device.getProgram(layer.getProgramType()), "depthwise_convolution_2d", layer);
  }
}
