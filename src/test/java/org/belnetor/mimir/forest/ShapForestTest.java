/*
 * Checks ShapForest against reference results. Anomaly scores are compared with the predictions
 * stored in test files or, where those are absent, with LocalAnomaly's scores. Shapley
 * explanations are compared with stored explanations and with predict, so the bias plus the values
 * must add up to the score. Small inline models check how expectations are weighted, how
 * whole-number objectives are read and what a multi-predicate node does with missing input.
 * Average milliseconds per call are printed but never asserted.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.binding.LocalAnomaly;
import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.ResourceLoader;
import org.belnetor.mimir.utils.TestUtils;
import org.belnetor.mimir.utils.fields.Field;
import org.belnetor.mimir.utils.fields.FieldCollection;
import org.belnetor.mimir.utils.fields.NanableNumericField;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for Anomaly Detector models.
 * Scores by Mimir are compared against the predictions in the JSON files,
 * or against the scores by LocalAnomaly (bindings) where those are absent.
 */
public class ShapForestTest {


    /**
     * Builds the row form LocalAnomaly scores, keyed by field name rather than id. The row must
     * contain every field name, because get(key) is read before the null check.
     */
    public JSONObject toJsonObject(JsonNode jsonNode, FieldCollection fields) {
        JSONObject mapObject = new JSONObject();
        for (Field field : fields) {
            String key = field._name;
            if (!jsonNode.get(key).isNull()) {
                // Numeric values are parsed from their text form into Double, and all other fields
                // keep their text. A JSON null becomes an explicit null entry, so the key is still
                // present.
                if (field instanceof NanableNumericField) {
                    mapObject.put(key, Double.parseDouble(jsonNode.get(key).asText()));
                } else {
                    mapObject.put(key, jsonNode.get(key).asText());
                }
            } else {
                mapObject.put(key, null);
            }
        }
        return mapObject;
    }

    /**
     * Compares ShapForest's score with a reference for every row in testfile, to within 1e-8. Only
     * the first output, the anomaly score, is checked.
     */
    public void anomalyTest(String modelfile, String testfile) throws Exception {
        ShapForest model = (ShapForest) Predictor.predictorFromStream(ResourceLoader.streamForFile(modelfile));
        JsonNode array = Json.readObject(testfile);
// for testing correctness
        JSONObject jsonModel = (JSONObject) new JSONParser().parse(Json.readObject(modelfile).toString());
        LocalAnomaly anomaly = new LocalAnomaly(jsonModel);

        FieldCollection fields = model.getFields();
        // bindingsList and instances are parallel: index i holds the same row in the two input
        // formats.
        JSONObject[] bindingsList = new JSONObject[array.size()];

        List<Map<String,Object>> instances = new ArrayList<>();
        for (int i=0; i<array.size(); i++) {
            JsonNode inputNodes = array.get(i);
            // Rows may wrap their inputs under "point", but the expected "prediction" is still
            // read from the outer row below.
            if (inputNodes.has("point")) {
                inputNodes = array.get(i).get("point");
            }
            instances.add(TestUtils.makeInstance(inputNodes));
            bindingsList[i] = toJsonObject(inputNodes, fields); 
        }
        
        double bindingStart = System.currentTimeMillis();
        for (int i=0; i<array.size(); i++) {
            // The scores are discarded, because this loop only measures time.
            anomaly.score(bindingsList[i]);
        }
        double bindingDuration = System.currentTimeMillis() - bindingStart;
        // Wall-clock time averaged over rows, for example 120 ms over 60 rows gives 2.00
        // msec/prediction.
        double bindingMsec = bindingDuration / array.size();

        // check timings
        double mimirStart = System.currentTimeMillis();
        for (int i=0; i<array.size(); i++) {
            model.predict(instances.get(i));
        }
        double mimirDuration = System.currentTimeMillis() - mimirStart;
        double mimirMsec = mimirDuration / array.size();
        String bindTime = String.format("BelneTor Bindings: %.2f msec/prediction", bindingMsec);
        String shaTime = String.format("Mimir: %.2f msec/prediction", mimirMsec);
        System.out.println(bindTime +"\n"+ shaTime);
      
        for (int i=0; i<array.size(); i++) {
            double shapPred = model.predict(instances.get(i))[0];
            double bindingPred;
            // A stored prediction takes priority, and its first element is the expected score.
            // Otherwise the LocalAnomaly result serves as the reference.
            if (array.get(i).has("prediction")) {
                JsonNode jsonPred = array.get(i).get("prediction");
                bindingPred = Json.get1DArray(jsonPred)[0];
            } else {
                bindingPred = anomaly.score(bindingsList[i]);
            }
            // The failure message is the signed difference, so a failing row shows how far apart
            // the two scores are.
            Assert.assertTrue(""+(bindingPred-shapPred),
                Math.abs(bindingPred-shapPred) < 1e-8);
        }
    }

