/*
 * Tests for IO reading and writing. The same files are decoded through ImageIO and IO, from files,
 * names, buffered and lazy streams, and compared by shape or by raw pixel bytes. Scaled PNG and
 * JPEG output is read back to check its size and channel count. Further cases cover rotation,
 * animated GIF, WebP and undecodable input, and check that reads and JPEG writes leave no open
 * handles or cache files behind.
 */
package org.belnetor.mimir.image;

import static org.belnetor.mimir.utils.TestUtils.getTestFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.belnetor.mimir.utils.LazyInputStream;
import org.junit.Test;

public class ReadTest {

  /**
   * Shape is width, height, then 1 for grayscale or 3 otherwise, so alpha never adds a channel.
   */
  private static int[] getShape(BufferedImage image) {
    int[] shape = new int[3];
    shape[0] = image.getWidth();
    shape[1] = image.getHeight();
    shape[2] = (IO.isGrayscale(image) ? 1 : 3);
    return shape;
  }

  /**
   * Both decoders must agree on width, height and channel count; IO.getDimensions on a
   * LazyInputStream is checked for width and height only.
   */
  private void checkDimensions(File file, int width, int height, int d) throws IOException {
    int[] fromImageIO = getShape(ImageIO.read(file));
    int[] fromLIS = getShape(IO.readImage(file));

    for (int[] fromAnReader : new int[][] { fromImageIO, fromLIS }) {
      assertTrue(width + " != " + fromAnReader[0], fromAnReader[0] == width);
      assertTrue(height + " != " + fromAnReader[1], fromAnReader[1] == height);
      assertTrue(d + " != " + fromAnReader[2], fromAnReader[2] == d);
    }

    LazyInputStream lis = new LazyInputStream(file);
    int[] dims = IO.getDimensions(lis);
    assertTrue(width == dims[0]);
    assertTrue(height == dims[1]);
  }

  /**
   * Equal only when the pixel byte arrays match exactly, length included.
   */
  public boolean imagesEqual(BufferedImage a, BufferedImage b) {
    byte[] pixA = IO.pixelData(a);
    byte[] pixB = IO.pixelData(b);
    return Arrays.equals(pixA, pixB);
  }

