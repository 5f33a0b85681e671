/*
 * Tests WaveletSubbandFeaturizer on split black-and-white images and checks the shapes and
 * energies from haarDecompose. The feature vector is read as consecutive 20-value blocks: inside
 * each block, every level holds three pairs, one per decomposition, and a final pair holds the
 * approximation. The helpers test whether a decomposition's pairs are empty, meaning no value
 * above zero, at all levels. Each image test asserts which blocks carry which decomposition.
 */
package org.belnetor.mimir.image;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static org.belnetor.mimir.utils.TestUtils.getTestFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.belnetor.mimir.image.featurize.WaveletSubbandFeaturizer;
import org.junit.Test;

public class WaveletTest {
  public static final int LEVELS = 3;
  public static final int N_FEATURES = 20;

  public boolean checkEmpty(double[] a, int base, int offset) {
    boolean empty = true;

    // The offset picks a pair within a level, and stepping by 6 visits that pair at each level, so
    // base 20 with offset 1 reads indexes 22, 28 and 34 and the value after each.
    int subband = base + (offset * 2);
    int count = 0;
    // The bound stops before the final approximation pair; with 20 features the loop runs exactly
    // three times for offsets 0 to 2, which the assert below requires.
    for (int i = subband; i < subband + N_FEATURES - 2; i += 6) {
      // Negative values count as empty, since only values above zero clear the flag.
      if (a[i] > 0.0)
        empty = false;
      if (a[i + 1] > 0.0)
        empty = false;
      count++;
    }

    assertTrue(count == 1 * LEVELS);

    return empty;
  }

  public boolean checkAllEmpty(double[] a, int base) {
    return checkEmpty(a, base, 0) &&
            checkEmpty(a, base, 1) &&
            checkEmpty(a, base, 2);
  }

  public boolean checkNoneEmpty(double[] a, int base) {
    return !checkEmpty(a, base, 0) &&
            !checkEmpty(a, base, 1) &&
            !checkEmpty(a, base, 2);
  }

  public boolean checkNoneEmpty(double[] a) {
    // Checks every pair but the last: with 100 values it tests pairs starting at 0 through 96, and
    // returns false on the first pair that is all zero.
    for (int i = 0; i < a.length - 2; i += 2) {
      if ((a[i] == 0.0) && (a[i + 1] == 0.0))
        return false;
    }
    return true;
  }

  public boolean checkOnlyOneNonEmpty(double[] a, int base, int subband) {
    for (int i = 0; i < LEVELS; i++) {
      boolean result = checkEmpty(a, base, i);
      // Fails if the chosen offset is empty, or if any other offset from 0 to LEVELS - 1 is not.
      if ((i == subband && result == true) || (i != subband && result == false)) {
        return false;
      }
    }
    return true;
  }

  public static boolean detailEmpty(double[] a, int levels) {
    int subWidth = WaveletSubbandFeaturizer.DECOMPS.length;
    // Per-block layout is detail pairs for each decomposition and level plus a final
    // approximation pair; with 3 decompositions and 3 levels that is 20 values.
    int featuresPerClass = (subWidth * levels * 2) + 2;
    // Integer division ignores any trailing partial block; within each block only the first
    // featuresPerClass - 2 detail values are checked for being above zero.
    int nDocs = a.length / featuresPerClass;
    for (int d = 0; d < nDocs; d++) {
      int offset = d * featuresPerClass;

      for (int i = 0; i < featuresPerClass - 2; i++) {
        if (a[offset + i] > 0.0)
          return false;
      }
    }
    return true;
  }

  public static boolean approximationEmpty(double[] a, int levels) {
    int subWidth = WaveletSubbandFeaturizer.DECOMPS.length;
    int featuresPerClass = (subWidth * levels * 2) + 2;
    int nDocs = a.length / featuresPerClass;
    for (int d = 0; d < nDocs; d++) {
      // Last two values of each block are the approximation pair.
      int offset = ((d + 1) * featuresPerClass) - 2;

      if (a[offset] != 0.0)
        return false;
      if (a[offset + 1] != 0.0)
        return false;
    }
    return true;
  }

  public double[] getWaveletFeatures(String fname) {
    BufferedImage image = IO.readImage(getTestFile(fname));
    WaveletSubbandFeaturizer wf = new WaveletSubbandFeaturizer(64, 3);

    return wf.extractFeatures(image);
  }

