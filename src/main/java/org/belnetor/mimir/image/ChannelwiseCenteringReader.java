/*
 * Centers image samples by subtracting a fixed per-channel mean; every constructor runs the
 * superclass setup first and then sets the inherited _useRGB flag to false.
 */
package org.belnetor.mimir.image;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

/**
 * Subtracts channel-specific means
 *
 */
public class ChannelwiseCenteringReader extends ImageReader implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final double[] _CAFFE_MEAN = new double[]{103.939, 116.779, 123.68};

    public ChannelwiseCenteringReader() {
        super();
        _useRGB = false;
    }

    public ChannelwiseCenteringReader(int[] shape) {
        super(shape);
        _useRGB = false;
    }

    public ChannelwiseCenteringReader(int size) {
        super(size);
        _useRGB = false;
    }

    public ChannelwiseCenteringReader(ImageNetworkMetadata metadata) {
        super(metadata);
        _useRGB = false;
    }

    @Override
    protected double convert(double value, int index) {
        // The index selects the mean, so it must be 0, 1 or 2 or the array lookup throws; for
        // example value 0 at index 0 gives -103.939.
        return (value - _CAFFE_MEAN[index]);
    }

}
