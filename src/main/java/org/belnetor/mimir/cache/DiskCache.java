package org.belnetor.mimir.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.belnetor.mimir.deepnet.network.TensorflowWrappedPredictor;
import org.belnetor.mimir.deepnet.network.yolo.TensorflowBoundingBoxPredictor;

/**
 * File cache rooted at BELNETOR_SENSENET_CACHE_PATH if that is set, otherwise at ~/.belnetor_sensenet,
 * with Java objects and models stored in its "java" subdirectory.
 */
public class DiskCache {

	public static final String _GZ=".gz";

	public static final String _BUNDLE=".smbundle";
	
	private static final String _CACHE=".belnetor_sensenet"; 
							
	private static final String _CACHE_VAR="BELNETOR_SENSENET_CACHE_PATH";
	
	private static File _TOP_CACHE_DIR;
	
	private static final File _JAVA_CACHE_DIR;
	
	static {
		final Map<String,String> env=System.getenv();
		if (env.containsKey(_CACHE_VAR)) {
			_TOP_CACHE_DIR=new File(env.get(_CACHE_VAR));
		} else {
			_TOP_CACHE_DIR=new File(System.getProperty("user.home"),_CACHE);
		}
		_JAVA_CACHE_DIR=new File(_TOP_CACHE_DIR,"java");
		_TOP_CACHE_DIR.mkdirs();
		_JAVA_CACHE_DIR.mkdirs();
	}

	public static File getTopCacheDir() {
		return _TOP_CACHE_DIR;
	}
	
	public static File getJavaCacheDir() {
		return _JAVA_CACHE_DIR;
	}
	
	public static File getCacheFile(String name) {
		return new File(_JAVA_CACHE_DIR,name);
	}
	
	public static File getTopLevelCacheFile(String name) {
		return new File(_TOP_CACHE_DIR,name);
	}
	
