/*
 * Runs layer tests from JSON files. Each file holds cases, each with layer parameters, an input
 * and an expected output. runTestAtPath routes files whose name contains "flatten" to a check of
 * Flatten.flatten, and every other file to a Layer2D. That layer is built from the parameters,
 * initialized with the input's shape, run, and compared approximately with the expected output.
 * Further tests cover a narrowing residual block, a batch normalization reloaded from the disk
 * cache, and the input shape a global pool reports.
 */
package org.belnetor.mimir.deepnet;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.cache.DiskCache;
import org.belnetor.mimir.deepnet.layers.Layer;
import org.belnetor.mimir.deepnet.layers.twod.Flatten;
import org.belnetor.mimir.deepnet.layers.twod.Layer2D;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class LayersTest {

    public void layerTest2D(JsonNode test) {
        JsonNode parameters = test.get("parameters");
        double[][][] input = Json.get3DArray(test.get("input"));
        double[][][] output = Json.get3DArray(test.get("output"));

        Layer2D layer = Layer2D.makeLayer(parameters);

        // initialize it and run
        layer.initialize(Matrices.shape(input));
        double[][][] result = layer.propagateArray(input);

        // and test
        Assert.assertTrue(parameters.toString(),
                          TestUtils.aboutEquals(output, result));
    }

    public void layerTestFlatten(JsonNode test) {
        JsonNode parameters = test.get("parameters");

        // Makes sure a flatten file contains only flatten cases.
        Assert.assertTrue(parameters.get("type").asText().equals("flatten"));

        double[][][] input = Json.get3DArray(test.get("input"));
        double[] output = Json.get1DArray(test.get("output"));

        // and test
        Assert.assertTrue(parameters.asText(),
                          TestUtils.aboutEquals(output, Flatten.flatten(input)));
    }

    public void runTestAtPath(String name) {
        JsonNode tests = Json.readObject(name);
        for (int i = 0; i < tests.size(); i++) {
            // The choice is made from the file name, not from each case's type.
            if (name.contains("flatten")) {
                layerTestFlatten(tests.get(i));
            } else {
                layerTest2D( tests.get(i));
            }
        }
    }

    @Test
    public void paddingTest() {
        runTestAtPath("test_pad.json");
    }

    @Test
    public void convolutionTest() {
        runTestAtPath("test_convolution.json");
    }

    @Test
    public void seperableConvolutionTest() {
        runTestAtPath("test_separable_convolution.json");
    }

    @Test
    public void depthwiseConvolutionTest() {
        runTestAtPath("test_depthwise_convolution.json");
    }

    @Test
    public void batchNormalizationTest() {
        runTestAtPath("test_batchnorm.json");
    }

    @Test
    public void poolingTest() {
        runTestAtPath("test_pool.json");
    }

    @Test
    public void activationTest() {
        runTestAtPath("test_activate.json");
    }

    @Test
    public void flattenTest() {
        runTestAtPath("test_flatten.json");
    }

    @Test
    public void narrowingResidualBlockTest() {
        // The dense path keeps inputs 1 to 4 (5 -> 4), then puts them back and adds 10 to the
        // fifth (4 -> 5); the empty identity path adds the input itself.
        String json = ("{'type': 'dense_residual_block', 'activation_function': 'relu',"
            + " 'identity_path': [], 'dense_path': ["
            + "{'type': 'dense', 'activation_function': 'identity', 'offset': [0, 0, 0, 0],"
            + " 'weights': [[1, 0, 0, 0], [0, 1, 0, 0], [0, 0, 1, 0], [0, 0, 0, 1], [0, 0, 0, 0]]},"
            + "{'type': 'dense', 'activation_function': 'identity', 'offset': [0, 0, 0, 0, 10],"
            + " 'weights': [[1, 0, 0, 0, 0], [0, 1, 0, 0, 0], [0, 0, 1, 0, 0], [0, 0, 0, 1, 0]]}]}")
            .replace('\'', '"');
        Layer block = Layer.makeLayer(Json.parseObject(json));
        // The dense path gives [1, 2, 3, 4, 10]. Adding the input gives [2, 4, 6, 8, 15], and relu
        // leaves these positive values unchanged.
        Assert.assertArrayEquals(new float[] {2, 4, 6, 8, 15},
                                 block.propagate(new float[] {1, 2, 3, 4, 5}), 1e-6f);
    }

    @Test
    public void cachedBatchNormalizationTest() throws Exception {
        // A 2D batch normalization kept in the disk cache still normalizes the whole 2D input.
        JsonNode test = Json.readObject("test_batchnorm.json").get(0);
        double[][][] input = Json.get3DArray(test.get("input"));
        Layer2D layer = Layer2D.makeLayer(test.get("parameters"));
        layer.initialize(Matrices.shape(input));
        // Saves the initialized layer and loads it back. The output buffer is not saved, so the
        // loaded copy must rebuild it with the 2D shape.
        DiskCache.cacheJavaObject("batchnorm_layer", layer);
        Layer2D cached = (Layer2D) DiskCache.loadJavaObject("batchnorm_layer");
        Assert.assertTrue(TestUtils.aboutEquals(Json.get3DArray(test.get("output")),
                                                cached.propagateArray(input)));
    }

    @Test
    public void globalPoolInputShapeTest() {
        Layer2D pool = Layer2D.makeLayer(Json.parseObject("{\"type\": \"global_average_pool_2d\"}"));
        // The test checks that the 3D shape given here is reported back unchanged.
        pool.initialize(new int[] {2, 3, 4});
        Assert.assertArrayEquals(new int[] {2, 3, 4}, pool.getInputShape());
    }

}
