/*
 * Checks deepnet predictions from start to finish. regressionTest reads models paired with
 * validation rows and builds a NetworkPredictor for each model. It removes the class and weight
 * columns from each input row and compares the prediction with the stored output within 1e-5.
 * Further tests check that a wrapped deepnet resource predicts the same as the bare one, that the
 * text token mode changes the term counts, and that a missing image scores like a single black
 * pixel.
 */
package org.belnetor.mimir.deepnet;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.deepnet.network.NetworkPredictor;
import org.belnetor.mimir.utils.Json;
import org.junit.Assert;
import org.junit.Test;

public class RegressionTest {

    /**
     * Negative indices count back from the end: with size 5, -1 becomes 4. Null and non-negative
     * values are returned unchanged.
     */
    public static Integer positivize(Integer index, int size) {
        if (null != index && index < 0) {
            index = size + index;
        }
        return index;
    }

    public static List<Object> removeNonInput(List<Object> input, Integer classIndex, Integer weightIndex) {
        List<Object> clean = new ArrayList<>(input.size());

        // Converted before comparing, so -1 matches the last column. With 4 columns, class index
        // -1 and weight index 0, only columns 1 and 2 are kept.
        classIndex = positivize(classIndex, input.size());
        weightIndex = positivize(weightIndex, input.size());

        for (int i = 0; i < input.size(); i++) {
            // skip both the class and the weight columns
            if ((null == classIndex || i != classIndex) && (null == weightIndex || i != weightIndex)) {
                clean.add(input.get(i));
            }
        }
        return clean;
    }

    /**
     * Arrays of different lengths never match, and a difference exactly equal to epsilon still
     * passes.
     */
    public boolean aboutEquals(double[] v1, double[] v2, double epsilon) {
        if (v1.length != v2.length) {
            return false;
        }
        for (int i = 0; i < v1.length; i++) {
            if (Math.abs(v1[i] - v2[i]) > epsilon) {
                return false;
            }
        }
        return true;
    }

    public void regressionTest(String name) {
        JsonNode tests = Json.readObject(name);

        for (int i = 0; i < tests.size(); i++) {
            JsonNode model = tests.get(i).get("model");
            JsonNode validations = tests.get(i).get("validation");

            // predicter
            NetworkPredictor predictor = NetworkPredictor.createNetwork(model);
            JsonNode classIndexNode = model.get("class_index");
            JsonNode weightIndexNode = model.get("weight_index");
            // Both keys must be present in the model; an explicit JSON null means there is no such
            // column.
            Integer classIndex = classIndexNode.isNull() ? null : classIndexNode.asInt();
            Integer weightIndex = weightIndexNode.isNull() ? null : weightIndexNode.asInt();

            for (int j = 0; j < validations.size(); j++) {
                JsonNode validationNode = validations.get(j);
                List<Object> input = Json.getObjectList(validationNode.get("input"));
                double[] output = Json.get1DArray(validationNode.get("output"));

                double[] result = predictor.predict(removeNonInput(input,
                                                                   classIndex,
                                                                   weightIndex));
                Assert.assertTrue(Arrays.toString(output) + " != " + Arrays.toString(result),
                                  aboutEquals(output, result, 0.00001));
            }
        }
    }

    @Test
    public void regressionTest() {
        regressionTest("deepnet_regression.json.gz");
    }

    @Test
    public void legacyRegressionTest() {
        regressionTest("legacy_deepnet_regression.json.gz");
    }

    @Test
    public void learnedNetworkImageRegressionTest() {
        regressionTest("simple_image_regression.json.gz");
    }

    @Test
    public void searchRegressionTest() {
        regressionTest("search_regression.json.gz");
    }

