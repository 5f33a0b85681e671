package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;

/**
 * Featurizer over windows of the image: for each window size w, the image is cut into a w x w grid
 * of tiles, and each tile gives featuresPerWindow() values for every channel.
 */
public abstract class WindowedFeaturizer extends ImageFeaturizer {

	/**
	 * 1 + 9 + 16 = 26 windows per channel.
	 */
	public static final int[] DEFAULT_WINDOWS = { 1, 3, 4 };

	protected int[] _windowSizes;
	protected String[] _channels;

	public WindowedFeaturizer(int[] windows, String[] channels) {
		_windowSizes = windows;
		_channels = channels;
	}

	protected abstract int featuresPerWindow();

	protected abstract String[] windowNames(int channel);

	protected abstract double[] extractWindow(double[][][] imgArray, Window window, int channel);

	@Override
	public int numberOfFeatures() {
		int nWindows = 0;
		for (int w : _windowSizes) {
			nWindows += w * w;
		}
		// Example: DEFAULT_WINDOWS, one channel and 14 values per window give 26 * 14 = 364
		// features.
		return nWindows * _channels.length * featuresPerWindow();
	}

	@Override
	protected double[] featuresFromImage(BufferedImage img) {
		// Filled by window size, then tile row, then tile column, with the channels innermost.
		double[] results = new double[numberOfFeatures()];
		int fieldOffset = 0;

		double[][][] imgArray = _reader.objectTo3DArray(img);

		for (int w : _windowSizes) {
			for (int row = 0; row < w; row++) {
				for (int col = 0; col < w; col++) {
					// Tile bounds come from the image array's height and width.
					Window window = new Window(imgArray, w, col, row);
					for (int c = 0; c < _channels.length; c++) {
						double[] windowFeatures = extractWindow(imgArray, window, c);
						// The offset moves by what extractWindow returns; anything but
						// featuresPerWindow() values misaligns the layout with featureNames() or
						// overruns results.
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
		for (int w : _windowSizes) {
			for (int row = 0; row < w; row++) {
				for (int col = 0; col < w; col++) {
					// Same loop order as featuresFromImage, so names and values line up; change
					// both together.
					String range = windowName(w, col, row);
					for (int c = 0; c < _channels.length; c++) {
						for (String name : windowNames(c)) {
							names[offset] = range + name;
							offset++;
						}
					}
				}
			}
		}
		return names;
	}

	/**
	 * "full image " for a window size of 1, otherwise the tile's 1-based row and column, such as
	 * "tile 2,3 of 4x4 ".
	 */
	protected String windowName(int w, int col, int row) {
		if (w == 1) {
			return "full image ";
		}
		return "tile " + (row + 1) + "," + (col + 1) + " of " + w + "x" + w + " ";
	}

	/**
	 * Tile (row, col) of an n x n grid over the first two dimensions of an array: rows
	 * [row * H / n, (row + 1) * H / n) and columns [col * W / n, (col + 1) * W / n).
	 */
	public static class Window {
		public final int _startH;
		public final int _endH;
		public final int _startW;
		public final int _endW;

		public Window(double[][][] array, int n, int col, int row) {
			// Width is read from row 0, so an empty array throws here.
			this(array.length, array[0].length, n, col, row);
		}

		public Window(int height, int width, int n, int col, int row) {
			// Integer division makes adjacent tiles meet exactly: height 10 over 3 tiles gives
			// rows [0, 3), [3, 6), [6, 10).
			_startH = row * height / n;
			_endH = (row + 1) * height / n;
			_startW = col * width / n;
			_endW = (col + 1) * width / n;
		}
	}
}
