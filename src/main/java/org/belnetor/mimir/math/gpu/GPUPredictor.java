package org.belnetor.mimir.math.gpu;

import java.util.List;
import java.util.Map;

/**
 * Interface representing the public prediction methods
 */
public interface GPUPredictor {

	/**
	 * Each method takes the index of the device to run on alongside the input.
	 */
	double[] predict(double[] pixels, int deviceIndex);

	double[] predict(List<Object> pix, int deviceIndex);

	double[] predict(Map<String, Object> pixels, int deviceIndex);
}
