package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A generic field with one binary output, thresholded to values 1, 0 or 0.5.
 * 
 */
public class BinaryField extends NumericField {
    /** Values mapped to 0 and 1 by the transform */
    public final double _zero;
    public final double _one;
    private static final long serialVersionUID = 1L;

    /**
     * Create a binary field given the id/name, json node, and values to use
     * 
     * @param id id of the field
     * @param node node to parse and extract output information from
     * @param zero 0 value for transform
     * @param one 1 value for transform
     * @param inputIndex index of the input field in an array of input field values
     */
    public BinaryField(String id, JsonNode node, double zero, double one, int inputIndex) {
        super(id, node, inputIndex);
        _zero = zero;
        _one = one;
    }

    /**
     * Create a binary field given the id/name, json node, and values to use (inputIndex not set)
     * 
     * @param id id of the field
     * @param node node to parse and extract output information from
     * @param zero 0 value for transform
     * @param one 1 value for transform
     */
    public BinaryField(String id, JsonNode node, double zero, double one) {
        // A value of -1 marks a field built without an input index.
        this(id, node, zero, one, -1);
    }

    /**
     * Create a generic binary field given defaults to use for 0/1 and an input index.
     * 
     * @param zero default for zero
     * @param one default for one
     * @param inputIndex index of the input field in an array of input field values
     */
    public BinaryField(double zero, double one, int inputIndex) {
        this(null, null, zero, one, inputIndex);
    }

    /*
     * Returns 0 at or below the zero value, 1 at or above the one value, and 0.5 otherwise.
     */
    @Override
    public double transform(double value) {
        // The zero test runs first, so if _zero is not below _one, a value meeting both tests maps
        // to 0. With zero 0 and one 1, -2 gives 0, 0.3 gives 0.5 and 1 gives 1.
        if (value <= _zero) {
            return 0;
        } else if (value >= _one) {
            return 1;
        } else {
            return 0.5;
        }
    }

    /**
     * @return the zero value (used as 0 by transform)
     **/
    public double getZero() {
        return _zero;
    }

    /**
     * @return the one value (used as 1 by transform)
     **/
    public double getOne() {
        return _one;
    }
}
