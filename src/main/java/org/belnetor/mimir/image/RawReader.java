/*
 * Image reader that leaves values as read: both preprocess overloads return their argument
 * unchanged, and convert throws IllegalStateException if it is ever reached.
 */
package org.belnetor.mimir.image;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

public class RawReader extends ImageReader {
  private static final long serialVersionUID = 1L;

  public RawReader() {
    super();
  }

  public RawReader(int[] dims) {
    super(dims);
  }

  public RawReader(int square) {
    super(square);
  }

  /**
   * Sets the inherited RGB flag after the default base constructor has run, so the value passed
   * here is the one kept.
   */
  public RawReader(boolean useRGB) {
    super();
    this._useRGB = useRGB;
  }

  public RawReader(ImageNetworkMetadata imd) {
    super(imd);
  }

  @Override
  protected double convert(double d, int channel) {
    throw new IllegalStateException("convert should never be called!");
  }

  @Override
  protected double[][][] preprocess(double[][][] a) {
    return a;
  }

  @Override
  protected float[] preprocess(float[] a) {
    return a;
  }
}
