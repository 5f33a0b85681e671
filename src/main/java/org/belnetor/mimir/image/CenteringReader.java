/*
 * Maps each raw sample value into roughly [-1, 1] by dividing by 127.5 and subtracting one, with
 * the same rule for every channel.
 */
package org.belnetor.mimir.image;

import java.io.Serializable;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

/**
 * Centers and scales the image [-1,1]
 *
 */
public class CenteringReader extends ImageReader implements Serializable {
    private static final long serialVersionUID = 1L;

    public CenteringReader() {
        super();
    }

    public CenteringReader(int[] shape) {
        super(shape);
    }

    public CenteringReader(int size) {
        super(size);
    }

    public CenteringReader(ImageNetworkMetadata metadata) {
        super(metadata);
    }

    @Override
    protected double convert(double value, int index) {
        // 0 becomes -1, 127.5 becomes 0 and 255 becomes 1; the channel index plays no part.
        return (value / 127.5) - 1;
    }
}
