package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.CategoricalField;
import org.belnetor.mimir.utils.fields.FieldCollection;

/** Test to see whether a categorical value is in a subset of its range.
 *  Only an "in" operation on the json node is accepted.
 */
public class InNode extends PredicateNode {
    public InNode(JsonNode node, FieldCollection fields) {
        super(node, fields);
        String fieldID = node.get("field").asText();
        String op = node.get("op").asText();
        JsonNode predValue = node.get("value");
        // Records whether null is listed, so that the index standing for a missing value can be
        // matched.
        _hasMissing = checkForNull(predValue);
        if (op.equals("in")) {
            _valueSet = makeBitSet((CategoricalField)fields.getField(fieldID),
                                   predValue);
        } else {
            throw new IllegalArgumentException("Illegal op: " + op);
        }
    }

    @Override
    public int nextIndex(double[] inputs) {
        double value = inputs[splitIndex];
        // NaN or -1 send the input down the missing path (-1), as in CategoricalNode.
        if (Double.isNaN(value) || value == -1) {
            return -1;
        }
        // an index one past the end of the set stands for a missing
        // value, which is in the set only if the predicate lists null
        else if ((int)value == _valueSet.length) {
            return _hasMissing ? 0 : 1;
        }
        if (_valueSet[(int)value]) {
            return 0;
        } else {
            return 1;
        }
    }

    private boolean _hasMissing;
    private boolean[] _valueSet;
}
