package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.List;

/**
 * Preprocessing of heterogeneous fields into data vector of doubles.
 * 
 */
public abstract class Field implements Serializable {

    /** Name of the field */
    public final String _name;

    /** Id of the field */
    public final String _id;

    /** Index of the field used in array/list of input values */
    protected final int _inputIndex;

    /** Index of the contiguous region of output space this field defines */
    protected int _outputStart;

    /** Size (number of doubles) of the output space this field defines */
    protected int _outputSize;

    private static final long serialVersionUID = 1L;

    /**
     * Create a field with only an input index (no name or id).
     * 
     * @param input index for the input record to parse
     */
    public Field(int input) {
        // Name and id stay null, so such fields can only be fed by position or under a null map
        // key.
        _name = null;
        _id = null;
        _inputIndex = input;
    }

    /**
     * Create a vanilla field by parsing the model.fields and/or fields description
     * 
     * @param id field name/id
     * @param field JsonNode to parse
     * @param input index for the input record to parse
     */
    public Field(String id, JsonNode field, int input) {
        _id = id;
        _inputIndex = input;

        if (field != null) {
            // A non-null field node must carry a "name" entry.
            _name = field.get("name").asText();
        } else {
            _name = null;
        }
    }

    /**
     * Create a vanilla field by parsing the model.fields and/or fields description
     * 
     * @param id field name/id
     * @param field JsonNode to parse
     */
    public Field(String id, JsonNode field) {
        this(id, field, -1);
    }

    /**
     * Create a vanilla field from id and name
     * 
     * @param id field name/id
     * @param name field name
     * @param index of incoming data
     */
    public Field(String id, String name, int index) {
        _name = name;
        _id = id;

        _inputIndex = index;
    }

    /** Get the ID of the field */
    public String getId() {
        return _id;
    }

    /** Get the name of the field */
    public String getName() {
        return _name;
    }

    /** Get the index of the field */
    public int getInputIndex() {
        return _inputIndex;
    }

    /**
     * Get the size of the output produced by this field.
     * 
     * @return size used by this field in output
     */
    public int getOutputSize() {
        return _outputSize;
    }

    /**
     * Get the start of the contiguous region of output provided by this field.
     * 
     * @return start index of this field in output
     */
    public int getOutputStart() {
        // Zero-size fields never get a region, so there is no start to report even if one was
        // stored.
        if (_outputSize == 0) {
            throw new IllegalStateException("_outputStart not set!");
        }
        return _outputStart;
    }

    /**
     * Set the start of the contiguous region of output provided by this field.
     * 
     * @param start of the output space accessed by this field
     */
    public void setOutputStart(int start) {
        // Subclasses must set _outputSize in their constructor, before FieldCollection lays out
        // the regions. A field of size 0 must override this method.
        if (_outputSize == 0) {
            throw new IllegalStateException("_outputSize not set!");
        }
        _outputStart = start;
    }

    /**
     * Implemented for each field type for convenience for subclasses.
     * 
     * @param value of this field
     * @param all address array with contiguous field output space (e.g. FieldCollection)
     * @param start index to put the zeroth output of this field (otherwise field size)
     */
    public abstract void intoDoubles(Object value, double[] all, int start);

    /**
     * Build one out of collection (i.e. no start index).
     * 
     * @param value of this field
     * @param all address a FieldCollection data vector
     */
    public void intoDoubles(Object value, double[] all) {
        // This uses the start set by FieldCollection; before that, _outputStart is 0.
        intoDoubles(value, all, _outputStart);
    }

    /**
     * Append the output values of this field to a list.
     * 
     * @param value of this field
     * @param all list to append the outputs to
     */
    public void intoList(Object value, List<Object> all) {
        // This writes into a private buffer from index 0, so it works whatever the layout, and
        // each output is boxed as a Double. A size-0 field appends nothing.
        double[] buffer = new double[_outputSize];
        intoDoubles(value, buffer, 0);
        for (double d : buffer) {
            all.add(d);
        }
    }
}
