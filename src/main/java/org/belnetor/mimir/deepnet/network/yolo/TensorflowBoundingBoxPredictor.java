/*
 * Wraps a TensorFlow detection model so that an image comes back as a BoundingBoxes list of
 * class-labelled, scored boxes. The stream and File constructors build a set of worker predictors,
 * which getWorkers creates from the model in the bundle. The thresholds are then copied onto each
 * worker. makeInputs turns the first input into an image tensor. parseResult sorts the output
 * tensors into boxes, class indexes and scores, maps the indexes to class names from the model's
 * "_classes" setting, and drops low-scoring and overlapping boxes.
 */
package org.belnetor.mimir.deepnet.network.yolo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.cache.BundleExtractor;
import org.belnetor.mimir.cache.CNNCache;
import org.belnetor.mimir.cache.TensorflowLoadedFunction;
import org.belnetor.mimir.concurrent.TensorflowModel;
import org.belnetor.mimir.utils.Json;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.proto.DataType;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt32;

/** 
 * Wrapper for a bounding box predictor.
 * Given an image, this will return a list of BoundingBoxes.
 */
public class TensorflowBoundingBoxPredictor 
  extends TensorflowModel<BoundingBoxes> 
{
  public TensorflowBoundingBoxPredictor(InputStream stream, 
					int workerCount, double scoreThreshold,
					double iouThreshold) {
    // The thresholds below are stored only on the worker instances in _subNetworks, not on this
    // instance.
    super(stream, workerCount);

    // push network parameters down into workers
    for (TensorflowModel<BoundingBoxes> worker : _subNetworks) {
      // The cast holds because getWorkers fills the worker array only with
      // TensorflowBoundingBoxPredictor instances.
      TensorflowBoundingBoxPredictor predictor =
	(TensorflowBoundingBoxPredictor)worker;
      predictor.setScoreThreshold(scoreThreshold);
      predictor.setIOUThreshold(iouThreshold);
    }
  }
  
  public TensorflowBoundingBoxPredictor(File source, int workerCount,
					double scoreThreshold,
					double iouThreshold) {
    this(BundleExtractor.makeStream(source), workerCount,
	 scoreThreshold, iouThreshold);
  }

  private static final double DEFAULT_SCORE_THRESHOLD = 0.5;
  private static final double DEFAULT_IOU_THRESHOLD = 0.5;

  public TensorflowBoundingBoxPredictor(File source) {
    // A single worker, and both thresholds at 0.5.
    this(source, 1, DEFAULT_SCORE_THRESHOLD, DEFAULT_IOU_THRESHOLD);
  }

  public TensorflowBoundingBoxPredictor(String name)
    throws FileNotFoundException 
  {
    // The name is resolved to a model file through CNNCache, and a FileNotFoundException from that
    // lookup propagates.
    this(CNNCache.getFeaturizer(name));
  }


  public void setScoreThreshold(double scoreThreshold) {
    _scoreThreshold = scoreThreshold;
  }

  public void setIOUThreshold(double iouThreshold) {
    _iouThreshold = iouThreshold;
  }

  /** 
   * Match output signature of BoundingBox-generating model, get the
   * bounding box fields.
   * The outputs are told apart by their type and rank: the int tensor
   * holds class indexes, the rank-3 tensor holds box coordinates and the
   * remaining float tensor holds scores.
   */
  @Override
  protected BoundingBoxes parseResult(Map<String, Tensor> signature) {
    TFloat32 boxTensor = null;
    TInt32 classTensor = null;
    TFloat32 scores = null;

    for (String output : signature.keySet()) {
      Tensor tensor = signature.get(output);
      // The order of the tests matters: any int32 tensor counts as classes, then any rank-3 tensor
      // counts as boxes, and only then is a remaining float tensor taken as scores.
      if (tensor.dataType() == DataType.DT_INT32) {
	classTensor = (TInt32)signature.get(output);
      } else if (tensor.shape().asArray().length == 3) {
	boxTensor = (TFloat32)signature.get(output);
      } else if (tensor.dataType() == DataType.DT_FLOAT) {
	scores = (TFloat32)signature.get(output);
      } else {
        Shape shape = signature.get(output).shape();
	throw new IllegalStateException("Output '" + output + "' " +
					"with shape " + shape +
					" unknown");
      }
    }

    // Index 0 takes the first batch entry. Each box row is read by BoundingBox as x1, y1, x2, y2.
    float[][] boxData = StdArrays.array3dCopyOf(boxTensor)[0];
    int[] classData = StdArrays.array2dCopyOf(classTensor)[0];
    float[] scoreData = StdArrays.array2dCopyOf(scores)[0];

    String[] stringClassData = new String[classData.length];

    for (int i = 0; i < classData.length; i++) {
      // The model's integer class index selects a name directly, so index 2 gives the third entry
      // of "_classes".
      stringClassData[i] = _classNames[classData[i]];
    }

    // Suppression runs over all classes together, not per class. For example, boxes scoring 0.9
    // and 0.7 with an IoU of 0.6 keep only the 0.9 box under a 0.5 IoU threshold, even if their
    // classes differ.
    return new BoundingBoxes(boxData, stringClassData, scoreData)
      .filterNonMax(_scoreThreshold, _iouThreshold);
  }

  @Override
  protected TensorflowModel<BoundingBoxes>[] 
    getWorkers(InputStream bundle, int workerCount) {
    TensorflowBoundingBoxPredictor[] workers =
      new TensorflowBoundingBoxPredictor[workerCount];
    // Try-with-resources closes the extractor once every worker has its model. Each getModel call
    // supplies the model for one worker.
    try (BundleExtractor cnnExtractor = new BundleExtractor(bundle)) {
      for (int i = 0; i < workerCount; i++) {
	workers[i] = new TensorflowBoundingBoxPredictor(
	  cnnExtractor.getModel());
      }
    } catch (IOException ex) {
      // Wraps the checked IOException so that getWorkers can keep the overridden signature.
      throw new RuntimeException(ex);
    }
    return workers;
  }

  @Override
  protected Map<String, Tensor> makeInputs(List<Object> inputs) {
    // Only the first input is used, as the image.
    return makeImageTensor(inputs.get(0));
  }


  public TensorflowBoundingBoxPredictor(TensorflowLoadedFunction model) {
    super(model);
    // Class names come from the "_classes" entry of the loaded model's settings.
    _classNames = Json.getStringArray(_settings.get("_classes"));
  }

  /**
   * Zero until the setters run.
   */
  private double _scoreThreshold;
  private double _iouThreshold;
  private String[] _classNames = null;
}
