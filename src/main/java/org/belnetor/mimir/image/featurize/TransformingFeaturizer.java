/*
 * Makes window features from a per-channel transform instead of raw pixels. For each channel,
 * featuresFromImage copies that channel out of the reader's 3D array, calls transform once, then
 * calls aggregate for every tile of every window size and packs the results in order. featureNames
 * walks the same channel, window size, tile row and tile column order, so each name lines up with
 * its value.
 */
package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;

public abstract class TransformingFeaturizer extends WindowedFeaturizer {

	public TransformingFeaturizer(int[] windows, String[] channels) {
		super(windows, channels);
	}

	@Override
	protected double[] featuresFromImage(BufferedImage img) {
		double[] results = new double[numberOfFeatures()];
		int fieldOffset = 0;

		double[][][] imgArray = _reader.objectTo3DArray(img);
		
		for (int c = 0; c < _channels.length; c++) {
			double[][][] transformed = transform(selectChannel(imgArray, c));
					
			// For window size w there are w*w (column, row) tile pairs. With sizes {1, 2}, each
			// channel gives 5 tiles times featuresPerWindow values.
			for (int w : _windowSizes) {
				for (int h = 0; h < w; h++) {
					for (int startW = 0; startW < w; startW++) {
						double[] windowFeatures = aggregate(transformed, w, startW, h);
						System.arraycopy(windowFeatures, 0, results, fieldOffset, windowFeatures.length);
						fieldOffset += windowFeatures.length;
					}
				}
			}
		}
		return results;
	}

	@Override
	protected String[] featureNames() {
		String[] names = new String[numberOfFeatures()];
		int offset = 0;
		for (String channel : _channels) {
			String prefix = "";
			if (_channels.length > 1) {
				prefix = channel + " channel ";
			}
			for (int w : _windowSizes) {
				for (int h = 0; h < w; h++) {
					for (int startW = 0; startW < w; startW++) {
						String range = windowName(w, startW, h);
						// windowNames must return a new array each call, because its entries are
						// prefixed in place below.
						String[] fieldNames = windowNames(-1);
						for (int i = 0; i < fieldNames.length; i++) {
							fieldNames[i] = prefix + range + fieldNames[i];
						}
						System.arraycopy(fieldNames, 0, names, offset, fieldNames.length);
						offset += fieldNames.length;
					}
				}
			}
		}
		return names;
	}

	@Override
	protected abstract String[] windowNames(int channel);

	/**
	 * Transform of the selected channel of image values
	 */
	protected abstract double[][][] transform(double[][] input);

	protected abstract double[] aggregate(double[][][] transformed, int n, int tileCol, int tileRow);
	
	/**
	 * Assumes a rectangular array; the width is taken from row 0.
	 */
	public static double[][] selectChannel(double[][][] imgArray, int c) {
		double[][] selected = new double[imgArray.length][imgArray[0].length];
		for (int r = 0; r < imgArray.length; r++) {
			for (int h = 0; h < imgArray[r].length; h++) {
				selected[r][h] = imgArray[r][h][c];
			}
		}
		return selected;
	}
	
	@Override
	protected double[] extractWindow(double[][][] imgArray, Window window, int channel) {
		// This class replaces per-window extraction with transform and aggregate.
		throw new IllegalStateException("This method should never be called!");
	}
}
