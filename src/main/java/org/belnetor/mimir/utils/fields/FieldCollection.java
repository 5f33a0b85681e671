package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.image.featurize.CNNFeaturizer;
import org.belnetor.mimir.image.featurize.CachingFeaturizer;
import org.belnetor.mimir.utils.Json;

/**
 * A collection of Fields (e.g. for an ML model) with logic for mapping inputs to outputs.
 * 
 * <p>
 * For training new models, can be built from multiple sources (lists of fields). For model
 * prediction, can be built from BelneTor model and fields data.
 * 
 */
public class FieldCollection implements Serializable, Iterable<Field> {
    private static final long serialVersionUID = 1L;

    /**
     * Basic structure holds Fields in order and output size needed
     **/
    private final List<Field> _fields;
    private final int _doublesSize;

    /**
     * Added for convenience
     */
    private final Map<String, Field> _fieldMap;
    private Field[] _indexedFields;

    /**
     * List constructor also updates the doubles size, and adds all fields.
     * 
     * @param fields the fields in input order
     */
    public FieldCollection(List<Field> fields) {
        // List order is both the input order for array and list conversion and the order of the
        // output regions.
        _fields = Collections.unmodifiableList(fields);
        // Order matters here: setFieldMap reads _doublesSize and every _outputStart, and both are
        // set by setOutputFormat.
        _doublesSize = setOutputFormat();
        _fieldMap = setFieldMap();
    }

    /**
     * Construct a FieldCollection from a main model JSON and a separate description map.
     * 
     * @param model to parse
     * @param fieldIds node holding the "fields" descriptions by id
     */
    public FieldCollection(JsonNode model, JsonNode fieldIds) {

        // Fields follow the order of model.input_fields, and each id is looked up in
        // fieldIds.fields.
        JsonNode inputNode = model.get("input_fields");
        JsonNode fields = fieldIds.get("fields");

        List<Field> fieldList = new ArrayList<>();
        for (int i = 0; i < inputNode.size(); i++) {
            String fieldId = inputNode.get(i).asText();
            fieldList.add(FieldFactory.makeField(fieldId, fields.get(fieldId)));
        }
        _fields = Collections.unmodifiableList(fieldList);
        _doublesSize = setOutputFormat();
        _fieldMap = setFieldMap();
    }

    /**
     * Each field gets a start right after the previous region, and the total is returned. Sizes 1,
     * 0, 3 and 1 give starts 0, -1 (the empty field), 1 and 4, for a total of 5.
     */
    public int setOutputFormat() {
        int start = 0;
        for (int i = 0; i < _fields.size(); i++) {
            Field f = _fields.get(i);

            // Each field occupies the region right after the previous one
            f.setOutputStart(start);
            start += f.getOutputSize();
        }
        return start;
    }

    /**
     * Now that we have output info set method sets useful fields map as one more pass.
     * 
     * @return unmodifiable version of that field map
     */
    public Map<String, Field> setFieldMap() {
        // With duplicate ids the later field wins; fields without an id all share the null key.
        Map<String, Field> nascent = new HashMap<>();
        for (Field f : _fields) {
            nascent.put(f._id, f);
        }
        final Map<String, Field> built = Collections.unmodifiableMap(nascent);

        // This maps each output slot back to its field. For the sizes above it gives [f0, f2, f2,
        // f2, f3]; a size-0 field covers no slot.
        _indexedFields = new Field[_doublesSize];
        for (int row = 0; row < _fields.size(); row++) {
            Field field = _fields.get(row);
            int start = field._outputStart;
            int limit = field._outputStart + field._outputSize;
            for (int i = start; i < limit; i++) {
                _indexedFields[i] = field;
            }
        }
        return built;
    }

    @Override
    public Iterator<Field> iterator() {
        // The list is unmodifiable, so remove on this iterator throws.
        return _fields.iterator();
    }

    /**
     * Direct access to the list of fields.
     * 
     * @return the fields as a list
     */
    public List<Field> getFields() {
        return _fields;
    }

    public Field getField(String id) {
        // This returns null for an unknown id.
        return _fieldMap.get(id);
    }

