/*
 * Stand-in for the maker's LocalAnomaly binding, which cannot be had. ShapForestTest uses it to
 * cross-check anomaly scores: it computes each score on its own from the model JSON, walking
 * every tree on the input, averaging the depths and normalising them as the model says.
 */
package org.belnetor.binding;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class LocalAnomaly {

    private final JSONArray _trees;
    private final Map<String, String> _names = new HashMap<>();
    private final double _depthScale;

    /**
     * @param model the anomaly detector, either the "object" stanza or the full response
     */
    public LocalAnomaly(JSONObject model) {
        JSONObject root = model.containsKey("object") ? (JSONObject) model.get("object") : model;
        JSONObject inner = (JSONObject) root.get("model");
        _trees = (JSONArray) inner.get("trees");

        Object fields = root.containsKey("fields") ? root.get("fields") : inner.get("fields");
        if (fields instanceof JSONArray) {
            for (Object field : (JSONArray) fields) {
                JSONObject f = (JSONObject) field;
                _names.put((String) f.get("id"), (String) f.get("name"));
            }
        } else {
            for (Object id : ((JSONObject) fields).keySet()) {
                _names.put((String) id, (String) ((JSONObject) ((JSONObject) fields).get(id)).get("name"));
            }
        }

        // The expected path length of a sample of n points: 2 H(n - 1) - 2 (n - 1) / n, with
        // H(i) = ln(i) + Euler's constant; a smaller "mean_depth" in the model takes precedence.
        double n = ((Number) root.get("sample_size")).doubleValue();
        double scale = 2 * (Math.log(n - 1) + 0.5772156649) - 2 * (n - 1) / n;
        if (inner.containsKey("mean_depth")) {
            scale = Math.min(scale, ((Number) inner.get("mean_depth")).doubleValue());
        }
        _depthScale = scale;
    }

    /**
     * @param input field names to values (Double, String, or null when missing)
     * @return 2 to the power of minus the mean depth over the trees, in units of the scale
     */
    public double score(JSONObject input) {
        double total = 0;
        for (Object tree : _trees) {
            total += depth((JSONObject) ((JSONObject) tree).get("root"), input);
        }
        return Math.pow(2, -(total / _trees.size()) / _depthScale);
    }

    /**
     * The root counts 1; the walk goes down to the first child whose predicates all hold, and
     * stops where no child's do.
     */
    private int depth(JSONObject node, JSONObject input) {
        int depth = 1;
        JSONObject current = node;
        while (current.containsKey("children")) {
            JSONObject next = null;
            for (Object child : (JSONArray) current.get("children")) {
                if (holds((JSONArray) ((JSONObject) child).get("predicates"), input)) {
                    next = (JSONObject) child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            current = next;
            depth++;
        }
        return depth;
    }

    private boolean holds(JSONArray predicates, JSONObject input) {
        for (Object predicate : predicates) {
            // A bare true (the root's predicate) always holds
            if (!Boolean.TRUE.equals(predicate) && !holds((JSONObject) predicate, input)) {
                return false;
            }
        }
        return true;
    }

    private boolean holds(JSONObject predicate, JSONObject input) {
        String op = (String) predicate.get("op");
        Object expected = predicate.get("value");
        Object value = input.get(_names.get((String) predicate.get("field")));
        boolean missingMatches = op.endsWith("*");
        op = missingMatches ? op.substring(0, op.length() - 1) : op;

        if (expected instanceof JSONArray) {
            // A category list, where a null entry stands for the missing value
            return ((JSONArray) expected).contains(value);
        }
        if (op.equals("=") || op.equals("!=")) {
            boolean equal = (expected == null) ? value == null
                    : value != null && ((Number) value).doubleValue() == ((Number) expected).doubleValue();
            return op.equals("=") == equal;
        }
        if (value == null) {
            return missingMatches;
        }
        double x = ((Number) value).doubleValue();
        double threshold = ((Number) expected).doubleValue();
        switch (op) {
        case "<=":
            return x <= threshold;
        case "<":
            return x < threshold;
        case ">":
            return x > threshold;
        case ">=":
            return x >= threshold;
        default:
            throw new IllegalArgumentException("Unknown op " + op);
        }
    }
}
