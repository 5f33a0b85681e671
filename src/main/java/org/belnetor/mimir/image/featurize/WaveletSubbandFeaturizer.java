package org.belnetor.mimir.image.featurize;

import org.belnetor.mimir.image.YUVReader;

/**
 * Energies of the Haar wavelet subbands of the image luminance. Each window gives, level by level,
 * the (mean, stdev) of the absolute detail coefficients in DECOMPS order, then the same pair for
 * the final approximation.
 */
public class WaveletSubbandFeaturizer extends TransformingFeaturizer {

	/**
	 * The detail subbands of one level: differences between columns (vertical edges), the
	 * diagonal, and differences between rows (horizontal edges).
	 */
	public static final String[] DECOMPS = { "vertical", "diagonal", "horizontal" };

	/**
	 * The whole image, then a 2x2 grid of tiles.
	 */
	private static final int[] WINDOWS = { 1, 2 };

	private int _levels;

	public WaveletSubbandFeaturizer(int size, int levels) {
		super(WINDOWS, BW_CHANNELS);
		_reader = new YUVReader(size);
		_levels = levels;
	}

	/**
	 * One Haar step per level on the 2x2 blocks [a b; c d] of the current approximation (an odd
	 * last row or column is dropped): vertical (a - b + c - d) / 4, diagonal (a - b - c + d) / 4,
	 * horizontal (a + b - c - d) / 4, and the next approximation (a + b + c + d) / 4.
	 *
	 * @return the three details of each level in DECOMPS order, then the final approximation
	 */
	public static double[][][] haarDecompose(double[][] y, int levels) {
		// Three detail slots per level plus one for the final approximation; with 0 levels, y
		// itself is the only entry.
		double[][][] decomps = new double[DECOMPS.length * levels + 1][][];
		double[][] approx = y;
		for (int level = 0; level < levels; level++) {
			// Both sides halve, rounding down: a 7x10 approximation gives 3x5 subbands, and its
			// last row is never read.
			int h = approx.length / 2;
			// An empty approximation has no row 0; from then on every level stays empty.
			int w = (approx.length > 0) ? approx[0].length / 2 : 0;
			double[][] vertical = new double[h][w];
			double[][] diagonal = new double[h][w];
			double[][] horizontal = new double[h][w];
			double[][] next = new double[h][w];
			for (int r = 0; r < h; r++) {
				for (int c = 0; c < w; c++) {
					double a = approx[2 * r][2 * c];
					double b = approx[2 * r][2 * c + 1];
					double cc = approx[2 * r + 1][2 * c];
					double d = approx[2 * r + 1][2 * c + 1];
					vertical[r][c] = (a - b + cc - d) / 4;
					diagonal[r][c] = (a - b - cc + d) / 4;
					horizontal[r][c] = (a + b - cc - d) / 4;
					next[r][c] = (a + b + cc + d) / 4;
				}
			}
			decomps[DECOMPS.length * level] = vertical;
			decomps[DECOMPS.length * level + 1] = diagonal;
			decomps[DECOMPS.length * level + 2] = horizontal;
			approx = next;
		}
		decomps[decomps.length - 1] = approx;
		return decomps;
	}

	/**
	 * The mean and the standard deviation of the absolute values of m; both are 0 when m is empty.
	 */
	public static double[] energyParameters(double[][] m) {
		double sum = 0;
		double squares = 0;
		int n = 0;
		for (double[] row : m) {
			for (double v : row) {
				sum += Math.abs(v);
				// v * v equals |v| squared, so the stdev below is that of the absolute values.
				squares += v * v;
				n++;
			}
		}
		if (n == 0) {
			return new double[] { 0, 0 };
		}
		double mean = sum / n;
		// Rounding can leave E[v^2] - mean^2 slightly below 0; the clamp keeps sqrt from returning
		// NaN.
		double variance = Math.max(squares / n - mean * mean, 0);
		return new double[] { mean, Math.sqrt(variance) };
	}

	@Override
	protected double[][][] transform(double[][] input) {
		return haarDecompose(input, _levels);
	}

	@Override
	protected double[] aggregate(double[][][] transformed, int n, int tileCol, int tileRow) {
		double[] aggregated = new double[featuresPerWindow()];
		for (int i = 0; i < transformed.length; i++) {
			double[][] m = transformed[i];
			int width = (m.length > 0) ? m[0].length : 0;
			// Each subband is cut by its own size, so a tile covers the same part of the image at
			// every level.
			Window window = new Window(m.length, width, n, tileCol, tileRow);
			double[][] block = new double[window._endH - window._startH][];
			for (int r = 0; r < block.length; r++) {
				block[r] = new double[window._endW - window._startW];
				System.arraycopy(m[window._startH + r], window._startW, block[r], 0, block[r].length);
			}
			// Matrix i fills slots 2i (mean) and 2i + 1 (stdev), the order windowNames uses.
			System.arraycopy(energyParameters(block), 0, aggregated, 2 * i, 2);
		}
		return aggregated;
	}

	@Override
	protected int featuresPerWindow() {
		// Example: 2 levels give (3 * 2 + 1) * 2 = 14 values per window.
		return (DECOMPS.length * _levels + 1) * 2;
	}

	@Override
	protected String[] windowNames(int channel) {
		String[] names = new String[featuresPerWindow()];
		int n = 0;
		for (int level = 1; level <= _levels; level++) {
			for (String decomp : DECOMPS) {
				names[n++] = "level " + level + " " + decomp + " detail mean";
				names[n++] = "level " + level + " " + decomp + " detail stdev";
			}
		}
		names[n++] = "approximation mean";
		names[n++] = "approximation stdev";
		return names;
	}
}