  @Test
  public void horizontalTest() {
    double[] wf = getWaveletFeatures("bw_horizontal_split.png");
    String printArray = Arrays.toString(wf);

    // Only decomposition 2 is non-empty in the whole image.
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 0, 2));
    // Blocks are LEVELS*6+2 = 20 values long, so base k*20 selects block k: 0 is the full
    // image, 1 to 4 the tiles of a 2x2 grid in row order.
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 1 * (LEVELS * 6 + 2), 2));
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 2 * (LEVELS * 6 + 2), 2));

    // Blocks 3 and 4, the bottom tiles, are expected flat on this image.
    assertTrue(printArray, checkAllEmpty(wf, 3 * (LEVELS * 6 + 2)));
    assertTrue(printArray, checkAllEmpty(wf, 4 * (LEVELS * 6 + 2)));

    assertFalse(detailEmpty(wf, LEVELS));
    assertFalse(approximationEmpty(wf, LEVELS));
  }

  @Test
  public void verticalTest() {
    double[] wf = getWaveletFeatures("bw_vertical_split.png");
    String printArray = Arrays.toString(wf);

    // Here decomposition 0 alone is non-empty in blocks 0, 2 and 4, while blocks 1 and 3 are flat.
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 0, 0));
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 2 * (LEVELS * 6 + 2), 0));
    assertTrue(printArray, checkOnlyOneNonEmpty(wf, 4 * (LEVELS * 6 + 2), 0));

    assertTrue(printArray, checkAllEmpty(wf, 1 * (LEVELS * 6 + 2)));
    assertTrue(printArray, checkAllEmpty(wf, 3 * (LEVELS * 6 + 2)));

    assertFalse(detailEmpty(wf, LEVELS));
    assertFalse(approximationEmpty(wf, LEVELS));
  }

  @Test
  public void diagonalTest() {
    double[] wf = getWaveletFeatures("bw_diagonal_split.png");
    String printArray = Arrays.toString(wf);

    // Only block 3 is flat; every other block must have all three decompositions non-empty.
    assertTrue(printArray, checkAllEmpty(wf, 3 * (LEVELS * 6 + 2)));

    assertTrue(printArray, checkNoneEmpty(wf, 0));
    assertTrue(printArray, checkNoneEmpty(wf, 1 * (LEVELS * 6 + 2)));
    assertTrue(printArray, checkNoneEmpty(wf, 2 * (LEVELS * 6 + 2)));
    assertTrue(printArray, checkNoneEmpty(wf, 4 * (LEVELS * 6 + 2)));

    assertFalse(detailEmpty(wf, LEVELS));
    assertFalse(approximationEmpty(wf, LEVELS));
  }

  @Test
  public void sanityTest() {
    int side = 256;
    int levels = 2;
    YUVReader yr = new YUVReader(side);
    double[][][] input = yr.objectTo3DArray(getTestFile("dog.jpg"));

    double[][] y = WaveletSubbandFeaturizer.selectChannel(input, 0);
    // Two levels give three detail matrices per level plus one approximation, seven in all.
    double[][][] decomps = WaveletSubbandFeaturizer.haarDecompose(y, levels);

    assertTrue(decomps.length == (levels * 3) + 1);

    int factor = 1;
    for (int i = 0; i < levels; i++) {
      factor *= 2;
      int base = i * 3;

      for (int j = 0; j < 3; j++) {
        double[][] m = decomps[base + j];
        int t = max(m.length, m[0].length);
        int tt = min(m.length, m[0].length);
        // At level i the longer side is side / 2^(i+1) and the shorter is three quarters of it:
        // 128 by 96, then 64 by 48.
        assertTrue("" + t, t == side / factor);
        assertTrue(tt == (t * 3) / 4);

        // sanity range for the empirical energies
        double[] energy = WaveletSubbandFeaturizer.energyParameters(m);
        assertTrue("" + energy[0], energy[0] > (4.0) && energy[0] < (16.0));
      }
    }

    // The approximation's longer side is 256 / 4 = 64, and its first energy must fall between 64
    // and 128.
    double[][] m = decomps[decomps.length - 1];
    assertTrue(max(m.length, m[0].length) ==
            side / (int) Math.pow(2.0, levels));

    double[] almostEnergy = WaveletSubbandFeaturizer.energyParameters(m);
    assertTrue("" + almostEnergy[0],
            almostEnergy[0] > (64.0) && almostEnergy[0] < (128.0));
  }
}
