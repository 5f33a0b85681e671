/*
 * Extracts features by running a TensorFlow model on each image. The model is loaded from the
 * directory the CNN cache gives for a network id. Images are read but not scaled, and the output
 * becomes the feature vector, with one feature per metadata output. Only the id, thread count and
 * metadata are serialized, and readObject builds a new classifier from them. Whether the custom-op
 * library loaded is recorded once, when the class loads.
 */
package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.cache.DiskCache;
import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.deepnet.network.TensorflowClassifier;
import org.belnetor.mimir.image.IO;
import org.belnetor.mimir.image.RawReader;
import org.tensorflow.internal.c_api.TF_Status;
import org.tensorflow.internal.c_api.global.tensorflow;

public class TensorflowFeaturizer extends ImageFeaturizer {
	
	/**
	 * The status of the custom-op library that TensorflowClassifier loads.
	 */
	private static TF_Status treeLibStatus;
	static {
		assert DiskCache.getJavaCacheDir().exists();
		assert CNNCache.imageExtractors() != null;
		// A new status starts OK. It is set to not-found, with the load error message, only when
		// the library failed to load.
		treeLibStatus = TF_Status.newStatus();
		if (!TensorflowClassifier.treeLibLoaded()) {
			tensorflow.TF_SetStatus(treeLibStatus, tensorflow.TF_NOT_FOUND,
					TensorflowClassifier.treeLibLoadError());
		}
	}

	private int _nThreads;
	
	private String _netId;
	private ImageNetworkMetadata _metadata;
	private transient TensorflowClassifier _network;
	
	public TensorflowFeaturizer(String netId, int nThreads) {
		_netId = netId;
		_nThreads = nThreads;
		_metadata = CNNCache.metadataForNetwork(netId);
		
		_reader = new RawReader(true);
	
		// Caching is ensured before the featurizer directory is looked up and the classifier is
		// built from it.
		CNNCache.ensureCached(_metadata, null);

		File networkDirectory = CNNCache.getFeaturizer(netId);
		_network = new TensorflowClassifier(networkDirectory, nThreads);

	}

    /**
     * This overrides the base version so that images are not scaled to the 512-pixel maximum.
     */
    public double[] extractFeatures(Object imgOrPath) {
        if (imgOrPath == null)
            return nullFeatures();

        BufferedImage img = IO.readImage(imgOrPath);
        return featuresFromImage(img);
    }
	
	protected String[] featureNames() {
		String[] names = new String[numberOfFeatures()];
		String prefix = _metadata.getName() + " feature ";
		for (int featureNum = 0; featureNum < names.length; featureNum++) {
			names[featureNum] = prefix + (featureNum+1);
		}
		return names;
	}

	protected double[] featuresFromImage(BufferedImage img) {
		if (img == null) {
			return nullFeatures();
		}

		// The classifier returns doubles directly, so no conversion is needed.
		return _network.predict(img);
	}

	public int numberOfFeatures() {
		return _metadata.getOutputs();
	}
	
	/**
	 * Throws if the native library status is not OK.
	 */
	public static void treeLibLoaded() {
		// Returns normally when the status is OK and throws when the library failed to load.
		treeLibStatus.throwExceptionIfNotOK();
	}
	
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The classifier is rebuilt from the restored id and thread count. The cache is not
		// re-ensured here.
		File networkDirectory = CNNCache.getFeaturizer(_netId);
		_network = new TensorflowClassifier(networkDirectory, _nThreads);
	}
}
