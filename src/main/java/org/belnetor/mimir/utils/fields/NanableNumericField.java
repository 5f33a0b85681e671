/*
 * A numeric field whose missing values become NaN rather than 0, and which also accepts numeric
 * strings. Every value that is not missing goes through NumericField.transform.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class NanableNumericField extends NumericField {
    private static final long serialVersionUID = 1L;

    public NanableNumericField(final String fieldName,
                               final JsonNode fieldInfo,
                               final int index) {
        super(fieldName, fieldInfo, index);
        _outputSize = 1;
    }

    public NanableNumericField(final String fieldName,
                               final JsonNode fieldInfo) {
        this(fieldName, fieldInfo, -1);
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        // Null writes NaN to the single slot without calling transform.
        if (value == null) {
            vec[startOffset] = Double.NaN;
        } else {
            final double number;
            if (value instanceof Number) {
                number = ((Number) value).doubleValue();
            } else if (value instanceof String) {
                try {
                    number = Double.parseDouble((String) value);
                } catch (final NumberFormatException ex) {
                    throw new IllegalArgumentException(
                        "The value '" + value + "'is not a number");
                }
            } else {
                throw new IllegalArgumentException("Value must be a Number!");
            }
            vec[startOffset] = transform(number);
        }
    }
}
