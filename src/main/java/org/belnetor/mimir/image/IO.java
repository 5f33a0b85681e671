package org.belnetor.mimir.image;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.ResourceLoader;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;

/**
 * Operations for reading and manipulating images
 */
public class IO {

    /**
     * Resize to exactly (w, h) after rounding each to the nearest pixel. The scale factors come
     * from the rounded sizes, so the result fills the new buffer. For example, 640x480 scaled to
     * (299.6, 224.4) gives 300x224. The destination reuses the source image type, so a size that
     * rounds to zero, or a TYPE_CUSTOM source, makes the BufferedImage constructor throw.
     */
    public static BufferedImage scale(BufferedImage img, double w, double h) {
        int newW = (int) Math.round(w);
        int newH = (int) Math.round(h);

        AffineTransform tx = AffineTransform.getScaleInstance((double) newW / img.getWidth(),
                                                              (double) newH / img.getHeight());
        AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
        return op.filter(img, new BufferedImage(newW, newH, img.getType()));
    }

    /**
     * Rescale a BufferedImage to the specified (w, h)
     *
     * @param img the BufferedImage to rescale
     * @param dims [w (int), h (int)]
     * @return the rescaled BufferedImage
     */
    public static BufferedImage scale(BufferedImage img, int[] dims) {
        // dims is read as [w, h]: dims[0] is the width, dims[1] the height.
        return scale(img, dims[0], dims[1]);
    }

    /**
     * Rescale a BufferedImage to so that the largest dimension is less than or equal to maxDim.
     *
     * If both dimensions already fit within maxDim, no scaling is performed.
     *
     * @param img the BufferedImage to rescale
     * @param maxDim maximum dimension (w or h) after rescaling
     * @return the rescaled BufferedImage
     */
    public static BufferedImage scale(BufferedImage img, int maxDim) {
        int h = img.getHeight();
        int w = img.getWidth();
        double scaleW = (double) maxDim / w;
        double scaleH = (double) maxDim / h;

        // This only shrinks. An image already within maxDim on both sides is returned as is and is
        // never enlarged.
        if (scaleW < 1 || scaleH < 1) {
            double targetW;
            double targetH;
            // Use the smaller factor so both sides end up within maxDim and the aspect ratio is
            // kept. Example: 4000x3000 with maxDim 1000 gives factors 0.25 and 0.333; 0.25 wins,
            // giving 1000x750.
            if (scaleW > scaleH) {
                targetW = w * scaleH;
                targetH = h * scaleH;
            } else {
                targetW = w * scaleW;
                targetH = h * scaleW;
            }
            return scale(img, targetW, targetH);
        } else {
            // Image fits already
            return img;
        }
    }

    /**
     * Scale the image to fill the target with **at least** one dimension
     * then crop to dims
     *
     * @param img the image to scale and crop
     * @param dims target dimensions of the cropped image
     * @return the rescaled and cropped image
     */
    public static BufferedImage scaleAndCrop(BufferedImage img, int[] dims) {
        int h = img.getHeight();
        int w = img.getWidth();

        double scale = 1.0;
        double scaleW = (double) dims[0] / w;
        double scaleH = (double) dims[1] / h;

        // Scale up when either side is short of its target, or down when both exceed it. Either
        // way use the larger factor, so the scaled image covers the crop box on both sides. When
        // one factor is exactly 1 and the other is below 1, the image already covers the box and
        // is left alone. Example: 448x300 against [224, 224] gives factors 0.5 and 0.747; 0.747
        // wins, giving 335x224 after rounding.
        if (scaleW > 1 || scaleH > 1 || (scaleW < 1 && scaleH < 1)) {
            // either needs scaling up or both need scaling down -> pick larger
            scale = (scaleH > scaleW) ? scaleH : scaleW;
        }
        BufferedImage scaled = img;
        if (scale != 1.0) {
            // scale the image to fit the target dims
            scaled = scale(img, w * scale, h * scale);
        }

        // crop to center of that
        int cropW = dims[0];
        int cropH = dims[1];

        // Integer division centres the crop and rounds the offset down. For 335x224 cropped to
        // 224x224 the start is (55, 0).
        int startW = (scaled.getWidth() - cropW) / 2;
        int startH = (scaled.getHeight() - cropH) / 2;

        // getSubimage shares the raster of scaled; the copy gives an independent buffer in the
        // standard layout.
        return copyToStandard(scaled.getSubimage(startW, startH, cropW, cropH));
    }

