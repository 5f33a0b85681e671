/*
 * Reads metadata from a JPEG and expects nine entries. It then scales the decoded image to 512 and
 * checks that the height becomes exactly 512 while the width stays below it, and that neither the
 * top-left nor the bottom-right pixel is black.
 */
package org.belnetor.mimir.image;

import static org.belnetor.mimir.utils.TestUtils.getTestFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;

public class MetadataTest {

  @Test
  public void readMetadata() throws IOException {
    int MAX_SIZE = 512;
    File img = getTestFile("target.jpeg");
    FileInputStream fis = new FileInputStream(img);
    ImageMetadata md = new ImageMetadata(fis);
    fis.close();
    assertTrue(9 == md.size());

    BufferedImage resized = IO.scale(IO.readImage(new FileInputStream(img)), MAX_SIZE);
    int h = resized.getHeight();
    int w = resized.getWidth();
    assertTrue(h == MAX_SIZE);
    assertTrue(w < MAX_SIZE);
    // new Color(int) sets alpha to 255, so equality with Color.BLACK means an RGB of exactly 0, 0,
    // 0.
    Color topLeft = new Color(resized.getRGB(0, 0));
    Color bottomRight = new Color(resized.getRGB(w - 1, h - 1));
    assertFalse(Color.BLACK.equals(topLeft));
    assertFalse(Color.BLACK.equals(bottomRight));
  }
}
