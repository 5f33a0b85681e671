package org.belnetor.mimir.math.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jocl.CL;
import org.jocl.CLException;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/**
 * Wraps one OpenCL device with its own context and command queue, plus a lazily built program per
 * Program.Type. The static part holds every device found by the last loadOpenCL call.
 */
public class Device {

// =================================================================================================
//			Static section
// =================================================================================================
	// Device types that are queried
	private static final long[] DTYPES = new long[] {CL.CL_DEVICE_TYPE_GPU, CL.CL_DEVICE_TYPE_CPU};

	// =================================================================================================
	// Loaded devices and whether OpenCL is available
	private static Device[] _devices = new Device[0];
	/**
	 * False until loadOpenCL runs, so openCLStatus reports "not found" and the device list stays
	 * empty before then.
	 */
	private static boolean isOpenCLLoaded = false;

	// =================================================================================================
	// Methods to load, obtain info, and access the devices
	// Load the OpenCL library
	public static void loadOpenCL() {
		// Enabling exceptions is the first native call, so a missing OpenCL library surfaces here
		// as UnsatisfiedLinkError. After this, any failing CL call throws instead of returning an
		// error code.
		try {
			CL.setExceptionsEnabled(true);
			isOpenCLLoaded = true;
		} catch(UnsatisfiedLinkError e) {
			isOpenCLLoaded = false;
			// Without OpenCL the device list is empty, so numberOfDevices is 0 and callers get no
			// kernels.
			_devices = new Device[0];
		}

		if(isOpenCLLoaded) {
			List<Device> devices = new ArrayList<>();
			// Collect all platforms
			cl_platform_id[] platforms = new cl_platform_id[getCount("platforms", null, 0)];
			CL.clGetPlatformIDs(platforms.length, platforms, null);

			// Collect all current devices
			for(cl_platform_id plt : platforms) {
				// One properties object per platform, shared by every device of that platform when
				// its context is created.
				cl_context_properties props = new cl_context_properties();
				props.addProperty(CL.CL_CONTEXT_PLATFORM, plt);

				for(long dtp : DTYPES) {
					// Queried separately per type, so each device lands in the list tagged as GPU
					// or CPU. Device indices follow platform order, then GPUs before CPUs.
					cl_device_id[] devIds = new cl_device_id[getCount("devices", plt, dtp)];
					if (devIds.length == 0) {
						continue;
					}
					CL.clGetDeviceIDs(plt, dtp, devIds.length, devIds, null);
					boolean isGPU = (dtp == CL.CL_DEVICE_TYPE_GPU);
					for(cl_device_id did : devIds) {
						devices.add(new Device(did, props, isGPU));
					}
				}
			}

			_devices = new Device[devices.size()];
			for(int i = 0; i < _devices.length; i++) {
				_devices[i] = devices.get(i);
			}
		}
	}

