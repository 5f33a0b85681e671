package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Wrapper for any underlying featurizer that keeps track of the most recently
 * used results.
 */
public class CachingFeaturizer extends ImageFeaturizer {

	private static final int MAX_CACHE_SIZE = 128 ;
	
	private ImageFeaturizer _featurizer;
	private Cache _cache;

	/**
	 * Features are computed by the wrapped featurizer and only stored here, at most MAX_CACHE_SIZE
	 * entries at a time.
	 */
	public CachingFeaturizer(ImageFeaturizer featurizer) {
		_featurizer = featurizer;
		_cache = new Cache();
	}

	@Override
	public int numberOfFeatures() { return _featurizer.numberOfFeatures(); }

	@Override 
	protected String[] featureNames() { return _featurizer.featureNames(); }
	
	@Override
	protected double[] featuresFromImage(BufferedImage img) {
		// check cache, and if we can't find it, sub to underlying Featurizer and insert into cache
		double[] result = _cache.lookup(img);
		// A null result from lookup means a miss. Two threads that miss on the same image can both
		// compute it; add keeps only the first.
		if (result == null) {
			result = _featurizer.featuresFromImage(img);
			_cache.add(img, result);
		}
		return result;
	}
	
	/**
	 * Simple cache keyed on the objects themselves, with an LRU eviction strategy.
	 */
	private class Cache {
		
		private Map<Object, double[]> _cacheMap = new HashMap<Object, double[]>();
		private Deque<Object> _cacheList = new LinkedList<Object>();
		
		private synchronized double[] lookup(Object key) {
			// Keys are compared with equals and hashCode. For BufferedImage these are inherited
			// from Object, so only the same instance gets a hit.
			if (_cacheMap.containsKey(key)) {  // assuming we have a key that has never changed
				// remove/re-add to maintain LRU ordering
				_cacheList.remove(key);
				_cacheList.addFirst(key);
				return _cacheMap.get(key);
			}
			return null;
		}
		
		private synchronized void add(Object key, double[] val) {
			if (_cacheMap.containsKey(key)) {
				return;
			}
			// The oldest entry is evicted before the new one is inserted, so the list never grows
			// past MAX_CACHE_SIZE.
			if (_cacheList.size() >= MAX_CACHE_SIZE) {
				Object oldest = _cacheList.removeLast();
				_cacheMap.remove(oldest);
			}
			_cacheList.addFirst(key);
			_cacheMap.put(key, val);
		}
	}
	
}
