package org.belnetor.mimir.cache;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.belnetor.mimir.utils.Json;
import org.tensorflow.ConcreteFunction;
import org.tensorflow.SavedModelBundle;

/**
 * Loads a SavedModel directory together with assets/settings.json.
 */
public class TensorflowLoadedFunction {

	private final ConcreteFunction _function;
	private final JsonNode _settings;
	
	public TensorflowLoadedFunction(String bundleRoot) {
		final SavedModelBundle bundle = SavedModelBundle.loader(bundleRoot).load();
		// Uses the signature at index 1 of the bundle's signatures.
		_function = ConcreteFunction.create(bundle.signatures().get(1), bundle.session());
		File assetsRoot=new File(bundleRoot,"assets");
		File settingsFile=new File(assetsRoot,"settings.json");
		try {
			// The settings stream is opened here and never closed in this code.
			_settings=Json.parseStream(new FileInputStream(settingsFile));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public JsonNode getSettings() {
		return _settings;
	}
	
	public ConcreteFunction getFunction() {
		return _function;
	}
	
	/**
	 * The temp extraction is deleted when this returns, so the returned object must already hold
	 * everything it needs from those files.
	 */
	public static TensorflowLoadedFunction getModel(File bundle) {
		try (BundleExtractor extractor=new BundleExtractor(bundle)) {
			return extractor.getModel();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
