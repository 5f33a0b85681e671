/*
 * Splits a list of instances into groups, runs them on a pool of DeviceThreads that share one job
 * queue and one result queue, and reassembles the predictions in input order. Threads can be
 * started once with createThreads and reused across predict calls. Otherwise predict starts its
 * own threads and stops them when it is done. terminateThreads interrupts and joins each thread,
 * then forgets the pool.
 */
package org.belnetor.mimir.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.belnetor.mimir.Predictor;

public class ThreadedPredictor {
    private int _CPUThreads;

    private Predictor _predictor;
    private List<DeviceThread> threads;
    private BlockingQueue<PredictionJob> _jobs;
    private BlockingQueue<PredictionResult> _results;

    private static final int MAX_GROUP_SIZE = 1024;

    public ThreadedPredictor(Predictor predictor) {
        _predictor = predictor;
        _jobs = new LinkedBlockingQueue<>();
        _results = new LinkedBlockingQueue<>();
        int cores = Runtime.getRuntime().availableProcessors();
        // The default thread count is cores minus 3, but at least half the cores and at least 1.
        // For example, 8 cores give max(5, 4) = 5 threads, and 4 cores give max(1, 2) = 2.
        _CPUThreads = Math.max(cores - 3, Math.max(cores / 2, 1));
    }

    /**
     * Replaces the thread count computed by the other constructor.
     */
    public ThreadedPredictor(Predictor predictor, int CPUthreads) {
        this(predictor);
        _CPUThreads = CPUthreads;
    }

    public double[][] predict(List<?> instances) {
        boolean tempThreads = false;
        if (threads == null) {
            tempThreads = true;
            createThreads();
        }

        // These bounds attempt to keep a large amount of work from being
        // queued up on a single thread, allowing the rest of the
        // threads to starve.
        int projectedGroupSize = (int) Math.ceil((double) instances.size() /
                                                 _CPUThreads);
        // For example, 10 instances on 4 threads give ceil(2.5) = 3, so groups start at 0, 3, 6
        // and 9, and the last group holds one item. 10000 instances on 4 threads would give 2500,
        // which is capped at 1024. An empty list gives group size 0, but the loop below never
        // runs.
        int groupSize = Math.min(projectedGroupSize, MAX_GROUP_SIZE);

        for (int i = 0; i < instances.size(); i += groupSize) {
            PredictionJob group = new PredictionJob(instances, i, groupSize);
            _jobs.add(group);
        }

        double[][] answer = new double[instances.size()][];
        int finished = 0;
        boolean interrupted = false;
        // Counting instances rather than results works because the groups are disjoint and
        // together cover the list.
        while (finished < instances.size()) {
            try {
                // Results come back in any order; insertResult places them by offset. The wait
                // goes on through an interrupt, which is kept for the caller.
                PredictionResult result = _results.take();
                result.insertResult(answer);
                finished += result.size();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        if (tempThreads) {
            terminateThreads();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        return answer;
    }

    public void createThreads() {
        threads = new ArrayList<>();
        for (int i = 0; i < _CPUThreads; i++) {
            // Each CPU thread gets device index -1, which ThreadPredictor forwards only to a
            // GPUPredictor.
            DeviceThread thread = createThread(-1);
            thread.start();
            threads.add(thread);
        }
    }

    public void terminateThreads() {
        if (threads != null) {
            for (DeviceThread t : threads) {
                // An interrupt is a DeviceThread's stop signal. A thread that is busy predicting
                // keeps its interrupt flag set and stops at its next poll.
                t.interrupt();
            }

            for (DeviceThread t : threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                }
            }

            threads.clear();
        }
        // Leaving threads null makes the next predict call start temporary threads again.
        threads = null;
    }

    private DeviceThread createThread(int deviceIndex) {
        return new DeviceThread(_predictor, deviceIndex, _jobs, _results);
    }
}
