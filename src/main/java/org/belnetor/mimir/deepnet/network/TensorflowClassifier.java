/*
 * Runs a TensorFlow classifier on a list of mixed inputs and returns the class scores for one
 * example. Instances built from a stream or bundle file hold no input metadata. getWorkers
 * extracts the bundle and builds nInstances classifiers from loaded functions, and those read
 * class names and per-input preprocessors from the model settings. makeInputs packs numeric and
 * categorical values into one float tensor and images into a pixel tensor, and parseResult reads
 * back the first row of an output. A static initializer tries to load a native custom-op library
 * once per class load and records the failure message, or null on success.
 */
package org.belnetor.mimir.deepnet.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.cache.BundleExtractor;
import org.belnetor.mimir.cache.DiskCache;
import org.belnetor.mimir.cache.TensorflowLoadedFunction;
import org.belnetor.mimir.concurrent.TensorflowModel;
import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.Vectors;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.ResourceLoader;
import org.tensorflow.Tensor;
import org.tensorflow.internal.c_api.TF_Status;
import org.tensorflow.internal.c_api.global.tensorflow;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.types.TFloat32;

public class TensorflowClassifier extends TensorflowModel<double[]> {

    private final String[] _classNames;
    /**
     * _types and _categories are index-aligned with the model inputs, and _categories holds a
     * value list only at categorical positions, with null elsewhere.
     */
    private final DATATYPE[] _types;
    private final List<List<String>> _categories;

    private enum DATATYPE {
        NUMERIC,
        CATEGORICAL,
        IMAGE
    }

    private DATATYPE getType(String type) {
        if (type.equals("numeric")) {
            return DATATYPE.NUMERIC;
        }
        if (type.equals("categorical")) {
            return DATATYPE.CATEGORICAL;
        }
        if (type.equals("image")) {
            return DATATYPE.IMAGE;
        }
        throw new IllegalArgumentException("Bad type: " + type);
    }

    /**
     * Leaves all three metadata fields null; only the loaded-function constructor fills them.
     */
    public TensorflowClassifier(InputStream model, int nInstances) {
        super(model, nInstances);
        _classNames = null;
        _types = null;
        _categories = null;
    }

    public TensorflowClassifier(File bundle, int nInstances) {
        this(BundleExtractor.makeStream(bundle), nInstances);
    }

    public TensorflowClassifier(File bundle) {
        this(bundle, 1);
    }

    public TensorflowClassifier(TensorflowLoadedFunction fn) {
        super(fn);
        _classNames = Json.getStringArray(_settings.get("_classes"));

        // Preprocess the inputs
        JsonNode prep = _settings.get("_preprocessors");
        // Without preprocessors the model is treated as having a single image input, which
        // makeInputs sends straight to makeImageTensor.
        if (prep != null && !prep.isNull()) {
            _types = new DATATYPE[prep.size()];
            _categories = new ArrayList<>();
            for (int i = 0; i < _types.length; i++) {
                JsonNode p = prep.get(i);
                _types[i] = getType(p.get("type").asText());
                if (_types[i] == DATATYPE.CATEGORICAL) {
                    String[] cats = Json.getStringArray(p.get("values"));
                    _categories.add(Arrays.asList(cats));
                } else {
                    _categories.add(null);
                }
            }
        } else {
            _types = new DATATYPE[] { DATATYPE.IMAGE };
            _categories = new ArrayList<>();
            _categories.add(null);
        }
    }

