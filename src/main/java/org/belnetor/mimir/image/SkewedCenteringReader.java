/*
 * Image reader whose conversion maps each value with d / 128 - 1 for every channel, so 0 gives
 * -1.0, 128 gives 0.0 and 255 gives 0.9921875, just short of 1.
 */
package org.belnetor.mimir.image;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

public class SkewedCenteringReader extends ImageReader implements Serializable {
  private static final long serialVersionUID = 1L;

  public SkewedCenteringReader() {
    super();
  }

  public SkewedCenteringReader(int[] dims) {
    super(dims);
  }

  public SkewedCenteringReader(int square) {
    super(square);
  }

  public SkewedCenteringReader(ImageNetworkMetadata imd) {
    super(imd);
  }

  @Override
  protected double convert(double d, int channel) {
    return d / 128.0 - 1.0;
  }
}