    /**
     * Builds the forest straight from JSON and explains at most limit rows. Rows that carry an
     * "explanation" are checked item by item. Every row is also checked for additivity against
     * predict.
     */
    public ShapForest explanationTest(String modelfile, String testfile, int limit) {
        JsonNode jsonModel = Json.readObject(modelfile);
        JsonNode jsonTest = Json.readObject(testfile);
        ShapForest model = new ShapForest(jsonModel);

        double startTime = System.currentTimeMillis();
        // limit caps the run on large files: the flight data is explained for at most 32 rows.
        int testLimit = Math.min(limit, jsonTest.size());
        for (int i = 0; i < testLimit; i++) {
            final JsonNode inputs = jsonTest.get(i);
            Map<String,Object> instance;
            if (inputs.has("point")) {
                instance = TestUtils.makeInstance(inputs.get("point"));
            } else {
                instance = TestUtils.makeInstance(inputs);
            }

            List<List<Object>> explanations = model.explain(instance);
            // Only the first output's list is checked: its score first, then the ShapleyValue
            // pairs in descending magnitude.
            List<Object> explanation = explanations.get(0);
            
            if (jsonTest.get(i).has("explanation")) {
                // The stored "explanation" is a list of per-output lists, and its first list has
                // the same layout as the first list explain returns.
                JsonNode testExpl = jsonTest.get(i).get("explanation").get(0);
                
                // check the bias comparison
                final double predicted = (double) explanation.get(0);
                final double expectedScore = testExpl.get(0).asDouble();
                Assert.assertTrue(Math.abs(expectedScore - predicted) < 1e-8);

                // check each of the Shapley values in turn
                for (int e = 1; e < testExpl.size(); e++) {
                    String bindingName = testExpl.get(e).get(0).asText();
                    String mimirName = ((ShapleyValue) explanation.get(e)).getField();
                    double bindingScore = testExpl.get(e).get(1).asDouble();
                    final double mimirScore = ((ShapleyValue) explanation.get(e)).getValue();
                    Assert.assertTrue(bindingName.equals(mimirName));
                    Assert.assertTrue(Math.abs(bindingScore - mimirScore) < 1e-8);
                }
            }
            
            // For anomaly models predict returns 2^-(mean path length), while explain's first
            // value is 2^-(bias plus all Shapley values). The two agree only if the values sum
            // back to the mean path length.
            final double bPrediction = model.predict(instance)[0];
            
            // check that the stacked prediction lines up
            final double predicted = (double) explanation.get(0);
            Assert.assertTrue(Math.abs(predicted - bPrediction) < 1e-8);
        }
    
        double endTime = System.currentTimeMillis();
        double duration = endTime - startTime;
        // The average is taken over the rows actually explained, not over the whole file.
        double infoMsec = duration / testLimit;
        // do some timing
        String infoTime = String.format("Shapley: %.2f msec/explanation", infoMsec);
        System.out.println(infoTime);
        return model;
    }
  
    @Test
    public void irisAnomalyTest() throws Exception 
    {
        anomalyTest("iris_anomaly.json.gz", "iris_anomaly_test.json.gz");
    }

    @Test
    public void lendingClubTest() throws Exception 
    {
        anomalyTest("lending_club_anomaly.json.gz", "lending_club_anomaly_test.json.gz");
    }

    @Test
    public void flightTest() throws Exception 
    {
        anomalyTest("flightmodel.json.gz", "flightdata.json.gz");
    }

    @Test
    public void lendingClubExplanationTest() 
    {
        ShapForest model = explanationTest("lending_club_anomaly.json.gz", "lending_club_explanation_test.json.gz", 256);
        FieldCollection fields = model.getFields();
        // Also checks that field ids map to names: id "000002" must resolve to loan_amnt in this
        // model.
        Assert.assertTrue(fields.getName("000002").equals("loan_amnt"));
    }
   

    @Test
    public void flightExplanationTest() throws Exception 
    {
        explanationTest("flightmodel.json.gz", "flightdata.json.gz", 32);
    }

