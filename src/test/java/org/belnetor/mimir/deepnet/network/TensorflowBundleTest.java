/*
 * Builds small TensorFlow bundles with BundleMaker in a temporary folder and checks the predictors
 * that wrap them. The cases cover a numeric deepnet with missing-value flags and categorical
 * indexes, an image classifier on the mean colour, a detector whose overlapping boxes are pruned,
 * worker shutdown, interrupt handling, and DiskCache's bundle loaders. Expected values come from
 * softmax0 and are worked out from the weights each bundle is given.
 */
package org.belnetor.mimir.deepnet.network;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belnetor.mimir.cache.DiskCache;
import org.belnetor.mimir.deepnet.network.yolo.BoundingBoxes;
import org.belnetor.mimir.deepnet.network.yolo.TensorflowBoundingBoxPredictor;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.TestUtils;
import org.belnetor.stubs.BundleMaker;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bundles made by the stand-in maker, scored through the TensorFlow wrappers.
 */
public class TensorflowBundleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final File RED = TestUtils.getTestFile("red.png");

    /**
     * First probability of a two-logit softmax; for example softmax0(1, 0) = e / (e + 1) ≈ 0.731.
     */
    private static double softmax0(double a, double b) {
        return Math.exp(a) / (Math.exp(a) + Math.exp(b));
    }

    /** Logits [red / 255, green / 255] of the mean colour. */
    private File colourClassifier() throws Exception {
        File bundle = folder.newFile("colour.smbundle");
        // The weights are a single 3 x 2 layer, so a pure red image with mean (255, 0, 0) gives
        // logits [1, 0]. The true flag asks for softmax outputs, so predictions come back as
        // probabilities.
        BundleMaker.imageModel(bundle, new float[][][] { { { 1 / 255f, 0 }, { 0, 1 / 255f }, { 0, 0 } } },
                               new float[][] { { 0, 0 } }, true, "{\"_classes\": [\"red\", \"green\"]}");
        return bundle;
    }

    /**
     * Two boxes of class "red" that overlap with IoU 81 / 119, scored red and 0.8 red, and one
     * box of class "green" apart from them, scored green; colours are means over 255.
     */
    private File detector() throws Exception {
        File bundle = folder.newFile("detector.smbundle");
        // Boxes 0 and 1 meet in a 9 x 9 square, so IoU = 81 / (100 + 100 - 81) ≈ 0.68. That lies
        // above 0.5 and below 0.9, which is what separates the two predictors in boundingBoxes.
        float[][] boxes = { { 0, 0, 10, 10 }, { 1, 1, 11, 11 }, { 20, 20, 30, 30 } };
        // Each row weights one colour channel, with one column per box. A red image scores the
        // boxes [1, 0.8, 0], and a white image scores them [1, 0.8, 1].
        float[][] scores = { { 1 / 255f, 0.8f / 255, 0 }, { 0, 0, 1 / 255f }, { 0, 0, 0 } };
        BundleMaker.detector(bundle, boxes, new int[] { 0, 0, 1 }, scores, "{\"_classes\": [\"red\", \"green\"]}");
        return bundle;
    }

    @Test
    public void wrappedDeepnet() throws Exception {
        // Inputs: a, b and b's missing flag (missing_count > 0), then color's index; logits
        // [a + color, b + 2 missing].
        String model = ("{'input_fields': ['000000', '000001', '000002'], 'missing_numerics': true, 'network': {},"
            + "'fields': {'000000': {'name': 'a', 'optype': 'numeric', 'summary': {'missing_count': 0}},"
            + "'000001': {'name': 'b', 'optype': 'numeric', 'summary': {'missing_count': 3}},"
            + "'000002': {'name': 'color', 'optype': 'categorical', 'summary': {'missing_count': 0}}}}")
            .replace('\'', '"');
        String settings = ("{'_classes': ['x', 'y'], '_preprocessors': [{'type': 'numeric'}, {'type': 'numeric'},"
            + "{'type': 'numeric'}, {'type': 'categorical', 'values': ['red', 'blue']}]}").replace('\'', '"');
        File bundle = folder.newFile("deepnet.smbundle");
        // One 4 x 2 layer, with rows for a, b, b's missing flag and the colour index, gives the
        // logits described above.
        BundleMaker.numericModel(bundle, new float[][][] { { { 1, 0 }, { 0, 1 }, { 0, 2 }, { 1, 0 } } },
                                 new float[][] { { 0, 0 } }, settings);

        try (TensorflowWrappedPredictor predictor =
                 new TensorflowWrappedPredictor(Json.parseObject(model), new FileInputStream(bundle), 1)) {
            Map<String, Object> input = new HashMap<>();
            input.put("a", 1.0);
            input.put("b", 2.0);
            input.put("color", "blue");
            // Tracing the weights: a = 1, b = 2, flag 0 and blue at index 1 give logits [1 + 1, 2
            // + 0] = [2, 2], so the probability is 0.5.
            Assert.assertEquals(0.5, predictor.predict(input)[0], 1e-6);

            // b missing: logits [0, 2]; an unknown colour is index -1: logits [0, 0]
            input.put("a", 0.0);
            input.remove("b");
            input.put("color", "red");
            Assert.assertEquals(softmax0(0, 2), predictor.predictions(input)[0][0], 1e-6);
            // A list is read in input_fields order. Here a = 1 and the unknown "green" gives index
            // -1, so the logits are [1 - 1, 0] = [0, 0] and class y scores 0.5.
            List<Object> row = Arrays.asList(1.0, 0.0, "green");
            Assert.assertEquals(0.5, predictor.predict(row)[1], 1e-6);
        }
    }

    @Test
    public void imageClassifier() throws Exception {
        // Two workers take the jobs from one queue
        try (TensorflowClassifier classifier = new TensorflowClassifier(colourClassifier(), 2)) {
            double[] probabilities = classifier.predict(RED);
            Assert.assertEquals(softmax0(1, 0), probabilities[0], 1e-6);
            Assert.assertEquals(softmax0(0, 1), probabilities[1], 1e-6);
        }
    }

    /**
     * The timeout fails the test instead of letting a predict call that never returns block the
     * run.
     */
    @Test(timeout = 20000)
    public void interruptedPredict() throws Exception {
        // A caller interrupted before its job is queued gets an exception and keeps its interrupt
        try (TensorflowClassifier classifier = new TensorflowClassifier(colourClassifier(), 2)) {
            // The flag is set on the test thread itself, before predict can queue anything.
            Thread.currentThread().interrupt();
            try {
                classifier.predict(RED);
                Assert.fail("predicted while interrupted");
            } catch (RuntimeException e) {
                // Thread.interrupted both checks the flag and clears it, so the classifier's close
                // and later tests do not run interrupted.
                Assert.assertTrue(Thread.interrupted());
            }
        }
    }

    @Test
    public void closeEndsWorkers() throws Exception {
        // Closed right after it is built, before its workers may have started
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        new TensorflowClassifier(colourClassifier(), 2).close();
        Map<Thread, StackTraceElement[]> after = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> thread : after.entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The check runs right after close with no wait, so close has to return only once
                // its workers are out of TensorflowModel code.
                Assert.assertFalse(!before.contains(thread.getKey())
                                   && frame.getClassName().endsWith("TensorflowModel"));
            }
        }
    }

    @Test
    public void boundingBoxes() throws Exception {
        File bundle = detector();
        // With a score cutoff of 0.5, the red image keeps boxes 0 and 1. An IoU limit of 0.5 then
        // drops box 1 (IoU 0.68), and a limit of 0.9 keeps both.
        try (TensorflowBoundingBoxPredictor suppressing = new TensorflowBoundingBoxPredictor(bundle, 1, 0.5, 0.5);
             TensorflowBoundingBoxPredictor overlapping = new TensorflowBoundingBoxPredictor(bundle, 1, 0.5, 0.9)) {
            BoundingBoxes boxes = suppressing.predict(RED);
            Assert.assertEquals(1, boxes.size());
            Assert.assertEquals("red", boxes.get(0).getClassName());
            Assert.assertEquals(1.0, boxes.get(0).getScore(), 1e-6);

            Assert.assertEquals(2, overlapping.predict(RED).size());
            // The white image scores boxes 0 and 2 at 1.0. They do not overlap, so the suppressing
            // predictor keeps one box of each class.
            Assert.assertEquals(Arrays.asList("green", "red"),
                                suppressing.predict(TestUtils.getTestFile("white.png")).classList());

            // A null image is read as a black pixel, which scores nothing
            List<Object> none = new ArrayList<>();
            none.add(null);
            Assert.assertTrue(suppressing.predict(none).isEmpty());
        }
    }

    @Test
    public void diskCacheLoaders() throws Exception {
        DiskCache.clear("colour.smbundle");
        // The entry was just cleared, so loading it returns null instead of throwing.
        Assert.assertNull(DiskCache.loadTFModel("colour.smbundle", 1));
        try (TensorflowWrappedPredictor cached =
                 DiskCache.cacheAndLoadTFModel("colour.smbundle", new FileInputStream(colourClassifier()), 1);
             TensorflowWrappedPredictor loaded = DiskCache.loadTFModel("colour.smbundle", 1);
             TensorflowBoundingBoxPredictor detector =
                 DiskCache.cacheAndLoadBBoxModel("detector.smbundle", new FileInputStream(detector()), 1, 0.5, 0.5);
             TensorflowBoundingBoxPredictor loadedDetector = DiskCache.loadBBoxModel("detector.smbundle", 1, 0.9, 0.5)) {
            List<Object> image = Arrays.asList(RED);
            // A list holding one File is read as an image input, which again gives logits [1, 0].
            Assert.assertEquals(softmax0(1, 0), cached.predict(image)[0], 1e-6);
            Assert.assertEquals(softmax0(1, 0), loaded.predict(image)[0], 1e-6);
            Assert.assertEquals(1, detector.predict(RED).size());
            Assert.assertEquals(1, loadedDetector.predict(RED).size());
        }
    }
}
