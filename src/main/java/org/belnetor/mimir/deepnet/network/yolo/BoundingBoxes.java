package org.belnetor.mimir.deepnet.network.yolo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
 * A list of bounding boxes of any type, plus methods for processing them.
 */
public class BoundingBoxes extends ArrayList<BoundingBox> {
  private static final long serialVersionUID = 1L;

  public BoundingBoxes() {
  }

  /** 
   * Construct a BoundingBoxes from parallel arrays of box coordinates,
   * class names and scores.
   */
  public BoundingBoxes(float[][] boxes, String[] classes, float[] scores) {
    // The length of scores drives the loop, so boxes and classes must each be at least that long.
    for (int i = 0; i < scores.length; i++) {
      add(new BoundingBox(boxes[i], classes[i], scores[i]));
    }
  }

  /** List of classes represented in this list */
  public List<String> classList() {
    Set<String> classes = new HashSet<String>();
    for (BoundingBox box : this) {
      classes.add(box.getClassName());
    }
    // Sorting makes the order of classes, and so the per-class processing order, deterministic,
    // which a HashSet alone is not.
    List<String> list = new ArrayList<String>(classes);
    Collections.sort(list);
    return list;
  }

  /** Subset of this containing only boxes of class className. */
  public BoundingBoxes boxesForClass(String className) {
    BoundingBoxes result = new BoundingBoxes();
    for (BoundingBox box : this) {
      if (box.getClassName().equals(className)) {
	result.add(box);
      }
    }
    return result;
  }

  /** 
   * true iff box has Intersection over Union of at most threshold with all
   * boxes in this list.
   */
  public boolean isNovel(BoundingBox box, double threshold) {
    // Compares against every kept box. An empty list is novel for any box.
    for (BoundingBox otherBox : this) {
      if (box.iou(otherBox) > threshold) {
	return false;
      }
    }
    return true;
  }

  /** 
   * Filter to those boxes with a score above scoreThreshold, which are 
   * novel for a threshold of iouThreshold with a higher-scoring box.
   */
  public BoundingBoxes filterNonMax(double scoreThreshold,
				    double iouThreshold) {
    BoundingBoxes result = new BoundingBoxes();
    // sort descending by score
    Collections.sort(this);

    for (BoundingBox box : this) {
      // The check is strict, so a box scoring exactly scoreThreshold is dropped.
      if (box.getScore() > scoreThreshold) {
	// Greedy suppression depends on the descending sort. A lower-scoring box can never remove a
	// higher one already kept.
	if (result.isNovel(box, iouThreshold)) {
	  result.add(box);
	}
      }
    }

    return result;
  }

  /** Perform non-max suppression by class on this. */
  public BoundingBoxes nonMaxSuppressionByClass(double scoreThreshold,
						double iouThreshold) {
    BoundingBoxes result = new BoundingBoxes();
    for (String className : classList()) {
      BoundingBoxes classBoxes = this.boxesForClass(className);
      result.addAll(classBoxes.filterNonMax(scoreThreshold, iouThreshold));
    }
    // Each class's result is sorted only within that class, so the merged list is re-sorted to
    // give one descending order.
    Collections.sort(result);
    return result;
  }
}
