/*
 * Checks that a TensorflowWrappedPredictor agrees with a NetworkPredictor. bundleTest builds both
 * from the same model JSON, with the wrapped one also reading a bundle stream. For each data row,
 * the network's predictions are turned into probabilities and must match the wrapped predictor's
 * output within 1e-5. The wrapped predictor is closed after every row passes.
 */
package org.belnetor.mimir.deepnet;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.deepnet.network.NetworkPredictor;
import org.belnetor.mimir.deepnet.network.TensorflowWrappedPredictor;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.ResourceLoader;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class TensorflowPredictorTest {

    public void bundleTest(String dataName, String modelName, String bundleName)
            throws Exception {
        List<Map<String, Object>> data = TestUtils.readData(dataName);
        JsonNode model = Json.parseStream(ResourceLoader.streamForFile(modelName));
        NetworkPredictor np = NetworkPredictor.createNetwork(model);
        InputStream is = ResourceLoader.streamForFile(bundleName);
        TensorflowWrappedPredictor tfwp = new TensorflowWrappedPredictor(model, is, 1);

        for (Map<String, Object> input : data) {
            // The raw predictions are converted with toProbabilities before the comparison, so
            // both sides are probabilities.
            double[] oneResult = NetworkPredictor.toProbabilities(np.predictions(input));
            double[] result = tfwp.predict(input);
            Assert.assertTrue(TestUtils.aboutEquals(oneResult, result, 0.00001));
        }
        // Closing comes last, because the wrapped predictor is used for every row until then.
        tfwp.close();
    }

    @Test
    public void irisTest() throws Exception {
        bundleTest("iris_data.json.gz", "iris_model.json.gz", "iris_model.smbundle.gz");
    }

    @Test
    public void titanicTest() throws Exception {
        bundleTest("titanic_data.json.gz", "titanic_model.json.gz", "titanic_model.smbundle.gz");
    }

    @Test
    public void titanicSearchTest() throws Exception {
        bundleTest("titanic_data.json.gz", "titanic_search_model.json.gz", "titanic_search_model.smbundle.gz");
    }
}
