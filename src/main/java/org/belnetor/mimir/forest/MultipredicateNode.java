package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.utils.fields.FieldCollection;

/** Compound node with multiple predicates at one tree node.
 */
public class MultipredicateNode extends ShapNode {
    public MultipredicateNode(JsonNode node, FieldCollection fields,
                              double[] objective, ShapNode nextNode) {
        isMultipredicate = true;
        this.objective = objective;
        this.weight = node.get("population").asDouble();
        JsonNode children = node.get("predicates");
        // Predicate 0 of the JSON list is skipped, so the array holds size - 1 entries.
        _predicates = new PredicateNode[children.size() - 1];
        // The next node is stored both as left and in _nextNode, and shapForNode follows
        // _nextNode.
        left = nextNode;
        _nextNode = left;
        for (int i = 1; i < children.size(); i++) {
            _predicates[i-1] = PredicateNode.makeNode(children.get(i), fields);
        }
    }

    /** Return the split index of the first predicate that is not true, or
     *  -1 if they are all true.
     */
    public int getFirstUnsatisfied(double[] inputs) {
        for (int i = 0; i < _predicates.length; i++) {
            // Any result above 0 counts as failing. A -1 (missing) result from a predicate counts
            // as satisfied.
            if (_predicates[i].nextIndex(inputs) > 0) {
                return _predicates[i].splitIndex;
            }
        }
        return -1;
    }

    @Override
    public int nextIndex(double[] inputs) {
        if (getFirstUnsatisfied(inputs) < 0) {
            return 0;
        }
        // A failing predicate is reported as -1 rather than 1, since this node has no right
        // branch.
        return -1;
    }

    ShapNode[] _predicates;
    ShapNode _nextNode;
}
