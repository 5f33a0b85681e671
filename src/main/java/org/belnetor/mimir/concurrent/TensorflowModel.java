/*
 * Wraps a TensorFlow SessionFunction behind predict calls that either run the network directly or
 * hand jobs to worker models, each on its own thread. A model built from a loaded function runs
 * inline. A model built from a bundle gets its workers from the subclass through getWorkers, gives
 * each one the shared job queue and result map, and starts it. predict numbers each job, queues
 * it, and waits on the result map until a worker's run loop stores the output under that number
 * and notifies. Closing goes through a Cleaner state that closes the session and graph, or
 * finishes, joins and closes the workers.
 */
package org.belnetor.mimir.concurrent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belnetor.mimir.cache.TensorflowLoadedFunction;
import org.belnetor.mimir.image.RawReader;
import org.tensorflow.SessionFunction;
import org.tensorflow.Tensor;
import org.tensorflow.types.TFloat32;

public abstract class TensorflowModel<T> implements AutoCloseable, Runnable {

    /**
     * Inline model: the queues stay null, so predict calls runNetwork directly and run refuses to
     * start. The cleaner state gets null workers and threads, so it releases only the function.
     */
    public TensorflowModel(TensorflowLoadedFunction fn) {
        _function = fn.getFunction();
        _reader = new RawReader();
        _settings = fn.getSettings();
        _input = null;
        _output = null;
        _subNetworks = null;
        _threads = null;
        CleanerState state = new CleanerState(_function, _subNetworks, _threads);
        _cleanable = cleaner.register(this, state);
    }

    /**
     * Coordinator model: it has no function or reader of its own, so runNetwork on it throws and
     * all work goes through the workers. The loop starts one thread for each index below workers,
     * so getWorkers must return at least that many models.
     */
    @SuppressWarnings("unchecked")
    public TensorflowModel(InputStream bundle, int workers) {
        // TODO: we need to set some limit on how many queued up jobs
        // we're willing to handle
        if (workers < 1) {
            throw new IllegalArgumentException("Cannot create " + workers +
                                               " < 1 threads");
        }
        
        _input = new LinkedBlockingQueue<>();
        _output = new ConcurrentHashMap<>();
        _subNetworks = getWorkers(bundle, workers);
        _threads = new Thread[_subNetworks.length];
        
        for (int i = 0; i < workers; i++) {
            _subNetworks[i].setQueues(_input, _output);
            _threads[i] = new Thread(_subNetworks[i]);
            _threads[i].start();
        }

        _function = null;
        _reader = null;
        _settings = null;
        // Here the state holds workers and threads but no function. Each worker's function is
        // released when the cleaner calls close on that worker.
        CleanerState state = new CleanerState(_function, _subNetworks, _threads);
        _cleanable = cleaner.register(this, state);
    }

    public TensorflowModel(InputStream bundle) {
        this(bundle, 1);
    }

    public TensorflowModel(File bundle, int workers) throws FileNotFoundException {
        this(new FileInputStream(bundle), workers);
    }

    public TensorflowModel(File bundle) throws FileNotFoundException {
        this(bundle, 1);
    }

    /**
     * Cleanable.clean runs the cleaning action at most once, whether it is triggered here or
     * because the model became unreachable.
     */
    public void close() throws Exception {
        _cleanable.clean();
    }

    /**
     * Sets the volatile flag that run checks between polls, so a worker stops within about one 500
     * ms poll after its current job ends.
     */
    public void finish() {
        _completed = true;
    }

