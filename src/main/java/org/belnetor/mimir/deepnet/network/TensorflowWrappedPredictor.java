/*
 * Adapts a TensorflowClassifier to the NetworkPredictor interface. When a field collection is
 * present, list and map inputs are mapped through it into the classifier's input list. Without
 * one, lists pass through unchanged and maps are refused. Each predictions overload wraps the
 * single score vector from predict as a one-column matrix, and close releases the classifier.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.cache.BundleExtractor;
import org.belnetor.mimir.utils.fields.FieldCollection;

/**
 * Wrap a TensorFlow classifier as a network predictor
 */
public class TensorflowWrappedPredictor extends NetworkPredictor
                                        implements AutoCloseable {

    private final FieldCollection _fields;

    /**
     * This field is final and null and hides the parent's field, so getResourceId here returns
     * null.
     */
    private final String _resourceId = null;

    /**
     * Transient, so Java serialization does not write it.
     */
    private transient TensorflowClassifier _network;

    private static final long serialVersionUID = -4688721481563325841L;

    /**
     * Unlike the parent's builder, this accepts only a fields-plus-network node or a deepnet or
     * model wrapper and builds a bundle collection; any other shape throws.
     */
    static public FieldCollection makeFieldCollection(JsonNode model) {
        JsonNode data;
        if (model.has("fields") && model.has("network")) {
            data = model;
        } else if (model.has("deepnet")) {
            data = model.get("deepnet");
        } else if (model.has("model")) {
            data = model.get("model");
        } else {
            throw new IllegalArgumentException(
                    "Structure is not a deepnet");
        }
        return FieldCollection.makeBundleCollection(data);
    }

    /**
     * The fields come from the JSON model, so this instance also accepts map inputs.
     */
    public TensorflowWrappedPredictor(JsonNode model, InputStream network,
                                      int nInstances) {
        _fields = makeFieldCollection(model);
        _network = new TensorflowClassifier(network, nInstances);
    }

    public TensorflowWrappedPredictor(TensorflowClassifier network) {
        _fields = null;
        _network = network;
    }

    /**
     * Built without fields, so only list inputs work, and they reach the classifier as given.
     */
    public TensorflowWrappedPredictor(InputStream bundle, int nInstances) {
        this(new TensorflowClassifier(bundle, nInstances));
    }

    public TensorflowWrappedPredictor(File bundle, int nInstances) {
        this(BundleExtractor.makeStream(bundle), nInstances);
    }

    @Override
    public double[] predict(double[] inputs) {
        throw new UnsupportedOperationException("Cannot predict from array");
    }

    @Override
    public double[] predict(List<Object> inputs) {
        List<Object> ins = inputs;
        if (_fields != null) {
            ins = _fields.toList(inputs);
        }
        return _network.predict(ins);
    }

    @Override
    public double[] predict(Map<String, Object> inputMap) {
        if (_fields == null) {
            throw new UnsupportedOperationException(
                    "Cannot predict with Map when _fields is null");
        }
        List<Object> args = _fields.toList(inputMap);
        return _network.predict(args);
    }

    /**
     * Turns n scores into an n-by-1 matrix, e.g. {0.1, 0.9} becomes {{0.1}, {0.9}}.
     */
    public double[][] predictionColumn(double[] predictions) {
        double[][] result = new double[predictions.length][1];
        for (int i = 0; i < predictions.length; i++) {
            result[i][0] = predictions[i];
        }
        return result;
    }

    @Override
    public double[][] predictions(double[] inputs) {
        // Always throws, because predict(double[]) is unsupported here.
        return predictionColumn(predict(inputs));
    }

    @Override
    public double[][] predictions(List<Object> inputs) {
        return predictionColumn(predict(inputs));
    }

    @Override
    public double[][] predictions(Map<String, Object> inputMap) {
        return predictionColumn(predict(inputMap));
    }

    @Override
    public String getResourceId() {
        return _resourceId;
    }

    @Override
    public void close() throws Exception {
        _network.close();
    }

    @Override
    public FieldCollection getFieldCollection() {
        return null;
    }
}
