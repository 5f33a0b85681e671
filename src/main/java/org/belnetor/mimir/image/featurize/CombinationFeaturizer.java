/*
 * Concatenates the feature vectors of several featurizers in array order. The feature count is the
 * sum of their counts, and the names are their names joined in the same order.
 */
package org.belnetor.mimir.image.featurize;

import java.awt.image.BufferedImage;

public class CombinationFeaturizer extends ImageFeaturizer {

	private ImageFeaturizer[] _featurizers;
	
	public CombinationFeaturizer(ImageFeaturizer[] featurizers) {
		_featurizers = featurizers;
	}

	@Override
	public int numberOfFeatures() {
		int nFeatures = 0;
		for (ImageFeaturizer featurizer : _featurizers) {
			nFeatures += featurizer.numberOfFeatures();
		}
		return nFeatures;
	}

	@Override
	protected double[] featuresFromImage(BufferedImage img) {
		double[] result = new double[numberOfFeatures()];
		int offset = 0;
		for (int i = 0; i < _featurizers.length; i++) {
			// Each part is called through its single-argument extractFeatures, which in the base
			// class reads and scales the image again. The copy relies on each part returning
			// exactly numberOfFeatures() values, or later offsets shift.
			double[] featurized = _featurizers[i].extractFeatures(img);
			System.arraycopy(featurized, 0, result, offset, featurized.length);
			offset += featurized.length;
		}
		return result;
	}
	
	@Override 
	protected String[] featureNames() {
		String[] fieldNames = new String[numberOfFeatures()];
		int offset = 0;
		for (int i = 0; i < _featurizers.length; i++) {
			String[] names = _featurizers[i].featureNames();
			System.arraycopy(names, 0, fieldNames, offset, names.length);
			offset += names.length;
		}
		return fieldNames;
	}
}
