package org.belnetor.mimir.math.gpu;

import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 *	Thread-local copies of an OpenCL kernel with free, cleanup, and extra member methods.
 *  Each thread gets its own kernel and its own list of allocated memory.
 */
public class LocalKernel extends ThreadLocal<cl_kernel> {

	protected final Program _program;
	protected final ThreadMemory allocatedMemory;
	protected final String _fn;
	protected final List<KernelArg> kernelArgs;

	public LocalKernel(Program program, String fn) {
		_program = program;
		allocatedMemory = new ThreadMemory();
		_fn = fn;
		kernelArgs = new ArrayList<>();
	}

	@Override
	protected cl_kernel initialValue() {
		// Runs once per thread on first get(), creating that thread's own kernel from the shared
		// program.
		cl_kernel kernel = CL.clCreateKernel(_program.getProgram(), _fn, null);

		// Any allocated memory has not been created in this thread
		List<cl_mem> allocated = allocatedMemory.get();
		// Every registered argument is bound again for this thread's kernel. Args added after a
		// thread's first get() never reach that thread.
		for(KernelArg arg : kernelArgs) {
			// SpaceArg returns null, so this list can contain nulls, which cleanUp skips.
			allocated.add(arg.setArgument(_program, kernel));
		}

		return kernel;
	}

	/**
	 * Args are only recorded here. They are bound lazily in initialValue for each thread.
	 */
	public void addArg(int index, float[] arg) {
		kernelArgs.add(new FloatArg(index, arg));
	}

	public void addArg(int index, int[] arg) {
		kernelArgs.add(new IntegerArg(index, arg));
	}

	public void addArg(int index, long size) {
		kernelArgs.add(new SpaceArg(index, size));
	}

	// Setup read- and write-only arguments to the kernels
	public cl_mem setReadArg(int index, float[] arg) {
		long size = Sizeof.cl_float * arg.length;
		Pointer argPointer = Pointer.to(arg);

		// Binds to the calling thread's kernel. The returned buffer is not tracked, so the caller
		// owns it and must release it.
		return _program.setArg(get(), index, argPointer, size);
	}

	public cl_mem setReadArg(int index, int[] arg) {
		long size = Sizeof.cl_uint * arg.length;
		Pointer argPointer = Pointer.to(arg);

		return _program.setArg(get(), index, argPointer, size);
	}

	/**
	 * No host pointer, so a read-write device buffer is allocated without copying. Its size is
	 * taken from the array length.
	 */
	public cl_mem setWriteArg(int index, float[] arg) {
		long size = Sizeof.cl_float * arg.length;
		return _program.setArg(get(), index, null, size);
	}

	public void cleanUp() {
		// get() creates a kernel if this thread never used one, only to release it; it comes
		// first, so the buffers it binds are in the list below.
		cl_kernel kernel = get();
		List<cl_mem> allocated = allocatedMemory.get();
		for(cl_mem mem : allocated) {
			if (mem != null) {
				CL.clReleaseMemObject(mem);
			}
		}

		CL.clReleaseKernel(kernel);
	}

	/**
	 * Object representing an argument to call the kernel with.
	 */
	private static abstract class KernelArg {
		protected int _index;
		public abstract cl_mem setArgument(Program program, cl_kernel kernel);
	}

	private static class IntegerArg extends KernelArg {

		private int[] _arg;

		private IntegerArg(int index, int[] arg) {
			_index = index;
			_arg = arg;
		}

		@Override
		public cl_mem setArgument(Program program, cl_kernel kernel) {
			Pointer arg = Pointer.to(_arg);
			long size = Sizeof.cl_uint * _arg.length;
			return program.setArg(kernel, _index, arg, size);
		}
	}
	private static class FloatArg extends KernelArg {

		private float[] _arg;

		private FloatArg(int index, float[] arg) {
			_index = index;
			_arg = arg;
		}

		@Override
		public cl_mem setArgument(Program program, cl_kernel kernel) {
			Pointer arg = Pointer.to(_arg);
			long size = Sizeof.cl_float * _arg.length;
			return program.setArg(kernel, _index, arg, size);
		}
	}
	private static class SpaceArg extends KernelArg {

		private long _size;

		private SpaceArg(int index, long size) {
			_index = index;
			_size = size;
		}

		@Override
		public cl_mem setArgument(Program program, cl_kernel kernel) {
			// Local memory sized in floats: a size of 256 reserves 1024 bytes. A null value with a
			// size is how OpenCL requests __local space, so no buffer is created.
			final long size = Sizeof.cl_float * _size;
			CL.clSetKernelArg(kernel, _index, size, null);
			return null;
		}
	}

	// Maintaining a per-thread list of allocated memory
	private class ThreadMemory extends ThreadLocal<List<cl_mem>> {

		@Override
		protected List<cl_mem> initialValue() {
			return new ArrayList<>();
		}
	}
}
