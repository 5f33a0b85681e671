package org.belnetor.mimir.math.gpu;

import org.belnetor.mimir.deepnet.layers.twod.Convolution2D;
import org.belnetor.mimir.deepnet.layers.twod.ConvolutionBlock2D;
import org.belnetor.mimir.deepnet.layers.twod.DepthwiseConvolution2D;

/**
 *	Function that executes on the GPU, returning some float array
 */
public interface GPUExecutable {

	// Execute the kernel on the given inputs
	float[] execute(float[] inputPix, float[] inputPar);

	// Create a list with a KernelFunction for each available OpenCL-capable device on the machine.
  // The i-th element of the list is the KernelFunction that has been created on the i-th device on
  // the machine.
	public static GPUExecutable[] createGPUKernels(GPURunnable runner) {
		int nDevices = Device.numberOfDevices();
		Program.Type pType = runner.getProgramType();

		// The array's runtime type is KernelFunction[], so every stored value must be a
		// KernelFunction or null.
		GPUExecutable[] kernels = new KernelFunction[nDevices];
		for(int ii = 0; ii < nDevices; ii++) {
			// Get the i-th device
			Device device = Device.getDevice(ii);
			// Build the KernelFunction for the layer on this device
      if(pType != null) {
        kernels[ii] = makeKernel(device, runner);
      } else {
        kernels[ii] = null;
      }
    }

    return kernels;
  }

	// Function that makes a single KernelFunction for the GPURunnable
  static GPUExecutable makeKernel(Device device, GPURunnable runner) {
    // The concrete layer class picks the kernel. A runner that has a program type but is none of
    // these classes is rejected.
    if (runner instanceof Convolution2D) {
      return new Convolution2DKernel(device, (Convolution2D) runner);
    } else if (runner instanceof ConvolutionBlock2D) {
      return new ConvolutionBlock2DKernel(device, (ConvolutionBlock2D) runner);
    } else if (runner instanceof DepthwiseConvolution2D) {
      return new DepthwiseConvolution2DKernel(device, (DepthwiseConvolution2D) runner);
    } else if (runner.getProgramType() != null) {
      throw new IllegalArgumentException(
          "No kernel available for " + runner.getClass().getSimpleName()
          + " with program type " + runner.getProgramType());
    } else {
      // Reached only when there is no program type, matching the null entries above.
      return null;
    }
  }
}
