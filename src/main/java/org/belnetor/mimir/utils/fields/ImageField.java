/*
 * Encodes image values as numeric features by handing them to an ImageFeaturizer. The static
 * helpers read the image network from a raw model through Network.getNetwork, and makeFeaturizer
 * turns that network into a CNNFeaturizer backed by a cached or newly initialized Network2D. Each
 * instance's output size is the featurizer's feature count, or 1 when there is no featurizer.
 * intoDoubles copies the extracted features into the caller's vector, while intoList passes the
 * raw value through unchanged.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.deepnet.network.Network;
import org.belnetor.mimir.deepnet.network.Network2D;
import org.belnetor.mimir.image.featurize.CNNFeaturizer;
import org.belnetor.mimir.image.featurize.ImageFeaturizer;

public class ImageField extends Field {
    public static final String FEATURE_TYPE = "extracted_features";

    /**
     * Returns false both when the key is absent and when it holds JSON null. Callers of
     * getImageNetwork and imageLayers should check this first, since those methods chain get calls
     * on the node.
     */
    public static boolean hasImageNetwork(final JsonNode rawModel) {
        final JsonNode network = Network.getNetwork(rawModel);
        if (network.has("image_network")) {
            return !network.get("image_network").isNull();
        } else {
            return false;
        }
    }

    public static JsonNode getImageNetwork(final JsonNode rawModel) {
        return Network.getNetwork(rawModel)
                      .get("image_network");
    }

    public static JsonNode imageLayers(final JsonNode rawModel) {
        return Network.getNetwork(rawModel)
                      .get("image_network")
                      .get("layers");
    }

    /**
     * Has three outcomes: a CNN featurizer when an image network is present, an
     * UnsupportedOperationException when only the extracted-features key is present, and null
     * otherwise, which callers treat as no featurizer.
     */
    public static ImageFeaturizer makeFeaturizer(final JsonNode rawModel) {
        if (hasImageNetwork(rawModel)) {
            final JsonNode network = getImageNetwork(rawModel);
            final JsonNode layers  = imageLayers(rawModel);
            final String id = Predictor.createResourceId(rawModel);
            final ImageNetworkMetadata metadata =
                new ImageNetworkMetadata(network, id);
            // ensureCached is asked to load the network first. If the cache still does not hold
            // it, this code builds a Network2D from the layers, initializes it here, and does not
            // add it to the cache.
            CNNCache.ensureCached(metadata, layers);
            if (CNNCache.isCached(metadata)) {
                return new CNNFeaturizer(CNNCache.getNetwork(metadata));
            } else {
                final Network2D net2D = new Network2D(layers, metadata);
                net2D.initialize();
                return new CNNFeaturizer(net2D);
            }
        } else if (rawModel.has(FEATURE_TYPE)) {
            throw new UnsupportedOperationException(
                "Can't make that sort of featurizer yet");
        } else {
            return null;
        }
    }

    private ImageFeaturizer _featurizer;
    private static final long serialVersionUID = 1L;

    public ImageField(final String fieldName,
                      final JsonNode fieldInfo) {
        super(fieldName, fieldInfo, -1);
        // fieldInfo is passed as the raw model, so a field description without an image network
        // gives a null featurizer and one output slot.
        _featurizer = makeFeaturizer(fieldInfo);
        _outputSize = (_featurizer != null) ? _featurizer.numberOfFeatures() : 1;
    }

    public ImageField(final String fieldName, final JsonNode fieldInfo,
                      final ImageFeaturizer featurizer) {
        super(fieldName, fieldInfo, -1);
        _featurizer = featurizer;
        // Calls numberOfFeatures at once, so this constructor and the next need a non-null
        // featurizer.
        _outputSize = _featurizer.numberOfFeatures();
    }

    public ImageField(final String fieldName, final String optype,
                      final ImageFeaturizer featurizer) {
        super(fieldName, optype, -1);
        _featurizer = featurizer;
        _outputSize = _featurizer.numberOfFeatures();
    }

    public ImageField(final ImageFeaturizer featurizer, final int index) {
        super(index);
        _featurizer = featurizer;
        // Unlike the named constructors, this one accepts a null featurizer and sets one output
        // slot.
        if (featurizer != null) {
            _outputSize = featurizer.numberOfFeatures();
        } else {
            _outputSize = 1;
        }
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        // Writes as many values as the featurizer returns, starting at startOffset, so vec needs
        // room for all of them. The featurizer reads the value, and a null gives its null features.
        final double[] extractedVec =
            _featurizer.extractFeatures(value);
        for (int i=0; i < extractedVec.length; i++) {
            vec[startOffset + i] = extractedVec[i];
        }
    }

    @Override
    public void intoList(final Object value, final List<Object> list) {
        list.add(value);
    }

    public ImageNetworkMetadata getNetworkMetadata() {
        // instanceof is false for a null featurizer, so this returns null in that case as well as
        // for non-CNN featurizers.
        if (_featurizer instanceof CNNFeaturizer) {
            return ((CNNFeaturizer) _featurizer).getNetworkMetadata();
        } else {
            return null;
        }
    }
}
