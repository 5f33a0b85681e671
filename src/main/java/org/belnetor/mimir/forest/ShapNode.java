package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.fields.CategoricalField;
import org.belnetor.mimir.utils.fields.Field;
import org.belnetor.mimir.utils.fields.FieldCollection;
import org.belnetor.mimir.utils.fields.NanableNumericField;

/**
 * Internal representation of a node in the tree.
 * Here to provide nextIndex(), getOrderedChildren() for subclasses,
 * plus a couple convenience classes.
 */
public class ShapNode {
    /** The index of the field this node splits on; -1 if unset */
    int splitIndex = -1;
    /** -missing ops seen in children */
    boolean leftMissing = false;
    boolean rightMissing = false;
    /** For leaves, corresponds to the predicted value;
     *  for interior nodes, the objective of the node itself */
    double[] objective = null;
    /** Expectation, equal to the predicted value of an unconstrained tree. */
    double[] expectation;
    /** Used to compute the expected value */
    double weight = Double.NaN;
    /** Pointers to children */
    ShapNode left = null;
    ShapNode right = null;
    /** is this a leaf node or not */
    boolean isLeaf = false;
    /** is this a /multipredicate/ node (not interior, but not a leaf) */
    boolean isMultipredicate = false;

    
    public ShapNode() { }

    /**
     * Constructor for interior nodes.
     * @param node  The tree node (I need the preds)
     * @param fields  The dataset's fields
     * @param objective  Objective value for this node
     */
    public ShapNode(JsonNode node, FieldCollection fields, double[] objective) {
        // splitIndex comes from the first predicate of the JSON's first child, and weight from
        // this node's "population".
        this();
        this.objective = objective;
        splitIndex = getSplitIndex(node, fields);
        weight = node.get("population").asDouble();
    }
    
    /**
     * Traverses the current node, following the appropriate branch.
     * For numeric nodes, this computes whether the left/right predicate
     * is true.
     * For categorical nodes, a bit array represents each side of the
     * tree; missing data goes in whichever side contains missing.
     * @return 0 for the left child, 1 for the right child,
     *   -1 if no branch applies
     */
    public int nextIndex(double[] inputData) {
        // Subclasses must override this. Routing depends on it.
        throw new UnsupportedOperationException();
    }

    public void setWeight (double wt)
    {
        if (Double.isNaN(wt)) {
            throw new IllegalArgumentException("weight cannot be NaN");
        }
        weight = wt;
    }
    
    public void setMissing(JsonNode leftNode, JsonNode rightNode) 
    {
        // A trailing "*" (for example "<=*") marks the side that receives missing values.
        if (getOp(leftNode).endsWith("*")) {
            leftMissing = true;
        }

        if (getOp(rightNode).endsWith("*")) {
            rightMissing = true;
        }
    }


    
    /**
     * Multipredicates may have more than two children,
     * or at least more than one grandchild.
     * So subclasses that need access to this information can rely on
     * the func to return a 2-elt array of JsonNodes.
     */
    public JsonNode[] getOrderedChildren(JsonNode node) 
    {
        return getChildren(node);
    }

    public ShapNode setSubtrees (ShapNode left, ShapNode right) 
    {
        this.left = left;
        this.right = right;
        return this;
    }
    
    public void setExpectation(double[] exp) {
        expectation = exp;
    }
    
    private static final JsonNode[] getChildren(JsonNode node) {
        JsonNode[] children = new JsonNode[2];
        // The JSON lists the false branch first. Swapping puts the true branch at index 0, the
        // left child.
        children[0] = node.get("children").get(1); // == True
        children[1] = node.get("children").get(0); // == False
        return children;
    }

    public static ShapNode createNode(JsonNode node, ShapNode parent, FieldCollection fields, int depth, double depthScale) {
        ShapNode tree = null;
        // Depth starts at 1 for a root and is scaled by depthScale, which only matters when there
        // is no "objective".
        double[] objective = getObjective(node, depth / depthScale);
        if (!node.has("children")) {
            // Leaves take their weight from "population", used later to weight expectations.
            tree = new LeafNode(objective, node.get("population").asDouble());
        } else {
            tree = makeNode(node, fields, objective);
            JsonNode[] ordered = tree.getOrderedChildren(node);
            tree.setSubtrees(createNode(ordered[0], tree, fields, depth+1, depthScale), 
                             createNode(ordered[1], tree, fields, depth+1, depthScale));
        }
        // A node with several predicates wraps the subtree built above. At a root there is no
        // parent, so {0.0} serves as the parent objective.
        if (node.get("predicates").size() > 1) {
            double[] parentObjective;
            if (parent == null) {
                parentObjective = new double[] { 0.0 };
            } else {
                parentObjective = parent.objective;
            }
            return new MultipredicateNode(node, fields, parentObjective, tree);
        } else {
            return tree;
        }
    }

