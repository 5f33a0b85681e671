package org.belnetor.mimir.forest;

/** Branch that isn't a prediction split, rather just an objective.
 */
public class LeafNode extends ShapNode {
    /**
     * Leaves have no predicate, so splitIndex and children are never set here.
     */
    public LeafNode(double[] objective, double weight) {
        // the input objective array is shared, not copied.
        isLeaf = true;
        this.objective = objective;
        this.weight = weight;
    }
}
