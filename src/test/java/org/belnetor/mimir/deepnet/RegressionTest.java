package org.belnetor.mimir.deepnet;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belnetor.mimir.deepnet.network.NetworkPredictor;
import org.belnetor.mimir.utils.Json;
import org.junit.Assert;
import org.junit.Test;

public class RegressionTest {

    /**
     * Turns a negative index into one counted from the end, so with size 5, -1 becomes 4; null
     * stays null.
     */
    public static Integer positivize(Integer index, int size) {
        if (null != index && index < 0) {
            index = size + index;
        }
        return index;
    }

    /**
     * Drops the class and weight columns so the predictor sees only input fields; a null index
     * drops nothing, and both indices are resolved against the full row size before any removal.
     */
    public static List<Object> removeNonInput(List<Object> input, Integer classIndex, Integer weightIndex) {
        List<Object> clean = new ArrayList<>(input.size());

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
     * Absolute per-element tolerance; arrays of different length never match.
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
            // Both keys must be present in the model JSON; a JSON null means the column is absent.
            Integer classIndex = classIndexNode.isNull() ? null : classIndexNode.asInt();
            Integer weightIndex = weightIndexNode.isNull() ? null : weightIndexNode.asInt();

            for (int j = 0; j < validations.size(); j++) {
                JsonNode validationNode = validations.get(j);
                List<Object> input = Json.getObjectList(validationNode.get("input"));
                double[] output = Json.get1DArray(validationNode.get("output"));

                // Rows in the validation files still carry the class and weight columns, which are
                // stripped here before predicting.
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
}
