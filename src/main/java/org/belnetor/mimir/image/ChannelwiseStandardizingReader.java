/*
 * Standardizes each sample by first scaling it to [0, 1] with a divide by 255, then subtracting a
 * per-channel mean and dividing by a per-channel standard deviation.
 */
package org.belnetor.mimir.image;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

/**
 * Standardizes Images according to pytorch guidelines:
 *
 * normalize channel-wise with mean 0.485, 0.456, 0.406
 * and std 0.229, 0.224, 0.225
 *
 */
public class ChannelwiseStandardizingReader extends ImageReader implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final double[] _TORCH_MEAN = new double[]{0.485, 0.456, 0.406};
    private static final double[] _TORCH_STD = new double[]{0.229, 0.224, 0.225};

    public ChannelwiseStandardizingReader() {
        super();
    }

    public ChannelwiseStandardizingReader(int[] shape) {
        super(shape);
    }

    public ChannelwiseStandardizingReader(int size) {
        super(size);
    }

    public ChannelwiseStandardizingReader(ImageNetworkMetadata metadata) {
        super(metadata);
    }

    @Override
    protected double convert(double value, int index) {
        double shifted = value / 255.0;
        // The index picks both constants and must be 0 to 2; for example 255 at index 0 gives (1.0
        // - 0.485) / 0.229 ≈ 2.249, and 0 gives about -2.118.
        return (shifted - _TORCH_MEAN[index]) / _TORCH_STD[index];
    }
}
