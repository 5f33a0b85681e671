package org.belnetor.mimir.math.gpu;

/**
 * Interface defining what the KernelFunctions must return
 */
public interface GPURunnable {

  // Run the layer on the GPU device
  float[] run(float[] input, int device);

  // Get the Program.Type for this runnable
  Program.Type getProgramType();
}
