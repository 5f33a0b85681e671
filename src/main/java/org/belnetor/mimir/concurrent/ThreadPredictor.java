/*
 * Turns a batch of instances into one prediction row per instance for any Predictor. A predictor
 * that implements this interface handles the whole batch itself. Otherwise each instance is
 * predicted on its own, through the device-index overloads when the predictor is a GPUPredictor
 * and the plain overloads otherwise.
 */
package org.belnetor.mimir.concurrent;

import java.util.List;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.math.gpu.GPUPredictor;

public interface ThreadPredictor {

    public double[][] predictAll(List<Object> instances);

    /**
     * deviceIndex is passed on only to a GPUPredictor; the other branches ignore it.
     */
    public static double[][] predictAll(Predictor predictor, int deviceIndex,
                                        List<Object> instances) {
        if (predictor instanceof ThreadPredictor) {
            return ((ThreadPredictor) predictor).predictAll(instances);
        } else {
            // Row i holds the prediction for instance i, so an empty list gives an empty array.
            double[][] answer = new double[instances.size()][];
            if (predictor instanceof GPUPredictor) {
                GPUPredictor core = (GPUPredictor) predictor;
                for (int i = 0; i < instances.size(); i++) {
                    Object point = instances.get(i);
                    // Each instance must be a Map, a List or a double[]. Any other type throws
                    // with its position, for example "Input 3 has type java.lang.String". A null
                    // instance fails with a NullPointerException at getClass.
                    if (point instanceof Map) {
                        answer[i] = core.predict((Map<String, Object>) point, deviceIndex);
                    } else if (point instanceof List) {
                        answer[i] = core.predict((List<Object>) point, deviceIndex);
                    } else if (point instanceof double[]) {
                        answer[i] = core.predict((double[]) point, deviceIndex);
                    } else {
                        throw new IllegalArgumentException("Input " + i + " has type " + point.getClass().getName());
                    }
                }
            } else {
                for (int i = 0; i < instances.size(); i++) {
                    Object point = instances.get(i);
                    if (point instanceof Map) {
                        answer[i] = predictor.predict((Map<String, Object>) point);
                    } else if (point instanceof List) {
                        answer[i] = predictor.predict((List<Object>) point);
                    } else if (point instanceof double[]) {
                        answer[i] = predictor.predict((double[]) point);
                    } else {
                        throw new IllegalArgumentException("Input " + i + " has type " + point.getClass().getName());
                    }
                }
            }
            return answer;
        }
    }
}
