package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * An empty field that isn't actually represented in output.
 * 
 */
public class EmptyField extends Field {

    private static final long serialVersionUID = 1L;

    /**
     * Create an empty field from its id and description.
     * 
     * @param id ID for the field
     * @param field JsonNode to parse
     */
    public EmptyField(String id, JsonNode field) {
        super(id, field);
        _outputSize = 0;
    }

    /**
     * Create an empty field with a known index
     * 
     * @param index of the input
     */
    public EmptyField(int index) {
        super(index);
        _outputSize = 0;
    }

    @Override
    public void setOutputStart(int outputStart) {
        // This is overridden because the base setter throws when the output size is 0, and
        // FieldCollection calls it for every field. The -1 marks that there is no region.
        _outputStart = -1;
    }

    @Override
    public void intoDoubles(Object value, double[] all, int start) {}

    @Override
    public void intoList(Object value, List<Object> all) {}

}
