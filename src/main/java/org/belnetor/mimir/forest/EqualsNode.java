/*
 * A predicate that sends the input to child 0 when its field value equals a stored double exactly,
 * and to child 1 otherwise. For "in" the stored value is the category index of the single listed
 * element, which may be null. For "=" it is the JSON value read as a number.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Test to see whether a field equals a given value. */
public class EqualsNode extends PredicateNode {
    public EqualsNode(JsonNode node, FieldCollection fields) {
        super(node, fields);
        String fieldID = node.get("field").asText();
        String op = node.get("op").asText();
        JsonNode predValue = node.get("value");
        if (op.equals("in")) {
            JsonNode element = predValue.get(0);
            if (element.isNull()) {
                value = fields.indexForValue(fieldID, null);
            } else {
                value = fields.indexForValue(fieldID, element.asText());
            }
        } else if (op.equals("=")) {
            value = predValue.asDouble();
        } else {
            throw new IllegalArgumentException("Illegal op: " + op);
        }
    }

    @Override
    public int nextIndex(double[] inputs) {
        // NaN never compares equal, so a missing input always goes to child 1.
        if (inputs[splitIndex] == value) {
            return 0;
        } else {
            return 1;
        }
    }

    private double value;
}
