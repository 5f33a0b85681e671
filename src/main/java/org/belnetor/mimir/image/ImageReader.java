package org.belnetor.mimir.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.Vectors;
import org.tensorflow.types.TFloat32;

/**
 * Reading and scaling operations for TF algorithms in Mimir which
 * expect images as inputs
 *
 */
public abstract class ImageReader implements Serializable {

    protected final int _maxDimension;
    protected final int[] _shape;
    protected double[][][] _meanImageArray;
    protected float[] _meanImageVector;
    protected final boolean _centerCrop;
    protected boolean _useRGB;

    private static final long serialVersionUID = 1L;

    /**
     * _useRGB defaults to true, so channels come out R, G, B. A maxDimension of -1 turns off the
     * maxDimension path.
     */
    private ImageReader(int[] shape, int maxDimension, boolean centerCrop) {
        _shape = shape;
        _maxDimension = maxDimension;
        _centerCrop = centerCrop;
        _useRGB = true;
        _meanImageArray = null;
        _meanImageVector = null;
    }


    public ImageReader() {
        this(null, -1, false);
    }

    public ImageReader(int[] shape) {
        this(shape, -1, false);
    }

    public ImageReader(int maxDimension) {
        this(null, maxDimension, false);
    }

    public ImageReader(ImageNetworkMetadata metadata) {
        // Pretrained networks get centre cropping, which needs a non-null shape.
        this(metadata.getShape(), -1, metadata.isPretrained());
        _meanImageArray = metadata.getMeanImageArray();
        _meanImageVector = metadata.getMeanImageVector();
    }

    /**
     * Scale the image based on ImageReader's settings
     *
     * If centerCrop, it will be scaled and center cropped to the set shape
     * If shape, it will be resized to exactly that shape
     * If maxDimension, it will be scaled so that the largest dimension is less than maxDimension
     * If all are unset, no scaling will be done
     *
     * @param image to scale
     * @return the scaled image
     */
    public BufferedImage scale(BufferedImage image) {
        BufferedImage scaledImage = image;
        // Centre crop takes precedence over shape, and shape over maxDimension. maxDimension is
        // used only when positive.
        if (_centerCrop) {
            scaledImage = IO.scaleAndCrop(image, _shape);
        } else if (_shape != null) {
            scaledImage = IO.scale(image, _shape);
        } else if (_maxDimension > 0) {
            scaledImage = IO.scale(image, _maxDimension);
        }
        return scaledImage;
    }

    /**
     * Read an image and scale it appropriately; output array will be the same
     * 3D dimensions as the input image (post rescale). The returned vector
     * will have RGB arranged in 3 different channels
     *
     * @param image most likely a File, but could be a stream or an image
     * @return the 3D array (HWC)
     */
    public double[][][] objectTo3DArray(Object image) {
        double[][][] arr = IO.toArray(readAndScale(image), _useRGB);

        // The mean is subtracted before convert runs.
        if (_meanImageVector != null) {
            Matrices.subtractInPlace(arr, _meanImageArray);
        }

        return preprocess(arr);
    }

    /**
     * Read an image and scale it appropriately; the returned vector
     * holds four channels per pixel (the 4th always 0), flattened in HWC order
     *
     * @param image most likely a File, but could be a stream or an image
     * @return the 1D array (HWC)
     */
    public float[] objectTo1DArray(Object image) {
        float[] arr = IO.toFourChannel(readAndScale(image), _useRGB);

        if (_meanImageVector != null) {
            Vectors.subtractInPlace(arr, _meanImageVector);
        }

        return preprocess(arr);
    }

    /**
     * Read a List of images and scale them appropriately; null entries are replaced by
     * an empty image. All scaled images must have the same dimensions. The returned tensor
     * will have RGB arranged in 3 different channels
     *
     * @param images most likely a List of File, but could be a stream or an image
     * @return the tensor (1, #, H, W, C), or (1, H, W, C) for a single image
     */
    public TFloat32 objectsToTensor(List<Object> images) {
        List<BufferedImage> imgs = new ArrayList<>();
        for (Object o : images) {
            if (o == null) {
                imgs.add(IO.EMPTY_IMAGE);
            } else {
                imgs.add(readAndScale(o));
            }
        }

        return IO.toTensor(imgs, _useRGB);
    }

    protected BufferedImage readAndScale(Object image) {
        // readImage always returns a TYPE_3BYTE_BGR image, and every scaling path keeps or
        // restores that type; the array and tensor conversions rely on this layout.
        BufferedImage img = IO.readImage(image);
        img = scale(img);
        return img;
    }

    protected double[][][] preprocess(double[][][] arr) {
        for (int h = 0; h < arr.length; h++) {
            for (int w = 0; w < arr[0].length; w++) {
                for (int c = 0; c < arr[0][0].length; c++) {
                    arr[h][w][c] = convert(arr[h][w][c], c);
                }
            }
        }
        return arr;
    }

    protected float[] preprocess(float[] arr) {
        // Steps over 4-float pixels. The fourth channel is reset to 0 in case mean subtraction
        // changed it. The length must be a multiple of 4.
        for (int i = 0; i < arr.length; i += 4) {
            for (int c = 0; c < 3; c++) {  // do not adjust 4th channels
                int ix = i + c;
                arr[ix] = (float)convert(arr[ix], c);
            }
            arr[i + 3] = 0;
        }
        return arr;
    }

    /**
     * idx is the channel position 0-2 after any RGB reordering.
     */
    protected abstract double convert(double value, int idx);
}