    /** Get the name of the field with the given id. */
    public String getName(String id) {
        return getField(id)._name;
    }

    /** Get the output start index of the field with the given id. */
    public int getIndex(String id) {
        // This throws IllegalStateException for a field with no output.
        return getField(id).getOutputStart();
    }

    public String getId(int index) {
        // The index is an output slot, not an input position; every slot of a multi-output field
        // gives that field's id.
        Field field = _indexedFields[index];
        return field._id;
    }

    /** Get the index of a value within the categorical field with the given id. */
    public int indexForValue(String id, Object value) {
        final Field field = getField(id);
        if (field instanceof CategoricalField) {
            return ((CategoricalField) field).indexForValue(value);
        }
        throw new UnsupportedOperationException("Not a categorical field");
    }

    public int valueCount(String id) {
        final Field field = _fieldMap.get(id);
        // Only the named values are counted; a missing category is not included.
        if (field instanceof CategoricalField) {
            return ((CategoricalField) field).getValues().length;
        }
        throw new UnsupportedOperationException("Not a categorical field");
    }

    private void checkLength(Object[] inputs) {
        // Positional input must have exactly one value per field, in field order.
        if (inputs.length != _fields.size()) {
            String msg =
                    inputs.length + " values but " + _fields.size() + " fields!";
            throw new IllegalArgumentException(msg);
        }
    }

    private void checkSize(List<Object> inputs) {
        if (inputs.size() != _fields.size()) {
            String msg =
                    inputs.size() + " values but " + _fields.size() + " fields!";
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Takes an array of objects and returns the vector of doubles that represent the appropriately
     * transformed input.
     * 
     * @param raw objects
     * @return converted doubles
     */
    public double[] toDoubles(Object[] raw) {
        checkLength(raw);
        // Each field writes only its own region of a fresh zeroed array, so slots a field leaves
        // unwritten stay 0.
        double[] all = new double[_doublesSize];
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            field.intoDoubles(raw[i], all);
        }
        return all;
    }

    public double[] toDoubles(List<Object> raw) {
        checkSize(raw);
        double[] all = new double[_doublesSize];
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            field.intoDoubles(raw.get(i), all);
        }
        return all;
    }

