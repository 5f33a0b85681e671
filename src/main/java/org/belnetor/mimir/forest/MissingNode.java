/*
 * Splits on whether a field is missing. Child 0 is made the "= null" branch and child 1 the "!=
 * null" branch, and nextIndex sends NaN inputs to 0 and all others to 1. The structural checks are
 * asserts, so they run only when assertions are enabled.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Node for a branch explicitly checking for missing data.
 */
public class MissingNode extends ShapNode {
    public MissingNode(JsonNode node, FieldCollection fields,
                       double[] objective) {
        super(node, fields, objective);
        JsonNode[] children = getOrderedChildren(node);
        assert getOp(children[0]).equals("=");
        assert getOp(children[1]).equals("!=");
        assert getPredicateValue(children[0]).isNull();
        assert getPredicateValue(children[1]).isNull();
    }

    @Override
    public JsonNode[] getOrderedChildren(JsonNode node) {
        JsonNode[] children = super.getOrderedChildren(node);
        // ensure that 0 is the "=" case, 1 is the "!="
        if (getOp(children[0]).equals("!=")) {
            JsonNode tmp = children[0];
            children[0] = children[1];
            children[1] = tmp;
        }
        return children;
    }

    @Override
    public int nextIndex(double[] inputs) {
        // This never returns -1, so shapForNode never creates a missing leaf for this node.
        if (Double.isNaN(inputs[splitIndex])) {
            return 0;
        } else {
            return 1;
        }
    }
}
