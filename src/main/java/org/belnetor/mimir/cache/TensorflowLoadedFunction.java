/*
 * Loads an extracted Tensorflow saved model from a directory, keeping its default-signature
 * function and the JSON read from assets/settings.json. The static getModel extracts a bundle file
 * to a temp directory, loads it there and then lets the extractor delete that directory.
 */
package org.belnetor.mimir.cache;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.belnetor.mimir.utils.Json;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;

public class TensorflowLoadedFunction {

	private final SessionFunction _function;
	private final JsonNode _settings;
	
	public TensorflowLoadedFunction(String bundleRoot) {
		final SavedModelBundle bundle = SavedModelBundle.loader(bundleRoot).load();
		// The default signature's function runs in the bundle's own session, where the variables
		// are restored.
		_function = bundle.function(Signature.DEFAULT_KEY);
		File assetsRoot=new File(bundleRoot,"assets");
		File settingsFile=new File(assetsRoot,"settings.json");
		try {
			// A missing settings file fails construction even though the model itself has already
			// loaded.
			_settings=Json.parseStream(new FileInputStream(settingsFile));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public JsonNode getSettings() {
		return _settings;
	}
	
	public SessionFunction getFunction() {
		return _function;
	}
	
	public static TensorflowLoadedFunction getModel(File bundle) {
		// Loading completes inside the constructor, before close deletes the extracted files at
		// the end of this block; an IOException from that deletion becomes a RuntimeException.
		try (BundleExtractor extractor=new BundleExtractor(bundle)) {
			return extractor.getModel();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
