/*
 * Turns deepnet JSON, given as a Map or a Jackson tree, into a NetworkPredictor, and supplies
 * shared helpers for reading its outputs. createNetwork first unwraps the JSON with getNetwork to
 * reach the network node. It then builds the field collection from the original input with
 * makeFieldCollection, picks a multi-network or single-network predictor, and stamps the result
 * with the resource id. Subclasses implement the predict and predictions overloads, and
 * toProbabilities and toConfidences reduce their per-row outputs to one number per row.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.fields.FieldCollection;

public abstract class NetworkPredictor implements Predictor {

    private String _resourceId;

    private static final long serialVersionUID = 1L;

    public static NetworkPredictor createNetwork(Map<String, Object> data) {
        return createNetwork((new ObjectMapper()).<JsonNode>valueToTree(data));
    }

    /**
     * Peels wrappers recursively in the fixed order deepnet, model, object, then returns the inner
     * network node if present or else the node itself; e.g. {model:{network:N}} yields N.
     */
    public static JsonNode getNetwork(JsonNode data) {
        if (data.has("deepnet")) {
            return getNetwork(data.get("deepnet"));
        }
        if (data.has("model")) {
            return getNetwork(data.get("model"));
        }
        if (data.has("object")) {
            return getNetwork(data.get("object"));
        }
        return data.has("network") ? data.get("network") : data;
    }

    public static NetworkPredictor createNetwork(JsonNode data) {
        JsonNode network = getNetwork(data);
        NetworkPredictor result;
        // Fields are built from the original data, not from the unwrapped network, because
        // makeFieldCollection chooses its builder by the outer wrapper keys.
        FieldCollection fields = makeFieldCollection(data);
        if (network.has("networks") && network.get("networks").isArray()) {
            result = Multinetwork.createMultiNetwork(network, fields);
        } else {
            result = Network.createNetwork(network, fields);
        }
        // The resource id is derived from the full input rather than from the unwrapped network
        // node.
        result._resourceId = Predictor.createResourceId(data);
        return result;
    }

    public static FieldCollection makeFieldCollection(JsonNode data) {
        FieldCollection fields;
        // Branch order matters: an already-unwrapped network (layers or networks) is matched
        // before any wrapper, and a bare fields-plus-network node is the last direct case.
        if (data.has("layers") || data.has("networks")) {
            fields = FieldCollection.makeInternalDeepnetCollection(data);
        } else if (data.has("deepnet")) {
            fields = FieldCollection.makeDeepnetCollection(
                    data, data.get("deepnet"));
        } else if (data.has("model")) {
            JsonNode model = data.get("model");
            fields = FieldCollection.makeDeepnetCollection(model, model);
        } else if (data.has("fields") && data.has("network")) {
            fields = FieldCollection.makeDeepnetCollection(data, data);
        } else {
            // Deepnet buried? An "object" wrapper is peeled one level, so its field names are
            // kept. Reference comparison: getNetwork returns the same node only when nothing was
            // unwrapped, which stops the recursion.
            JsonNode network = data.has("object") ? data.get("object") : getNetwork(data);
            if (network != data) {
                return makeFieldCollection(network);
            } else {
                throw new IllegalArgumentException("Bad deepnet");
            }
        }
        return fields;
    }

    public abstract double[] predict(double[] inputs);
    public abstract double[] predict(List<Object> inputMap);
    public abstract double[] predict(Map<String, Object> inputMap);
    public abstract double[][] predictions(double[] inputs);
    public abstract double[][] predictions(List<Object> inputMap);
    public abstract double[][] predictions(Map<String, Object> inputMap);
    public abstract FieldCollection getFieldCollection();

    public static double[] toProbabilities(double[][] predictions) {
        double[] result = new double[predictions.length];
        for (int i = 0; i < predictions.length; i++) {
            double[] probs = predictions[i];
            // Each row becomes its mean, e.g. a row {0.2, 0.4} gives 0.3.
            result[i] = Vectors.sum(probs) / probs.length;
        }
        return result;
    }

    public static double[] toConfidences(double[][] predictions) {
        // Only the first row's width is checked, so at least one row is required and all rows are
        // treated as that width; single-column rows fall back to the row mean, which is the value
        // itself.
        if (predictions[0].length == 1) {
            return toProbabilities(predictions);
        }
        double[] result = new double[predictions.length];
        for (int i = 0; i < predictions.length; i++) {
            // Each multi-column row goes through Vectors.boundedLog and then Vectors.lowerBound,
            // and the per-row values are exponentiated together at the end.
            Vectors.boundedLog(predictions[i]);
            result[i] = Vectors.lowerBound(predictions[i]);
        }
        return Vectors.exp(result);
    }

    public String getResourceId() {
        return _resourceId;
    }

}
