package org.belnetor.mimir.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.math.Matrices;
import org.junit.Assert;
import org.junit.Test;

/**
 * Main utility class for to support testing of core classes.
 * 
 * <p>
 * Provides to the unit test classes the ability to read data from files (JSON, image, etc.) and do
 * approximate comparison of arrays.
 *
 */
public class TestUtils {

    /** Standard tolerance for testing against results from other libraries */
    public final static double STANDARD_TOLERANCE = 1e-5;

    /**
     * Find a test file (for running from Maven) in one of our standard locations.
     * 
     * <p>
     * If the file isn't in the main or images subfolder of test resources directory, this will fail
     * and return the purported location anyways.
     * 
     * @param filename the file to look for
     * @return the file
     */
    public static File getTestFile(String filename) {
        // This tries the top of src/test/resources first, then its images folder. The second path
        // is returned even when it doesn't exist, so a missing file only shows up when the caller
        // opens it.
        final Path path = Paths.get("src", "test", "resources", filename);
        if (path.toFile().exists()) {
            return path.toFile();
        }
        return Paths.get("src", "test", "resources", "images", filename).toFile();
    }

    /**
     * Make a map representation of one instance from a JsonNode.
     * 
     * @param o The JsonNode representing one row
     * @return The map of (string) keys and (Object) values
     */
    public static Map<String, Object> makeInstance(JsonNode o) {
        Iterator<String> fieldNames = o.fieldNames();

        Map<String, Object> instance = new HashMap<>();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode fieldValueNode = o.get(fieldName);

            // Numbers become Double, and JSON null is stored as a present key with a null value.
            // Anything else goes through asText, so booleans become "true" or "false".
            if (fieldValueNode.isNumber()) {
                double value = fieldValueNode.asDouble();
                instance.put(fieldName, value);
            } else if (fieldValueNode.isNull()) {
                instance.put(fieldName, null);
            } else {
                String value = fieldValueNode.asText();
                instance.put(fieldName, value);
            }
        }
        return instance;
    }

    /**
     * Read a data json file turn it into a list of Map objects.
     * 
     * @param dataPath - the path of the dataset json file.
     * @return - a list of Map objects.
     */
    public static List<Map<String, Object>> readData(String dataPath) {
        List<Map<String, Object>> data = new ArrayList<>();
        // This goes through streamForFile, so the classpath is checked first and ".gz" files are
        // decompressed. The root is read as an array of row objects, kept in order.
        JsonNode root = Json.parseStream(ResourceLoader.streamForFile(dataPath));
        for (int i = 0; i < root.size(); i++)
            data.add(makeInstance(root.get(i)));
        return data;
    }

    /**
     * Determine if two double arrays are about equal to a given tolerance
     * 
     * @param arr1 first array
     * @param arr2 second array
     * @param tol Tolerance
     * @return true if about equal
     */
    public static boolean aboutEquals(double[] arr1, double[] arr2, double tol) {

        if (arr1.length == arr2.length) {
            for (int i = 0; i < arr1.length; i++) {
                // A pair passes when the difference is within either the relative bound |arr1[i]|
                // * tol or the absolute bound tol. With tol 1e-5, 1000 vs 1000.005 passes (0.005
                // <= 0.01), while 0 vs 2e-5 fails. The relative bound uses arr1 only, so swapping
                // the arguments can change the result.
                double absTol = Math.abs(arr1[i] * tol);
                double diff = Math.abs(arr1[i] - arr2[i]);
                if (diff > absTol && diff > tol)
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determine if two float arrays are about equal to a given tolerance
     * 
     * @param arr1 first array
     * @param arr2 second array
     * @param tol Tolerance
     * @return true if about equal
     */
    public static boolean aboutEquals(float[] arr1, float[] arr2, float tol) {

        if (arr1.length == arr2.length) {
            for (int i = 0; i < arr1.length; i++) {
                // This follows the same rule as the double version; the product is taken in float
                // and then widened.
                double absTol = Math.abs(arr1[i] * tol);
                double diff = Math.abs(arr1[i] - arr2[i]);

                if (diff > absTol && diff > tol)
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determine if two double arrays are about equal, to a standard tolerance.
     * 
     * @param arr1 first array
     * @param arr2 second array
     * @return true if about equal
     */
    public static boolean aboutEquals(double[] arr1, double[] arr2) {
        return aboutEquals(arr1, arr2, STANDARD_TOLERANCE);
    }

    /**
     * Determine if two 2D double arrays are about equal. Just uses
     * {@link #aboutEquals(double[], double[])} for each row.
     * 
     * @param arr1 first array
     * @param arr2 second array
     * @return true if about equal
     */
    public static boolean aboutEquals(double[][] arr1, double[][] arr2) {
        // Only a length mismatch at this level prints both shapes; a row-length mismatch returns
        // false silently from the 1D check. Rows are compared with STANDARD_TOLERANCE.
        if (arr1.length == arr2.length) {
            for (int i = 0; i < arr1.length; i++) {
                if (!aboutEquals(arr1[i], arr2[i]))
                    return false;
            }
            return true;
        } else {
            System.err.println(Arrays.toString(Matrices.shape(arr1)));
            System.err.println(Arrays.toString(Matrices.shape(arr2)));
            return false;
        }
    }

    /**
     * Determine if two 3D double arrays are about equal. Just uses
     * {@link #aboutEquals(double[][], double[][])} for each contained matrix.
     * 
     * @param arr1 first array
     * @param arr2 second array
     * @return true if about equal
     */
    public static boolean aboutEquals(double[][][] arr1, double[][][] arr2) {
        // Each matrix uses the 2D check, which prints shapes on its own row-count mismatch.
        if (arr1.length == arr2.length) {
            for (int i = 0; i < arr1.length; i++) {
                if (!aboutEquals(arr1[i], arr2[i]))
                    return false;
            }
            return true;
        } else {
            System.err.println(Arrays.toString(Matrices.shape(arr1)));
            System.err.println(Arrays.toString(Matrices.shape(arr2)));
            return false;
        }
    }

    /**
     * With fill false the array is all zeros; otherwise each entry comes from Math.random, in [0,
     * 1).
     */
    public static double[] random1d(int size, boolean fill) {
        double[] data = new double[size];
        if (!fill)
            return data;
        for (int i = 0; i < data.length; i++)
            data[i] = Math.random();
        return data;
    }

    public static double[][][] random3d(int[] shape, boolean fill) {
        // Only the first three entries of shape are used. Allocation makes every row the length of
        // data[0], so the loop bounds hold for all rows.
        double[][][] data = new double[shape[0]][shape[1]][shape[2]];
        if (!fill)
            return data;
        for (int m = 0; m < data.length; m++) {
            for (int r = 0; r < data[0].length; r++) {
                for (int c = 0; c < data[0][0].length; c++) {
                    data[m][r][c] = Math.random();
                }
            }
        }
        return data;
    }

    public static double[][][][] random4d(int[] shape, boolean fill) {
        // This works like random3d, with four dimensions taken from shape.
        double[][][][] data = new double[shape[0]][shape[1]][shape[2]][shape[3]];
        if (!fill)
            return data;
        for (int b = 0; b < data.length; b++) {
            for (int m = 0; m < data[0].length; m++) {
                for (int r = 0; r < data[0][0].length; r++) {
                    for (int c = 0; c < data[0][0][0].length; c++) {
                        data[b][m][r][c] = Math.random();
                    }
                }
            }
        }
        return data;
    }

    /**
     * Test of reading a nested JSON array into a 4D array and checking its shape.
     */
    @Test
    public void testArrayRead() {
        // The nesting has 1, 1, 3 and 1 levels, and the expected shape lists them outermost first.
        String json = "[[[[-0.8529251217842102],[1.2219711542129517],[0.45460057258605957]]]]";
        double[][][][] pset4d = Json.get4DArray(Json.parseObject(json));
        int[] shape = Matrices.shape(pset4d);
        int[] expected = new int[] { 1, 1, 3, 1 };
        Assert.assertTrue(expected.length == shape.length);
        for (int i = 0; i < expected.length; i++)
            Assert.assertTrue(expected[i] == shape[i]);
    }
}
