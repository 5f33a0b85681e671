/*
 * Turns an image into features by running a convolutional network on it. The image is flattened to
 * floats by the reader that the network metadata supplies, and the network output vector becomes
 * the feature vector, with one feature per output. Names are the network name plus a 1-based
 * index. The metadata is serialized but the network is not, so readObject fetches the network
 * again from the CNN cache using the restored metadata.
 */
package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.cache.DiskCache;
import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.deepnet.network.Network2D;
import org.belnetor.mimir.image.IO;
import org.belnetor.mimir.math.Matrices;

public class CNNFeaturizer extends ImageFeaturizer {

	static {
		// Asserts only run when assertions are enabled.
		assert DiskCache.getJavaCacheDir().exists();
		assert CNNCache.imageExtractors() != null;
	}

	private ImageNetworkMetadata _metadata;	

	private transient Network2D _network;  // not serialized; restored from the cache in readObject

	public CNNFeaturizer(Network2D net) {
		_network = net;
		_metadata = _network.getMetadata();
		_reader = _metadata.getReader();
	}
	
	public CNNFeaturizer(String netId) {		
		_metadata = CNNCache.metadataForNetwork(netId);
		_reader = _metadata.getReader();
		// The network is ensured in the cache before it is fetched from it.
		CNNCache.ensureCached(_metadata, null);
		_network = CNNCache.getNetwork(_metadata);
	}
	
	@Override
	protected String[] featureNames() {
		String[] names = new String[numberOfFeatures()];
		String prefix = _metadata.getName() + " feature ";
		for (int featureNum = 0; featureNum < names.length; featureNum++) {
			names[featureNum] = prefix + (featureNum+1);
		}
		return names;
	}

	/**
	 * Unlike the base class, the image is not scaled to the 512-pixel maximum before prediction.
	 */
	@Override
	public double[] extractFeatures(Object source) {
		if (source == null) {
			return nullFeatures();
		}

		BufferedImage img = IO.readImage(source);
		return featuresFromImage(img);
	}

	@Override
	protected double[] featuresFromImage(BufferedImage image) {
		if (image == null) {
			return nullFeatures();
		}

		float[] pixels = _reader.objectTo1DArray(image);

		float[] predictions = _network.predict(pixels, -1);
		return Matrices.toDouble(predictions);
	}

	@Override
	public int numberOfFeatures() {
		return _metadata.getOutputs();
	}

	public ImageNetworkMetadata getNetworkMetadata() {
		return _metadata;
	}
	
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// defaultReadObject restores _metadata first, and the network lookup needs it.
		_network = CNNCache.getNetwork(_metadata);
	}
}
