/*
 * Writes two slots per value: a transformed number and a missing flag. _transform is the hook that
 * subclasses override to rescale the number.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class MissingNumericField extends Field {
    protected double _transform(final double value) {
        return value;
    }

    private static final long serialVersionUID = 1L;

    public MissingNumericField(final String fieldName,
                               final JsonNode fieldInfo) {
        super(fieldName, fieldInfo);
        _outputSize = 2;
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        // A null value passes 0 through _transform and sets the flag to 1, so here 5 gives [5, 0]
        // and null gives [0, 1]. A non-null value that is not a Number throws.
        double t = 0;
        double m = 1;
        if (value != null) {
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Value must be a Number!");
            }
            t = ((Number) value).doubleValue();
            m = 0;
        }
        vec[startOffset]     = _transform(t);
        vec[startOffset + 1] = m;
    }
}
