package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.CategoricalField;
import org.belnetor.mimir.utils.fields.FieldCollection;

/**
 * A convenience class for nodes splitting on a categorical field, with more than one value 
 * in each leaf.
 *@formatter:off
 * "predicates": [
 *     {
 *       "op": "=",
 *       "field": "000018",
 *       "value": [
 *         "[\"url\", \"radio\"]",
 *         "[\"loc\", \"dc\"]"
 *       ]
 *     }
 *   ],
 * 
 *@formatter:on
 */
public class SetNode extends ShapNode {

    /** true if the given index is in the left child */
    public boolean[] _leftSet;
    /** true if the given index is in the right child */
    public boolean[] _rightSet;

    /**
     * The model's "=" child lands in children[0], so _leftSet and leftMissing describe the true
     * side. A JSON null in a value array sets no bit; it only marks that side as taking missing
     * values.
     */
    public SetNode(JsonNode node, FieldCollection fields, double[] objective) {
        super(node, fields, objective);
        JsonNode[] children = super.getOrderedChildren(node);
        CategoricalField field = (CategoricalField) fields.getField(getField(children[0]));
        JsonNode leftValue = getPredicateValue(children[0]);
        JsonNode rightValue = getPredicateValue(children[1]);
        _leftSet = makeBitSet(field, leftValue);
        _rightSet = makeBitSet(field, rightValue);
        leftMissing = checkForNull(leftValue);
        rightMissing = checkForNull(rightValue);
    }

    @Override 
    public int nextIndex(double[] inputData) {
        double value = inputData[splitIndex];
        // NaN and -1 both count as missing input, and neither side is chosen.
        if (Double.isNaN(value) || value == -1) {
            return -1;
        } else {
            final int intval = (int) value;
            // An index equal to the number of categories is the missing slot, one past the last
            // category. It follows whichever side holds null, left first, and gives -1 if neither
            // does.
            if (intval == _leftSet.length) {
                // special case, the last one
                if (leftMissing) {
                    return 0;
                } else {
                    if (rightMissing) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            } else {
                // Left is tested first, so a category in both sets goes left.
                if (_leftSet[intval]) {
                    return 0;
                } else {
                    return _rightSet[intval] ? 1 : -1;
                }
            }
        } 
    }

}
