package org.belnetor.mimir.forest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.Predictor;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.fields.FieldCollection;

/**
 *  A tree ensemble scorer with Shapley explanations.
 *  
 *  This is a predictor optimized for ensembles of trees, including
 *  anomaly detector models, whose output is the anomaly score.
 */
public class ShapForest implements Predictor {
    
    /**
     *  Constructor from a JSON model.
     *  
     * @param model The model, either just the "object" stanza, or the
     *  full REST API response.
     */
    public ShapForest(JsonNode model) {
        JsonNode root;
        if (model.has("object") && model.get("object").has("model")) {
            root = model.get("object");
        } else if (model.has("model")) {
            root = model;
        } else { 
            throw new IllegalArgumentException("Bad JSON");
        }
        _resourceId = Predictor.createResourceId(root);
        _fields = FieldCollection.makeShapForestCollection(root);
        JsonNode trees = root.get("model").get("trees"); // JSON array
        
        /* For anomaly detectors, convert the anomaly score into something
         * in the range (0,1).
         * The mean depth should be in the model info;
         * if not, compute it from the default training set size.
         */
        double depthScale = 1.0;
        // Only the first tree's root is checked. A forest without "objective" is treated as an
        // anomaly model as a whole.
        if (trees.get(0).get("root").has("objective")) {
            _isAnomalyModel = false;
        } else {
            _isAnomalyModel = true;
            // getObjective divides depth by this value, so anomaly leaves hold path length over
            // mean depth.
            depthScale = findMeanDepth(root);
        }
        
        _trees = new ShapNode[trees.size()];
        int maxDepth = -1;
        for (int n = 0; n < trees.size(); n++) {
            JsonNode treeRoot = trees.get(n).get("root");
            ShapNode node = ShapNode.createNode(treeRoot, null, _fields, 1, depthScale);
            _trees[n] = node;
            // computeExpectation also fills every node's expectation. The deepest tree sets the
            // size of the shared start path.
            int depth = computeExpectation(node, 0);
            if (depth > maxDepth) {
                maxDepth = depth;
            }
        }
        // Assumes every tree yields objectives of the same length as the first.
        _nOutputs = _trees[0].expectation.length;
        _startPath = Path.newPath(null, maxDepth);
    }
    
    @Override
    public String getResourceId() {
        return _resourceId;
    }
    
    public FieldCollection getFields() {
        return _fields;
    }
    
    /**
     * Return the model prediction averaged over all trees;
     * for anomaly detectors, the first value is the anomaly score.
     * The array will have one value per output.
     */
    @Override
    public double[] predict(double[] inputData) {
        double[] results = new double[_nOutputs];
        for (ShapNode tree : _trees) {
            double[] value = nodePredict(tree, inputData);
            Vectors.addInPlace(results, value);
        }
        Vectors.divideInPlace(results, _trees.length);
        if (_isAnomalyModel) {
            // Turns mean normalized depth d into 2^-d. For example, d=1 gives 0.5 and d=0 gives 1,
            // so shorter paths score higher.
            results[0] = Math.pow(2, -results[0]);
        }
        return results;
    }
    
    @Override
    public double[] predict(Map<String, Object> inputMap) {
        double[] inputData = _fields.toDoubles(inputMap);
        return predict(inputData);
    }
    
    @Override
    public double[] predict(List<Object> inputList) {
        double[] inputData = _fields.toDoubles(inputList);
        return predict(inputData);
    }
    
    /**
     * Computes Shapley explanations for the given instance.
     * The first value in the sequence is the prediction/score,
     * subsequent values are [String, Double] pairs for the individual fields,
     * in descending (absolute) order by value.
     * 
     * @param inputMap An instance, same format as predict().
     * @return A list of one list per output, containing the prediction
     *   and Shapley explanation for each output.
     */
    public List<List<Object>> explain(Map<String, Object> inputMap) {
        final double[] inputData = _fields.toDoubles(inputMap);
        final double[][] shapValues
                = new double[inputData.length+1][_nOutputs]; // last one is the prior/base value
        for (ShapNode tree : _trees) {
            shapForTree(tree, inputData, shapValues);
        }
        // Rows are summed over trees and then averaged once, which keeps them additive like
        // predict().
        Matrices.divideInPlace(shapValues, _trees.length);
        return formatShapValues(shapValues);
    }
    
    private double[] nodePredict(ShapNode root, double[] inputData) {
        int index = 0;
        ShapNode node = root;
        // Stops at a leaf or when no branch applies (-1). In the latter case the interior node's
        // own objective is returned.
        while (! node.isLeaf && index >= 0) {
            index = node.nextIndex(inputData);
            if (index == 0) {
                node = node.left;
            } else if (index == 1){
                node = node.right;
            }
        }
        return node.objective;
    }

    private void shapForTree(ShapNode tree, double[] inputData, double[][] shapValues) {
        // the last element in shapValues is the expectation/prior
        int bias = shapValues.length-1;
        for (int i = 0; i < shapValues[bias].length; i++) {
            shapValues[bias][i] += tree.expectation[i];
        }
        Path.shapForNode(inputData, shapValues, tree, 0, _startPath, 1.0, 1.0, -1);
    }

