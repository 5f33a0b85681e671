/*
 * Splits a numeric field at a threshold: values at or below it go to child 0, above it to child 1.
 * Missing values follow whichever side setMissing flagged.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Tests NumericField values vs. a threshold.
 */
public class NumericNode extends ShapNode {
    public NumericNode(JsonNode node, FieldCollection fields,
                       double[] objective) {
        super(node, fields, objective);
        // Uses the base ordering directly, which must already put the "<=" branch first.
        JsonNode[] children = super.getOrderedChildren(node);
        assert getOp(children[0]).startsWith("<=");
        assert getOp(children[1]).startsWith(">");
        setMissing(children[0], children[1]);
        threshold = getPredicateValue(children[0]).asDouble();
    }

    @Override
    public int nextIndex(double[] inputs) {
        double value = inputs[splitIndex];
        if (Double.isNaN(value)) {
            if (leftMissing) {
                return 0;
            }
            if (rightMissing) {
                return 1;
            }
            // When neither side takes missing values, -1 makes shapForNode follow the left child
            // and give the input's share to a leaf with this node's objective.
            return -1;
        }
        // With a threshold of 3.5, the value 3.5 gives 0 and 3.6 gives 1.
        if (value <= threshold) {
            return 0;
        }
        return 1;
    }
    public double threshold;
}
