/*
 * Holds a field id and its Shapley score as a two-element list, with the name at index 0 and the
 * score at index 1, ordered by magnitude.
 */
package org.belnetor.mimir.forest;

import java.util.ArrayList;

/**
 * Tuple of featurename/number, plus sorting.
 */
public class ShapleyValue 
    extends ArrayList<Object>
    implements Comparable<ShapleyValue>
{

    public ShapleyValue(String name, double score) {
        super();
        super.add(name);
        super.add(score);
    }
    
    @Override
    public int compareTo(ShapleyValue cmp) {
        // The negated comparison puts larger magnitudes first, so scores -1.0 and 0.9 sort as
        // -1.0, then 0.9.
        return -Double.compare(Math.abs(getValue()), Math.abs(cmp.getValue()));
    }
    
    public String getField() {
        return (String) super.get(0);
    }

    public double getValue() {
        return (Double) super.get(1);
    }
    
    private static final long serialVersionUID = 1L;
}
