package org.belnetor.mimir.math.gpu;

import java.util.HashMap;
import java.util.Map;

import org.belnetor.mimir.utils.ResourceLoader;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_context;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;

public class Program {

	// Different programs that are available
	public enum Type {
		CONV_2D_16,
		CONV_2D_4,
		CONV_BLOCK_2D_16,
		CONV_BLOCK_2D_4,
		DEPTH_2D;
	}

	// Known/commonly used flags in the OpenCL API
	public static long READ_CPY = CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR;
	/**
	 * Used when no host data is given, so the kernel can write the buffer.
	 */
	public static long READ_WRT = CL.CL_MEM_READ_WRITE;

	private Device _device;
	private cl_program _program;

	public Program(Type type, Device device) {
		_device = device;

		// Get the program source, and build
		String programSource = readProgram(type);
		_program = CL.clCreateProgramWithSource(_device.getContext(), 1, new String[] {programSource}, null, null);
		// Builds for every device in the context; a compile error in the source throws because
		// exceptions are enabled.
		CL.clBuildProgram(_program, 0, null, null, null, null);
	}

	// Set up an OpenCL buffer on the device for some host data.
	// Return the memory at index `index` for some kernel `krnl`.
	public cl_mem setArg(cl_kernel krnl, int index, Pointer ptr, long size) {
		cl_context context = _device.getContext();
		long flags = Program.READ_CPY;
		// A null pointer signals an output or scratch buffer, so the host-copy flag must be
		// dropped, because COPY_HOST_PTR needs a non-null pointer.
		if(ptr == null) {
			flags = Program.READ_WRT;
		}

		// Create the device buffer, copying host data when a pointer is given
		cl_mem mem = CL.clCreateBuffer(context,
				flags,
				size, ptr, null);

		// Set the mem object as an argument to the kernel
		CL.clSetKernelArg(krnl, index, Sizeof.cl_mem, Pointer.to(mem));

		return mem;
	}

	public cl_program getProgram() {
		return _program;
	}

	public Device getDevice() {
		return _device;
	}

	// =================================================================================================
	// Read the text for each program
	private static final Map<Type, String> sourcePaths;
	static {
		sourcePaths = new HashMap<>();

		sourcePaths.put(Type.DEPTH_2D, "depthwise_convolution_2d.cl");
		sourcePaths.put(Type.CONV_BLOCK_2D_16, "convolution_block_2d_16.cl");
		sourcePaths.put(Type.CONV_BLOCK_2D_4, "convolution_block_2d_4.cl");
		sourcePaths.put(Type.CONV_2D_16, "convolution_2d_16.cl");
		sourcePaths.put(Type.CONV_2D_4, "convolution_2d_4.cl");
	}

	private static String readProgram(Type t) {
		// Every Type needs an entry here, or a null path is passed to the loader.
		return ResourceLoader.stringForFile(sourcePaths.get(t));
	}
}
