/*
 * Combines several subnetworks that all read the same preprocessed row. createMultiNetwork builds
 * the subnetworks, a shared tree embedding and the output count from JSON. predictions runs every
 * subnetwork and gathers their outputs column by column, and predict reduces that matrix with
 * toProbabilities. Raw rows or field maps are first converted to doubles by the shared
 * FieldCollection.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.belnetor.mimir.deepnet.layers.Layer;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.fields.FieldCollection;

public class Multinetwork extends NetworkPredictor {

    private final FieldCollection _preprocessor;
    private final Embedding _embedding;

    private final Network[] _networks;

    private final int _numberOfOutputs;

    public Multinetwork(Network[] networks, FieldCollection preprocessor,
            Embedding embedding, int numberOfOutputs) {
        _networks = networks;
        _preprocessor = preprocessor;
        _embedding = embedding;
        _numberOfOutputs = numberOfOutputs;
    }

    /**
     * Returns [output][network]: column n holds subnetwork n's values. The embedding is computed
     * once per call and placed ahead of x only for subnetworks whose flag asks for it. Each
     * subnetwork's output length must not exceed _numberOfOutputs.
     */
    @Override
    public double[][] predictions(double[] x) {
        double[] combined = x;
        if (_embedding != null) {
            combined = Vectors.concat(_embedding.embed(x), x);
        }

        double[][] allOutputs = new double[_numberOfOutputs][_networks.length];

        for (int n = 0; n < _networks.length; n++) {
            double[] singleValues;
            if (_networks[n].useEmbedding()) {
                singleValues = _networks[n].predict(combined);
            } else {
                singleValues = _networks[n].predict(x);
            }
            for (int i = 0; i < singleValues.length; i++) {
                allOutputs[i][n] = singleValues[i];
            }
        }

        return allOutputs;
    }

    @Override
    public double[][] predictions(List<Object> row) {
        return predictions(_preprocessor.toDoubles(row));
    }

    @Override
    public double[][] predictions(Map<String, Object> fields) {
        return predictions(_preprocessor.toDoubles(fields));
    }

    @Override
    public double[] predict(double[] x) {
        return toProbabilities(predictions(x));
    }

    @Override
    public double[] predict(List<Object> row) {
        return toProbabilities(predictions(_preprocessor.toDoubles(row)));
    }

    @Override
    public double[] predict(Map<String, Object> fields) {
        return toProbabilities(predictions(_preprocessor.toDoubles(fields)));
    }

    @Override
    public FieldCollection getFieldCollection() {
        return _preprocessor;
    }

    /**
     * The output exposition comes from the top level or, failing that, from the first subnetwork,
     * and all subnetworks share it for destandardizing. The output count is the number of "values"
     * in it, or 1 when there are none.
     */
    public static Multinetwork createMultiNetwork(JsonNode json,
            FieldCollection preprocessor) {
        JsonNode networkList = json.get("networks");

        JsonNode exposition;
        if (json.has("output_exposition")) {
            exposition = json.get("output_exposition");
        } else if (networkList.get(0).has("output_exposition")) {
            exposition = networkList.get(0).get("output_exposition");
        } else {
            throw new IllegalArgumentException("No output exposition found");
        }

        Embedding embedding = Embedding.createEmbedding(json.get("trees"));

        Network[] networks = new Network[networkList.size()];
        for (int n = 0; n < networks.length; n++) {
            networks[n] = createSubnet(networkList.get(n), exposition);
        }

        int numberOfOutputs = 1;
        if (exposition.has("values")) {
            numberOfOutputs = exposition.get("values").size();
        }

        return new Multinetwork(networks, preprocessor, embedding,
                numberOfOutputs);
    }

    /**
     * Subnetworks get no preprocessor and no embedding of their own. They only see rows already
     * converted and, if their "trees" value is set, already embedded. A missing mean or stdev
     * becomes NaN.
     */
    private static Network createSubnet(JsonNode network, JsonNode exposition) {
        Layer[] layers = Layer.makeLayers(network.get("layers"));
        boolean useEmbedding = network.get("trees").asBoolean();
        double yMean = Json.getDoubleOrNaN(exposition, "mean");
        double yStDev = Json.getDoubleOrNaN(exposition, "stdev");
        return new Network(layers, yMean, yStDev, useEmbedding);
    }

    private static final long serialVersionUID = 1L;
}
