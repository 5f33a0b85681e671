/*
 * Tests five image featurizers side by side: pixel averaging, level histogram, a resnet18
 * TensorFlow network, wavelet subbands and HOG, kept at indexes 0 to 4 of one array.
 * makeAllFeaturizers builds them and checks their names, and getAllFeatures runs each on one image
 * and checks the network output before the tests inspect the vectors. Solid black, white, gray and
 * red images and a black-and-white vertical split are checked against expected values, a null
 * image against the black result, and a combined featurizer against its parts.
 */
package org.belnetor.mimir.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.image.featurize.CombinationFeaturizer;
import org.belnetor.mimir.image.featurize.HOGFeaturizer;
import org.belnetor.mimir.image.featurize.ImageFeaturizer;
import org.belnetor.mimir.image.featurize.LevelHistogramFeaturizer;
import org.belnetor.mimir.image.featurize.PixelAveragingFeaturizer;
import org.belnetor.mimir.image.featurize.TensorflowFeaturizer;
import org.belnetor.mimir.image.featurize.WaveletSubbandFeaturizer;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class FeaturizeTest {
    /**
     * Wavelet level count given to the wavelet featurizer and to the WaveletTest checks; it also
     * bounds the name loop over the first two featurizers.
     */
    public static final int LEVELS = 2;

    /**
     * Builds the featurizers at the given target size, with the network built without a size, and
     * checks their names before returning them. Callers depend on the index order, for example
     * features[2] being the network output.
     */
    public static ImageFeaturizer[] makeAllFeaturizers(int size) {
        ImageFeaturizer[] featurizers = new ImageFeaturizer[5];
        featurizers[0] = new PixelAveragingFeaturizer(size);
        featurizers[1] = new LevelHistogramFeaturizer(size);
        featurizers[2] = new TensorflowFeaturizer("resnet18", 1);
        featurizers[3] = new WaveletSubbandFeaturizer(size, LEVELS);
        featurizers[4] = new HOGFeaturizer(size);

        // Covers featurizers 0 and 1: name i must mention red and level, and the last name must
        // mention blue and level, so names run from red to blue.
        for (int i = 0; i < LEVELS; i++) {
            String[] names = featurizers[i].getNames();
            Assert.assertTrue(i + ": " + names[i] + " / " + names[names.length-1], names[i].contains("red"));
            Assert.assertTrue(names[i].contains("level"));
            Assert.assertTrue(names[names.length-1].contains("blue"));
            Assert.assertTrue(names[names.length-1].contains("level"));
        }

        String[] names = featurizers[2].getNames();         // make sure names get split
        Assert.assertTrue(names[0].contains("1"));
        Assert.assertFalse(names[0].contains("2"));
        Assert.assertTrue(names[1].contains("2"));
        for (String n : names) {
            Assert.assertTrue(n.contains("resnet18"));
        }

        // Pixel averaging, wavelet and HOG names start with the whole image and end with tiles, so
        // full-image features come before per-tile ones.
        for (int i : new int[]{ 0, 3, 4 } ) {
            names = featurizers[i].getNames();
            Assert.assertTrue(names[0].contains("full image"));
            Assert.assertFalse(names[names.length -1].contains("full image"));
            Assert.assertTrue(names[names.length -1].contains("tile"));
        }

        // Even indexes must be means and odd ones standard deviations, so each subband contributes
        // a mean and stdev pair.
        names = featurizers[3].getNames();
        for (int i = 0; i < names.length; i++) {
            if (i % 2 == 0) {
                Assert.assertTrue(names[i], names[i].contains("mean"));
            }
            else {
                Assert.assertTrue(names[i].contains("stdev"));
            }
        }

        // Every HOG name mentions edges, and exactly the multiples of 9 contain " 0": with nine
        // bins per window, indexes 0, 9 and 18 each start a new window at bin 0.
        names = featurizers[4].getNames();
        for (int i = 0; i < names.length; i++) {
            Assert.assertTrue(names[i], names[i].contains("edge"));
            if ((i % 9) == 0) {
                Assert.assertTrue(names[i], names[i].contains(" 0"));
            }
            else {
                Assert.assertFalse(names[i], names[i].contains(" 0"));
            }
        }

        return featurizers;
    }

    /**
     * Runs each featurizer on the same image and returns results in featurizer order. Index 2 must
     * be the network: its length must equal the resnet18 outputs from CNNCache metadata and its
     * sum must exceed 1.0, which rules out an all-zero vector.
     */
    public static double[][] getAllFeatures(ImageFeaturizer[] featurizers, BufferedImage b) {
        double[][] features = new double[featurizers.length][];
        for (int i = 0; i < featurizers.length; i++) {
            features[i] = featurizers[i].extractFeatures(b);
        }

        int expectedSize = CNNCache.metadataForNetwork("resnet18").getOutputs();
        Assert.assertTrue(features[2].length == expectedSize);
        Assert.assertTrue(Vectors.sum(features[2]) > 1.0);
        return features;
    }

    /**
     * Reads a test image by file name and runs a freshly built featurizer set on it.
     */
    public static double[][] getAllFeatures(String file, int size) {
        return getAllFeatures(makeAllFeaturizers(size), IO.readImage(TestUtils.getTestFile(file)));
    }

    /**
     * A null image must yield the identical array on repeated calls and match the black image with
     * zero tolerance, then is compared against a solid red image.
     */
    @Test
    public void nullFeatures() {
        ImageFeaturizer[] featurizers = makeAllFeaturizers(100);

        BufferedImage b = IO.readImage(TestUtils.getTestFile("black.png"));
        BufferedImage r = IO.readImage(TestUtils.getTestFile("red.png"));
        double[][] blackFeatures = getAllFeatures(featurizers, b);

        for (int i = 0; i < featurizers.length; i++) {
            double[] nullFeatures = featurizers[i].extractFeatures(null);
            // Null image should give the same result on both runs
            Assert.assertSame(nullFeatures, featurizers[i].extractFeatures(null));
            // and that result should be equivalent to the black image.
            Assert.assertTrue(TestUtils.aboutEquals(blackFeatures[i], nullFeatures, 0.0));
        }

        double[][] redFeatures = getAllFeatures(featurizers, r);
        for (int i = 0; i < featurizers.length; i++) {
            double[] nullFeatures = featurizers[i].extractFeatures(null);
            double[] redFeature = redFeatures[i];
            String features = Arrays.toString(redFeature);
            // HOG is the exception: a solid colour leaves it at the uniform empty vector, as
            // allRed also checks, so red stays within 0.01 of the null result while every other
            // featurizer must differ by more than 0.1.
            if (i == 4) {
                Assert.assertTrue(features, TestUtils.aboutEquals(redFeature, nullFeatures, 0.01));
            }
            else {
                Assert.assertFalse(features, TestUtils.aboutEquals(redFeature, nullFeatures, 0.1));
            }
        }
    }

    @Test
    public void pixelAveragingNullFeatures() {
        // Without a reader size the null image is one pixel, so most windows are empty.
        Assert.assertArrayEquals(new double[78],
                                 new PixelAveragingFeaturizer().extractFeatures(null), 0);
    }

    /**
     * Values are compared with ==, so each part must give identical results when run again on the
     * same image; offset advances by each part's length, so part i's block starts at the summed
     * lengths of the parts before it.
     */
    @Test
    public void combinationFeaturizer() {
        BufferedImage b = IO.readImage(TestUtils.getTestFile("bw_vertical_split.png"));

        ImageFeaturizer[] featurizers = makeAllFeaturizers(100);
        CombinationFeaturizer cf = new CombinationFeaturizer(featurizers);
        String[] combinedNames = cf.getNames();
        double[] combined = cf.extractFeatures(b);

        int offset = 0;
        for (int i = 0; i < featurizers.length; i++) {
            String[] names = featurizers[i].getNames();
            double[] features = featurizers[i].extractFeatures(b);
            // One name per value is required, or the offsets would pair names with the wrong
            // values.
            Assert.assertTrue(names.length == features.length);
            for (int j = 0; j < features.length; j++) {
                Assert.assertTrue("" + j, combined[offset + j] == features[j]);
                Assert.assertTrue("" + j, combinedNames[offset + j].equals(names[j]));
            }
            offset += features.length;
        }
    }

    /**
     * Black at size 125 gives all-zero pixel averages, all histogram mass (1.0) in the lowest of
     * each channel's 16 bins, empty wavelet detail and approximation, and uniform HOG vectors.
     */
    @Test
    public void allBlack() {
        double[][] features = getAllFeatures("black.png", 125);

        for (double f : features[0]) {
            Assert.assertTrue("Feature = " + f, f == 0.0);
        }

        final int levels = 16;
        for (int i = 0; i < features[1].length; i++) {
            double f = features[1][i];
            if ((i % levels) == 0) {
                Assert.assertTrue(i + ": " + f, f == 1.0);
            }
            else {
                Assert.assertTrue(i + ": " + f, f == 0.0);
            }
        }

        Assert.assertTrue(WaveletTest.detailEmpty(features[3], LEVELS));
        Assert.assertTrue(WaveletTest.approximationEmpty(features[3], LEVELS));
        Assert.assertTrue(HOGTest.checkEmpty(features[4]));
    }

    /**
     * White puts 255 in every pixel average and all mass in the top bin, 15 within each channel's
     * 16; wavelet detail stays empty but the approximation does not.
     */
    @Test
    public void allWhite() {
        double[][] features = getAllFeatures("white.png", 128);

        for (double f : features[0]) {
            Assert.assertTrue("Feature = " + f, f == 255); // note: stored as ints
        }

        final int levels = 16;
        for (int i = 0; i < features[1].length; i++) {
            double f = features[1][i];
            if ((i % levels) == (levels - 1)) {
                Assert.assertTrue(i + ": " + f, f == 1.0);
            }
            else {
                Assert.assertTrue(i + ": " + f, f == 0.0);
            }
        }

        Assert.assertTrue(WaveletTest.detailEmpty(features[3], LEVELS));
        Assert.assertFalse(WaveletTest.approximationEmpty(features[3], LEVELS));
        Assert.assertTrue(HOGTest.checkEmpty(features[4]));
    }

    /**
     * The gray image averages 109 per channel; with 16-wide bins, 109 / 16 = 6.8 falls in bin 6,
     * covering 96 to 112, which must hold everything.
     */
    @Test
    public void allGray() {
        double[][] features = getAllFeatures("gray.png", 127);

        for (double f : features[0]) {
            Assert.assertTrue("Feature = " + f, f == 109); // note: stored as ints
        }

        final int levels = 16;
        for (int i = 0; i < features[1].length; i++) {
            double f = features[1][i];
            if ((i % levels) == 6) {
                Assert.assertTrue(i + ": " + f, f == 1.0);
            }
            else {
                Assert.assertTrue(i + ": " + f, f == 0.0);
            }
        }

        Assert.assertTrue(WaveletTest.detailEmpty(features[3], LEVELS));
        Assert.assertFalse(WaveletTest.approximationEmpty(features[3], LEVELS));
        Assert.assertTrue(HOGTest.checkEmpty(features[4]));
    }

    /**
     * Values are also checked against their names, so a value in the wrong slot fails even when
     * the counts match.
     */
    @Test
    public void allRed() {
        double[][] features = getAllFeatures("red.png", 129);

        String[] pixelNames = new PixelAveragingFeaturizer(129).getNames();

        for (int i = 0; i < features[0].length; i++) {
            double f = features[0][i];
            String msg = i + ": " + f + " (" + pixelNames[i] + ")";
            // Pixel averages come in red, green, blue triples, so only indexes divisible by 3 are
            // red and equal 255.
            if ((i % 3) == 0) {
                Assert.assertTrue(msg, f == 255); // note: stored as ints
            }
            else {
                Assert.assertTrue(msg, f == 0);
            }
            Assert.assertTrue(msg, pixelNames[i].contains("red") || (f == 0.0));
        }

        String[] histogramNames = new LevelHistogramFeaturizer(129).getNames();
        for (int i = 0; i < features[1].length; i++) {
            double f = features[1][i];
            String histName = histogramNames[i];
            String msg = i + ": " + f + " (" + histName + ")";
            // Sixteen bins per channel in red, green, blue order: red's top bin is 15, and green's
            // and blue's lowest bins are 16 and 32. Since every other entry must be zero, the
            // vector can hold only these 48 values.
            if ((i == 15) || (i == 16) || (i == 32)) {
                Assert.assertTrue(msg, f == 1.0);
            }
            else {
                Assert.assertTrue(msg, f == 0);
            }
            // A nonzero bin must be red's 240 - 256 bin or another channel's 0 - 16 bin.
            Assert.assertTrue(msg, (histName.contains("red") && histName.contains("240 - 256")) ||
                                    (!histName.contains("red") && histName.contains("0 - 16")) ||
                                    (f == 0.0));
        }

        Assert.assertTrue(WaveletTest.detailEmpty(features[3], LEVELS));
        Assert.assertFalse(WaveletTest.approximationEmpty(features[3], LEVELS));
        Assert.assertTrue(HOGTest.checkEmpty(features[4]));
    }

    /**
     * Half black and half white at size 32: whole-image averages lie between 64 and 128 and match
     * across channels, while tiles wholly on one side read 0 or 255.
     */
    @Test
    public void bwVerticalSplit() {
        double[][] features = getAllFeatures("bw_vertical_split.png", 32);

        // red, green, blue
        double[] pixelAverages = features[0];
        Assert.assertTrue(pixelAverages[0] > 64 && pixelAverages[0] < 128);
        Assert.assertTrue(pixelAverages[0] == pixelAverages[1]);
        Assert.assertTrue(pixelAverages[0] == pixelAverages[2]);
        Assert.assertTrue(pixelAverages[0] != pixelAverages[3]);
        Assert.assertTrue(pixelAverages[3] == 0); // red, and then black
        Assert.assertTrue(pixelAverages[4] == 0); // green, and then black
        Assert.assertTrue(pixelAverages[5] == 0); // blue, and then black

        Assert.assertTrue(pixelAverages[9] == 255);
        Assert.assertTrue(pixelAverages[10] == 255);
        Assert.assertTrue(pixelAverages[11] == 255);

        Assert.assertTrue(pixelAverages[65] == 255);
        Assert.assertTrue(pixelAverages[66] == 0);
        Assert.assertTrue(pixelAverages[67] == 0);
        Assert.assertTrue(pixelAverages[68] == 0);
        Assert.assertTrue(pixelAverages[75] == 255);
        Assert.assertTrue(pixelAverages[76] == 255);
        Assert.assertTrue(pixelAverages[77] == 255);

        final int levels = 16;
        for (int i = 0; i < features[1].length; i++) {
            double f = features[1][i];
            String s = Arrays.toString(features[1]);
            // Black and white each take between a quarter and three quarters of a channel in bins
            // 0 and 15, bin 13 (208 to 224) holds between 1% and 5%, and every other bin is empty.
            if (((i % levels) == 0) || ((i % levels) == (levels -1))) {
                Assert.assertTrue(i + ": " + f, f > 0.25 && f < 0.75);
            }
            else if ((i % levels) == 13) {
                Assert.assertTrue(i + ": " + f, f >= 0.01 && f < 0.05);
            }
            else {
                Assert.assertTrue(i + ": " + f + " - " + s, f == 0.0);
            }
        }

        // The edge between the halves must move wavelet detail and HOG away from their empty
        // patterns.
        Assert.assertFalse(WaveletTest.detailEmpty(features[3], LEVELS));
        Assert.assertFalse(WaveletTest.approximationEmpty(features[3], LEVELS));
        Assert.assertFalse(HOGTest.checkEmpty(features[4]));
    }

    /**
     * No assertion is made; the test passes when the call returns without throwing.
     */
    @Test
    public void treeLibLoaded() {
        // The stand-in custom-op library on the test classpath loads, so this does not throw.
        TensorflowFeaturizer.treeLibLoaded();
    }
}
