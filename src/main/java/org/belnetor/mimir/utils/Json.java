/*
 * Helpers that turn Jackson trees into Java arrays, lists and maps through one shared
 * ObjectMapper. Parse and write failures come out as unchecked IllegalArgumentExceptions. The
 * array readers recurse from four dimensions down to one, and each level returns null for a
 * missing or JSON-null node. readPoints and getObjectList convert leaf values with toObject, while
 * getMap relies on the mapper's own conversion.
 */
package org.belnetor.mimir.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for reading JSON trees (through Jackson) into arrays, lists and maps.
 */
public class Json {

    /**
     * Every helper uses this one mapper, and nothing here changes its configuration after
     * construction.
     */
    private static final ObjectMapper _MAPPER = new ObjectMapper();

    public static JsonNode parseObject(String json) {
        try {
            return _MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The stream is read to its end and closed.
     */
    public static JsonNode parseStream(InputStream stream) {
        // The try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = stream) {
            return _MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Read a resource or file by name through {@link ResourceLoader#streamForFile(String)}, so
     * ".gz" names are decompressed.
     */
    public static JsonNode readObject(String name) {
        return parseStream(ResourceLoader.streamForFile(name));
    }

    /**
     * Read an array of row objects into maps from field name to value.
     */
    public static List<Map<String, Object>> readPoints(String name) {
        // The top-level node is treated as an array, and each element's fields are copied into a
        // fresh HashMap.
        JsonNode rows = readObject(name);
        List<Map<String, Object>> points = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> point = new HashMap<>();
            Iterator<String> names = rows.get(i).fieldNames();
            while (names.hasNext()) {
                String fieldName = names.next();
                // Values go through toObject, so 3 becomes 3.0 and true becomes the text "true".
                point.put(fieldName, toObject(rows.get(i).get(fieldName)));
            }
            points.add(point);
        }
        return points;
    }

    /**
     * Numbers become Double and JSON null becomes null; anything else is kept as its text.
     */
    public static List<Object> getObjectList(JsonNode node) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < node.size(); i++) {
            list.add(toObject(node.get(i)));
        }
        return list;
    }

    /**
     * Integers also come back as Double, so a caller always sees one numeric type.
     */
    private static Object toObject(JsonNode value) {
        if (value.isNumber()) {
            return value.asDouble();
        } else if (value.isNull()) {
            return null;
        } else {
            return value.asText();
        }
    }

    private static boolean isMissing(JsonNode node) {
        return node == null || node.isNull();
    }

    /**
     * A missing or JSON-null node gives null, as do the other array readers.
     */
    public static double[] get1DArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        // Each element is read with asDouble, so numeric text such as "1.5" also converts.
        double[] array = new double[node.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = node.get(i).asDouble();
        }
        return array;
    }

    public static double[][] get2DArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        // Each row is sized by its own node, so the result can be jagged, and a null element gives
        // a null row.
        double[][] array = new double[node.size()][];
        for (int i = 0; i < array.length; i++) {
            array[i] = get1DArray(node.get(i));
        }
        return array;
    }

    public static double[][][] get3DArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        double[][][] array = new double[node.size()][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = get2DArray(node.get(i));
        }
        return array;
    }

    public static double[][][][] get4DArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        double[][][][] array = new double[node.size()][][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = get3DArray(node.get(i));
        }
        return array;
    }

    public static int[] get1DIntArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        int[] array = new int[node.size()];
        for (int i = 0; i < array.length; i++) {
            // asInt truncates fractional numbers, so 2.7 becomes 2.
            array[i] = node.get(i).asInt();
        }
        return array;
    }

    public static int[][] get2DIntArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        int[][] array = new int[node.size()][];
        for (int i = 0; i < array.length; i++) {
            array[i] = get1DIntArray(node.get(i));
        }
        return array;
    }

    public static String[] getStringArray(JsonNode node) {
        if (isMissing(node)) {
            return null;
        }
        String[] array = new String[node.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = node.get(i).asText();
        }
        return array;
    }

    /**
     * NaN when the node or the key is missing, or the value is JSON null.
     */
    public static double getDoubleOrNaN(JsonNode node, String key) {
        // This reader accepts a null node, whereas getString and getBoolean need a non-null node
        // and only default on a missing key.
        if (isMissing(node) || isMissing(node.get(key))) {
            return Double.NaN;
        }
        return node.get(key).asDouble();
    }

    public static String getString(JsonNode node, String key, String defaultValue) {
        if (isMissing(node.get(key))) {
            return defaultValue;
        }
        return node.get(key).asText();
    }

    public static boolean getBoolean(JsonNode node, String key, boolean defaultValue) {
        if (isMissing(node.get(key))) {
            return defaultValue;
        }
        // asBoolean also accepts the text "true" and nonzero integers.
        return node.get(key).asBoolean();
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getMap(JsonNode node) {
        // The mapper builds its own map with Integer, Long or Double values as the JSON gives
        // them, unlike toObject; T is not checked, so the declared value type is unchecked.
        return _MAPPER.convertValue(node, Map.class);
    }

    /**
     * Serialization errors are rethrown as IllegalArgumentException, as in the parse helpers.
     */
    public static String toJson(Object value) {
        try {
            return _MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