	public static void cache(String name,File file) {
		try (FileInputStream fis=new FileInputStream(file)) {
			cache(name,fis);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);		}
	}
	
	public static void cache(String name,InputStream source) {
		// Overwrites any existing entry and always closes the source stream.
		try (FileOutputStream destination=new FileOutputStream(getCacheFile(name));
				InputStream actualSource=source) {
			IOUtils.copy(actualSource, destination);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	public static void cache(String name,URL url) {
		final File cacheDest=getCacheFile(name);
		copyURLToCache(url,cacheDest);
	}
	
	public static void copyURLToCache(URL url,File cacheDest) {
		try {
			cacheDest.createNewFile();
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
		try (FileOutputStream fos=new FileOutputStream(cacheDest);
				ReadableByteChannel rbc=Channels.newChannel(url.openStream())) {
			// Long.MAX_VALUE makes this copy until end of stream; closing the channel closes the
			// URL stream.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	public static void cacheJavaObject(String name,Serializable obj) {
		final String gzName=name+_GZ;
		// Objects are always stored gzip-compressed under name+".gz"; loadJavaObject reads that
		// same name.
		try (ObjectOutputStream oos=new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(getCacheFile(gzName))))) {
			oos.writeObject(obj);
		} catch (NotSerializableException ex) {
			throw new IllegalArgumentException(ex);
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	/**
	 * Counts an entry as cached if either the plain or the ".gz" form exists.
	 */
	public static boolean isCached(String name) {
		return getCacheFile(name).exists() || getCacheFile(name+_GZ).exists();
	}
	
	// Test whether the target is cached, and if it's not, safely cache it
	
	public static synchronized void testAndCache(String name,InputStream source) {
		if (!isCached(name))
			cache(name, source);
	}
	
	public static synchronized void testAndCache(String name,File source) {
		if (!isCached(name))
			cache(name, source);
	}
	
	public static synchronized void testAndCache(String name,URL url) {
		if (!isCached(name))
			cache(name, url);
	}
	
	
	public static synchronized void testAndCacheObject(String name,Serializable obj) {
		if (!isCached(name))
			cacheJavaObject(name, obj);
	}
	
	// Clear an entry from the cache (uncompressed and .gz)
	public static synchronized boolean clear(String name) {
		// Both forms are tried, so neither stays behind.
		return clear(getCacheFile(name)) | clear(getCacheFile(name+_GZ));
	}
	
	// Delete a file if you can
	public static synchronized boolean clear(File target) {
		if (target.exists() && target.canWrite())
			return target.delete();
		else
			return false;
	}
	
	// Clear the Tensorflow model cache, deleting models both created and last
	// accessed more than the given number of seconds ago
	
	public static synchronized void clearExpired(long madeBefore) {
		final File[] files = DiskCache.getJavaCacheDir().listFiles();
		if (files != null) {
			// madeBefore is in seconds; for example, 3600 removes eligible files whose creation
			// and last access were both over an hour ago.
			final long thresholdTime = System.currentTimeMillis() - madeBefore * 1000;
			final FileTime ft = FileTime.fromMillis(thresholdTime);
			for (final File f : files) {
				final String name = f.getName();
				// if the cache is empty, something is wrong, delete it
				if (f.length() == 0)
					f.delete();
				// This is a weak way of filtering out non-Tensorflow model files, but not catastrophic
				// if we miss a file
				else if (name.endsWith(DiskCache._BUNDLE) || name.endsWith(DiskCache._GZ)) {
					final Path pathToFile = f.toPath();
					BasicFileAttributes attrs = null;
					try {
						attrs = Files.readAttributes(pathToFile, BasicFileAttributes.class);
					} catch (final IOException e) {
						// If we can't read the file, it would be crazy to delete it
					}

					if (attrs != null && attrs.creationTime().compareTo(ft) < 0 && attrs.lastAccessTime().compareTo(ft) < 0) {
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Stream-format and missing-class errors pass through unchanged; any other I/O failure,
	 * including a missing file, becomes a RuntimeException.
	 */
	public static Object loadJavaObject(String name) throws ObjectStreamException,ClassNotFoundException {
		final String gzName=name+_GZ;
		try (ObjectInputStream ois=new ObjectInputStream(new GZIPInputStream(new FileInputStream(getCacheFile(gzName))))) {
			return ois.readObject();
		} catch (ObjectStreamException| ClassNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Load a cached model bundle as a predictor, or return null if it isn't cached
	
	public static synchronized TensorflowWrappedPredictor loadTFModel(String remoteName,int numClasses) {
		if (isCached(remoteName)) {
			// The predictor takes ownership of the opened stream.
			final InputStream modelStream=BundleExtractor.makeStream(getCacheFile(remoteName));
			return new TensorflowWrappedPredictor(modelStream,numClasses);
		} else {
			return null;
		}
	}
	
	/**
	 * Always overwrites the entry and then loads it, so this returns null only if the write left
	 * no file behind.
	 */
	public static synchronized TensorflowWrappedPredictor cacheAndLoadTFModel(String remoteName,InputStream source,int numClasses) {
		cache(remoteName,source);
		return loadTFModel(remoteName,numClasses);
	}
	
	public static synchronized TensorflowBoundingBoxPredictor loadBBoxModel(String modelName,int numClasses,double threshold,double overlap) {
		if (isCached(modelName)) {
			final InputStream modelStream=BundleExtractor.makeStream(getCacheFile(modelName));
			return new TensorflowBoundingBoxPredictor(modelStream,numClasses,threshold,overlap);
		} else {
			return null;
		}
	}
	
	public static synchronized TensorflowBoundingBoxPredictor cacheAndLoadBBoxModel(String modelName,InputStream stream,int numClasses,double threshold,double overlap) {
		cache(modelName,stream);
		return loadBBoxModel(modelName,numClasses,threshold,overlap);
	}
}
