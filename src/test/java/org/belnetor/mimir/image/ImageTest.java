/*
 * Integration tests for pretrained image models and detectors. createPretrained wraps a named
 * model's featurizer in a single image field with id 000000 and builds a Network from readout
 * layers loaded from a bundled gzipped JSON file. testImages feeds files under that id, checks
 * that repeated predictions agree, and checks that one output index dominates. testBoundingBox and
 * shapeDetectorTest check box counts and class names from TensorflowBoundingBoxPredictor, and the
 * remaining tests check centered pixel values and the CNNCache extractor list.
 */
package org.belnetor.mimir.image;

import static org.belnetor.mimir.utils.ResourceLoader.streamForFile;
import static org.belnetor.mimir.utils.ResourceLoader.stringForFile;
import static org.belnetor.mimir.utils.TestUtils.aboutEquals;
import static org.belnetor.mimir.utils.TestUtils.getTestFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.deepnet.network.Network;
import org.belnetor.mimir.deepnet.network.yolo.BoundingBoxes;
import org.belnetor.mimir.deepnet.network.yolo.TensorflowBoundingBoxPredictor;
import org.belnetor.mimir.image.featurize.TensorflowFeaturizer;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.fields.FieldCollection;
import org.belnetor.mimir.utils.fields.ImageField;
import org.junit.Test;

public class ImageTest {

  /**
   * The resource name joins the network name, "_pretrained_" and the version from the CNNCache
   * metadata, then ".json.gz", so the readout layers must match the cached network's version.
   */
  public static JsonNode readoutLayers(String name) {
    return Json.parseObject(stringForFile(name + "_pretrained_"
        + CNNCache.metadataForNetwork(name).getVersion() + ".json.gz"));
  }

  public static Network createPretrained(String name) {
    TensorflowFeaturizer featurizer = new TensorflowFeaturizer(name, 2);

    // testImages puts its files under this same key 000000, so the two must stay in step.
    ImageField imageField = new ImageField("000000", "image", featurizer);
    FieldCollection fields = new FieldCollection(new ArrayList<>(Arrays.asList(imageField)));

    return Network.createNetwork(readoutLayers(name), fields);
  }

  @Test
  public void imageFieldWithoutNetwork() {
    // An image field whose info has no image network still takes one slot, so the numeric field
    // after it starts at 1.
    JsonNode model = Json.parseObject("{\"input_fields\": [\"000000\", \"000001\"]}");
    JsonNode fields = Json.parseObject("{\"fields\": {"
        + "\"000000\": {\"name\": \"photo\", \"optype\": \"image\"},"
        + "\"000001\": {\"name\": \"x\", \"optype\": \"numeric\"}}}");
    FieldCollection collection = new FieldCollection(model, fields);
    assertTrue(collection.getField("000001").getOutputStart() == 1);
  }

  @Test
  public void loadDog() {
    File dog = getTestFile("dog.jpg");

    ChannelwiseCenteringReader reader = new ChannelwiseCenteringReader(new int[] { 224, 224, 3 });
    double[][][] a = reader.objectTo3DArray(dog);

    // Exact double equality: channel 0 has 103.939 subtracted, channel 1 has 116.779 and channel 2
    // has 123.68, so -103.68 means a stored value of 20 and -74.779 a value of 42; any change to
    // the arithmetic can break these.
    assertTrue(-7.938999999999993 == a[2][12][0]);
    assertTrue(-74.779 == a[12][112][1]);
    assertTrue(-103.68 == a[112][112][2]);
  }

  public void testImages(String name, double xLabel, double rLabel) {
    Network n = createPretrained(name);
    File dogFile = getTestFile("dog.jpg");
    File rFile = getTestFile("bus.jpg");
    Map<String, Object> dogMap = new HashMap<>();
    Map<String, Object> rMap = new HashMap<>();
    dogMap.put("000000", dogFile);
    rMap.put("000000", rFile);
    // The first pair of predictions is kept out of the timing and serves as the reference that the
    // second pair must about-equal.
    double[] dogResults = n.predict(dogMap);
    double[] rResults = n.predict(rMap);

    long start = System.currentTimeMillis();
    double[] dogResults2 = n.predict(dogMap);
    double[] rResults2 = n.predict(rMap);
    long cpuTime = System.currentTimeMillis() - start;

    assertTrue(aboutEquals(dogResults, dogResults2));
    assertTrue(aboutEquals(rResults, rResults2));

    // Elapsed milliseconds for two images are divided by 2 * 1000 to give seconds per image, so
    // 3000 ms prints 1.5.
    System.out.println("CPU time: " + cpuTime / 2000.00 + " sec. / image");

    // All other coefficients should be small
    for (int i = 0; i < dogResults.length; i++) {
      // Index 254 is the only dog output allowed above 0.03, and it must exceed xLabel; for the
      // bus, index 779 must exceed rLabel while every other output stays under 0.01.
      if (i != 254)
        assertTrue(dogResults[i] + " > 0.03", dogResults[i] < 0.03);
      else
        assertTrue(dogResults[i] + " < " + xLabel, dogResults[i] > xLabel);
    }
    for (int i = 0; i < rResults.length; i++) {
      if (i != 779)
        assertTrue("" + rResults[i], rResults[i] < 0.01);
      else
        assertTrue("" + rResults[i], rResults[i] > rLabel);
    }
  }

