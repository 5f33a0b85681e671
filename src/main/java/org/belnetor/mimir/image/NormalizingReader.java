/*
 * Image reader whose per-value conversion divides by 255 for every channel, so an input of 255
 * becomes 1.0 and 51 becomes 0.2.
 */
package org.belnetor.mimir.image;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

public class NormalizingReader extends ImageReader implements Serializable {
  private static final long serialVersionUID = 1L;

  public NormalizingReader(int[] dims) {
    super(dims);
  }

  public NormalizingReader(int square) {
    super(square);
  }

  public NormalizingReader(ImageNetworkMetadata imd) {
    super(imd);
  }

  @Override
  protected double convert(double d, int channel) {
    return d / 255.0;
  }
}
