package org.belnetor.mimir.deepnet.network.yolo;

import java.util.ArrayList;
import java.util.List;

/** 
 * A bounding box representing a bounded detection for a particular class
 * in this image.
 */
public class BoundingBox implements Comparable<BoundingBox> {
  private double _x1;
  private double _x2;
  private double _y1;
  private double _y2;
  private String _class;
  private double _score;
  private double _area;

  /**
   * Expects coords as (x1, y1, x2, y2), with the second corner above and to the right of the
   * first. The area is computed once here, so an inverted box gets a negative or zero area.
   */
  public BoundingBox(float[] coords, String classname, float score) {
    _x1 = coords[0];
    _y1 = coords[1];
    _x2 = coords[2];
    _y2 = coords[3];
    _class = classname;
    _score = score;
    _area = (_x2 - _x1) * (_y2 - _y1);
  }

  public double getScore() {
    return _score;
  }

  public String getClassName() {
    return _class;
  }

  /** Area of intersection with otherBox. */
  public double intersection(BoundingBox otherBox) {
    double xOverlap = Math.min(_x2, otherBox._x2) - Math.max(_x1, otherBox._x1);
    double yOverlap = Math.min(_y2, otherBox._y2) - Math.max(_y1, otherBox._y1);

    // Clamping each overlap to zero makes disjoint boxes give 0 rather than a product of two
    // negative spans, which could be positive. Example: x spans [0,2] and [3,5] give an overlap of
    // -1, clamped to 0.
    return Math.max(0, xOverlap) * Math.max(0, yOverlap);
  }

  /** Intersection over Union of this and otherBox. */
  public double iou(BoundingBox otherBox) {
    double intersection = this.intersection(otherBox);

    // Two zero-area boxes that do not overlap give 0/0, which is NaN. NaN fails every >
    // comparison, so such a box counts as novel.
    return intersection / (this._area + otherBox._area - intersection);
  }

  // note that this *reverses* the natural sort order, so sorting a list
  // of these with this comparison will put them in *descending* score
  // order.
  @Override
  public int compareTo(BoundingBox otherBox) {
    return -Double.compare(this._score, otherBox._score);
  }

  @Override
  public String toString() {
    return _class + ": " + _score + ", (" + _x1 + ", " + _y1 + ") (" + _x2 +", " + _y2 + ")";
  }

  /**
   * Order is class, x1, y1, x2, y2, score, which is not the (x1, x2, y1, y2) order of the fields.
   */
  public List<Object> toList() {
    List<Object> result = new ArrayList<Object>();
    result.add(_class);
    result.add(_x1);
    result.add(_y1);
    result.add(_x2);
    result.add(_y2);
    result.add(_score);
    return result;
  }
}
