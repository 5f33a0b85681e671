package org.belnetor.mimir;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.deepnet.network.NetworkPredictor;
import org.belnetor.mimir.forest.ShapForest;
import org.belnetor.mimir.utils.Json;

/**
 * A model that scores an input given as a vector, a list of field values in input order, or a
 * map from field name (or id) to value.
 */
public interface Predictor extends Serializable {

    double[] predict(double[] inputs);

    double[] predict(List<Object> inputs);

    double[] predict(Map<String, Object> inputs);

    String getResourceId();

    /**
     * A ShapForest for a tree model (a "model" holding "trees", bare or under "object"); a
     * NetworkPredictor for a deepnet in any of the wrappings that
     * {@link NetworkPredictor#getNetwork(JsonNode)} peels.
     */
    static Predictor predictorFromJson(JsonNode json) {
        // Only the tree test looks inside "object"; ShapForest still receives the full json,
        // wrapper included.
        JsonNode root = json.has("object") ? json.get("object") : json;
        if (root.has("model") && root.get("model").has("trees")) {
            return new ShapForest(json);
        }
        // Every model without "model.trees" is handed to the deepnet reader.
        return NetworkPredictor.createNetwork(json);
    }

    static Predictor predictorFromStream(InputStream stream) {
        // The stream is closed after parsing, and parse errors surface as
        // IllegalArgumentException.
        return predictorFromJson(Json.parseStream(stream));
    }

    /**
     * The model's "resource", at the top level or under "object", with every character that is
     * not safe in a file name replaced by '_'. Models without one get "|--ephemeral--|", which
     * CNNCache never caches.
     */
    static String createResourceId(JsonNode json) {
        JsonNode resource = json.get("resource");
        // A top-level "resource" wins; the one under "object" is read only when it is absent or
        // null.
        if ((resource == null || resource.isNull()) && json.has("object")) {
            resource = json.get("object").get("resource");
        }
        if (resource == null || resource.isNull()) {
            return "|--ephemeral--|";
        }
        // Example: "model/abc 1" becomes "model_abc_1".
        return resource.asText().replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
