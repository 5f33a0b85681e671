/*
 * Runs an image through a stack of 2D layers and, when the last configured layer is a global
 * pooling layer, pools the resulting grid into a vector. The constructor splits off that pooling
 * layer. initialize chains the shapes through the layers and creates the image reader from the
 * metadata, and predict reads the image, propagates it and pools the result. initialize must run
 * before predict, including after deserialization, since the reader is transient.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.layers.twod.AbstractGlobalPool2D;
import org.belnetor.mimir.deepnet.layers.twod.Layer2D;
import org.belnetor.mimir.image.ImageReader;

public class Network2D implements Serializable {

    protected Layer2D[]                  _layers;
    protected AbstractGlobalPool2D       _poolingOperation;

    protected ImageNetworkMetadata       _metadata;
    protected transient ImageReader      _reader;

    public Network2D(JsonNode json, ImageNetworkMetadata metadata) {
        _metadata = metadata;

        _poolingOperation = null;
        Layer2D[] allLayers = Layer2D.makeLayers(json, true);
        int layerCount = allLayers.length;
        // Only a trailing global pool is split off. Without one, _poolingOperation stays null and
        // only predictGrid applies.
        if (allLayers[allLayers.length - 1] instanceof AbstractGlobalPool2D) {
            _poolingOperation = (AbstractGlobalPool2D) allLayers[allLayers.length - 1];
            layerCount--;
        }
        _layers = new Layer2D[layerCount];
        for (int i = 0; i < _layers.length; i++) {
            _layers[i] = allLayers[i];
        }
    }

    public void initialize() {
        int[] shape = _metadata.getShape();
        if (shape[2] != 3) {
            throw new IllegalArgumentException("Networks only accept 3-channel input");
        }
        _reader = _metadata.getReader();
        // The first layer's input shape is shape[1] by shape[0] with four channels. Each layer's
        // returned shape becomes the next layer's input.
        int[] layerShape = { shape[1], shape[0], 4  };
        for (int i = 0; i < _layers.length; i++) {
            layerShape = _layers[i].initialize(layerShape);
        }
        if (_poolingOperation != null) {
            _poolingOperation.initialize(layerShape);
        }
    }

    public float[] predict(Object img, int device) {
        return predict(_reader.objectTo1DArray(img), device);
    }

    public float[] predict(float[] img, int device) {
        float[] grid = predictGrid(img, device);

        return _poolingOperation.toPooledVector(grid);
    }

    /**
     * Returns the unpooled output of the last non-pooling layer.
     */
    public float[] predictGrid(float[] img, int device) {
        return Layer2D.propagate2D(_layers, img, device);
    }

    public Layer2D getLayer(int index) {
        return Layer2D.getLayer(index, _layers);
    }

    public ImageNetworkMetadata getMetadata() {
        return _metadata;    
    }

    public int getNumberOfOutputs() {
        return _metadata.getOutputs();
    }

    public int[] getOutputShape(int index) {
        return getLayer(index).getOutputShape();
    }

    private static final long serialVersionUID = 1L;
}
