/*
 * Describes an image network: its input shape, preprocessing method, optional mean image, output
 * count and the data used to name its files. The constructors read either a field JSON, a network
 * JSON holding "metadata" and "layers", or those two nodes directly, and all of them end in the
 * main constructor. getReader picks an image reader from the loading method and passes it this
 * object, so the reader can draw the shape and mean image from it.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import org.belnetor.mimir.image.CenteringReader;
import org.belnetor.mimir.image.ChannelwiseCenteringReader;
import org.belnetor.mimir.image.ChannelwiseStandardizingReader;
import org.belnetor.mimir.image.IO;
import org.belnetor.mimir.image.ImageReader;
import org.belnetor.mimir.image.NormalizingReader;
import org.belnetor.mimir.image.SkewedCenteringReader;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.fields.ImageField;

public class ImageNetworkMetadata implements Serializable {

    private final int      _outputs;  // -1 if outputs is not an integer

    private final int[]    _inShape;

    protected double[][][] _meanImageArray;
    /**
     * Filled from the mean image via IO.toFourChannel. Both mean-image fields stay null when no
     * mean image is given.
     */
    protected float[]      _meanImageVector;

    private final String   _loadingMethod;

    // If the network is pretrained, the resource ID is left empty (null).
    private final String   _resourceId;
    private final String   _version;
    private final String   _name;

    /**
     * A missing or JSON-null layers node marks a pretrained network with no resource ID. Any other
     * layers node requires a non-null id, or an IllegalArgumentException is thrown. "outputs" is
     * kept only when it is a JSON integer.
     */
    public ImageNetworkMetadata(JsonNode metadata, JsonNode layers, String id) {
        _inShape = Json.get1DIntArray(metadata.get("input_image_shape"));
        _loadingMethod = metadata.get("loading_method").asText();

        _name = metadata.get("base_image_network").asText();
        _version = metadata.get("version").asText();

        JsonNode meanImage = metadata.get("mean_image");

        if (layers == null) {
            // We're pretrained.
            _resourceId = null;
        } else if (layers.isNull()) {
            _resourceId = null;
        } else {
            // We're trained.
            if (id == null) {
                throw new IllegalArgumentException("Must provide a resource ID for trained networks");
            }
            _resourceId = id;
        }

        if (meanImage == null || meanImage.isNull()) {
            _meanImageArray = null;
            _meanImageVector = null;
        } else {
            _meanImageArray = Json.get3DArray(meanImage);
            _meanImageVector = IO.toFourChannel(_meanImageArray);
        }

        if (metadata.get("outputs").isInt()) {
            _outputs = metadata.get("outputs").asInt();
        } else {
            _outputs = -1;
        }
    }

    private final static String EXTRACTOR_INFIX = "_extractor_";
    private final static String EXTRACTOR_SUFFIX = ".smbundle";
    /**
     * Example: name "net" and version "2" give "net_extractor_2.smbundle".
     */
    public String extractorFile() {
        return _name + EXTRACTOR_INFIX + _version + EXTRACTOR_SUFFIX;
    }

    private final static String OBJECT_SUFFIX = ".gz";
    /**
     * Example: name "net" with resource ID "abc" gives "net_abc.gz".
     */
    public String objectFile() {
        return _name + "_" + _resourceId + OBJECT_SUFFIX;
    }

    /**
     * The resource ID is read from the field's "resource" value, and the network JSON comes from
     * ImageField.getImageNetwork.
     */
    public ImageNetworkMetadata(JsonNode field) {
        this(ImageField.getImageNetwork(field), field.get("resource").asText());
    }

    public ImageNetworkMetadata(JsonNode metadata, String id) {
        this(metadata.get("metadata"), metadata.get("layers"), id);
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    public String getResourceId() {
        return _resourceId;
    }

    public int getOutputs() {
        return _outputs;
    }

    public int[] getShape() {
        return _inShape;
    }

    public float[] getMeanImageVector() {
        return _meanImageVector;
    }

    public double[][][] getMeanImageArray() {
        return _meanImageArray;
    }

    public boolean isPretrained() {
        return _resourceId == null;
    }

    /**
     * Matching ignores case, so "Centering" and "centering" both give a CenteringReader. An
     * unknown method throws IllegalArgumentException only when this method is called, not at
     * construction.
     */
    public ImageReader getReader() {
        String m = _loadingMethod.toLowerCase();
        if (m.equals("centering")) {
            return new CenteringReader(this);
        }
        if (m.equals("normalizing")) {
            return new NormalizingReader(this);
        }
        if (m.equals("channelwise_standardizing")) {
            return new ChannelwiseStandardizingReader(this);
        }
        if (m.equals("channelwise_centering")) {
            return new ChannelwiseCenteringReader(this);
        }
        if (m.equals("skewed_centering")) {
            return new SkewedCenteringReader(this);
        }
        String message = "Loader type '" + _loadingMethod + "' unknown!";
        throw new IllegalArgumentException(message);
    }

    private static final long serialVersionUID = 1L;
}