    @Test
    public void wrappedDeepnetTest() {
        // A standardized temperature (mean 20, stdev 5) and a one-hot sky, then one softmax layer.
        String deepnet = ("{'input_fields': ['000000', '000001'], 'missing_numerics': false,"
            + " 'fields': {'000000': {'name': 'temperature', 'optype': 'numeric',"
            + " 'summary': {'missing_count': 0}}, '000001': {'name': 'sky',"
            + " 'optype': 'categorical', 'summary': {'missing_count': 0}}},"
            + " 'network': {'preprocess': [{'type': 'numeric', 'mean': 20, 'stdev': 5},"
            + " {'type': 'categorical', 'values': ['sunny', 'cloudy', 'rainy']}],"
            + " 'layers': [{'type': 'dense', 'weights': [[1, -1], [2, 0], [0, 0.5], [-1, 1]],"
            + " 'offset': [0, 0], 'activation_function': 'softmax'}], 'trees': null}}")
            .replace('\'', '"');
        // The same deepnet is loaded once bare and once inside a "deepnet/wrapped" resource.
        Predictor bare = Predictor.predictorFromJson(Json.parseObject(deepnet));
        Predictor wrapped = Predictor.predictorFromJson(
            Json.parseObject("{\"resource\": \"deepnet/wrapped\", \"object\": " + deepnet + "}"));

        Map<String, Object> warm = new HashMap<>();
        warm.put("temperature", 25);
        warm.put("sky", "sunny");
        Map<String, Object> cold = new HashMap<>();
        cold.put("temperature", 15);
        cold.put("sky", "rainy");
        // Logits [3, -1] and [-2, 2]
        double high = 1 / (1 + Math.exp(-4));
        // Both predictors must give the same probabilities for both inputs.
        for (Predictor predictor : new Predictor[] {bare, wrapped}) {
            Assert.assertArrayEquals(new double[] {high, 1 - high}, predictor.predict(warm), 1e-6);
            Assert.assertArrayEquals(new double[] {1 - high, high}, predictor.predict(cold), 1e-6);
        }
    }

    @Test
    public void textFieldTest() {
        // One text field whose tag cloud holds the whole input's term; the layer passes the
        // counts through.
        String deepnet = ("{'input_fields': ['000000'], 'missing_numerics': false,"
            + " 'fields': {'000000': {'name': 'city', 'optype': 'text',"
            + " 'term_analysis': {'token_mode': 'MODE'}, 'summary': {'missing_count': 0,"
            + " 'tag_cloud': [['new york', 1], ['york', 1]], 'term_forms': {}}}},"
            + " 'network': {'preprocess': [{'type': 'numeric', 'mean': 0, 'stdev': 1},"
            + " {'type': 'numeric', 'mean': 0, 'stdev': 1}],"
            + " 'layers': [{'type': 'dense', 'weights': [[1, 0], [0, 1]], 'offset': [0, 0],"
            + " 'activation_function': 'identity'}], 'trees': null}}").replace('\'', '"');
        Map<String, Object> input = new HashMap<>();
        input.put("city", "New York");

        // In "all" mode both "new york" and "york" are counted once. The mean 0, stdev 1
        // preprocessing and the identity weights pass [1, 1] through unchanged.
        Predictor all = Predictor.predictorFromJson(
            Json.parseObject(deepnet.replace("MODE", "all")));
        Assert.assertArrayEquals(new double[] {1, 1}, all.predict(input), 1e-12);
        // With "full_terms_only", only the full term "new york" counts, so the result is [1, 0].
        Predictor full = Predictor.predictorFromJson(
            Json.parseObject(deepnet.replace("MODE", "full_terms_only")));
        Assert.assertArrayEquals(new double[] {1, 0}, full.predict(input), 1e-12);
    }

    @Test
    public void missingImageTest() {
        // A missing image scores as the featurizer's null image, one black pixel.
        NetworkPredictor predictor = NetworkPredictor.createNetwork(
            Json.readObject("simple_image_regression.json.gz").get(0).get("model"));
        // A new 1x1 image starts with all pixels zero, which is black.
        BufferedImage black = new BufferedImage(1, 1, BufferedImage.TYPE_INT_BGR);
        Assert.assertArrayEquals(predictor.predict(Arrays.<Object>asList(black, 12.0)),
                                 predictor.predict(Arrays.<Object>asList(null, 12.0)), 1e-12);
    }
}
