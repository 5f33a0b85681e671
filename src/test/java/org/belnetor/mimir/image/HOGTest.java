/*
 * Checks HOG features of black-and-white split images at size 128, grid by grid, against the nine
 * orientation bins each window holds. featuresForWindow cuts one window's bins out of the flat
 * vector, checkEmpty recognises the uniform vector of a featureless window, and checkBins asserts
 * that only the expected bins are strong.
 */
package org.belnetor.mimir.image;

import java.util.ArrayList;
import java.util.List;

import org.belnetor.mimir.image.featurize.HOGFeaturizer;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class HOGTest {
    public double[] getHOGFeatures(String image) {
        HOGFeaturizer hf = new HOGFeaturizer(128);

        return hf.extractFeatures(TestUtils.getTestFile(image));
    }

    /**
     * Any grid other than 3 or 4, such as 1, starts at 0, grid 3 at 9 and grid 4 at 90 (9 + 9 ×
     * 9), with windows in row-major order. For example grid 4, x 1, y 2 starts at 90 + (2 × 4 + 1)
     * × 9 = 171.
     */
    public double[] featuresForWindow(double[] allFeatures, int window, int x, int y) {
        int offset = 0;
        if (window == 3) {
            offset = 9;
        }
        if (window == 4) {
            offset = 90;
        }

        int windowOffset = offset + (y * window + x) * 9;
        double[] features = new double[9];
        System.arraycopy(allFeatures, windowOffset, features, 0, 9);
        return features;
    }

    public static boolean checkEmpty(double[] features) {
        // A unit-length vector with nine equal entries has each entry 1/3, since 9 × (1/3)² = 1;
        // values are compared exactly.
        final double uniformSlope = 1.0 / Math.sqrt(9.0);
        for (int i = 0; i < features.length; i++) {
            if (features[i] != uniformSlope) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty bins defer to checkEmpty; otherwise an expected bin at or below 0.25, or any
     * other bin at or above 0.05, fails the test through its assertion.
     */
    public boolean checkBins(double[] features, List<Integer> bins) {
        if (bins == null || bins.size() == 0) {
            return checkEmpty(features);
        }

        for (int i = 0; i < features.length; i++) {
            if (bins.contains(i)) {
                Assert.assertTrue("" + i, features[i] > 0.25);
                if (features[i] < 0.50) {
                    return false;
                }
            }
            else {
                Assert.assertTrue("" + i, features[i] < 0.05);
                if (features[i] > 0.10) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void horizontalTest() {
        double[] features = getHOGFeatures("bw_horizontal_split.png");
        List<Integer> expectedBins = new ArrayList<>();
        expectedBins.add(0);

        for (int window : HOGFeaturizer.DEFAULT_WINDOWS) {
            for (int y = 0; y < window; y++) {
                for (int x = 0; x < window; x++) {
                    double[] w = featuresForWindow(features, window, x, y);
                    // Only the edge row is checked for bin 0: grid 3 gives y 1 (0.33) and grid 4
                    // gives y 1 (0.25), while the other rows must be uniform.
                    double relativeY = y / (double)window;
                    if (window == 1 || (relativeY > 0.10 && relativeY < 0.40)) {
                        checkBins(w, expectedBins);
                    }
                    else {
                        Assert.assertTrue(checkEmpty(w));
                    }
                }
            }
        }
    }

    @Test
    public void verticalTest() {
        double[] features = getHOGFeatures("bw_vertical_split.png");

        List<Integer> expectedBins = new ArrayList<>();
        expectedBins.add(4);
        expectedBins.add(5);


        for (int window : HOGFeaturizer.DEFAULT_WINDOWS) {
            for (int y = 0; y < window; y++) {
                for (int x = 0; x < window; x++) {
                    double[] w = featuresForWindow(features, window, x, y);
                    // Grid 3 checks column 1 (0.33) and grid 4 checks column 2 (0.5) for bins 4
                    // and 5; other columns must be uniform.
                    double relativeX = x / (double)window;
                    if (window == 1 || (relativeX > 0.30 && relativeX < 0.60)) {
                        checkBins(w, expectedBins);
                    }
                    else {
                        Assert.assertTrue(checkEmpty(w));
                    }
                }
            }
        }
    }

    @Test
    public void diagonalTest() {
        double[] features = getHOGFeatures("bw_diagonal_split.png");

        List<Integer> expectedBins = new ArrayList<>();
        expectedBins.add(2);
        expectedBins.add(3);


        for (int window : HOGFeaturizer.DEFAULT_WINDOWS) {
            for (int y = 0; y < window; y++) {
                for (int x = 0; x < window; x++) {
                    double[] w = featuresForWindow(features, window, x, y);
                    // Diagonal cells must show bins 2 and 3, cells two or more steps away must be
                    // uniform, and direct neighbours are not checked.
                    if (x == y) {
                        checkBins(w, expectedBins);
                    }
                    else if (Math.abs(x-y) > 1) {
                        Assert.assertTrue(checkEmpty(w));
                    }
                }
            }
        }
    }

}
