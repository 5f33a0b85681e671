/*
 * Builds layer objects from a JSON array description and runs a float vector through a chain of
 * them. makeLayers walks the array. When the next node carries a true "residuals" flag, it folds
 * the current node and that next node into one legacy residual block. Otherwise makeLayer
 * dispatches on "type", defaulting to fully connected, to the matching factory. Residual dense
 * blocks recurse back into makeLayers for their two paths. Each built layer reports an output
 * length and maps a vector to a new one, and the static propagate feeds each layer's result into
 * the next.
 */
package org.belnetor.mimir.deepnet.layers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belnetor.mimir.deepnet.layers.twod.Flatten;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.utils.Json;

public interface Layer extends Serializable {
    /**
     * Pairing example: for nodes [A, B{residuals:true}, C], the loop builds residual(A,B),
     * advances i by 2, then builds C alone, giving two layers. Only node i+1 is checked for the
     * flag, so a flag on the first node is never read.
     */
    static Layer[] makeLayers(JsonNode arr) {
        List<Layer> lst = new ArrayList<>();
        var i = 0;
        while (i < arr.size()) {
            var node0 = arr.get(i);
            JsonNode node1 = null;
            var residuals = false;
            // The last node has no successor, so node1 stays null and that node is built on its
            // own.
            if (i < (arr.size() - 1)) {
                node1 = arr.get(i+1);
                if (node1.has("residuals")) residuals = node1.get("residuals").asBoolean();
            }
            if (node1 != null && residuals) {
                lst.add(Layer.makeLegacyResidualBlock(node0, node1));
                i += 2;
            } else {
                lst.add(Layer.makeLayer(node0));
                i += 1;
            }
        }
        var layers = new Layer[lst.size()];
        for (i = 0; i < layers.length; i++) {
            layers[i] = lst.get(i);
        }
        return layers;
    }

    static Layer makeLayer(JsonNode obj) {
        return makeLayer(obj, true);
    }

    /**
     * When activate is false, the legacy fully connected builders drop the activation name; the
     * other types ignore the flag.
     */
    static Layer makeLayer(JsonNode obj, boolean activate) {
        var type = "fully_connected";
        if (obj.has("type")) type = obj.get("type").asText();

        if (type.equals("fully_connected")) {
            // If mean or stdev is JSON null, the node becomes a plain Dense with offset and
            // activation. Otherwise its weights feed a bias-free Dense, followed by legacy batch
            // normalization and the activation, all wrapped in one LegacyBlock. Both keys must
            // exist, because a missing key makes get return null here.
            if (obj.get("mean").isNull() || obj.get("stdev").isNull()) {
                return Layer.makeLegacyDense(obj, activate);
            } else {
                var weights = Json.get2DArray(obj.get("weights"));
                var activation = obj.get("activation_function").asText();
                if (!activate) activation = null;
                var dense = new Dense(null, weights, null);
                var batchnorm = (LegacyBatchNormalize) Layer.makeLegacyBatchnorm(obj);
                return new LegacyBlock(activation, dense, batchnorm);
            }
        } else if (type.equals("dense")) {
            return Layer.makeDense(obj);
        } else if (type.equals("activation")) {
            return Layer.makeActivation(obj);
        } else if (type.equals("batch_normalization")) {
            return Layer.makeBatchNorm(obj);
        } else if (type.equals("dense_residual_block")) {
            return Layer.makeDenseResidualBlock(obj);
        } else {
            throw new RuntimeException("No layer type: " + type);
        }
    }

    static Layer makeActivation(JsonNode obj) {
        var activation = obj.get("activation_function").asText();
        return new Activation(activation);
    }

    static Layer makeDense(JsonNode obj) {
        var offset = Json.get1DArray(obj.get("offset"));
        var weights = Json.get2DArray(obj.get("weights"));
        var activation = obj.get("activation_function").asText();
        // Only the "dense" format transposes its weights; both legacy paths pass their weights to
        // Dense as read.
        return new Dense(activation, Matrices.transpose(weights), offset);
    }

    static Layer makeBatchNorm(JsonNode obj) {
        var mean = Json.get1DArray(obj.get("mean"));
        var variance = Json.get1DArray(obj.get("variance"));
        var beta = Json.get1DArray(obj.get("beta"));
        var gamma = Json.get1DArray(obj.get("gamma"));
        return new BatchNormalize(mean, variance, beta, gamma);
    }

    static Layer makeDenseResidualBlock(JsonNode obj) {
        var denseNode = obj.get("dense_path");
        var identityNode = obj.get("identity_path");
        var activation = obj.get("activation_function").asText();

        // Each path is itself an array of layer nodes, so residual pairing applies inside it as
        // well.
        var denseLayers = Layer.makeLayers(denseNode);
        var identityLayers = Layer.makeLayers(identityNode);
        return new DenseResidualBlock(denseLayers, identityLayers, activation);
    }

    static Layer makeLegacyDense(JsonNode obj, boolean activate) {
        var weights = Json.get2DArray(obj.get("weights"));
        var offset = Json.get1DArray(obj.get("offset"));
        var activation = obj.get("activation_function").asText();
        if (!activate) activation = null;
        return new Dense(activation, weights, offset);
    }

    static Layer makeLegacyBatchnorm(JsonNode obj) {
        var offset = Json.get1DArray(obj.get("offset"));
        var scale = Json.get1DArray(obj.get("scale"));
        var mean = Json.get1DArray(obj.get("mean"));
        var stdev = Json.get1DArray(obj.get("stdev"));
        return new LegacyBatchNormalize(offset, scale, mean, stdev);
    }

    static Layer makeLegacyResidualBlock(JsonNode obj0, JsonNode obj1) {
        // The second inner layer is built without its activation, and that node's activation is
        // applied by the block after the input is added back.
        var inner = new Layer[] {Layer.makeLayer(obj0), Layer.makeLayer(obj1, false)};
        var activation = obj1.get("activation_function").asText();
        return new LegacyResidualBlock(activation, inner);
    }

    static Flatten makeFlatten() {
        return new Flatten();
    }

    int getOutputLength();
    float[] propagate(float[] x);

    /**
     * With an empty array, the input array itself is returned.
     */
    static float[] propagate(Layer[] layers, float[] x0) {
        var x = x0;
        for (int i = 0; i < layers.length; i++) x = layers[i].propagate(x);
        return x;
    }
}