  @Test
  public void testMobileNet() {
    testImages("mobilenet", 0.97, 0.99);
  }

  @Test
  public void testMobileNetV2() {
    testImages("mobilenetv2", 0.87, 0.98);
  }

  @Test
  public void testResnet18() {
    testImages("resnet18", 0.95, 0.99);
  }

  @Test
  public void testResnet50() {
    testImages("resnet50", 0.99, 0.99);
  }

  @Test
  public void testXception() {
    testImages("xception", 0.87, 0.89);
  }

  /**
   * Predicts once before timing so that only the second call is measured; comparing the class set
   * ignores order and duplicates, so eight boxes can share four class names.
   */
  public void testBoundingBox(String name, int nExpected, Set<String> classes) throws Exception {
    File bundlePath = CNNCache.getFeaturizer(name);
    TensorflowBoundingBoxPredictor pred = new TensorflowBoundingBoxPredictor(bundlePath);
    File testFile = getTestFile("pizza_people.jpg");

    BoundingBoxes bboxes = pred.predict(testFile);

    long start = System.currentTimeMillis();
    bboxes = pred.predict(testFile);
    long cpuTime = System.currentTimeMillis() - start;

    System.out.println("CPU time: " + cpuTime / 1000.00 + " sec. / image");

    Set<String> returnedClasses = new HashSet<>(bboxes.classList());
    assertTrue("Boxes: " + bboxes.size(), bboxes.size() == nExpected);
    assertTrue("Classes: " + returnedClasses.toString(), returnedClasses.equals(classes));

    pred.close();
  }

  @Test
  public void testYolo() throws Exception {
    int nExpected = 8;
    Set<String> classes = new HashSet<>();
    classes.add("person");
    classes.add("cup");
    classes.add("pizza");
    classes.add("dining table");
    testBoundingBox("yolov4", nExpected, classes);
  }

  @Test
  public void testTinyYolo() throws Exception {
    int nExpected = 4;
    Set<String> classes = new HashSet<>();
    classes.add("person");
    classes.add("pizza");
    testBoundingBox("tinyyolov4", nExpected, classes);
  }

  @Test
  public void shapeDetectorTest() throws Exception {
    String bundleName = "shape_detector.smbundle.gz";
    File circle = getTestFile("circle_object.png");
    File square = getTestFile("square_object.png");
    InputStream bundle = streamForFile(bundleName);
    TensorflowBoundingBoxPredictor pred = new TensorflowBoundingBoxPredictor(bundle, 1, 0.5, 0.5);

    BoundingBoxes circleBoxes = pred.predict(circle);
    assertTrue(circleBoxes.size() == 1);
    assertTrue(circleBoxes.get(0).getClassName().equals("circle"));
    assertTrue(circleBoxes.get(0).getScore() > 0.8);

    BoundingBoxes squareBoxes = pred.predict(square);
    assertTrue(squareBoxes.size() == 1);
    assertTrue(squareBoxes.get(0).getClassName().equals("square"));
    assertTrue(squareBoxes.get(0).getScore() > 0.8);

    // make sure that null causes no problems
    List argList = new ArrayList<>();
    argList.add(null);
    assertTrue(pred.predict(argList).size() == 0);

    pred.close();

    // Opens a fresh stream instead of reusing the one the first predictor was given; with the last
    // two arguments at 0.0 and 1.0, the same circle yields 60 boxes instead of 1.
    bundle = streamForFile(bundleName);
    pred = new TensorflowBoundingBoxPredictor(bundle, 1, 0.0, 1.0);

    assertTrue(pred.predict(circle).size() == 60);

    pred.close();
  }

  @Test
  public void testNetworkList() {
    // The extractor map must hold more than four entries, no name may contain yolo in any letter
    // case, and each value must exceed 1.
    Map<String, Integer> networks = CNNCache.imageExtractors();
    assertTrue(networks.size() > 4);
    for (String name : networks.keySet()) {
      assertFalse(name.toLowerCase().contains("yolo"));
      assertTrue(networks.get(name) > 1);
    }
  }
}
