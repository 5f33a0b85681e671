/*
 * Turns a numeric input row into a fixed-length feature vector using groups of decision trees.
 * createEmbedding parses the JSON into node lists, and the constructor sizes the output. embed
 * sends the row down every tree and averages the leaf vectors of each group into that group's
 * slice of the result. A Node holds either a split (feature index, threshold, two children) or a
 * leaf vector.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belnetor.mimir.utils.Json;

public class Embedding implements Serializable {

    /**
     * One array per group; each element is a tree root.
     */
    private final Node[][] _nodes;

    private final int _nclasses;
    private final int _outputSize;

    /**
     * Each group entry is [header, trees]. The header's first value is the class count, which is
     * added to every split index in that group's trees. A JSON null yields no embedding.
     */
    public static Embedding createEmbedding(JsonNode json) {
        if (json.isNull()) {
            return null;
        }

        List<List<Node>> trees = new ArrayList<List<Node>>();

        for (int t = 0; t < json.size(); t++) {
            List<Node> tree = new ArrayList<Node>();

            JsonNode treeRepr = json.get(t);

            JsonNode header = treeRepr.get(0);
            JsonNode nodes = treeRepr.get(1);

            int classCount = header.get(0).asInt();

            for (int n = 0; n < nodes.size(); n++) {
                JsonNode node = nodes.get(n);
                tree.add(_listToNode(node, classCount));
            }

            trees.add(tree);
        }

        return new Embedding(trees);
    }

    public Embedding(List<List<Node>> trees) {
        _nodes = new Node[trees.size()][];
        for (int t = 0; t < trees.size(); t++) {
            _nodes[t] = new Node[trees.get(t).size()];
            for (int n = 0; n < _nodes[t].length; n++) {
                _nodes[t][n] = trees.get(t).get(n);
            }
        }

        // Walk down to a leaf of the first tree to find the number of classes.
        Node root = _nodes[0][0];
        while (root._left != null) {
            root = root._left;
        }
        // All leaves are taken to carry the same number of values. Example: 4 groups whose leaves
        // hold 3 values give an output of length 12.
        _nclasses = root._coordinates.length;
        _outputSize = trees.size() * _nclasses;
    }

    /**
     * Example: with 3 classes, group 1 fills out[3..5] with the mean of its trees' leaf vectors.
     * Group slices never overlap.
     */
    public double[] embed(double[] x) {
        double[] out = new double[_outputSize];

        for (int t = 0; t < _nodes.length; t++) {
            int offset = t * _nclasses;
            Node[] nodes = _nodes[t];
            for (int n = 0; n < nodes.length; n++) {
                Node node = nodes[n];
                double[] coords = predict(node, x);
                for (int c = 0; c < coords.length; c++) {
                    out[offset + c] += coords[c];
                }
            }
            for (int c = offset; c < offset + _nclasses; c++) {
                out[c] /= (double) nodes.length;
            }
        }

        return out;
    }

    /**
     * A list whose last element is null is a leaf, and its first element holds the vector. Any
     * other list is read as [index, threshold, left, right], and both children are built
     * recursively.
     */
    private static Node _listToNode(JsonNode json, int offset) {
        if (json.get(json.size() - 1).isNull()) {
            return new Node(Json.get1DArray(json.get(0)));
        } else {
            int i = json.get(0).asInt();
            double m = json.get(1).asDouble();
            Node l = _listToNode(json.get(2), offset);
            Node r = _listToNode(json.get(3), offset);
            return new Node(i + offset, m, l, r);
        }
    }

    /**
     * Values below the threshold go left. Equal, greater or NaN values go right, since any
     * comparison with NaN is false.
     */
    private static double[] predict(Node node, double[] row) {
        while (node._coordinates == null) {
            if (row[node._splitIndex] < node._splitValue) {
                node = node._left;
            } else {
                node = node._right;
            }
        }

        return node._coordinates;
    }

    /**
     * A leaf is marked by a non-null _coordinates; split nodes have null _coordinates.
     */
    public static class Node implements Serializable {

        private final int _splitIndex;
        private final double _splitValue;
        private final Node _left;
        private final Node _right;
        private final double[] _coordinates;

        public Node(int i, double m, Node l, Node r) {
            _splitIndex = i;
            _splitValue = m;
            _left = l;
            _right = r;
            _coordinates = null;
        }

        public Node(double[] coords) {
            _coordinates = coords;
            _right = null;
            _left = null;
            _splitIndex = -1;
            _splitValue = Double.NaN;
        }

        private static final long serialVersionUID = 1L;
    }

    private static final long serialVersionUID = 1L;
}
