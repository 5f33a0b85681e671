/*
 * A field that adds a single constant 0 to numeric vectors and keeps its raw value only in list
 * form.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class ObjectField extends Field {
    private static final long serialVersionUID = 1L;

    public ObjectField(final String fieldName,
                       final JsonNode fieldInfo,
                       final int index) {
        super(fieldName, fieldInfo, index);
        _outputSize = 1;
    }

    public ObjectField(final String fieldName,
                       final JsonNode fieldInfo) {
        this(fieldName, fieldInfo, -1);
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        // The value is ignored, so every input, including null, gives the same 0 in its one slot.
        vec[startOffset] = 0;
    }

    @Override
    public void intoList(final Object value, final List<Object> list) {
        // The list gets the raw object unchanged, not any encoding of it.
        list.add(value);
    }
}
