/*
 * One-hot encodes a categorical value, writing one slot per category in the order of _values.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class OneHotCategoricalField extends CategoricalField {
    private static final long serialVersionUID = 1L;

    public OneHotCategoricalField(final String fieldName,
                                  final JsonNode fieldInfo,
                                  final String[] categories) {
        super(fieldName, fieldInfo, categories);
        // Each constructor sets the output size to the category count, which keeps intoDoubles
        // inside its slots.
        _outputSize = categories.length;
    }

    public OneHotCategoricalField(final String fieldName,
                                  final JsonNode fieldInfo) {
        super(fieldName, fieldInfo);
        _outputSize = _values.length;
    }

    public OneHotCategoricalField(final String[] categories, final int index) {
        super(categories, index);
        _outputSize = categories.length;
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        int offset = startOffset;
        for (int i=0; i < _values.length; i++) {
            // With categories [a, b, c], "b" gives [0, 1, 0]. Null, or a value matching no
            // category, gives all zeros, and a category listed twice sets both of its slots.
            boolean match = _values[i].equals(value);
            vec[offset] = match ? 1 : 0;
            offset++;
        }
    }
}
