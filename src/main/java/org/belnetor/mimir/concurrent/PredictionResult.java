/*
 * Computes the predictions for one PredictionJob when it is constructed, and later copies them
 * into the caller's answer array starting at the job's offset.
 */
package org.belnetor.mimir.concurrent;

import org.belnetor.mimir.Predictor;

public class PredictionResult {
    private int _startIndex;
    private double[][] _predictions;

    public PredictionResult(Predictor predictor, int deviceIndex, PredictionJob job) {
        _startIndex = job.getStart();
        _predictions = ThreadPredictor.predictAll(predictor, deviceIndex, job);
    }

    public int size() {
        return _predictions.length;
    }

    /**
     * results must have at least start + size() rows. For example, start 4 with 2 predictions
     * fills rows 4 and 5.
     */
    public void insertResult(double[][] results) {
        int i = 0;
        while (i < _predictions.length) {
            results[i + _startIndex] = _predictions[i];
            i++;
        }
    }
}