    /**
     * Copy an image to a new image of TYPE_3BYTE_BGR.
     *
     * @param image the image to copy
     * @return the provided image as a TYPE_3BYTE_BGR
     */
    public static BufferedImage copyToStandard(BufferedImage image) {
        // The result is always TYPE_3BYTE_BGR: three bytes per pixel in B, G, R order, with rows
        // stored one after another. pixelData, toArray and toThreeChannel index into this layout.
        // A new BufferedImage starts all zero, so transparent source pixels end up drawn over
        // black.
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage copied = new BufferedImage(width, height,
                                                 BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = copied.getGraphics();
        g.drawImage(image, 0, 0, null);
        return copied;
    }

    /**
     * Upper bound for stream reads: 128 * 1024 * 1024 = 134,217,728 bytes.
     */
    private static final int _MAX_IMAGE_BYTES = 128 * 1024 * 1024;

    /**
     * Read bytes into an image
     *
     * @param input the bytes representing an image
     * @return the BufferedImage corresponding to the array of bytes
     */
    private static BufferedImage read(byte[] input) {
        BufferedImage img = null;
        try {
            // Metadata and pixels are read from two separate streams over the same bytes, so each
            // parser starts at offset 0.
            ImageMetadata metadata = IO.getMetadata(input);
            img = ImageIO.read(new ByteArrayInputStream(input));
            if (img != null) {
                // apply the orientation from the metadata, then copy to a
                // standard image
                img = metadata.applyOrientation(img);
                // Orientation is applied first and keeps the decoded type; this copy then makes
                // every result TYPE_3BYTE_BGR, whatever the file held.
                img = copyToStandard(img);
            } else {
                // ImageIO.read returns null when no registered reader recognises the bytes.
                throw new IllegalArgumentException("Problem reading image format");
            }
        } catch (IIOException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return img;
    }

    /**
     * Read bytes from an inputstream into an image
     *
     * @param input the stream from which to read bytes and create an image
     * @return the BufferedImage corresponding to the stream of bytes
     */
    private static BufferedImage read(InputStream input) {
        byte[] bytes;
        try {
            // Reads at most _MAX_IMAGE_BYTES. Reaching the limit exactly counts as too large,
            // because it is unknown whether more bytes followed. The largest accepted input is
            // therefore one byte under 128 MiB.
            bytes = input.readNBytes(_MAX_IMAGE_BYTES);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (bytes.length == _MAX_IMAGE_BYTES) {
            throw new IllegalArgumentException("Image is larger than "+_MAX_IMAGE_BYTES+" bytes");
        } else if (bytes.length == 0) {
            // An empty stream is rejected here rather than being handed to ImageIO.
            throw new IllegalArgumentException("Read zero bytes from stream");
        }
        return read(bytes);
    }

    /**
     * Read bytes from a file into an image
     *
     * @param input the File representing the image to be read
     * @return the BufferedImage corresponding to the file
     */
    private static BufferedImage read(File input) {
        try (FileInputStream stream = new FileInputStream(input)) {
            return read(stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read an image from an instance of image-like object
     *
     * @param image the BufferedImage/InputStream/File/File-name; each of which will be read
     *   into an image.
     * @return the BufferedImage for the representation
     */
    public static BufferedImage readImage(Object image) {
        // Every branch returns a new TYPE_3BYTE_BGR image, so callers can modify the result
        // without touching an input BufferedImage. A null argument falls through to the last
        // branch and fails on getClass().
        if (image instanceof BufferedImage) {
            return copyToStandard((BufferedImage) image);
        } else if (image instanceof InputStream) {
            return read((InputStream) image);
        } else if (image instanceof File) {
            return read((File) image);
        } else if (image instanceof String) {
            try (InputStream stream = ResourceLoader.streamForFile((String) image)) {
                return read(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException("Cannot read type '" +
                                               image.getClass().getSimpleName() +
                                               "' as an image");
        }
    }

    /**
     * Test for a grayscale image; a JPEG specific version of this might be
     * better.
     *
     * @param img the image to check for being grayscale
     * @return true if the image is grayscale, false otherwise
     */
    public static boolean isGrayscale(BufferedImage img) {
        // The three gray types are accepted without looking at the pixels.
        if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return true;
        }
        if (img.getType() == BufferedImage.TYPE_USHORT_GRAY) {
            return true;
        }
        if (img.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            return true;
        }
        // slow check by comparing the channel values of each pixel of a standard copy
        img = copyToStandard(img);
        byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        // Steps by 3 over the B, G, R bytes; any pixel whose channels differ means the image has
        // colour.
        for (int i = 0; i < data.length; i += 3) {
            if (data[i] != data[i + 1] || data[i] != data[i + 2])
                return false;
        }
        return true;
    }

    /**
     * Get the (w, h) dimensions for the supplied image stream
     *
     * @param imageStream stream containing the image
     * @return (w, h) pixel dimensions
     */
    public static int[] getDimensions(InputStream imageStream) {
        // The result is [w, h]. Only the first matching reader and only image index 0 are
        // consulted, and the reader is disposed even when the size query fails.
        int[] dimensions = new int[2];

        try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(imageStream)) {
            Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(imageInputStream);

            if (!readers.hasNext()) {
                throw new RuntimeException("No readers found for " + imageStream.toString());
            }

            javax.imageio.ImageReader reader = readers.next();
            try {
                reader.setInput(imageInputStream);
                dimensions[0] = reader.getWidth(0);
                dimensions[1] = reader.getHeight(0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return dimensions;
    }

    /**
     * Return metadata about the provided byte array
     *
     * @param imageBytes most likely read directly from an image file
     * @return the metadata about the image
     */
    public static ImageMetadata getMetadata(byte[] imageBytes) {
        return new ImageMetadata(new ByteArrayInputStream(imageBytes));
    }

    /**
     * Return metadata about the provided InputStream
     *
     * @param imageStream bytes most likely read directly from an image file
     * @return the metadata about the image
     */
    public static ImageMetadata getMetadata(InputStream imageStream) {
        return new ImageMetadata(imageStream);
    }

    /**
     * Return metadata for an image read from the Files
     *
     * @param imageFile most likely a JPEG or PNG
     * @return the metadata about the image
     */
    public static ImageMetadata getMetadata(File imageFile) {
        try (FileInputStream stream = new FileInputStream(imageFile)) {
            return new ImageMetadata(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Scale the image so the largest dimension is less than maxDimension and write to
     * the provided OutputStream as PNG
     *
     * @param image an image
     * @param output where to write the resulting image
     * @param maxDimension largest dimension, in pixels, for the scaled image
     */
    public static void writeToScaledPNG(BufferedImage image, OutputStream output, int maxDimension) {
        // Images already within maxDimension are written unscaled.
        BufferedImage scaledImage = scale(image, maxDimension);
        try {
            ImageIO.write(scaledImage, "png", output);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not write to " + output.toString(), e);
        }
    }

    /**
     * Scale the image to scaleTo and write to the provided OutputStream as PNG
     *
     * @param image an image
     * @param output where to write the resulting image
     * @param scaleTo (w, h) pixel dimensions, if null then use the original image
     */
    public static void writeToScaledPNG(BufferedImage image, OutputStream output, int[] scaleTo) {
        BufferedImage scaledImage = image;
        if (scaleTo != null) {
            scaledImage = scale(image, scaleTo);
        }
        try {
            ImageIO.write(scaledImage, "png", output);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not write to " + output.toString(), e);
        }
    }

    /**
     * Scale the image to scaleTo then write it to the supplied OutputStream as a JPEG. Also includes original
     * image dimensions and scaled dimensions in the JPEG
     *
     * @param image source image
     * @param output destination image
     * @param scaleTo size of the intermediate image, if null then use the original image
     */
    public static void writeToScaledJPG(BufferedImage image, OutputStream output, int[] scaleTo) {
        BufferedImage scaledImage = image;

        if (scaleTo != null) {
            scaledImage = scale(image, scaleTo);
        }
        // The unscaled image is passed along only so its size goes into the JPEG comment; the
        // pixels written are those of scaledImage.
        writeToScaledJPG(image, scaledImage, output);
    }

    /**
     * Scale the image so the largest dimension is at most maxDimension then write it to the supplied
     * OutputStream as a JPEG. Also includes original image dimensions and scaled dimensions in the JPEG
     *
     * @param image source image
     * @param output destination image
     * @param maxDimension largest dimension, in pixels, for the scaled image
     */
    public static void writeToScaledJPG(BufferedImage image, OutputStream output, int maxDimension) {
        BufferedImage scaledImage = scale(image, maxDimension);
        writeToScaledJPG(image, scaledImage, output);
    }

    /**
     * Get the byte array corresponding to the image pixel data; returns a reference
     * to canonical data and modifying this array WILL change the data on the image
     *
     * @param image source image
     * @return the pixel bytes; 0-255 for each channel
     */
    public static byte[] pixelData(BufferedImage image) {
        // The cast needs a byte-backed raster. This holds for the TYPE_3BYTE_BGR images from
        // readImage and copyToStandard; other raster types throw ClassCastException.
        return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * Transform a BufferedImage to a 3D array of doubles; if useRGB is true, then the channels are RGB instead
     * of BGR (as is the Images default)
     *
     * @param image source image
     * @param useRGB re-order the channels bytes to RGB (vs BGR)
     * @return 3D double[][][] dims are: h, w, [b, g, r] ([r, g, b] if useRGB is true)
     */
    public static double[][][] toArray(BufferedImage image, boolean useRGB) {
        int rIdx = 2;
        int gIdx = 1;
        int bIdx = 0;
        // Only blue and red swap places; green stays at index 1 either way.
        if (useRGB) {
            rIdx = 0;
            bIdx = 2;
        }

        // Assumes three bytes per pixel in B, G, R order, as in TYPE_3BYTE_BGR.
        byte[] rgb = pixelData(image);

        int width = image.getWidth();
        int nrChannels = 3;

        int y = 0;
        int x = 0;
        double[][][] nd = new double[image.getHeight()][width][nrChannels];
        for (int src = 0; src < rgb.length; src += nrChannels) {
            // & 0xff turns the signed byte into 0..255; for example, byte -1 becomes 255.
            nd[y][x][bIdx] = (rgb[src + 0] & 0xff);
            nd[y][x][gIdx] = (rgb[src + 1] & 0xff);
            nd[y][x][rIdx] = (rgb[src + 2] & 0xff);
            x++;
            // Move to the next row after width pixels.
            if (x == width) {
                x = 0;
                y++;
            }
        }

        return nd;
    }

    static ImageWriteParam createJPGWriteParameter() {
        Iterator<ImageWriter> iter = ImageIO.getImageWritersBySuffix("jpg");
        // next() throws NoSuchElementException when no JPEG writer is registered.
        ImageWriter writer = iter.next();
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        // setCompressionQuality throws IllegalStateException unless the mode is MODE_EXPLICIT, so
        // this call must come first. The quality of 0.9 is on the 0..1 scale.
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwp.setCompressionQuality(.9f);
        return iwp;
    }

    /**
     * Write an image and metadata about the dimensions to outputStream
     * @param originalImage un-modified image
     * @param scaledImage scaled image for writing to file
     * @param outputStream where the data should be written
     */
    private static void writeToScaledJPG(BufferedImage originalImage, BufferedImage scaledImage, OutputStream outputStream) {
        Iterator<ImageWriter> iter = ImageIO.getImageWritersBySuffix("jpg");
        ImageWriter jpgWriter = iter.next();
        ImageWriteParam iwp = createJPGWriteParameter();
        // The metadata is built with the same writer, so it is in that writer's native JPEG
        // format; it records both the original and the scaled sizes.
        IIOMetadata meta = ImageMetadata.makeSizeMetadata(jpgWriter, originalImage, scaledImage);
        // Closing the image stream flushes it into outputStream, which stays open.
        try (ImageOutputStream imageOutput = ImageIO.createImageOutputStream(outputStream)) {
            jpgWriter.setOutput(imageOutput);
            // No stream metadata and no thumbnails are written; only scaledImage's pixels are
            // encoded.
            jpgWriter.write(null, new IIOImage(scaledImage, null, meta), iwp);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            jpgWriter.dispose();
        }
    }

    /**
     * Transform a BufferedImage to a 1D array of floats; if useRGB is true, then the channels are RGB instead
     * of BGR (as is the Images default). The 3 channels are concat-ed, so that you have:
     * [b, g, r] per pixel
     *
     * @param image source image
     * @param useRGB re-order the channels bytes to RGB (vs BGR)
     * @return 1D float[] dims are: (h * w * 3) [b, g, r] ([r, g, b] if useRGB is true)
     */
    public static float[] toThreeChannel(BufferedImage image, boolean useRGB) {
        int rIdx = 2;
        int gIdx = 1;
        int bIdx = 0;
        if (useRGB) {
            rIdx = 0;
            bIdx = 2;
        }

        byte[] rgb = pixelData(image);

        int nrChannels = 3;

        // Length is h * w * 3; for example, 224x224 gives 150,528 floats.
        float[] arr = new float[image.getHeight() * image.getWidth() * nrChannels];

        int dst = 0;
        // src and dst advance together by 3, one pixel per step.
        for (int src = 0; src < rgb.length; src += nrChannels, dst += nrChannels) {
            arr[dst + bIdx] = (rgb[src + 0] & 0xff);
            arr[dst + gIdx] = (rgb[src + 1] & 0xff);
            arr[dst + rIdx] = (rgb[src + 2] & 0xff);
        }
        return arr;
    }

    /**
     * Transform a BufferedImage to a 1D array of floats; there will be four channels
     * even for images w/o an alpha channel. if useRGB is true, then dims are RGBA instead
     * of BGRA (as is the Images default). The 4 channels are concat-ed, so that you have:
     * [b, g, r, a] per pixel, with the 4th channel always 0
     *
     * @param image source image
     * @param useRGB re-order the channels bytes to RGB (vs BGR)
     * @return 1D float[] dims are: (h * w * 4) [b, g, r, a] ([r, g, b, a] if useRGB is true)
     */
    public static float[] toFourChannel(BufferedImage image, boolean useRGB) {
        int rIdx = 2;
        int gIdx = 1;
        int bIdx = 0;
        int aIdx = 3;
        if (useRGB) {
            rIdx = 0;
            bIdx = 2;
        }

        byte[] rgb = pixelData(image);

        int nrPixels = image.getHeight() * image.getWidth();

        float[] arr = new float[nrPixels * 4];

        // TYPE_4BYTE_ABGR stores alpha as the first byte of each pixel. When an alpha raster
        // exists, each pixel is 4 bytes and colour starts one byte in. Example: pixel 2 of such an
        // image is read from byte 9.
        int alphaOffset = image.getAlphaRaster() != null ? 1 : 0;  // skip a leading alpha byte
        int bgrLen = alphaOffset + 3;

        // re-pack into 4 channels
        for (int i = 0; i < nrPixels; i++) {
            int src = (bgrLen * i) + alphaOffset;
            int dst = (4 * i);
            arr[dst + bIdx] = (rgb[src] & 0xff);
            arr[dst + gIdx] = (rgb[src + 1] & 0xff);
            arr[dst + rIdx] = (rgb[src + 2] & 0xff);
            // The fourth output channel is always 0; source alpha is dropped.
            arr[dst + aIdx] = 0;
        }

        return arr;
    }

    /**
     * Transform a double[][][] (h, w, 3) to a 1D array of floats; there will be four channels,
     * the 4th always 0. The 4 channels are concat-ed per pixel.
     *
     * @param image source image
     * @return 1D float[] dims are: (h * w * 4) with the input channels at 0, 1, 2
     */
    public static float[] toFourChannel(double[][][] image) {
        // Requires at least one row and equal row lengths; an empty outer array throws on
        // image[0]. Channels are copied in input order with no swap.
        int nrPixels = image.length * image[0].length;

        float[] arr = new float[nrPixels * 4];

        int pos = 0;
        for (int h = 0; h < image.length; h++) {
            for (int w = 0; w < image[0].length; w++) {
                arr[pos] = (float)image[h][w][0];
                arr[pos + 1] = (float)image[h][w][1];
                arr[pos + 2] = (float)image[h][w][2];
                arr[pos + 3] = 0f;
                pos += 4;
            }
        }
        return arr;
    }

    /**
     * A 1x1 black image, used by ImageReader in place of null inputs.
     */
    public static BufferedImage EMPTY_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);

    static {
        EMPTY_IMAGE.setRGB(0,  0, 0);
    }

    /**
     * Transform a List of BufferedImage to a TFloat32 tensor; useRGB flips the channels; see:
     * toThreeChannel
     *
     * @param images source images; all images must have the same shape
     * @param useRGB re-order the channels bytes to RGB (vs BGR)
     * @return the TFloat32 tensor with dims: 1, #images, h, w, 3 (or 1, h, w, 3 for a single image)
     */
    public static TFloat32 toTensor(List<BufferedImage> images, boolean useRGB) {
        // An empty list throws on get(0).
        int height = images.get(0).getHeight();
        int width = images.get(0).getWidth();

        float[] data = new float[0];
        Shape shape;
        // A batch of two or more images is checked for equal sizes and laid out image after image.
        // For example, two 224x224 images give shape (1, 2, 224, 224, 3) and 301,056 floats.
        if (images.size() > 1) {
            for (BufferedImage img : images) {
                if (img.getHeight() != height || img.getWidth() != width) {
                    throw new IllegalArgumentException("Dimensions of all input images must match");
                }
                data = Vectors.concat(data, toThreeChannel(img, useRGB));
            }
            shape = Shape.of(1, images.size(), height, width, 3);
        } else {
            // A single image skips the size check and gets a 4D shape with no batch axis, e.g. (1,
            // 224, 224, 3).
            data = toThreeChannel(images.get(0), useRGB);
            shape = Shape.of(1, height, width, 3);
        }

        return TFloat32.tensorOf(shape, DataBuffers.of(data));
    }
}
