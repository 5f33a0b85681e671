package org.belnetor.mimir.forest;

/** Path through a tree model, as needed by the tree shap shap value
 *  algorithm.
 */
public class Path {
    /** Copies data from src starting at index into the start of dest,
     *  then overwrites the first index entries of dest with the first
     *  index entries of src.
     */
    public static void doCopy(double[] src, double[] dest, int index) {
        // The second copy overwrites entries 0..index-1. Example: src [a,b,c,d] with index 1 gives
        // dest [a,c,d,...]; only src's first entry and its tail from index 1 survive.
        System.arraycopy(src, index, dest, 0, src.length - index);
        System.arraycopy(src, 0, dest, 0, index);
    }

    /** Create a new path, either from scratch (if parent == null, start
     *  of tree) or from a copy of the parent path, otherwise.
     */
    public static double[][] newPath(double[][] parent, int uniqueDepth) {
        double[][] result;
        if (parent == null) {
            // create new path
            int mincap = uniqueDepth + 2;
            // Example: uniqueDepth 3 gives mincap 5 and rows of 15 entries, a triangular size.
            // That covers the growth of the path as depth increases.
            result = new double[4][(mincap * (mincap + 1)) / 2];
        } else {
            // copy parent into new path
            result = new double[4][parent[0].length];
            // The copy offset is uniqueDepth + 1, which is the current path length, so the child's
            // slots start right after the parent's.
            int copyOffset = uniqueDepth + 1;
            for (int i = 0; i < 4; i++) {
                doCopy(parent[i], result[i], copyOffset);
            }
        }
        return result;
    }

    /** produces a sum across the path, and applies the result to the
     *  shap values for the associated leaf node, on the witness of the
     *  inputs that made it there.
     *
     *  The path arrays hold, for each node of the traversal, the feature
     *  split index, the zero and one fractions, and the path weights.
     */

    public static void pathSum(double[] objective,
                               double[][] phi, int uniqueDepth,
                               double[] feature_indices,
                               double[] zero_fractions,
                               double[] one_fractions,
                               double[] pweights) {
        int featureRowSize = uniqueDepth + 1;
        // Starts at 1 because slot 0 holds the root extension, which stands for no real feature.
        for (int i = 1; i < featureRowSize; i++) {
            double total = 0;
            double one_fraction = one_fractions[i];
            double zero_fraction = zero_fractions[i];
            double next_one = pweights[uniqueDepth];
            for (int j = uniqueDepth - 1; j >= 0; j--) {
                double ndbl = uniqueDepth - j;
                // This undoes pathExtend for feature i without changing pweights. With a zero
                // one_fraction, the recurrence divides by zero_fraction instead.
                if (one_fraction != 0) {
                    double tmp = (next_one * featureRowSize) /
                        ((j + 1.0) * one_fraction);
                    total += tmp;
                    next_one = pweights[j] - tmp * zero_fraction * (ndbl / featureRowSize);
                } else {
                    if (zero_fraction != 0) {
                        total += (pweights[j] / zero_fraction) / (ndbl / featureRowSize);
                    }
                }
            }
            int index = (int)feature_indices[i];
            int iend = phi[index].length;
            // The contribution is scaled by the one fraction minus the zero fraction, times the
            // leaf objective, for every output k.
            double scalef = (one_fraction - zero_fraction);
            for (int k = 0; k < iend; k++) {
                // phi[index] must be at least as long as the objective, or its trailing outputs
                // are never updated.
                phi[index][k] += total * scalef * objective[k];
            }
        }
    }

    /** Extend our decision path with zero_fraction, one_fraction,
     *  and feature_index.
     */
    public static void pathExtend(int feature_index,
                                  int uniqueDepth,
                                  double zero_fraction,
                                  double one_fraction,
                                  double[] feature_indices,
                                  double[] zero_fractions,
                                  double[] one_fractions,
                                  double[] pweights) {
        feature_indices[uniqueDepth] = feature_index;
        zero_fractions[uniqueDepth] = zero_fraction;
        one_fractions[uniqueDepth] = one_fraction;
        // The denominator is the new path length, uniqueDepth + 1. The weights are normalized by
        // that count.
        double denom = (uniqueDepth + 1.0);

        if (uniqueDepth == 0) {
            // no zero or one fractions beforehand to weight.
            pweights[uniqueDepth] = 1.0;
        } else {
            pweights[uniqueDepth] = 0.0;
        }

        // The loop runs from high to low so that pweights[i + 1] takes the old pweights[i] before
        // that entry is overwritten.
        for (int i = uniqueDepth -1; i >= 0; i--) {
            double temp = pweights[i];
            pweights[i + 1] += temp * one_fraction * (i + 1.0) / denom;
            pweights[i] = temp * zero_fraction * (uniqueDepth - i) / denom;
        }
    }

