package org.belnetor.mimir.math.gpu;

import java.util.List;
import java.util.Map;

/**
 * Interface representing the public prediction methods
 */
public interface GPUPredictor {

	/**
	 * Each method takes the caller's thread id alongside the input.
	 */
	double[] predict(double[] pixels, int threadId);

	double[] predict(List<Object> pix, int threadId);

	double[] predict(Map<String, Object> pixels, int threadId);
}