  @Test
  public void differentStreams() throws FileNotFoundException {
    File blackFile = getTestFile("big-black.png");
    BufferedImage fromFile = IO.readImage(blackFile);

    // A plain file, a BufferedInputStream and a LazyInputStream over the same PNG must decode to
    // identical pixel bytes.
    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(blackFile));
    BufferedImage fromBIS = IO.readImage(bis);
    BufferedImage fromLIS = IO.readImage(new LazyInputStream(blackFile));
    assertTrue(imagesEqual(fromFile, fromBIS));
    assertTrue(imagesEqual(fromFile, fromLIS));
  }

  @Test
  public void scaleAndCropNonSquare() {
    // 40x10 with its left quarter red: halved to [20, 5], the red stays at the left edge
    BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 10; y++) {
        image.setRGB(x, y, Color.RED.getRGB());
      }
    }
    BufferedImage halved = IO.scaleAndCrop(image, new int[] { 20, 5 });
    assertTrue(Arrays.equals(new int[] { 20, 5, 3 }, getShape(halved)));
    // Pixel (0, 2) lies in the left column and middle row, so it must still be red after halving.
    assertTrue(halved.getRGB(0, 2) == Color.RED.getRGB());
    // Requesting 10x20 from a 40x10 source still yields exactly those dimensions.
    BufferedImage tall = IO.scaleAndCrop(image, new int[] { 10, 20 });
    assertTrue(tall.getWidth() == 10 && tall.getHeight() == 20);
  }

  @Test
  public void channelwiseCentering() {
    // The means are subtracted in blue-green-red order
    BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, new Color(200, 100, 50).getRGB());
    // Worked value: blue 50 minus 103.939 gives -53.939 in slot 0, and red 200 minus 123.68 gives
    // 76.32 in slot 2.
    double[] pixel = new ChannelwiseCenteringReader().objectTo3DArray(image)[0][0];
    assertTrue(Arrays.toString(pixel), Arrays.equals(new double[] { 50 - 103.939, 100 - 116.779,
                                                                     200 - 123.68 }, pixel));
  }

  @Test
  public void scalingAndColor() throws IOException {
    int min = 256;
    int[] instr = new int[] { 42, 43 };
    File blackFile = getTestFile("big-black.png");
    File outFile = File.createTempFile("mimir", ".png");

    BufferedImage bufred = ImageIO.read(blackFile);
    assertTrue(bufred.getHeight() > min);
    assertTrue(bufred.getWidth() > min);
    assertTrue(bufred.getRaster().getNumBands() == 1);
    assertTrue(getShape(bufred)[2] == 1);

    // The single-int form scales the 600x300 source so that the width becomes 256 and the height
    // 128, keeping the ratio and the single channel.
    IO.writeToScaledPNG(bufred, new FileOutputStream(outFile), min);
    checkDimensions(outFile, min, min / 2, 1);

    bufred = IO.readImage(blackFile);
    // The two-int form gives exactly 42x43, ignoring the source's 2:1 ratio.
    IO.writeToScaledPNG(bufred, new FileOutputStream(outFile), instr);
    checkDimensions(outFile, instr[0], instr[1], 1);

    outFile.delete();

    File redFile = getTestFile("red.png");
    File whiteFile = getTestFile("white.png");
    // Fixed test files: red.png reads as 225x225 with three channels, and white.png as 404x404
    // grayscale.
    checkDimensions(redFile, 225, 225, 3);
    checkDimensions(whiteFile, 404, 404, 1);
  }

  @Test
  public void naughtyJpeg() throws IOException {
    File oilFile = getTestFile("oil.jpg");

    BufferedImage fromFile = IO.readImage(oilFile);
    int[] instr = new int[] { 512, 512 };
    File outFile = File.createTempFile("mimir", ".png");
    IO.writeToScaledPNG(fromFile, new FileOutputStream(outFile), instr);
    // Whatever the source, the written PNG must be 512x512 with three channels.
    checkDimensions(outFile, instr[0], instr[1], 3);
    outFile.delete();
  }

  @Test
  public void notAnImage() throws IOException {
    File file = getTestFile("not_an_image.jpg");

    // Passes only on an IllegalArgumentException that carries a cause; a normal return reaches the
    // failing assert below, and any other exception propagates.
    try {
      IO.readImage(file);
    } catch (IllegalArgumentException iae) {
      assertFalse(iae.getCause() == null);
      return;
    }
    assertFalse(true);
  }

  /**
   * True only when all three color components are 255; alpha is not checked.
   */
  public boolean checkWhite(BufferedImage image, int x, int y) {
    Color c = new Color(image.getRGB(x, y));
    return c.getRed() == 255 && c.getBlue() == 255 && c.getGreen() == 255;
  }

  @Test
  public void rotationTest() throws IOException {
    String[] files = new String[] { "r90.jpg", "r180.jpg", "r270.jpg" };

    for (String file : files) {
      File image = getTestFile(file);
      BufferedImage bufred = IO.readImage(image);
      int h = bufred.getHeight();
      int w = bufred.getWidth();
      // All four corners of each rotated sample must be pure white after reading.
      assertTrue(checkWhite(bufred, 0, 0));
      assertTrue(checkWhite(bufred, 0, h - 1));
      assertTrue(checkWhite(bufred, w - 1, 0));
      assertTrue(checkWhite(bufred, w - 1, h - 1));
    }
  }

  @Test
  public void animatedGIFTest() throws IOException {
    File gif = getTestFile("crayons_animated.gif");
    BufferedImage bufred = IO.readImage(gif);

    // The animated GIF must come back as one image, 320 wide and 240 high.
    assertTrue("" + bufred.getHeight(), bufred.getHeight() == 240);
    assertTrue("" + bufred.getWidth(), bufred.getWidth() == 320);
  }

  @Test
  public void webpTest() throws IOException {
    File image = getTestFile("jeans.webp");
    BufferedImage bufred = IO.readImage(image);

    // WebP decoding must give an image 960 wide and 1280 high.
    assertTrue(bufred.getHeight() == 1280);
    assertTrue(bufred.getWidth() == 960);
  }

  @Test
  public void scaledJPG() throws IOException {
    int min = 256;
    int[] instr = new int[] { 42, 43 };
    File blackFile = getTestFile("big-black.png");
    File outFile = File.createTempFile("mimir", ".png");

    BufferedImage bufred = ImageIO.read(blackFile);
    assertTrue(bufred.getHeight() > min);
    assertTrue(bufred.getWidth() > min);
    assertTrue(bufred.getRaster().getNumBands() == 1);
    assertTrue(getShape(bufred)[2] == 1);

    // Same size rules as the PNG path: 256 gives 256x128, and the pair gives 42x43.
    IO.writeToScaledJPG(bufred, new FileOutputStream(outFile), min);
    checkDimensions(outFile, min, min / 2, 1);

    bufred = IO.readImage(blackFile);
    IO.writeToScaledJPG(bufred, new FileOutputStream(outFile), instr);
    checkDimensions(outFile, instr[0], instr[1], 1);

    FileInputStream fios = new FileInputStream(outFile);
    ImageMetadata md = new ImageMetadata(fios);
    fios.close();

    // The written JPEG's metadata reports the new 42x43 size alongside the 600x300 source size.
    Map<String, Integer> szInfo = md.retrieveSizeInformation();
    assertTrue(szInfo.get("width") == instr[0]);
    assertTrue(szInfo.get("height") == instr[1]);
    assertTrue(szInfo.get("originalWidth") == 600);
    assertTrue(szInfo.get("originalHeight") == 300);
  }

  @Test
  public void readsCloseTheirFiles() throws IOException {
    // Reading by File, by file name and for metadata leaves no handle open on the file.
    File copy = File.createTempFile("mimir", ".png");
    Files.copy(getTestFile("red.png").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    for (int i = 0; i < 10; i++) {
      IO.readImage(copy);
      IO.readImage(copy.getPath());
      IO.getMetadata(copy);
    }
    int open = 0;
    // On Linux, each entry in /proc/self/fd is a link to an open file and getCanonicalPath
    // resolves it, so a match means a descriptor still points at the copy; the count is taken
    // before the delete.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      if (fd.getCanonicalPath().equals(copy.getCanonicalPath())) {
        open++;
      }
    }
    copy.delete();
    assertTrue(open + " handles left open", open == 0);
  }

  @Test
  public void scaledJPGLeavesNoCacheFile() {
    // The JPEG goes through an image stream that may cache in a temporary file; closing it
    // removes that file.
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    FilenameFilter imageio = (dir, name) -> name.startsWith("imageio");
    // Counts imageio-prefixed files in the temp directory before and after the write. The output
    // goes to memory, and red.png scaled to 64 must read back 64 wide.
    int before = tmp.list(imageio).length;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IO.writeToScaledJPG(IO.readImage(getTestFile("red.png")), out, 64);
    assertTrue(tmp.list(imageio).length == before);
    assertTrue(IO.readImage(new ByteArrayInputStream(out.toByteArray())).getWidth() == 64);
  }
}