    private double shapleySum(List<ShapleyValue> shapValues, double bias) {
        double sum = bias;
        for (ShapleyValue v : shapValues) {
            sum += v.getValue();
        }
        return sum;
    }

    /** 
     * Converts the path-length score and the Shapley values to the
     * anomaly score scale 2^-x, keeping the values additive.
     * The anomaly score goes first, followed by the values in the
     * given order.
     */
    private List<Object> anomalize(List<ShapleyValue> shapValues, double bias) {
        List<Object> anomalyShap = new ArrayList<>();
        // The score is 2^-(bias + sum of values), which matches predict() for the anomaly output.
        anomalyShap.add(Math.pow(2, -shapleySum(shapValues, bias)));
        // The deltas telescope, so 2^-bias plus all deltas equals the score. Each delta depends on
        // the fields before it, so list order changes them. Example: bias 1 and value -1 give
        // delta 2^0 - 2^-1 = 0.5, and 0.5 + 0.5 = 1.0.
        double prevScore = bias;
        for (ShapleyValue x : shapValues) {
            double newScore = prevScore + x.getValue();
            double delta = (Math.pow(2, -newScore) - Math.pow(2, -prevScore));
            anomalyShap.add(new ShapleyValue(x.getField(), delta));
            prevScore = newScore;
        }
        return anomalyShap;
    }

    private List<List<Object>> formatShapValues(final double[][] shapValues) {
        List<List<Object>> output = new ArrayList<>();
        for (int z=0; z<_nOutputs; z++) { // the output for each class/category
            Map<String,Double> sums = new HashMap<>();
            // Several columns can map to one field id, so their values are summed. HashMap order
            // leaves equal-magnitude ties unordered.
            for (int f=0; f<shapValues.length-1; f++) { // the feature scores
                String id = _fields.getId(f);
                sums.put(id, shapValues[f][z]+sums.getOrDefault(id, 0.0));
            }
            List<ShapleyValue> shapleyList = new ArrayList<>();
            for (String id : sums.keySet()) {
                shapleyList.add(new ShapleyValue(id, sums.get(id)));
            }
            // Must run before anomalize, because its deltas depend on order.
            Collections.sort(shapleyList); // descending absolute value
            double bias = shapValues[shapValues.length-1][z]; 
            List<Object> explanation;
            if (_isAnomalyModel) {
                explanation = anomalize(shapleyList, bias);
            } else {
                explanation = new ArrayList<>();
                explanation.add(shapleySum(shapleyList, bias));
                explanation.addAll(shapleyList);
            }
            output.add(explanation);
        }
        return output;
    }
    
    /**
     * Computes the depth to convert from path length to anomaly score.
     * c(n) = 2*H(n-1) - (2*(n-1)/n),   H(i) = ln(i)+0.5772156649
     */
    private static double findMeanDepth(JsonNode model) {
        // Takes the smaller of the stored "mean_depth" and the formula. Without "mean_depth",
        // infinity makes the formula win. Example: sample_size 256 gives 2*(ln 255 + 0.5772 -
        // 255/256), about 10.24.
        int trainingSize = model.get("sample_size").asInt();
        double meanPathLen = Double.POSITIVE_INFINITY;
        if (model.get("model").has("mean_depth")) {
            meanPathLen = model.get("model").get("mean_depth").asDouble();
        }
        double logN = Math.log(trainingSize - 1);
        double defaultLen = 2*(logN + DEPTH_FACTOR - (trainingSize - 1.0) / trainingSize);
        return Math.min(meanPathLen, defaultLen);
    }

    
  /**
   * Recursively compute the expectation for each node.
   * Returns the depth of the subtree below the node.
   */
    private static int computeExpectation(ShapNode node, int depth) {
      // A leaf shares its objective array as its expectation, not a copy.
      int childDepth = 0;
      if (node.isLeaf) {
          node.expectation = node.objective;
          return 0;
      } else if (node.isMultipredicate) {
          childDepth = computeExpectation(node.left, depth+1);
          // A multipredicate node has only the left subtree, so it inherits that subtree's
          // expectation.
          node.expectation = node.left.expectation;
      } else {
          int leftDepth = computeExpectation(node.left, depth+1);
          int rightDepth = computeExpectation(node.right, depth+1);
          childDepth = leftDepth > rightDepth? leftDepth: rightDepth;
  
          double nLeft = node.left.weight;
          double nRight = node.right.weight;
          double[] expLeft = node.left.expectation; 
          double[] expRight = node.right.expectation; 
          // With two zero populations, the children are weighted equally instead.
          if (nLeft == 0.0 && nRight == 0.0) {
            // Sometimes both are zero; just punt that case now
            nLeft = nRight = 0.5;
          }
          node.expectation = Vectors.add(expLeft, expRight, nLeft, nRight);
      }
      // Leaves count 0, so a node whose children are both leaves returns 1.
      return childDepth+1;
    }
    
    private static double DEPTH_FACTOR = 0.5772156649; // Euler-Mascheroni constant
  
    private String _resourceId;
    private FieldCollection _fields;
    private ShapNode[] _trees; // forest
    private double[][] _startPath;
    private int _nOutputs;
    private boolean _isAnomalyModel;
    private static final long serialVersionUID = 1L;
}
