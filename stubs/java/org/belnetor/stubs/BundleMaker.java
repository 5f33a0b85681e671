/*
 * Stand-in for the maker's bundle service, which cannot be had. It exports tiny TensorFlow
 * SavedModels, adds their assets/settings.json, and packs each folder in the format that
 * BundleExtractor reads. The tests make their bundles with it, and the build runs its main to
 * make stand-ins for the pretrained networks that CNNCache downloads.
 */
package org.belnetor.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.utils.Json;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

public class BundleMaker {

    private static final byte[] GUARD = "belnetor_tensorflow_saved_model_bundle".getBytes(StandardCharsets.UTF_8);
    private static final int HEAD_BLOCK_SIZE = 1024;

    /**
     * A classifier over "numeric_inputs" [1, n]: dense layers (relu between them), then softmax.
     */
    public static void numericModel(File bundle, float[][][] weights, float[][] biases, String settings)
            throws IOException {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Placeholder<TFloat32> x = tf.placeholder(TFloat32.class);
            Operand<TFloat32> y = tf.nn.softmax(dense(tf, x, weights, biases));
            export(graph, Signature.builder().key(Signature.DEFAULT_KEY).input("numeric_inputs", x)
                   .output("probabilities", y).build(), settings, bundle);
        }
    }

    /**
     * A model over "image_pixel_inputs" [1, H, W, 3]: the image's mean colour goes through dense
     * layers (relu between them), then softmax if asked.
     */
    public static void imageModel(File bundle, float[][][] weights, float[][] biases, boolean softmax,
                                  String settings) throws IOException {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Placeholder<TFloat32> image = tf.placeholder(TFloat32.class);
            Operand<TFloat32> y = dense(tf, tf.math.mean(image, tf.constant(new int[] { 1, 2 })), weights, biases);
            export(graph, Signature.builder().key(Signature.DEFAULT_KEY).input("image_pixel_inputs", image)
                   .output("outputs", softmax ? tf.nn.softmax(y) : y).build(), settings, bundle);
        }
    }

    /**
     * A detector over "image_pixel_inputs" [1, H, W, 3] with fixed boxes [1, N, 4] and class
     * indexes [1, N]; the scores [1, N] are the image's mean colour times scoreWeights [3, N].
     */
    public static void detector(File bundle, float[][] boxes, int[] classes, float[][] scoreWeights, String settings)
            throws IOException {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Placeholder<TFloat32> image = tf.placeholder(TFloat32.class);
            Operand<TFloat32> mean = tf.math.mean(image, tf.constant(new int[] { 1, 2 }));
            export(graph, Signature.builder().key(Signature.DEFAULT_KEY).input("image_pixel_inputs", image)
                   .output("scores", tf.linalg.matMul(mean, tf.constant(scoreWeights)))
                   .output("boxes", tf.constant(new float[][][] { boxes }))
                   .output("classes", tf.constant(new int[][] { classes })).build(), settings, bundle);
        }
    }

    private static Operand<TFloat32> dense(Ops tf, Operand<TFloat32> x, float[][][] weights, float[][] biases) {
        Operand<TFloat32> y = x;
        for (int i = 0; i < weights.length; i++) {
            if (i > 0) {
                y = tf.nn.relu(y);
            }
            y = tf.math.add(tf.linalg.matMul(y, tf.constant(weights[i])), tf.constant(new float[][] { biases[i] }));
        }
        return y;
    }

    private static void export(Graph graph, Signature signature, String settings, File bundle) throws IOException {
        File folder = Files.createTempDirectory("bundle_maker").toFile();
        try (Session session = new Session(graph)) {
            SavedModelBundle.exporter(folder.getPath()).withFunction(SessionFunction.create(signature, session)).export();
            File assets = new File(folder, "assets");
            assets.mkdirs();
            Files.writeString(new File(assets, "settings.json").toPath(), settings);
            try (OutputStream out = new FileOutputStream(bundle)) {
                pack(folder, out);
            }
        } finally {
            FileUtils.deleteDirectory(folder);
        }
    }

    /**
     * The guard bytes, one byte giving the header length in 1024-byte blocks, the header JSON (an
     * array of [path, [folders], [[file, size], ...]], padded with spaces), then the file contents
     * back to back in header order.
     */
    public static void pack(File folder, OutputStream out) throws IOException {
        List<Object> header = new ArrayList<>();
        List<File> contents = new ArrayList<>();
        List<Path> dirs;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            dirs = walk.filter(Files::isDirectory).sorted().toList();
        }
        for (Path dir : dirs) {
            List<String> folders = new ArrayList<>();
            List<Object> files = new ArrayList<>();
            File[] children = dir.toFile().listFiles();
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child.getName());
                } else {
                    files.add(Arrays.asList(child.getName(), child.length()));
                    contents.add(child);
                }
            }
            String path = folder.toPath().relativize(dir).toString();
            header.add(Arrays.asList(path.isEmpty() ? "." : path, folders, files));
        }
        byte[] json = Json.toJson(header).getBytes(StandardCharsets.UTF_8);
        int blocks = (json.length + HEAD_BLOCK_SIZE - 1) / HEAD_BLOCK_SIZE;
        byte[] padded = new byte[blocks * HEAD_BLOCK_SIZE];
        Arrays.fill(padded, (byte) ' ');
        System.arraycopy(json, 0, padded, 0, json.length);
        out.write(GUARD);
        out.write(blocks);
        out.write(padded);
        for (File file : contents) {
            out.write(Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Writes a stand-in for each named pretrained network into the folder, under the file name
     * CNNCache downloads: an image model with the network's number of outputs, from the mean
     * colour through 64 hidden units. Its weights and biases are positive, so every output is.
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();
        Random random = new Random(18);
        for (int n = 1; n < args.length; n++) {
            ImageNetworkMetadata metadata = CNNCache.metadataForNetwork(args[n]);
            int[] sizes = { 3, 64, metadata.getOutputs() };
            float[][][] weights = new float[2][][];
            float[][] biases = new float[2][];
            for (int l = 0; l < 2; l++) {
                weights[l] = new float[sizes[l]][sizes[l + 1]];
                biases[l] = new float[sizes[l + 1]];
                for (int j = 0; j < sizes[l + 1]; j++) {
                    for (int i = 0; i < sizes[l]; i++) {
                        weights[l][i][j] = random.nextFloat() / 100;
                    }
                    biases[l][j] = random.nextFloat() / 10;
                }
            }
            imageModel(new File(folder, metadata.extractorFile()), weights, biases, false, "{}");
        }
    }
}
