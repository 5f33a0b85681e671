package org.belnetor.mimir.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

/**
 * Basic helper class to load resources (from the build classpath, or file system) by name.
 * 
 */
public class ResourceLoader {

    // Just the filename of the default simplifications, we can get the files in several ways.
    private static final String _CHINESE_SIMPLIFICATIONS = "zh_simp.txt.gz";

    // If we can't find a resource on the classpath, check some common test and main locations.
    // This lets us run classes in IDE or CLI easier, and is a good hit as long as we aren't
    // looking for a resource in a package, that is. Better to initially use the classpath.
    private static final File[] PATHS_TO_CHECK = { Paths.get("src", "main", "resources").toFile(),
            Paths.get("src", "test", "resources").toFile(),
            Paths.get("src", "test", "resources", "images").toFile() };

    /**
     * Get a stream on the default simplifications map for use with
     * {@link org.belnetor.mimir.nlp.tokenization.ChineseNGramTokenStream}.
     * 
     * @return the stream on the default file containing space-separated simplifications
     */
    public static InputStream streamForSimplifier() {
        // The name has no directory, so it resolves against the classpath root first, then the
        // working directory, then the standard source folders.
        return streamForFile(_CHINESE_SIMPLIFICATIONS);
    }

    /**
     * Get a stream on a given file, first checking the classpath, and then standard paths
     * 
     * @param filename name of the resource or file
     * @return a stream on the resource, decompressed if the name ends in ".gz"
     */
    public static InputStream streamForFile(String filename) {
        // Lookup order is the classpath root, then the name as a path, then the name under each
        // entry of PATHS_TO_CHECK. The first hit wins, so a classpath copy shadows any file on
        // disk.
        InputStream stream = null;
        // Ensure leading slash for classpath
        stream = ResourceLoader.class.getResourceAsStream("/" + filename);
        // And also check if the file exists as given
        if (stream == null && new File(filename).exists()) {
            try {
                stream = new BufferedInputStream(new FileInputStream(filename));
            } catch (FileNotFoundException e) {
                stream = null;
            }
        }
        // Try the list of standard paths we know of
        if (stream == null) {
            File[] locations = new File[PATHS_TO_CHECK.length + 1];
            locations[0] = new File(filename);
            for (int i = 0; i < PATHS_TO_CHECK.length; i++) {
                File base = PATHS_TO_CHECK[i];
                locations[i + 1] = new File(base, filename);
            }
            // The loop stops at the first location that opens. A location that exists but fails to
            // open throws here instead of falling through to the next one.
            for (int index = 0; index < locations.length && stream == null; index++) {
                if (!locations[index].exists()) {
                    continue;
                } else {
                    try {
                        stream = new BufferedInputStream(new FileInputStream(locations[index]));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // Callers never get null back; a missing resource is a RuntimeException naming the file.
        if (stream == null) {
            throw new RuntimeException("'" + filename + "' not found");
        }
        // We handle zipped files transparently (if the filename is used)
        if (filename.endsWith(".gz")) {
            try {
                // Decompression is chosen by name alone and applies to classpath and file streams
                // alike. GZIPInputStream reads the header at construction, so a non-gzip file
                // ending in ".gz" fails here.
                stream = new BufferedInputStream(new GZIPInputStream(stream));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return stream;
    }

    /**
     * Load a resource using {@link #streamForFile(String)} and return the entire file as one String.
     * 
     * @param filename resource filename
     * @return the resource as one String
     */
    public static String stringForFile(String filename) {
        // Convenient for testing purposes
        final String separator = System.getProperty("line.separator");
        final InputStream stream = streamForFile(filename);
        final StringBuilder data = new StringBuilder();
        // This reads with the platform default charset. Closing the reader also closes the stream
        // from streamForFile.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with the platform separator and get no trailing one, so
                // "a\nb\n" becomes "a" + separator + "b". An empty resource yields an empty
                // string.
                data.append(first ? "" : separator).append(line);
                first = false;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return data.toString();
    }

}