      /**
       * Return the appropriate subclass instance;
       * chose based on the predicate's field/value.
       */
    public static ShapNode makeNode(JsonNode node, FieldCollection fields, double[] objective) {
        final JsonNode[] children = getChildren(node);
        // Both children must test the same field, although asserts only run when enabled.
        assert ShapNode.getField(children[0]).equals(ShapNode.getField(children[1]));
        final Field field = fields.getField(ShapNode.getField(children[0]));
        final JsonNode leftValueNode = getPredicateValue(children[0]);
        final JsonNode rightValueNode = getPredicateValue(children[1]);
        if (field instanceof CategoricalField) {
            assert leftValueNode.isArray() && rightValueNode.isArray();
            assert leftValueNode.size() > 0 && rightValueNode.size() > 0;
            // Uses CategoricalNode only if one side has a single value and the two sides cover
            // every category. A JSON null adds the text "null" to the set. Example: categories
            // {a,b,c} with left [a] and right [b,c] give a CategoricalNode, while [a] and [b] give
            // a SetNode.
            if (leftValueNode.size() == 1 || rightValueNode.size() == 1) {
                Set<String> valueSet = new HashSet<>();
                for (int i=0; i < leftValueNode.size(); i++) {
                    valueSet.add(leftValueNode.get(i).asText());
                }
                for (int i=0; i < rightValueNode.size(); i++) {
                    valueSet.add(rightValueNode.get(i).asText());
                }
                if (valueSet.size() == ((CategoricalField)field).getValues().length) {
                    return new CategoricalNode(node, fields, objective);
                } else {
                    return new SetNode(node, fields, objective);
                }
            } else {
                return new SetNode(node, fields, objective);
            }
        } else if (field instanceof NanableNumericField) {
            // both isArray()==False, and either both asDouble()==Double,
            // or both asDouble==missing_numeric_values
            if (leftValueNode.isNumber()) {
                assert (leftValueNode.asDouble() == rightValueNode.asDouble());
            } else {
                assert (leftValueNode.isNull() && rightValueNode.isNull());
            }
            final String operator = ShapNode.getOp(children[0]);
            // Only "="/"!=" against null becomes a MissingNode. Every other numeric split,
            // including "*" ops, is a NumericNode.
            if (EQUALITY_OPS.contains(operator) && leftValueNode.isNull()) {
                return new MissingNode(node, fields, objective);
            } else {
                return new NumericNode(node, fields, objective);
            }
        } else {
            // Any field that is neither categorical nor nanable numeric is rejected.
            throw new IllegalArgumentException(field.getClass().getName());
        }

    }

    protected static String getOp(JsonNode node) {
        return node.get("predicates").get(0).get("op").asText();
    }

    protected static String getField(JsonNode node) {
        return node.get("predicates").get(0).get("field").asText();
    }

    protected static JsonNode getPredicateValue(JsonNode node) {
        return node.get("predicates").get(0).get("value");
    }
    
    protected static JsonNode getFirstPredicate(JsonNode node) {
        return node.get("children").get(0).get("predicates").get(0);
    }

    protected static double[] getObjective(JsonNode node, double depth) {
        if (node.has("objective")) {
            JsonNode objectiveNode = node.get("objective");
            if (objectiveNode.isNumber()) {
                return new double[] {objectiveNode.asDouble()};
            } else {
                return Json.get1DArray(objectiveNode);
            }
        } else { 
            // Anomaly trees store no objective, so the scaled depth becomes the objective.
            return new double[] {depth};
        }
    }

    /**
     * Takes a JsonNode and converts to a bit array.
     * @param jsonArray  A JSON array of String values;
     *   May include the null-value.
     */
    protected static boolean [] makeBitSet(CategoricalField field, JsonNode jsonArray) {
        // The array is indexed by category position. Nulls set no bit and are reported by
        // checkForNull instead.
        boolean[] bits = new boolean[field.getValues().length];
        for (int i=0; i<jsonArray.size(); i++) {
            if (! jsonArray.get(i).isNull()) {
                bits[field.indexForValue(jsonArray.get(i).asText())] = true;
            }
        }
        return bits;
    }
    
    protected static boolean checkForNull(JsonNode jsonArray)
    {
        for (int i=0; i<jsonArray.size(); i++) {
            if (jsonArray.get(i).isNull()) {
                return true;
            }
        }
        return false;
    }
    
    protected static int getSplitIndex(JsonNode node, FieldCollection fields) {
        // Reads the first predicate of the JSON's first child, which is the false branch.
        final JsonNode predNode = getFirstPredicate(node);
        final String fieldName = predNode.get("field").asText();
        return fields.getIndex(fieldName);
    }

    
    // Preload these op sets for efficiency
    protected static final Set<String> EQUALITY_OPS = new HashSet<String>();
    static {
        for (String op : new String[]{"=", "!="}) {
            EQUALITY_OPS.add(op);
        }
    }
    
    protected static final Set<String> INEQUALITY_OPS = new HashSet<String>();
    static {
        for (String op : new String[]{"<=", ">", "<=*", ">*"}) {
            INEQUALITY_OPS.add(op);
        }
    }
}
