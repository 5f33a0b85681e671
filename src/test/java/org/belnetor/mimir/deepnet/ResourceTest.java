/*
 * Checks predictions from deepnet models loaded from resource files, with inputs given as maps
 * keyed by field name or field id. testTitanicPredictions reuses one map and changes it between
 * three predictions. Each result is checked against the matching row of expected within 1e-4.
 * Other tests only check that a search model's outputs stay within [0, 1], and that an image model
 * classifies three image files.
 */
package org.belnetor.mimir.deepnet;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class ResourceTest {

    /**
     * Loads the predictor from the named resource, then runs the same three checks.
     */
    public static void testTitanicPredictions(String fileName, double[][] expected) {
        testTitanicPredictions(Predictor.predictorFromJson(Json.readObject(fileName)), expected);
    }

    public static void testTitanicPredictions(Predictor predictor, double[][] expected) {
        Map<String, Object> input = new HashMap<>();
        input.put("Name", "Miss Jenny Smith");
        input.put("Class/Dept", "1st Class");
        input.put("Joined", "Belfast");
        input.put("Age", 23.76);

        double[] result = predictor.predict(input);
        Assert.assertTrue(TestUtils.aboutEquals(expected[0], result, 0.0001));

        // Only the name's title changes between the first and second inputs.
        input.put("Name", "Mr. Jenny Smith");
        result = predictor.predict(input);
        Assert.assertTrue(TestUtils.aboutEquals(expected[1], result, 0.0001));

        // The third input drops Name and adds Group, so the prediction runs with the name field
        // missing.
        input.put("Group", "Servant");
        input.put("Class/Dept", "3rd Class");
        input.remove("Name");
        result = predictor.predict(input);
        Assert.assertTrue(TestUtils.aboutEquals(expected[2], result, 0.0001));
    }


    @Test
    public void missingTest() {

        // Rows follow the three inputs in order: the first name, the changed title, then no name
        // with Group set.
        double[][] expected = new double[][] {
            {0.2359,  0.7641},
            {0.5428,  0.4572},
            {0.8325,  0.1675}
        };

        testTitanicPredictions("titanic_missing.json.gz", expected);
    }

    @Test
    public void noMissingTest() {
        double[][] expected = new double[][] {
            {0.38, 0.62},
            {0.8327,  0.1673},
            {0.9623,  0.0377}
        };

        testTitanicPredictions("titanic_no_missing.json.gz", expected);
    }

    @Test
    public void wideSearchTest() {
        // No expected values are stored here; each output is only checked to lie between 0 and 1
        // inclusive.
        Predictor predictor = Predictor.predictorFromJson(Json.readObject("legacy_search.json.gz"));
        List<Map<String, Object>> data = Json.readPoints("legacy_search_points.json.gz");
        for (int i = 0; i < data.size(); i++) {
            double[] result = predictor.predict(data.get(i));
            // validate the return just for random errors
            for (int j = 0; j < result.length; j++) {
                Assert.assertTrue(result[j] >= 0 && result[j] <= 1);
            }
        }
    }

    @Test
    public void pretrainedImageFeaturesTest() {
        Predictor predictor = Predictor.predictorFromJson(Json.readObject("gun_model.json.gz"));

        File pistol = TestUtils.getTestFile("pistol.jpg");
        File revolver = TestUtils.getTestFile("revolver.jpg");
        File between = TestUtils.getTestFile("between_gun.jpg");

        Map<String, Object> pistolInput = new HashMap<>();
        Map<String, Object> revolverInput = new HashMap<>();
        Map<String, Object> betweenInput = new HashMap<>();

        // These inputs are keyed by the field id instead of a field name.
        pistolInput.put("000002", pistol);
        betweenInput.put("000002", between);
        revolverInput.put("000002", revolver);

        double[] pistolPred = predictor.predict(pistolInput);
        double[] revolverPred = predictor.predict(revolverInput);
        double[] betweenPred = predictor.predict(betweenInput);


        // pistol and revolver are each clearly assigned to their own class
        Assert.assertTrue(0.95 < pistolPred[0]);
        Assert.assertTrue(0.05 > pistolPred[1]);
        Assert.assertTrue(0.05 > revolverPred[0]);
        Assert.assertTrue(0.95 < revolverPred[1]);

        // the in-between image leans slightly towards the first class
        Assert.assertTrue(0.6 < betweenPred[0] && betweenPred[0] < 0.65);
    }

}
