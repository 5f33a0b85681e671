package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;

import org.belnetor.mimir.image.IO;
import org.belnetor.mimir.image.ImageReader;

/**
 * Low-level class for extracting features from an image
 * to pass along to a classifier/regression
 */
public abstract class ImageFeaturizer {

	protected ImageReader _reader = null;
	protected String[] _names = null;
	protected double[] _nullFeatures = null;
	/**
	 * BGR_CHANNELS and RGB_CHANNELS hold the same three names in opposite order. Subclasses pick
	 * whichever matches the channel index they use.
	 */
	protected static String[] BGR_CHANNELS = { "blue", "green", "red" };
	protected static String[] RGB_CHANNELS = { "red", "green", "blue" };
	protected static String[] BW_CHANNELS = { "luminance" };

	private static final int MAX_DIMENSION = 512;

	public abstract int numberOfFeatures();
	
	/**
	 * Get the feature output of an image.  Reads and scales the image, then calls
	 * out to {@link #featuresFromImage(BufferedImage)}.
	 */
	public double[] extractFeatures(Object imgOrPath) {
		if (imgOrPath == null) {
			return nullFeatures();
		}

		BufferedImage img = IO.readImage(imgOrPath);
		// Images are scaled with a bound of MAX_DIMENSION before featurizing. Subclasses that
		// override extractFeatures skip this step.
		BufferedImage scaled = IO.scale(img, MAX_DIMENSION);
		return featuresFromImage(scaled);
	}

	/**
	 * Get the feature output of an image.  Delegates to {@link #extractFeatures(Object)}
	 * with the given image.
	 * 
	 * @param img The transformed image
	 * @param imgOrPath raw input (image or URL/path)
	 * @return the extracted features
	 */
	public double[] extractFeatures(BufferedImage img, Object imgOrPath) {
		// The img argument is the only one used here. imgOrPath is ignored.
		return extractFeatures(img);
	}
	
	/** 
	 * Core featurization component.
	 * The returned set should correspond to {@link #getNames()}.
	 */
	protected abstract double[] featuresFromImage(BufferedImage img);
	
	/**
	 * Get the names of the features that correspond to the output of 
	 * {@link #featuresFromImage(BufferedImage)}.
	 */
	public String[] getNames() {
		// Names are computed once and cached, so the result of featureNames must not depend on
		// later state.
		if (_names == null) {
			_names = featureNames();
		}
		return _names;
	}
	protected abstract String[] featureNames();
	
	protected double[] nullFeatures() {
		if (_nullFeatures == null) {
			// lazily create a "null" image to use to grab null features 
			BufferedImage img = new BufferedImage(1,1,BufferedImage.TYPE_INT_BGR);
			img.setRGB(0, 0, 0);
			_nullFeatures = featuresFromImage(img);
		}
		return _nullFeatures;
	}
	
	/**
	 * Returns the index of the last bin whose lower edge is ≤ val. For example, with bins
	 * {0,16,32}, val 20 gives 1. A value below bins[0], or NaN, gives -1.
	 */
	protected static int getBin(double[] bins, double val) {
		int i = 0;
		while (i < bins.length && val >= bins[i]) { i++; }
		return i-1;  // -1 because we're trying to get the bin the value belongs in (i.e. the first lesser)
	}
}
