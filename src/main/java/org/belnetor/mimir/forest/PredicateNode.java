/*
 * Base class for the single predicates inside a MultipredicateNode. The constructor turns the
 * field id into splitIndex, the input column that nextIndex reads. makeNode picks the subclass
 * from the op and the value.
 */
package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** ShapNode with a predicate attached.
 */
public class PredicateNode extends ShapNode {
    public PredicateNode(JsonNode node, FieldCollection fields) {
        _fieldId = node.get("field").asText();
        splitIndex = fields.getIndex(_fieldId);
    }

    /** Build a predicate node from its json description.
     */
    public static PredicateNode makeNode(JsonNode predicateNode,
                                         FieldCollection fields) {
        PredicateNode node;
        String op = predicateNode.get("op").asText();
        JsonNode predValue = predicateNode.get("value");
        // A one-element "in" list compares against a single category index through EqualsNode, and
        // a longer list needs the set test in InNode.
        if (op.equals("in")) {
            // Check to see if we know which one.
            assert predValue.isArray();
            if (predValue.size() == 1) {
                node = new EqualsNode(predicateNode, fields);
            } else {
                node = new InNode(predicateNode, fields);
            }
        } else if (op.equals("=")) {
            // "=" with a null value tests for a missing input, and any other "=" value is a
            // numeric equality.
            if (predValue.isNull()) {
                node = new NullNode(predicateNode, fields);
            } else {
                node = new EqualsNode(predicateNode, fields);
            }
        } else {
            // Every other op, such as "<=", is rejected.
            throw new IllegalArgumentException("Illegal op: " + op);
        }
        return node;
    }

    private String _fieldId;
}
