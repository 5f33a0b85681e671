/*
 * Builds a normalized 16-bin level histogram for each of three channels of the raw image array,
 * giving 48 features laid out channel by channel. Each feature is the fraction of pixels whose
 * channel value falls in that bin.
 */
package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;

import org.belnetor.mimir.image.RawReader;

public class LevelHistogramFeaturizer extends ImageFeaturizer {

	public static final int N_BINS = 16;
	private double[] _bins;
	
	public LevelHistogramFeaturizer(){
		super();
		_reader = new RawReader();
		initializeBins();
	}
	
	public LevelHistogramFeaturizer(int size) {
		super();
		_reader = new RawReader(size);  // custom image size
		initializeBins();
	}
	
	@Override
	protected String[] featureNames() {
		String[] featureNames = new String[numberOfFeatures()];
		int filled = 0;
		for (String channel : RGB_CHANNELS) {
			for (int b = 0; b < _bins.length; b++) {
				// Names show rounded bin edges: bin 3 reads "48 - 64", and the last bin reads "240
				// - 256".
				int starting = (int) Math.round(_bins[b]);
				int ending = 256;
				if (b < _bins.length - 1) {
					ending = (int) Math.round(_bins[b+1]); // highest ending is 256 because the level ranges go [0,255]
				}
				String range = starting + " - " + ending;
				String fieldName = channel + " levels " + range;
				featureNames[filled] = fieldName;
				filled++;
			}
		}
		return featureNames;
	}

	@Override
	protected double[] featuresFromImage(BufferedImage img) {
		double[][][] imgArray = _reader.objectTo3DArray(img);
		double[] results = new double[numberOfFeatures()];
		long size = imgArray.length * imgArray[0].length;
		
		for (int c = 0; c < BGR_CHANNELS.length; c++) {
			int fieldOffset = _bins.length * c;
			for (int r = 0; r < imgArray.length; r++) {
				for (int h = 0; h < imgArray[0].length; h++) {
					// Bins start at 0, 16, ..., 240, and the last bin is open above. A value of
					// 37.5 gives bin 2 and a value of 255 gives bin 15.
					int dimension = getBin(_bins, imgArray[r][h][c]);
					results[dimension + fieldOffset]++;
				}
			}
		}
		
		// normalize by the pixel count
		for (int i = 0; i < results.length; i++) {
			// Dividing by the pixel count makes each channel's 16 features sum to 1 when every
			// value is at least 0.
			results[i] = results[i] / size;
		}
		return results;
	}
	
	@Override
	public int numberOfFeatures() {
		return _bins.length * 3;
	}

	private void initializeBins() {
		_bins = new double[N_BINS];
		// 256 / 16 = 16, so bin edges are multiples of 16.
		for (int i = 0; i < N_BINS; i++) {
			double binSize = 256.0 / N_BINS;
			_bins[i] = Math.round( i * binSize );
		}
	}
}
