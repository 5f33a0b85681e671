package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Test to see whether input equals a single category (index)
 *  of a field.
 */
public class CategoricalNode extends ShapNode {
    public double categoryIndex;

    public CategoricalNode(JsonNode node, FieldCollection fields,
                           double[] objective) {
        super(node, fields, objective);
        // After reordering, child 0 tests a single category and child 1 holds the list.
        JsonNode[] children = getOrderedChildren(node);
        setMissing(children[0], children[1]);
        String fieldID = getField(children[0]);
        JsonNode predValue = getPredicateValue(children[0]).get(0);
        // A JSON null predicate is looked up as the null value, so the missing category can be the
        // one that is tested.
        if (predValue.isNull()) {
            categoryIndex = fields.indexForValue(fieldID, null);
        } else {
            categoryIndex = fields.indexForValue(fieldID, predValue.asText());
        }
    }

    @Override
    public JsonNode[] getOrderedChildren(JsonNode node) {
        JsonNode[] children = super.getOrderedChildren(node);
        // ensure that the first child is the one testing a single
        // category, and the second the one with the list.
        if (getPredicateValue(children[0]).size() > 1) {
            // [list] in the first child
            assert getPredicateValue(children[1]).size() == 1;
            JsonNode tmp = children[0];
            children[0] = children[1];
            children[1] = tmp;
        } else {
            assert getPredicateValue(children[0]).size() == 1;
        }

        return children;
    }

    @Override
    public int nextIndex(double[] inputs) {
        double value = inputs[splitIndex];
        // Both NaN and -1 mean the input has no usable category, so the node returns -1 and the
        // caller treats the input as missing.
        if (Double.isNaN(value) || value == -1) {
            return -1;
        }
        // categoryIndex is a double, so the truncated input is compared after widening it back to
        // a double.
        if ((int)value == categoryIndex) {
            return 0;
        }
        return 1;
    }
}
