/*
 * Gives one feature for each channel and each window tile that the WindowedFeaturizer base lays
 * out: the mean raw pixel value of that channel over the tile.
 */
package org.belnetor.mimir.image.featurize;

import org.belnetor.mimir.image.RawReader;

public class PixelAveragingFeaturizer extends WindowedFeaturizer {

	public PixelAveragingFeaturizer() {
		super(DEFAULT_WINDOWS, BGR_CHANNELS);
		_reader = new RawReader();
	}
	
	public PixelAveragingFeaturizer(int size) {
		super(DEFAULT_WINDOWS, BGR_CHANNELS);
		_reader = new RawReader(size);
	}

	@Override
	protected int featuresPerWindow() { return 1; }

	@Override
	protected double[] extractWindow(double[][][] imgArray, Window window, int channel) {
		double[] features = new double[featuresPerWindow()];
		// A window with zero height or width makes this zero, and its average stays 0.
		int nBlockPixels = (window._endH - window._startH) * (window._endW - window._startW);
		// The window's row and column ranges are half-open, with end excluded, which matches the
		// pixel count above.
		for (int row = window._startH; row < window._endH; row++) {
			for (int col = window._startW; col < window._endW; col++) {
				features[0] += imgArray[row][col][channel];
			}
		}
		if (nBlockPixels > 0) {
			features[0] /= nBlockPixels;
		}
		return features;
	}

	@Override
	protected String[] windowNames(int channel) {
		String[] windowNames = new String[1];
		String prefix = "average " + RGB_CHANNELS[channel] + " level";
		windowNames[0] = prefix;
		return windowNames;
	}
}