    @Override
    protected Map<String, Tensor> makeInputs(List<Object> inputs) {
        // Inputs must match the preprocessor count and order; this check runs only when assertions
        // are enabled.
        assert inputs.size() == _types.length;

        // Single image input
        if (_types.length == 1 && _types[0] == DATATYPE.IMAGE) {
            return makeImageTensor(inputs.get(0));
        }

        Map<String, Tensor> inp = new HashMap<>();
        List<Object> images = new ArrayList<>();
        // Sized to all inputs, so each numeric value stays at its input index and image positions
        // keep a 0 slot; e.g. types [numeric, image, categorical] give a three-element vector with
        // 0 in the middle.
        float[] numeric = new float[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            Object v = inputs.get(i);
            if (_types[i] == DATATYPE.NUMERIC) {
                if (v != null) {
                    numeric[i] = ((Number)v).floatValue();
                } else {
                    numeric[i] = 0;
                }
            } else if (_types[i] == DATATYPE.CATEGORICAL) {
                // A category becomes its position in the values list, and a value not in the list
                // gives -1 through List.indexOf.
                numeric[i] = _categories.get(i).indexOf(v);
            } else if (_types[i] == DATATYPE.IMAGE) {
                images.add(v);
            }
        }
        inp.put(NUMERIC_INPUTS, Vectors.toTensor(numeric));

        // The pixel tensor is added only when some input is an image; otherwise only the numeric
        // tensor is sent.
        if (images.size() > 0) {
            inp.put(PIXEL_INPUTS, _reader.objectsToTensor(images));
        }

        return inp;
    }

    @Override
    protected double[] parseResult(Map<String, Tensor> result) {
        // Takes whichever output key the map iterates first, so the model is expected to have one
        // output; row 0 of the 2-D copy holds the single example's scores.
        TFloat32 y = (TFloat32)result.get(result.keySet().iterator().next());
        return Matrices.toDouble(StdArrays.array2dCopyOf(y)[0]);
    }

    @Override
    protected TensorflowModel<double[]>[] getWorkers(InputStream mod, int nInstances) {
        TensorflowClassifier res[] = new TensorflowClassifier[nInstances];
        // The extractor is closed once all workers are built, and an IOException during extraction
        // is rethrown unchecked.
        try (BundleExtractor extractor = new BundleExtractor(mod)) {
            for (int j = 0; j < nInstances; j++) {
                res[j] = new TensorflowClassifier(extractor.getModel());
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return res;
    }

    private static final String NUMERIC_INPUTS = "numeric_inputs";

    /**
     * Holds the last load error, or null once a library has loaded; if no load is attempted, the
     * initial text remains as the error.
     */
    static private String libLoadError = "Senesenet tree library not loaded";
    private static final String TREE_LIB_VAR = "BELNETOR_SENSENET_TREE_LIBRARY";

    private static String tryLoad(String library) {
        // The library is first copied into the disk cache, so TensorFlow can load it from a file
        // path.
        DiskCache.cache(library, ResourceLoader.streamForFile(library));
        String path = DiskCache.getCacheFile(library).getAbsolutePath();
        TF_Status result = TF_Status.newStatus();
        tensorflow.TF_LoadLibrary(path, result);
        try {
            // Returns the status message on failure and null on success, which matches the
            // libLoadError convention.
            result.throwExceptionIfNotOK();
        } catch (Exception ex) {
            return ex.getMessage();
        }
        return null;
    }

    static {
        // Load sensenet custom ops
        String lib = System.getenv().get(TREE_LIB_VAR);
        // A library named in the environment variable is tried before any bundled one.
        if (lib != null) {
            libLoadError = tryLoad(lib);
        }

        // Fallback order: names whose platform key appears in the lower-cased os.name come first,
        // then the rest, and loading stops at the first success.
        if (!treeLibLoaded()) {
            Map<String, String> libMap = new HashMap<>();
            libMap.put("linux", "belnetor-tf-tree-x86_64-linux-gnu.so");
            libMap.put("mac", "belnetor-tf-tree-darwin.so");
            String system = System.getProperty("os.name").toLowerCase();
            List<String> libPref = new ArrayList<>();
            for (String k : libMap.keySet()) {
                if (system.contains(k)) {
                    libPref.add(libMap.get(k));
                }
            }
            for (String k : libMap.keySet()) {
                if (!system.contains(k)) {
                    libPref.add(libMap.get(k));
                }
            }

            for (int i = 0; i < libPref.size() && !treeLibLoaded(); i++) {
                libLoadError = tryLoad(libPref.get(i));
            }
        }
    }

    public static boolean treeLibLoaded() {
        return libLoadError == null;
    }

    public static String treeLibLoadError() {
        return (libLoadError != null ? libLoadError : "OK");
    }
}
