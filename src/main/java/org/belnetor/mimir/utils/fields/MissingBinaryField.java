/*
 * Maps a numeric value to 0, 1 or 0.5 against two thresholds, keeping the missing flag that
 * MissingNumericField writes.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class MissingBinaryField extends MissingNumericField {
    private final double _zero;
    private final double _one;
    private static final long serialVersionUID = 1L;

    public MissingBinaryField(final String fieldName, final JsonNode fieldInfo,
                              final double zero, final double one) {
        super(fieldName, fieldInfo);
        _zero = zero;
        _one  = one;
    }

    @Override
    protected double _transform(final double value) {
        // With zero 0 and one 10, an input of 0 gives 0, 12 gives 1 and 4 gives 0.5. A missing
        // value arrives here as 0 and is compared the same way.
        if (value <= _zero) {
            return 0;
        } else if (value >= _one) {
            return 1;
        } else {
            return 0.5;
        }
    }
}
