/*
 * Computes histogram-of-oriented-gradients features on the luminance channel of YUV input. The
 * TransformingFeaturizer base passes that channel to transform, which gives each inner pixel a
 * gradient magnitude and an orientation in [0, PI]. The base then calls aggregate once per window
 * tile to build a 9-bin orientation histogram weighted by magnitude. The bins are 20 degrees wide
 * and start at 0.
 */
package org.belnetor.mimir.image.featurize;

import org.belnetor.mimir.image.YUVReader;
import org.belnetor.mimir.math.Vectors;

public class HOGFeaturizer extends TransformingFeaturizer {

	public static final int N_BINS = 9;
	
	public static double PI_OVER_2 = Math.PI / 2;
	
	private double _binStep;
	private int[] _degreeBins;
	private double[] _bins;
	
	public HOGFeaturizer() {
		super(DEFAULT_WINDOWS, BW_CHANNELS);
		_reader = new YUVReader();
		initializeBins();
	}
	
	public HOGFeaturizer(int size) {
		super(DEFAULT_WINDOWS, BW_CHANNELS);
		_reader = new YUVReader(size);
		initializeBins();
	}
	
	@Override
	protected double[][][] transform(double[][] intensity) {
		double[][][] transformed = null;
		
		int maxH = intensity.length;
		int maxW = intensity[0].length;
		// Central differences need a neighbour on every side, so the output is 2 smaller in each
		// dimension. Images 2 pixels or less in either direction get zero magnitude everywhere.
		if (maxH > 2 && maxW > 2) {
			transformed = new double[maxH - 2][maxW - 2][2];
			for (int r = 0; r < (maxH - 2); r++) {
				for (int c = 0; c < (maxW - 2); c++) {
					// When dx is 0, dy/dx is infinite and atan gives plus or minus PI/2, so the
					// angle is PI or 0. When dy is also 0 the angle is NaN, but the magnitude is
					// 0, so aggregate skips that pixel.
					double dx = intensity[r+1][c] - intensity[r+1][c+2];
					double dy = intensity[r][c+1] - intensity[r+2][c+1];
					transformed[r][c][0] = Math.sqrt(dx * dx + dy * dy);  // magnitude
					// theta = tan^{-1}(dy / dx) lies in [-PI/2, PI/2]; shift to [0, PI]
					transformed[r][c][1] = Math.atan(dy / dx ) + PI_OVER_2;
				}
			}
		} else {
			transformed = new double[maxH][maxW][2];
			for (int r = 0; r < maxH; r++) {
				for (int c = 0; c < maxW; c++) {
					transformed[r][c][0] = 0; // no magnitude
					transformed[r][c][1] = Double.NaN; // no angle
				}
			}
		}
		return transformed;
	}

	@Override
	protected double[] aggregate(double[][][] transformed, int n, int tileCol, int tileRow) {
		double[] aggregated = new double[_bins.length];
		for (int i = 0; i < aggregated.length; i++) {  // laplace smoothing
			aggregated[i] = 1;   
		}
		Window window = new Window(transformed, n, tileCol, tileRow);
		for (int row = window._startH; row < window._endH; row++) {
			for (int col = window._startW; col < window._endW; col++) {
				double mag = transformed[row][col][0];
				double ang = transformed[row][col][1];
				if (mag > 0) {  // skip pixels without a gradient
					// The weight is split linearly between the bin and the next one. Example: ang
					// 0.5 rad falls in bin 1 (0.349), frontPct is about 0.43, so 57% goes to bin 1
					// and 43% to bin 2. Angle PI lands in bin 8 with frontPct 1.0, so it wraps
					// fully to bin 0, the same as 0 degrees.
					int bin1 = getBin(_bins, ang);
					int bin2 = (bin1+1) % _bins.length;
					double frontPct = ((ang - _bins[bin1]) / _binStep);
					aggregated[bin1] += mag * (1 - frontPct);
					aggregated[bin2] += mag * frontPct;
				}
			}
		}
		return Vectors.normInPlace(aggregated);
	}

	@Override
	protected int featuresPerWindow() {
		return _bins.length;
	}

	@Override
	protected String[] windowNames(int channel) {
		// The channel argument is ignored, and a fresh array is returned each call because the
		// caller rewrites it in place.
		String[] names = new String[_degreeBins.length];
		for (int i = 0; i < _degreeBins.length; i++) {
			int deg = _degreeBins[i];
			String prefix = deg + "" + '\u00B0';  // degrees symbol
			names[i] = prefix + " edge strength";
		}
		return names;
	}

	private void initializeBins() {
		_degreeBins = new int[N_BINS];
		_bins = new double[N_BINS];
		int degreeBinWidth = 20;
		_binStep = Math.toRadians(degreeBinWidth);
		for (int i = 0; i < _degreeBins.length; i++) {
			int deg = degreeBinWidth * i;
			_degreeBins[i] = deg;
			_bins[i] = Math.toRadians(deg);
		}
	}
}
