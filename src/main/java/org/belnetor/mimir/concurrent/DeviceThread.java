/*
 * A worker thread that repeatedly takes a group of instances from a shared input queue, computes
 * their predictions for its device index by building a PredictionResult, and adds that result to a
 * shared output queue. It runs until it is interrupted. The 16-second poll timeout only bounds
 * each wait, and a poll that returns nothing just loops again.
 */
package org.belnetor.mimir.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belnetor.mimir.Predictor;

public class DeviceThread extends Thread {
    private Predictor _predictor;
    private int _deviceIndex;
    private BlockingQueue<PredictionJob> _inputQueue;
    private BlockingQueue<PredictionResult> _outputQueue;

    public DeviceThread(Predictor predictor, int deviceIndex,
                        BlockingQueue<PredictionJob> input,
                        BlockingQueue<PredictionResult> output) {
        _predictor = predictor;
        _deviceIndex = deviceIndex;
        _inputQueue = input;
        _outputQueue = output;
    }

    @Override
    public void run() {
        while (true) {
            PredictionJob job = null;
            try {
                job = _inputQueue.poll(16L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption is the signal to stop this worker
                return;
            }

            if (job != null) {
                // The prediction runs inside the PredictionResult constructor, so an exception
                // from the predictor leaves run uncaught and ends this thread.
                PredictionResult result = new PredictionResult(_predictor,
                                                               _deviceIndex, job);
                _outputQueue.add(result);
            }
        }
    }
}
