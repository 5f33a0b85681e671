package org.belnetor.mimir.cache;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.ObjectStreamException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.deepnet.network.Network2D;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.ResourceLoader;

/**
 * Maps network names from the bundled metadata to their settings and manages the cached copies of
 * pretrained extractors and trained networks.
 */
public class CNNCache {

	private static final String _S3_BUCKET = "https://s3.amazonaws.com/belnetor-cnns/";

	// When set, replaces _S3_BUCKET as the base URL that network file names are appended to
	private static final String _BASE_URL_VAR = "BELNETOR_SENSENET_BASE_URL";

	private static final Map<String, ImageNetworkMetadata> _CURRENT_METADATA = new HashMap<String, ImageNetworkMetadata>();

	private static final Map<String, Integer> _IMAGE_EXTRACTORS = new HashMap<String, Integer>();

	/**
	 * Files at or below this size count as not cached, so an empty or truncated download gets
	 * fetched again.
	 */
	private static final int MIN_NETWORK_SIZE=128000;
	
	static {
		final JsonNode metas = Json.parseObject(ResourceLoader.stringForFile("sensenet_metadata.json.gz"));
		metas.fieldNames().forEachRemaining((name) -> {
			final JsonNode entry = metas.get(name);
			if (entry.has("image_network")) {
				final JsonNode metadata=entry.get("image_network").get("metadata");
				final ImageNetworkMetadata currentMetadata=new ImageNetworkMetadata(metadata,null,null);
				_CURRENT_METADATA.put(name, currentMetadata);
				final int outputs=metadata.get("outputs").asInt();
				if (outputs>0) {
					_IMAGE_EXTRACTORS.put(name,outputs);
				}

			}
		});
	}
	
	// Given a trained model, extract the Network2D from it, return
	// it initialized
	public static Network2D getNetwork(ImageNetworkMetadata metadata) {
		final Network2D network=loadNetwork(metadata);
		network.initialize();
		return network;
	}
	
	// Get the path to a featurizer, ensure that it's cached
	public static File getFeaturizer(String name) {
		final ImageNetworkMetadata metadata=metadataForNetwork(name);
		ensureCached(metadata, null);
		return pretrainedNetworkFile(metadata);
	}

	// Check the cache, and if the network isn't cached, cache it
	public static void ensureCached(ImageNetworkMetadata metadata,JsonNode modelSummary) {
		if (!isCached(metadata)) {
			if (metadata.isPretrained()) {
				cachePretrainedNetwork(metadata);
			} else  {
				// Ephemeral trained networks are never written to the cache.
				if (!metadata.getResourceId().equals("|--ephemeral--|")) {
					cacheTrainedNetwork(metadata, modelSummary);
				}
			}
		}
	}

	// Check to see whether the specific combination of pretrained extractor / state is cached
	// If the network is pretrained, we just check that it's cahced.
	public static boolean isCached(ImageNetworkMetadata metadata) {
		File objectFile=null;
		if (!metadata.isPretrained()) {
			// Trained networks live under the java cache dir, while pretrained extractors live
			// under the top-level cache dir.
			objectFile=DiskCache.getCacheFile(metadata.objectFile()+DiskCache._GZ);
		} else {
			objectFile=pretrainedNetworkFile(metadata);
		}
		// A trained network is checked under name+".gz", the name cacheJavaObject writes.
		return objectFile.isFile() && objectFile.length()>MIN_NETWORK_SIZE;
	}
	
	// Save the extractor specified by the metadata into the cache
	private static void cachePretrainedNetwork(ImageNetworkMetadata metadata) {
		if (!isCached(metadata)) {
			final File cached=pretrainedNetworkFile(metadata);
			DiskCache.copyURLToCache(urlFromName(metadata.extractorFile()), cached);
		}
	}
	
	// Construct a Network2D from the metadata and model summary, put serialized
	// version in the cache
	private static void cacheTrainedNetwork(ImageNetworkMetadata metadata,JsonNode modelSummary) {
		final Network2D network=new Network2D(modelSummary,metadata);
		DiskCache.cacheJavaObject(metadata.objectFile(), network);
	}
	
	public static URL urlFromName(String name) {
		try {
			return new URL(System.getenv().getOrDefault(_BASE_URL_VAR, _S3_BUCKET)+name);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	// Get the file object that should cache the pretrainedNetwork feature extractor
	private static File pretrainedNetworkFile(ImageNetworkMetadata metadata) {
		return DiskCache.getTopLevelCacheFile(metadata.extractorFile());
	}
	
	public static ImageNetworkMetadata metadataForNetwork(String network) {
		// Returns null for an unknown name, and getFeaturizer then fails on that null.
		return _CURRENT_METADATA.get(network);
	}
	
	public static Map<String, Integer> imageExtractors() {
		// Returns the live map, so callers can change it.
		return _IMAGE_EXTRACTORS;
	}
	
	private static Network2D loadNetwork(ImageNetworkMetadata metadata) {
		try {
			return (Network2D)DiskCache.loadJavaObject(metadata.objectFile());
		} catch (ObjectStreamException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