    public double[] toDoubles(Map<String, Object> map) {
        double[] all = new double[_doublesSize];
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            // The lookup tries the name first, then the id, and a name mapped to null also falls
            // back to the id. A field found under neither key gets null.
            Object raw = map.get(field.getName());
            if (raw == null) {
                raw = map.get(field.getId());
            }
            field.intoDoubles(raw, all);
        }
        return all;
    }

    public List<Object> toList(Object[] raw) {
        checkLength(raw);
        // Each field appends its outputs in field order.
        ArrayList<Object> imputed = new ArrayList<>();
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            field.intoList(raw[i], imputed);
        }
        return imputed;
    }

    public List<Object> toList(List<Object> raw) {
        checkSize(raw);
        ArrayList<Object> imputed = new ArrayList<>();
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            field.intoList(raw.get(i), imputed);
        }
        return imputed;
    }

    public List<Object> toList(Map<String, Object> map) {
        ArrayList<Object> imputed = new ArrayList<>();
        for (int i = 0; i < _fields.size(); i++) {
            Field field = _fields.get(i);
            Object raw = map.get(field.getName());
            if (raw == null) {
                raw = map.get(field.getId());
            }
            field.intoList(raw, imputed);
        }
        return imputed;
    }

    // Static methods to build maps

    /**
     * Get field descriptions (e.g. for constructors here), by checking for 'fields' in the noted
     * object, and then for 'fields' inside its 'model' node.
     * 
     * @param noted with 'fields' somehow
     * @return fields JsonNode
     */
    public static JsonNode getDescriptors(JsonNode noted) {
        // A top-level "fields" entry takes precedence over model.fields.
        if (noted.has("fields")) {
            return noted.get("fields");
        }
        if (noted.has("model") && noted.get("model").has("fields")) {
            return noted.get("model").get("fields");
        }
        throw new IllegalArgumentException("Can't find 'fields' in model");
    }

    /**
     * Internal constructor for Field Collection to compute input formats from deepnet descriptions.
     * 
     * @param model deepnet description, possibly with a "preprocess" node
     * @return FieldCollection to create feature vectors from data records
     */
    public static FieldCollection makeInternalDeepnetCollection(JsonNode model) {

        // Without a "preprocess" node, the model itself is the list of field entries and the
        // featurizer stays null. With one, the featurizer is built from the whole model, not from
        // the preprocess node.
        JsonNode information = model;
        CachingFeaturizer featurizer = null;

        // With a "preprocess" node, the fields come from it and images get a shared featurizer.
        if (model.isObject() && model.has("preprocess")) {
            information = model.get("preprocess");
            featurizer = new CachingFeaturizer(ImageField.makeFeaturizer(model));
        }

        // Each field is built with its own index within the vector
        List<Field> fields = new ArrayList<>();
        // i is both the position in the entry list and the field's input index.
        for (int i = 0; i < information.size(); i++) {
            fields.add(FieldFactory.makeInternalDeepnetField(information.get(i), featurizer, i));
        }
        return new FieldCollection(fields);
    }

    /**
     * Constructor to compute input formats from deepnet model and structure description.
     * 
     * @param fieldMap node with the input field ids, also used to build the image featurizer
     * @param deepnet model parsed from JSON
     * @return FieldCollection to create feature vectors from data records
     */
    public static FieldCollection makeDeepnetCollection(JsonNode fieldMap, JsonNode deepnet) {

        List<Field> fields = new ArrayList<>();
        // Preprocess entries are consumed in order through deep_index, which advances by the
        // number of entries each field uses, not by input position. For example, a numeric field
        // with missing handling takes 2, a categorical field 1 and a text field with 5 tags 5, so
        // the next field starts at entry 8.
        JsonNode preprocess = deepnet.get("network").get("preprocess");
        JsonNode inputs = fieldMap.get("input_fields");
        JsonNode descriptions = getDescriptors(deepnet);

        // Is missingNumerics flag - this determines how to put together vector information
        boolean missingNumerics = deepnet.get("missing_numerics").asBoolean();

        // The featurizer is built once even when there are no image fields, and it must be a
        // CNNFeaturizer.
        CNNFeaturizer cnn = (CNNFeaturizer) ImageField.makeFeaturizer(fieldMap);

        // Iterate across the input fields. For each of these, we use the field ID to get the
        // description, and the preprocessing entry at the current position.
        int deep_index = 0;
        for (int i = 0; i < inputs.size(); i++) {

            String fieldId = inputs.get(i).asText();
            JsonNode description = null;
            // Descriptions are either an array of objects carrying "id" or an object keyed by id.
            // In the array form the last match wins.
            if (descriptions.isArray()) {
                // We'd better have an id in there.
                for (int d = 0; d < descriptions.size(); d++) {
                    if (descriptions.get(d).get("id").asText().equals(fieldId)) {
                        description = descriptions.get(d);
                    }
                }
            } else {
                description = descriptions.get(fieldId);
            }

            String optype = description.get("optype").asText();
            JsonNode prep = preprocess.get(deep_index);

            Field field = null;

            if (optype.equals("numeric")) {
                field = FieldFactory.makeDeepnetNumericField(fieldId, description, prep,
                        missingNumerics);
                deep_index++;
                // These two field types consume a second preprocess entry.
                if ((field instanceof MissingBinaryField)
                        || (field instanceof MissingStandardizedField)) {
                    deep_index++;
                }
            } else if (optype.equals("categorical")) {
                // Categories come from the preprocess entry, not from the description summary.
                String[] values = Json.getStringArray(prep.get("values"));
                field = new OneHotCategoricalField(fieldId, description, values);
                deep_index++;
            } else if (optype.equals("text")) {
                // Go get the tokens from the preprocessing steps
                List<JsonNode> nodes = new ArrayList<>();
                JsonNode tags = description.get("summary").get("tag_cloud");
                // There is one preprocess entry per tag in the description's tag_cloud. The count
                // comes from the description, so the two must agree.
                for (int i1 = deep_index; i1 < deep_index + tags.size(); i1++) {
                    nodes.add(preprocess.get(i1));
                }
                field = new TokenField(fieldId, description, nodes);
                deep_index += nodes.size();
            } else if (optype.equals("image")) {
                // All image fields share the same CNN featurizer
                field = new ImageField(fieldId, description, cnn);
                deep_index++;
            } else {
                throw new IllegalArgumentException(optype + " unknown!");
            }
            fields.add(field);
        }

        return new FieldCollection(fields);
    }

    /**
     * Static method to make a field collection for a given (complete) model.
     * 
     * @param model the model with input fields and field descriptions
     * @return a FieldCollection for interpreting data vectors for scoring with the model
     */
    public static FieldCollection makeBundleCollection(JsonNode model) {

        List<Field> fields = new ArrayList<>();

        JsonNode inputs = model.get("input_fields");
        // Is missingNumerics flag (in case thresholds don't have it)
        boolean missingNumerics = model.get("missing_numerics").asBoolean();

        // Work on possibly split descriptions
        JsonNode descriptions = getDescriptors(model);

        for (int index = 0; index < inputs.size(); index++) {

            String fieldId = inputs.get(index).asText();
            JsonNode description = null;
            if (descriptions.isArray()) {
                // We'd better have an id in there.
                for (int i = 0; i < descriptions.size(); i++) {
                    if (descriptions.get(i).get("id").asText().equals(fieldId)) {
                        description = descriptions.get(i);
                    }
                }
            } else {
                description = descriptions.get(fieldId);
            }

            String optype = description.get("optype").asText();
            Field field = null;
            if (optype.equals("numeric")) {
                // Only make the MissingNumeric field if there are missing values.
                int missing = description.get("summary").get("missing_count").asInt();
                // This needs both the model-wide flag and at least one missing value in the
                // summary.
                if (missingNumerics && missing > 0) {
                    field = new MissingNumericField(fieldId, description);
                } else {
                    field = new NumericField(fieldId, description);
                }
            } else if (optype.equals("image")) {
                // Image and categorical fields both become ObjectField here.
                field = new ObjectField(fieldId, description);
            } else if (optype.equals("text")) {
                // This form passes no token nodes.
                field = new TokenField(fieldId, description, null);
            } else if (optype.equals("categorical")) {
                field = new ObjectField(fieldId, description);
            } else {
                throw new IllegalArgumentException(optype + " unknown!");
            }
            fields.add(field);
        }

        return new FieldCollection(fields);
    }

    /**
     * Static method to make a Collection for a given model (or ensemble), optionally having its
     * fields descriptions separate.
     * 
     * @param model to parse
     * @return FieldCollection for interpreting data vectors corresponding to the model
     */
    public static FieldCollection makeShapForestCollection(JsonNode model) {

        List<Field> fields = new ArrayList<>();
        JsonNode inputs = model.get("input_fields");
        JsonNode descriptions = getDescriptors(model);

        for (int i = 0; i < inputs.size(); i++) {

            String fieldId = inputs.get(i).asText();
            JsonNode description = null;
            if (descriptions.isArray()) {
                // We'd better have an id in there.
                for (int j = 0; j < descriptions.size(); j++) {
                    if (descriptions.get(j).get("id").asText().equals(fieldId)) {
                        description = descriptions.get(j);
                    }
                }
            } else {
                description = descriptions.get(fieldId);
            }

            String optype = description.get("optype").asText();
            Field field = null;
            if (optype.equals("numeric")) {
                // Numeric fields use NanableNumericField here, and categorical fields get their
                // categories and missing flag from the summary.
                field = new NanableNumericField(fieldId, description);
            } else if (optype.equals("categorical")) {
                field = new CategoricalField(fieldId, description);
            } else if (optype.equals("image") || optype.equals("text")) {
                // Image and text fields produce no output here
                field = new EmptyField(fieldId, description);
            } else {
                throw new IllegalArgumentException(optype + " unknown!");
            }
            fields.add(field);
        }

        return new FieldCollection(fields);
    }
}
