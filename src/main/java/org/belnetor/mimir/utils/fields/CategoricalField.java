package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A categorical field converted into a single value indicating the category. Could use
 * transformations to ease this elsewhere if wanted (like one-hot or some other).
 * 
 */
public class CategoricalField extends Field {

    private static final long serialVersionUID = 1L;

    /** Possible values for string categories */
    protected String[] _values;

    /** Flag for missing category */
    protected boolean _missingCategory;

    /**
     * Given a JsonNode, create a categorical field with the categories from its summary.
     * 
     * @param id for the field
     * @param field JsonNode to parse
     */
    public CategoricalField(String id, JsonNode field) {
        super(id, field);

        // Each summary category is an array whose first element is the name, and its position
        // becomes the category index. A positive missing_count adds a missing category after the
        // last name.
        final JsonNode category_node = field.get("summary").get("categories");
        final JsonNode missing_count_node = field.get("summary").get("missing_count");
        final String[] values = new String[category_node.size()];

        for (int i = 0; i < category_node.size(); i++) {
            String value = category_node.get(i).get(0).asText();
            values[i] = value;
        }
        _missingCategory = (missing_count_node.asInt() > 0);
        _outputSize = 1;
        _values = values;
    }

    /**
     * Given a list of possible values and index for input values, create a categorical field with
     * proper indices and values.
     * 
     * @param values allowed in the categorical field
     * @param input index of the input field within an array/list of input values
     */
    public CategoricalField(String[] values, int input) {
        // This constructor and the next one leave _missingCategory false, so null maps to -1 for
        // them.
        super(input);
        _outputSize = 1;
        _values = values;
    }

    /**
     * Given a JsonNode and the allowed values, create a categorical field.
     * 
     * @param id for the field
     * @param field JsonNode to parse
     * @param values given (from e.g. preprocessing) corresponding to rows in a parsed model
     */
    public CategoricalField(String id, JsonNode field, String[] values) {
        super(id, field);
        _outputSize = 1;
        _values = values;
    }

    /** Get allowed values */
    public String[] getValues() {
        return _values;
    }

    /**
     * Get the index for the given (say category name) value. A missing value maps to the index
     * after the last value if the field has a missing category; otherwise -1 is returned for
     * missing or unknown values.
     * 
     * @param category to impute for
     * @return index for category, potentially negative
     */
    public int indexForValue(Object category) {
        if (category == null) {
            if (_missingCategory) {
                // This is one past the last value: with values {a, b, c}, null maps to 3.
                return _values.length;
            } else {
                return -1;
            }
        }
        for (int i = 0; i < _values.length; i++) {
            // Matching uses equals, so only an equal String matches; the Integer 1 does not match
            // "1". With duplicate values the first index wins.
            if (_values[i].equals(category)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void intoDoubles(Object value, double[] doubles, int start) {
        int index = indexForValue(value);
        if (index < 0) {
            // Unknown values, and null without a missing category, become NaN in the single output
            // slot.
            doubles[start] = Double.NaN;
        } else {
            doubles[start] = index;
        }
    }

}
