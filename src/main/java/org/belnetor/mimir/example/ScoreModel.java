package org.belnetor.mimir.example;

import java.util.Arrays;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.utils.Json;

/**
 * Scores a model JSON (a deepnet, an anomaly detector or a tree ensemble) on one input, a JSON
 * object from field name or id to value, and prints the model's outputs.
 *
 * <pre>ScoreModel model.json input.json</pre>
 */
public class ScoreModel {

    public static void main(String[] args) {
        // args[0] is the model file and args[1] the input; Json.readObject also takes ".gz" names.
        Predictor predictor = Predictor.predictorFromJson(Json.readObject(args[0]));
        Map<String, Object> input = Json.getMap(Json.readObject(args[1]));
        System.out.println(Arrays.toString(predictor.predict(input)));
    }
}
