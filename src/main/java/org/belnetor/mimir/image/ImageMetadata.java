/*
 * Parses an image stream's metadata into a map from directory name to tag name to value, and
 * reduces the EXIF orientation to a mirror flag and a count of quarter turns that applyOrientation
 * applies to make the pixels upright. All parsing happens in the constructor. The class also
 * builds JPEG writer metadata holding a JSON comment with the scaled and original sizes, which
 * retrieveSizeInformation reads back once such a file is parsed again.
 */
package org.belnetor.mimir.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.belnetor.mimir.utils.Json;

/**
 * Parsed Metadata
 */
public class ImageMetadata extends HashMap<String, HashMap<String, String>> {

    private static final long serialVersionUID = -1579714269143521151L;
    
    /**
     * Set by parseOrientation for EXIF orientations 2, 4, 5 and 7; applyOrientation mirrors before
     * it rotates.
     */
    private boolean _mirrored;
    /**
     * Number of quarter turns, 0 to 3, passed to getQuadrantRotateInstance; in image space, where
     * y points down, each turn is 90 degrees clockwise.
     */
    private int _rotate;

    ImageMetadata(final InputStream stream) {
        try {
            // If readMetadata throws EOFException, parseMetadata never runs, so the map stays
            // empty and both orientation fields keep their defaults, which makes applyOrientation
            // return the image unchanged.
            parseMetadata(ImageMetadataReader.readMetadata(stream));
        } catch (EOFException e) {
            // truncated input: keep whatever metadata is available
        } catch (ImageProcessingException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // HashMap iteration order is unspecified, so directories and tags print in no fixed order.
        StringBuffer buf = new StringBuffer();
        for (Map.Entry<String, HashMap<String, String>> entry : this.entrySet()) {
            String dir = entry.getKey();
            Map<String, String> tags = entry.getValue();
            buf.append("\n------------------------------------\n");
            buf.append(dir);
            buf.append("\n------------------------------------\n");
            for (Map.Entry<String, String> tagEntry : tags.entrySet()) {
                buf.append(tagEntry.getKey());
                buf.append(": ");
                buf.append(tagEntry.getValue());
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    public BufferedImage applyOrientation(final BufferedImage img) {
        BufferedImage retImg = img;
        if (_mirrored) {
            // flip on the y-axis
            AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
            // Scaling by -1 and then translating by -width sends x to width - x, so the mirrored
            // pixels stay inside the original bounds.
            tx.translate(-img.getWidth(), 0);
            retImg = apply(tx, retImg, retImg.getWidth(), retImg.getHeight());
        }
        if (_rotate > 0) {
            int w = retImg.getWidth();
            int h = retImg.getHeight();
            double cx = w / 2.0;
            double cy = h / 2.0;
            // A quarter or three-quarter turn swaps width and height, so the pivot must put the
            // rotated image at the origin. Example: for w=4 and h=2 with one turn about (1,1),
            // (x,y) maps to (2-y, x), which fills 2x4. With three turns about (2,2), it maps to
            // (y, 4-x).
            if (_rotate == 1 || _rotate == 3) {
                int h2 = h;
                h = w;
                w = h2;
                if (_rotate == 1) {
                    cx = cy;
                } else {
                    cy = cx;
                }
            }
            retImg = apply(AffineTransform.getQuadrantRotateInstance(_rotate, cx, cy), retImg, w, h);
        }
        return retImg;
    }

    private BufferedImage apply(final AffineTransform tx, final BufferedImage img, final int w, final int h) {
        AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
        // The destination takes the rotated size and the source's image type.
        BufferedImage dst = new BufferedImage(w, h, img.getType());
        return op.filter(img, dst);
    }

    public Map<String, Integer> retrieveSizeInformation() {
        // Needs a JpegComment directory with a JSON comment, such as one written through
        // makeSizeMetadata. If that directory is absent, the chained get throws
        // NullPointerException.
        return Json.getMap(Json.parseObject(this.get("JpegComment").get("JPEG Comment")));
    }

    private void parseMetadata(final Metadata metadata) {
        for (Directory dir : metadata.getDirectories()) {
            // The empty tag map must exist before insertTag, which fetches it by the same name. A
            // later directory with a repeated name replaces the earlier map.
            this.put(dir.getName(), new HashMap<>());
            for (Tag tag : dir.getTags()) {
                insertTag(dir, tag);
            }
        }
        parseOrientation(metadata);
    }

    private void parseOrientation(final Metadata metadata) {
        ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (dir != null && dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            int orientation = 1;
            try {
                // EXIF values 1 to 8 are handled. Any other value turns mirroring off and leaves
                // _rotate at its current value.
                orientation = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } catch (MetadataException e) {
                throw new RuntimeException(e);
            }
            if (orientation == 2 ||
                    orientation == 4 ||
                    orientation == 5 ||
                    orientation == 7) {
                _mirrored = true;
            } else {
                _mirrored = false;
            }
            if (orientation == 1 || orientation == 2) {
                // 0 degrees: correct orientation
                _rotate = 0;
            } else if (orientation == 3 || orientation == 4) {
                _rotate = 2;
            } else if (orientation == 5 || orientation == 8) {
                _rotate = 3;
            } else if (orientation == 6 || orientation == 7) {
                _rotate = 1;
            }
        } else {
            _mirrored = false;
            _rotate = 0;
        }
    }

    private void insertTag(Directory dir, Tag tag) {
        String dirName = dir.getName();
        String tagName = tag.getTagName();
        // The stored value is the directory's string form of the tag's raw value, keyed by the
        // tag's name.
        String tagDescription = dir.getString(tag.getTagType());
        (this.get(dirName)).put(tagName, tagDescription);
    }

    private static Map<String, Object> makeSizeMap(final Image original, final Image scaled) {
        Map<String, Object> map = new HashMap<>();
        // These four keys are the ones retrieveSizeInformation gets back after the JSON comment is
        // parsed.
        map.put("height", scaled.getHeight(null));
        map.put("width", scaled.getWidth(null));
        map.put("originalHeight", original.getHeight(null));
        map.put("originalWidth", original.getWidth(null));
        return map;
    }


    private static final String MARK_SEQ = "markerSequence";
    private static IIOMetadata writeToJPGComment(IIOMetadata metadata, final Map<String, Object> sizeMap) {
        String metaFormatName = metadata.getNativeMetadataFormatName();
        // Works on the writer's native tree, whose markerSequence node holds the JPEG marker
        // segments. The new com node becomes a JPEG comment segment.
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metaFormatName);
        IIOMetadataNode markerSequence = (IIOMetadataNode) root.getElementsByTagName(MARK_SEQ).item(0);
        IIOMetadataNode comNode = new IIOMetadataNode("com");
        comNode.setAttribute("comment", Json.toJson(sizeMap));
        markerSequence.appendChild(comNode);
        try {
            // setFromTree replaces the metadata's contents with the edited tree; the same object
            // is then returned.
            metadata.setFromTree(metaFormatName, root);
        } catch (IIOInvalidTreeException e) {
            throw new RuntimeException(e);
        }
        return metadata;
    }

    /**
     * Make IIOMetadata for the scaled image specifying the approximate size
     *
     * @param writer the ImageWriter to use
     * @param original un-scaled image
     * @param scaled scaled version of the image
     * @return metadata for the scaled image
     */
    static IIOMetadata makeSizeMetadata(final ImageWriter writer, final BufferedImage original, final BufferedImage scaled) {
        // Uses the same write parameters as IO's JPEG writes, so the default metadata matches the
        // settings the image is written with.
        ImageWriteParam iwp = IO.createJPGWriteParameter();
        ImageTypeSpecifier specifier = new ImageTypeSpecifier(scaled);
        IIOMetadata meta = writer.getDefaultImageMetadata(specifier, iwp);
        return writeToJPGComment(meta, makeSizeMap(original, scaled));
    }

}
