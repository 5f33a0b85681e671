package org.belnetor.mimir.math.gpu;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Subclasses must set _gSize and _lSize in setArgsAndSize; the constructor fails otherwise. The
 * kernel itself is per thread, through LocalKernel.
 */
public abstract class KernelFunction implements GPUExecutable {

  /**
   * Limits the divisor search in findChunkSize to divisors from 2 to 1023.
   */
  private static final int MAX_LOCAL_CHUNKS = 1024;

  protected final Program _program;
  protected final LocalKernel _kernel;

  // Array representing larger groups
  protected long[] _gSize;

  // Array representing subgroups of larger groups
  protected long[] _lSize;

  public KernelFunction(Program program, String function, Object layer) {
    _program = program;
    _kernel = new LocalKernel(program, function);

    _gSize = null;
    _lSize = null;
    // Called from the constructor before subclass fields are initialised, so setArgsAndSize may
    // only use its arguments.
    setArgsAndSize(program, layer);

    if ((_gSize == null) || (_lSize == null)) {
      throw new IllegalStateException("Must set global and local work sizes!");
    }
  }

  @Override
  public abstract float[] execute(float[] input, float[] output);

  // Take in the layer that we will execute and set the global and local group sizes, as well as
  // kernel arguments.
  protected abstract void setArgsAndSize(Program program, Object layer);

  // Run the kernel and read its output buffer back into the given host pointer
  protected void runKernel(cl_command_queue queue, cl_kernel kernel, long out_size,
                           Pointer outputPtr, cl_mem output_mem) {

    // Queue the kernel
    CL.clEnqueueNDRangeKernel(queue, kernel, 1,null,
                              _gSize, _lSize, 0, null, null);

    // Blocking read of the output array
    CL.clEnqueueReadBuffer(queue, output_mem, true, 0, out_size, outputPtr,
                           0, null, null);

    // The output buffer is released after the blocking read, so each call must pass a freshly
    // created buffer.
    CL.clReleaseMemObject(output_mem);
  }

  // Clean up the kernel and buffer objects between the context, device, program, and kernels
  public void cleanUp() {
    // Releases only the calling thread's kernel and buffers; other threads' copies are untouched.
    _kernel.cleanUp();
  }

  // Given the size of an array that must be split into various chunks, this method finds the
  // smallest number of chunks that can be used without exceeding the maximum possible local work
  // size on this device. This ensures that each kernel run can be done as optimally as possible.
  protected long findChunkSize(long globalSize, long maxLocalSize) {
    // Tries divisors in rising order and keeps the first one whose quotient fits. For example,
    // 1000 with max 256 gives 1000/4 = 250. A prime globalSize larger than the max never splits
    // and throws.
    long localSize = globalSize;
    long loop = 2;
    while (loop < MAX_LOCAL_CHUNKS && localSize > maxLocalSize) {
      if (globalSize % loop == 0) {
        localSize = globalSize / loop;
      }

      loop++;
    }

    if (localSize > maxLocalSize) {
      throw new IllegalArgumentException("Cannot split " + globalSize + " evenly");
    }

    return localSize;
  }
}
