/*
 * A predicate for "= null" that reports child 0 when the field's input is NaN and child 1
 * otherwise.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Test to see whether a variable is missing (null)
 */
public class NullNode extends PredicateNode {
    public NullNode(JsonNode node, FieldCollection fields) {
        super(node, fields);
        // These checks run only with assertions enabled.
        assert node.get("op").asText().equals("=");
        assert node.get("value").isNull();
    }

    @Override
    public int nextIndex(double[] inputs) {
        if (Double.isNaN(inputs[splitIndex])) {
            return 0;
        } else {
            return 1;
        }
    }
}