    public T predict(List<Object> points) {
        if (_input == null || _output == null) {
            // No worker queues: run the network directly
            return runNetwork(points);
        } 

        long jobID = 0;
        // The counter is incremented under this object's lock, so concurrent callers get distinct
        // ids, starting at 0.
        synchronized (this) {
            jobID = _predictions++;
        }

        try {
            _input.put(new Job(jobID, points));
        } catch (InterruptedException e) {
            // Interrupted before the job was queued, so there is no result to wait for
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        T result = null;
        boolean interrupted = false;
        // Waits in 500 ms slices, so a missed notify only delays pickup rather than hanging. An
        // interrupt here is kept for the caller once the queued job's result is in.
        while (!_output.containsKey(jobID)) {
            synchronized (_output) {
                try {
                    _output.wait(JOB_WAIT);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        // Removing the entry keeps the map from growing. A worker stores each id only once, with
        // putIfAbsent.
        synchronized (_output) {
            result = _output.get(jobID);
            _output.remove(jobID);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Wraps a single point in a one-element list and uses the batch path.
     */
    public T predict(Object point) {
        List<Object> list = new ArrayList<>();
        list.add(point);
        return predict(list);
    }

    /**
     * Worker loop. It polls for at most 500 ms so that a finish call is seen even when no jobs
     * arrive. An interrupt during the poll is swallowed, so only finish ends the loop.
     */
    public void run() {
        if (_input == null || _output == null) {
            throw new IllegalStateException("Cannot run without queues");
        }

        Job job;

        while (!_completed) {
            job = null;
            try {
                job = _input.poll(JOB_WAIT, WAIT_UNIT);
            } catch (InterruptedException e) {
            }

            if (job != null) {
                long id = job._id;
                // An exception from runNetwork ends this worker's loop without storing any result
                // for this id.
                T result = runNetwork(job._point);
                synchronized (_output) {
                    // notifyAll runs while holding the map's monitor, the same monitor that
                    // predict waits on, so every waiting caller wakes and checks again for its own
                    // id.
                    _output.putIfAbsent(id, result);
                    _output.notifyAll();
                }
            }
        }
    }

    /**
     * Builds a one-image batch: the reader turns the list into a single float tensor, which is
     * stored under PIXEL_INPUTS.
     */
    public Map<String, Tensor> makeImageTensor(Object image) {
        List<Object> points = new ArrayList<>();
        points.add(image);
        TFloat32 t = _reader.objectsToTensor(points);
        Map<String, Tensor> inputs = new HashMap<>();
        inputs.put(PIXEL_INPUTS, t);
        return inputs;
    }

    /**
     * Each kind of model will have different input/output handling, so let these be
     * implemented by the subclasses.
     */
    protected abstract Map<String, Tensor> makeInputs(List<Object> points);

    protected abstract T parseResult(Map<String, Tensor> preds);

    protected abstract TensorflowModel<T>[] getWorkers(InputStream bundle, int workers);

    /**
     * Needs a function and a reader, so it works only on inline or worker models. Outputs are
     * copied into a plain map for parseResult, and then every input and output tensor is closed.
     * parseResult must therefore copy out whatever it returns rather than keep the tensors.
     */
    public T runNetwork(List<Object> points) {
        if (_reader == null || _function == null) {
            throw new IllegalStateException("Cannot run without functions");
        }

        Map<String, Tensor> inputs = this.makeInputs(points);
        Map<String, Tensor> preds = new HashMap<>();
        for (Map.Entry<String, Tensor> output : _function.call(inputs)) {
            preds.put(output.getKey(), output.getValue());
        }
        T result = this.parseResult(preds);
        
        for (Tensor t : inputs.values()) {
            t.close();
        }
        for (Tensor t : preds.values()) {
            t.close();
        }

        return result;
    }

    /**
     * The coordinator constructor calls this on each worker before starting its thread, so the
     * worker's run sees the shared queue and map.
     */
    private void setQueues(BlockingQueue<Job> q, ConcurrentMap<Long, T> m) {
        _input = q;
        _output = m;
    }
    
    private class Job {
        private long _id;
        private List<Object> _point;

        public Job(long id, List<Object> point) {
            _id = id;
            _point = point;
        }
    }

    /**
     * Volatile because finish is called from the cleaning thread while the worker's run loop reads
     * the flag.
     */
    private volatile boolean _completed;
    /**
     * Next job id; it is read and incremented only under this object's lock.
     */
    private long _predictions;

    private BlockingQueue<Job> _input;
    private ConcurrentMap<Long, T> _output;
    
    private SessionFunction _function;
    protected TensorflowModel<T>[] _subNetworks;
    private Thread[] _threads;
    protected RawReader _reader;
    protected JsonNode _settings;
    private final Cleaner.Cleanable _cleanable;

    private static final TimeUnit WAIT_UNIT = TimeUnit.MILLISECONDS;
    
    private static final long JOB_WAIT = 500;
    /**
     * Closing waits up to 16 s for each worker thread. A thread still running after that is no
     * longer waited for.
     */
    private static final long JOIN_WAIT = 16000;
    protected static final String PIXEL_INPUTS = "image_pixel_inputs";
    private static final Cleaner cleaner = Cleaner.create();

    /**
     * To ensure that all ML resources are actually released, we have to
     * do something a little funky and use a standalone cleaner. All these
     * objects need to be accessible to that state so that resources aren't
     * released inappropriately.
     *
     * We do _not_ do this with the actual model object because trying to
     * use that in the cleaner state prevents it from being finalized.
     *
     */
    private static class CleanerState implements Runnable {
        private SessionFunction _function;
        private TensorflowModel<?>[] _subNetworks;
        private Thread[] _threads;

        public CleanerState(SessionFunction c,
                            TensorflowModel<?>[] subs,
                            Thread[] threads) {
            _function = c;
            _subNetworks = subs;
            _threads = threads;
        }

        @Override
        public void run() {
            // The function has nothing to close itself; its session, then its graph, are closed.
            if (_function != null) {
                _function.session().close();
                _function.session().graph().close();
                _function = null;
            }

            // Workers are told to finish, then joined, and only then closed. This way no worker's
            // function is closed while it is inside runNetwork, provided it ends within the join
            // wait.
            if (_subNetworks != null) {
                for (TensorflowModel<?> m : _subNetworks) {
                    m.finish();
                }

                for (Thread t : _threads) {
                    try {
                        t.join(JOIN_WAIT);
                    } catch (InterruptedException e) {

                    }
                }
                
                for (TensorflowModel<?> m : _subNetworks) {
                    try {
                        m.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                _threads = null;
                _subNetworks = null;
            }
        }
    }
}