	/**
	 * Indices follow the order built in loadOpenCL; an index outside 0..numberOfDevices()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Device getDevice(int ii) {
		return _devices[ii];
	}

	public static int numberOfDevices() {
		return _devices.length;
	}

	public static String openCLStatus() {
		String out = "OpenCL was not found.\n";
		if(isOpenCLLoaded) {
			out = "OpenCL was found and there are " + numberOfDevices() + " OpenCL-capable devices.\n";

			for(int ii = 0; ii < numberOfDevices(); ii++) {
				Device d = Device.getDevice(ii);
				out += "[" + ii + "] " + d.toString() + "\n";
			}
		}
		return out;
	}

	// Return the indices of all physical GPU devices
	public static int[] getGPUIndices() {
		List<Integer> idxs = new ArrayList<>();
		for(int ii = 0; ii < _devices.length; ii++) {
			if(_devices[ii]._isGPU) idxs.add(ii);
		}

		int[] out = new int[idxs.size()];
		for(int ii = 0; ii < idxs.size(); ii++) {
			out[ii] = idxs.get(ii);
		}
		return out;
	}

	// Get the value of some string parameter of a cl_device
	private static String getString(cl_device_id device, int param) {
		long[] size = new long[1];
		// First call only asks for the size in bytes, including the terminating NUL.
		CL.clGetDeviceInfo(device, param, 0, null, size);

		byte[] buff = new byte[(int) size[0]];
		CL.clGetDeviceInfo(device, param, buff.length, Pointer.to(buff), null);

		// Drop the last character (should be a '\0')
		return new String(buff, 0, buff.length - 1);
	}

	// Get the value of some int parameter of a cl_device
	private static long getInt(cl_device_id device, int param) {
		// Handle both 32-bit and 64 bit integers
		int intSize = Sizeof.size_t;
		ByteBuffer buff = ByteBuffer.allocate(intSize).order(ByteOrder.nativeOrder());
		CL.clGetDeviceInfo(device, param, intSize, Pointer.to(buff), null);

		if(intSize == 4) {
			return buff.getInt(0);
		} else {
			return buff.getLong(0);
		}
	}

	// Get the count of cls of a particular type
	private static int getCount(String kind, cl_platform_id platform, long dtype) {
		int[] count = new int[1];

		if(kind.equals("platforms")) {
			// Count the available platforms
			CL.clGetPlatformIDs(0, null, count);
		} else if(kind.equals("devices")) {
			// Count the devices of a particular type; a platform without one answers
			// CL_DEVICE_NOT_FOUND and may leave any value in count, so that is a count of 0
			try {
				CL.clGetDeviceIDs(platform, dtype, 0, null, count);
			} catch (CLException e) {
				if (e.getStatus() != CL.CL_DEVICE_NOT_FOUND) {
					throw e;
				}
				count[0] = 0;
			}
		} else {
			throw new IllegalArgumentException(kind + " can't be counted!");
		}

		// The count array stays 0 if the call reports nothing, which yields empty arrays upstream.
		return count[0];
	}

	// The max local workgroup size: always go with multiples of NVIDIA's 64-block
	private static long getLocalWorkSize(cl_device_id device) {
		long actual = getInt(device, CL.CL_DEVICE_MAX_WORK_GROUP_SIZE);
		// Takes 90% of the device maximum and rounds down to a multiple of 64, e.g. 1024 -> 922 ->
		// 896. A maximum below 72 gives 0.
		long bySixtyFours = Math.round(0.9*actual);
		bySixtyFours = (bySixtyFours / 64) * 64;
		return bySixtyFours;
	}

	private static long getDeviceLocalMemory(cl_device_id device) {
		return getInt(device, CL.CL_DEVICE_LOCAL_MEM_SIZE);
	}

	// Get the OpenCL version for the given OpenCL device
	private static float getOpenCLVersion(cl_device_id device) {
		String deviceVersion = getString(device, CL.CL_DEVICE_VERSION);
		// Assumes the version string starts with "OpenCL " followed by "M.m", e.g. "OpenCL 1.2
		// ..." -> 1.2. A shorter string throws.
		return Float.parseFloat(deviceVersion.substring(7,10));
	}

// =================================================================================================
//			Non-static section
// =================================================================================================
	private final boolean _isGPU;
	private final long _maxLocalWorkSize;
	private final long _maxLocalMemory;
	private final float _version;

	private final String _name;
	private final cl_device_id _deviceId;
	private final cl_context _context;
	private final cl_command_queue _queue;

	private final Map<Program.Type, Program> _programs;

	// =================================================================================================
	private Device(cl_device_id device, cl_context_properties props, boolean isGPU) {
		_deviceId = device;
		_name = getString(_deviceId, CL.CL_DEVICE_NAME);
		_isGPU = isGPU;
		_maxLocalWorkSize = getLocalWorkSize(_deviceId);
		_maxLocalMemory = getDeviceLocalMemory(_deviceId);
		_version = getOpenCLVersion(_deviceId);

		// Must create a context to attach queues
		_context = CL.clCreateContext(props, 1, new cl_device_id[] {_deviceId}, null, null, null);
		_queue = CL.clCreateCommandQueue(_context, _deviceId, 0, null);

		// Program-dictionary is lazy loaded
		_programs = new HashMap<>();
	}

	// =================================================================================================
	// Functions to manipulate the device
	public Program getProgram(Program.Type pType) {
		// Built on first request and cached. The HashMap is not synchronized, so concurrent first
		// calls may build a program twice.
		Program prog = _programs.get(pType);
		if(prog == null) {
			prog = new Program(pType, this);
			_programs.put(pType, prog);
		}

		return prog;
	}

	// =================================================================================================
	// Get the properties/fields of the non-static part of the class
	public float getVersion() {
		return _version;
	}

	public String getName() {
		return _name;
	}

	public cl_context getContext() {
		return _context;
	}

	public long getMaxLocalWorkSize() {
		return _maxLocalWorkSize;
	}

	public long getMaxLocalMemory() {
		return _maxLocalMemory;
	}

	public cl_command_queue getQueue() {
		return _queue;
	}

	@Override
	public String toString() {
		String out = _name;
		out += (_isGPU) ? " (GPU device, " : " (CPU device, ";
		out += " version " + _version + ")";

		return out;
	}
}
