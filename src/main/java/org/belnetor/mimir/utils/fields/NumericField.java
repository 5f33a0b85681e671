/*
 * Writes one slot per numeric value. transform is the hook that StandardizedField overrides, and
 * constructors without an index pass -1.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class NumericField extends Field {
    private static final long serialVersionUID = 1L;

    public NumericField(final String fieldName,
                        final JsonNode fieldInfo,
                        final int index) {
        super(fieldName, fieldInfo, index);
        _outputSize = 1;
    }

    public NumericField(final String fieldName,
                        final JsonNode fieldInfo) {
        this(fieldName, fieldInfo, -1);
    }

    public double transform(final double value) {
        return value;
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        // Null becomes 0 and skips transform, so in a subclass a missing value is not
        // standardized. A non-null value that is not a Number throws.
        if (value == null) {
            vec[startOffset] = 0;
        } else {
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Value must be a Number!");
            }
            vec[startOffset] = transform(((Number) value).doubleValue());
        }
    }
}