    @Test
    public void objectiveEnsembleTest()
    {
        // Two trees with an objective at every node. Tree 1: x > 5 gives 4 (population 4), else
        // 1 (population 6), so its expectation is 2.2. Tree 2: c = "b" gives 3, c = "a" gives -1
        // (population 5 each), expectation 1.0.
        String json = ("{'input_fields': ['000000', '000001'], 'fields': {"
            + "'000000': {'name': 'x', 'optype': 'numeric', 'summary': {'missing_count': 0}},"
            + "'000001': {'name': 'c', 'optype': 'categorical',"
            + " 'summary': {'categories': [['a', 5], ['b', 5]], 'missing_count': 0}}},"
            + "'model': {'trees': ["
            + "{'root': {'objective': 2.2, 'population': 10, 'predicates': [true], 'children': ["
            + " {'objective': 4.0, 'population': 4, 'predicates': [{'op': '>', 'field': '000000', 'value': 5}]},"
            + " {'objective': 1.0, 'population': 6, 'predicates': [{'op': '<=', 'field': '000000', 'value': 5}]}]}},"
            + "{'root': {'objective': 1.0, 'population': 10, 'predicates': [true], 'children': ["
            + " {'objective': 3.0, 'population': 5, 'predicates': [{'op': '=', 'field': '000001', 'value': ['b']}]},"
            + " {'objective': -1.0, 'population': 5, 'predicates': [{'op': '=', 'field': '000001', 'value': ['a']}]}]}}"
            + "]}}").replace('\'', '"');
        // The trees carry "objective" at the root, so the forest is not treated as an anomaly
        // model, and predict returns the plain average of leaf objectives without 2^-x.
        ShapForest model = (ShapForest) Predictor.predictorFromJson(Json.parseObject(json));
        Map<String, Object> input = new HashMap<>();
        input.put("x", 7.0);
        input.put("c", "a");

        // (4 + -1) / 2
        Assert.assertEquals(1.5, model.predict(input)[0], 1e-12);

        // The bias (2.2 + 1.0) / 2 = 1.6, then c: (-1 - 1.0) / 2 and x: (4 - 2.2) / 2, largest
        // first, which add up to the prediction.
        List<Object> explanation = model.explain(input).get(0);
        // The total is the bias plus the values: 1.6 - 1.0 + 0.9 = 1.5, the same as predict.
        Assert.assertEquals(1.5, (double) explanation.get(0), 1e-12);
        // Here c comes before x because |-1.0| exceeds |0.9|. Tree 1's 2.2 equals (4·4 + 1·6)/10,
        // its leaf objectives weighted by population.
        Assert.assertEquals("000001", ((ShapleyValue) explanation.get(1)).getField());
        Assert.assertEquals(-1.0, ((ShapleyValue) explanation.get(1)).getValue(), 1e-12);
        Assert.assertEquals("000000", ((ShapleyValue) explanation.get(2)).getField());
        Assert.assertEquals(0.9, ((ShapleyValue) explanation.get(2)).getValue(), 1e-12);
    }

    /**
     * Objectives given as JSON integers still count as numbers for getObjective, so 4 is read as
     * 4.0 and the single tree's leaf value is returned unchanged.
     */
    @Test
    public void wholeNumberObjectiveTest()
    {
        // Objectives written as whole numbers: x > 5 gives 4, else 1.
        String json = ("{'input_fields': ['000000'], 'fields': {"
            + "'000000': {'name': 'x', 'optype': 'numeric', 'summary': {'missing_count': 0}}},"
            + "'model': {'trees': ["
            + "{'root': {'objective': 2, 'population': 10, 'predicates': [true], 'children': ["
            + " {'objective': 4, 'population': 4, 'predicates': [{'op': '>', 'field': '000000', 'value': 5}]},"
            + " {'objective': 1, 'population': 6, 'predicates': [{'op': '<=', 'field': '000000', 'value': 5}]}]}}"
            + "]}}").replace('\'', '"');
        Map<String, Object> input = new HashMap<>();
        input.put("x", 7.0);
        Predictor model = Predictor.predictorFromJson(Json.parseObject(json));
        // With one tree the average is that tree's leaf objective, and no anomaly transform
        // applies because the root has an objective.
        Assert.assertArrayEquals(new double[] {4.0}, model.predict(input), 1e-12);
    }

    /**
     * The first child has two predicates, so createNode wraps it in a MultipredicateNode and
     * passes it the parent's objective, here the root's 2.0.
     */
    @Test
    public void missingCategoryNotInSetTest()
    {
        // x > 5 and c in [a, b] gives 4; a missing c is not in that set, so the multi-predicate
        // node fails and the prediction stays at the root's 2.
        String json = ("{'input_fields': ['000000', '000001'], 'fields': {"
            + "'000000': {'name': 'x', 'optype': 'numeric', 'summary': {'missing_count': 0}},"
            + "'000001': {'name': 'c', 'optype': 'categorical',"
            + " 'summary': {'categories': [['a', 4], ['b', 3], ['c', 2]], 'missing_count': 1}}},"
            + "'model': {'trees': ["
            + "{'root': {'objective': 2.0, 'population': 10, 'predicates': [true], 'children': ["
            + " {'objective': 4.0, 'population': 4, 'predicates': [{'op': '>', 'field': '000000', 'value': 5},"
            + "  {'op': 'in', 'field': '000001', 'value': ['a', 'b']}]},"
            + " {'objective': 1.0, 'population': 6, 'predicates': [{'op': '<=', 'field': '000000', 'value': 5}]}]}}"
            + "]}}").replace('\'', '"');
        Map<String, Object> input = new HashMap<>();
        input.put("x", 7.0);
        // A null value for c still appears as a key, giving the categorical predicate a missing
        // value instead of an absent field.
        input.put("c", null);
        Predictor model = Predictor.predictorFromJson(Json.parseObject(json));
        // The expected 2.0 is the root's objective, not either leaf's, even though x > 5 alone
        // would select the 4.0 leaf.
        Assert.assertArrayEquals(new double[] {2.0}, model.predict(input), 1e-12);
    }

}
