/*
 * A feedforward predictor: it converts a row to doubles, optionally prefixes tree-embedding
 * features, runs the layer stack and maps the first output back from standardized units. It also
 * serves as a subnetwork inside Multinetwork, where the embedding flag tells the caller which
 * input to pass. predictions wraps the output as a one-column matrix so it matches Multinetwork's
 * layout.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.belnetor.mimir.deepnet.layers.Layer;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.fields.FieldCollection;

public class Network extends NetworkPredictor {

    private final FieldCollection _preprocessor;
    private final Embedding _embedding;

    private final Layer[] _layers;

    /**
     * Set unless both the mean and the stdev are NaN.
     */
    private final boolean _destandardize;
    private final double _yMean;
    private final double _yStDev;

    /**
     * Read only through useEmbedding; predict itself embeds only when _embedding is set.
     */
    private final boolean _useTopLevelEmbedding;

    /**
     * The "trees" node feeds Embedding.createEmbedding, and a mean or stdev missing from the
     * exposition becomes NaN.
     */
    public static Network createNetwork(JsonNode json, FieldCollection collection) {
        Layer[] layers = Layer.makeLayers(json.get("layers"));
        Embedding embedding = Embedding.createEmbedding(json.get("trees"));
        JsonNode exposition = json.get("output_exposition");
        double mean = Json.getDoubleOrNaN(exposition, "mean");
        double stdev = Json.getDoubleOrNaN(exposition, "stdev");
        return new Network(layers, collection, embedding, mean, stdev);
    }

    public Network(Layer[] layers, FieldCollection fields, Embedding embedding, double yMean,
            double yStDev, boolean trees) {
        _preprocessor = fields;
        _embedding = embedding;

        _useTopLevelEmbedding = trees;

        _layers = layers;

        _yMean = yMean;
        _yStDev = yStDev;
        if (Double.isNaN(yMean) && Double.isNaN(yStDev)) {
            _destandardize = false;
        } else {
            _destandardize = true;
        }
    }

    public Network(Layer[] layers, FieldCollection fields, Embedding embedding, double yMean,
            double yStDev) {
        this(layers, fields, embedding, yMean, yStDev, false);
    }

    public Network(Layer[] layers, double yMean, double yStDev, boolean trees) {
        this(layers, null, null, yMean, yStDev, trees);
    }

    /**
     * The layers run in float, so inputs are narrowed and outputs widened. Only out[0] is
     * destandardized: with mean 10 and stdev 2, a raw 0.5 becomes 0.5*2+10 = 11.
     */
    @Override
    public double[] predict(double[] x) {
        double[] combined = x;
        if (_embedding != null) {
            combined = Vectors.concat(_embedding.embed(x), x);
        }

        double[] out = Matrices.toDouble(Layer.propagate(_layers, Matrices.toFloat(combined)));

        if (_destandardize) {
            out[0] = (out[0] * _yStDev) + _yMean;
        }

        return out;
    }

    @Override
    public double[] predict(List<Object> row) {
        return predict(_preprocessor.toDoubles(row));
    }

    @Override
    public double[] predict(Map<String, Object> fields) {
        return predict(_preprocessor.toDoubles(fields));
    }

    /**
     * Example: outputs [0.2, 0.8] become {{0.2},{0.8}}.
     */
    @Override
    public double[][] predictions(double[] x) {
        double[] singleValues = predict(x);
        double[][] multiple = new double[singleValues.length][1];
        for (int i = 0; i < singleValues.length; i++) {
            multiple[i][0] = singleValues[i];
        }
        return multiple;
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
    public FieldCollection getFieldCollection() {
        return _preprocessor;
    }

    public boolean useEmbedding() {
        return _useTopLevelEmbedding;
    }

    private static final long serialVersionUID = 1L;
}