    /** If the path already splits on feature index, remove that entry
     *  and return the depth and fractions it had; otherwise return the
     *  path unchanged with fractions of 1.
     */
    public static double[] 
    maybeUnwind(int uniqueDepth, int index,
                double[] feature_indices,
                double[] zero_fractions,
                double[] one_fractions,
                double[] pweights) {
        double zero_fraction = 1.0;
        double one_fraction = 1.0;
        int i;

        int featureRowSize = uniqueDepth + 1;
        // Linear search. If the loop stops at featureRowSize, the feature has not been seen on
        // this path.
        for (i = 0; i <= uniqueDepth && feature_indices[i] != index; i++);
        if (i != featureRowSize) {
            zero_fraction = zero_fractions[i];
            one_fraction = one_fractions[i];
            double next_one = pweights[uniqueDepth];
            for (int j = (uniqueDepth - 1); j >= 0; j--) {
                double ndouble = uniqueDepth - j;
                double temp = pweights[j];
                if (one_fraction != 0) {
                    pweights[j] = (next_one * featureRowSize) /
                        ((j + 1.0) * one_fraction);
                    next_one = temp - pweights[j] * zero_fraction * ndouble / featureRowSize;
                } else {
                    // This assumes zero_fraction is nonzero whenever one_fraction is 0; otherwise
                    // it divides by zero.
                    pweights[j] = (temp * featureRowSize) /
                        (zero_fraction * ndouble);
                }
            }
            // Shifts the later entries left by one to close the gap. Slot uniqueDepth keeps stale
            // data, which the next pathExtend overwrites.
            for (int j = i; j < uniqueDepth; j++) {
                feature_indices[j] = feature_indices[j + 1];
                zero_fractions[j] = zero_fractions[j + 1];
                one_fractions[j] = one_fractions[j + 1];
            }
            uniqueDepth -= 1;
        }
        // The depth is returned as a double alongside the fractions and is truncated back to an
        // int by the caller.
        return new double[] { uniqueDepth, zero_fraction, one_fraction };
    }

    /** Traverse a node, get shap values for the children,
     * and merge them appropriately.
     */
    public static void shapForNode(double[] x, double[][] phi,
                                   ShapNode node, int uniqueDepth,
                                   double[][] parentPath,
                                   double zero_fraction, double one_fraction,
                                   int parent_feature_index) {
        if (node.isMultipredicate) {
            MultipredicateNode multi = (MultipredicateNode)node;
            // if all predicates hold, go straight on to the next node;
            // otherwise split at the first failing predicate into a
            // leaf with this node's objective and the next node.
            ShapNode next = multi._nextNode;
            int failIndex = (multi.getFirstUnsatisfied(x));
            if (failIndex < 0) {
                shapForNode(x, phi, next, uniqueDepth, parentPath,
                            zero_fraction, one_fraction, parent_feature_index);
            } else {
                // The leaf gets weight 0 and a zero fraction of 0, so only the input's one
                // fraction flows to it. The other child then gets a one fraction of 0.
                ShapNode leaf = new LeafNode(node.objective, 0);
                shapForNode(x, phi, leaf, uniqueDepth, parentPath,
                            0, one_fraction, failIndex);
                shapForNode(x, phi, next, uniqueDepth, parentPath,
                            zero_fraction, 0, failIndex);
            }
        } else {
            // The path is copied rather than shared, because sibling recursions must not see each
            // other's extensions.
            double[][] path = newPath(parentPath, uniqueDepth);

            pathExtend(parent_feature_index, uniqueDepth, zero_fraction,
                       one_fraction, path[0], path[1], path[2], path[3]);

            if (node.isLeaf) {
                pathSum(node.objective, phi, uniqueDepth, path[0],
                        path[1], path[2], path[3]);
            } else {
                int split_index = node.splitIndex;

                // we need to know how many examples flow to left/right
                ShapNode nextNode, otherNode;
                ShapNode missingLeaf = null;
                int nextIndex = node.nextIndex(x);
                // When the input is missing, the routing falls back to left and right as in case
                // 0, with missingLeaf taking the input's share.
                if (nextIndex == -1) {
                    missingLeaf = new LeafNode(node.objective, 0);
                }
                switch (nextIndex) {
                case -1: // fall through
                case 0:
                    nextNode = node.left;
                    otherNode = node.right;
                    break;
                case 1:
                    nextNode = node.right;
                    otherNode = node.left;
                    break;
                default:
                    throw new RuntimeException("Next index is " + nextIndex);
                }

                // these are how many fit the respective predicates.
                double nodeWeight = node.weight;
                double hotZero = 0; // chance input went to this child
                double coldZero = 0; // chance input went to other child
                // A zero-weight node leaves both fractions at 0, so neither child is visited
                // unless a one fraction flows there.
                if (nodeWeight > 0) {
                    hotZero = nextNode.weight / nodeWeight;
                    coldZero = otherNode.weight / nodeWeight;
                }

                // if we've already seen split_index, undo that.
                double[] unwoundPath = maybeUnwind(uniqueDepth, split_index,
                                                   path[0], path[1], path[2],
                                                   path[3]);
                int newUniqueDepth = (int)unwoundPath[0];
                double stored_zero_fraction = unwoundPath[1];
                double stored_one_fraction = unwoundPath[2];

                // The zero fractions are scaled by the share of training
                // examples going to each child; the one fraction only
                // follows the child the input goes to.
                newUniqueDepth = newUniqueDepth + 1;
                double nextStored = stored_zero_fraction * hotZero;
                double nextOther = stored_one_fraction;
                double nextCold = stored_zero_fraction * coldZero;
                double otherCold = 0;

                // if we lack input for x on this column, the input's
                // share goes to a leaf with this node's objective.
                if (missingLeaf != null) {
                    shapForNode(x, phi, missingLeaf, newUniqueDepth, path,
                                0, nextOther, split_index);
                    // The missing leaf took the input's share, so the chosen child only receives
                    // the training-weight share.
                    nextOther = 0;
                }

                //  We need the ||, since we might have the other branch
                // under a multipredicate.

                if (nextStored > 0 || nextOther > 0) {
                    shapForNode(x, phi, nextNode, newUniqueDepth, path,
                                nextStored, nextOther, split_index);
                }

                if (nextCold > 0 || otherCold > 0) {
                    shapForNode(x, phi, otherNode, newUniqueDepth, path,
                                nextCold, otherCold, split_index);
                }
            }
        }
    }
}
