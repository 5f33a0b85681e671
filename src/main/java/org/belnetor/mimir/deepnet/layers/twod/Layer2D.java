/*
 * Interface shared by two-dimensional layers, plus static helpers that build a layer chain from a
 * JSON model, wire up shapes and run data through it. makeLayers creates each layer in order and
 * fuses any Convolution2D, BatchNormalize, Activation run into a ConvolutionBlock2D. It also gives
 * each layer its position in the JSON as an index, which concatenate layers use to find their
 * inputs. The static initialize passes each layer's output shape to the next layer and must run
 * before propagate2D. propagate2D then feeds each layer's output into the next.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belnetor.mimir.deepnet.layers.Activation;
import org.belnetor.mimir.deepnet.layers.BatchNormalize;
import org.belnetor.mimir.math.gpu.GPURunnable;
import org.belnetor.mimir.utils.Json;

/**
 * Two-dimensional layers
 */
public interface Layer2D
	extends Serializable
{
    /**
     * Return new layers built from a JSON description
     * @param layerNodes the JSON structure representing the sequential model
     * @param initial set to true if this model starts from an InputLayer
     * @return the Layer2Ds in an array
     */
    public static Layer2D[] makeLayers(JsonNode layerNodes, boolean initial)
    {
        // A null node list gives an empty array rather than an exception.
        if (layerNodes == null) {
            return new Layer2D[0];
        }  
        List<Layer2D> layers = new ArrayList<Layer2D>(layerNodes.size());
        Layer2D layer;
        // The flag stays true until an AbstractConvolution2D has been added, so only a
        // convolution_2d that comes before any such layer becomes an InitialConvolution2D. Padding
        // and separable convolutions leave it set.
        boolean isFirst = initial;
        for (int i = 0; i < layerNodes.size(); i++) {
            // The list built so far is passed in so a concatenate layer can look up earlier
            // layers.
            layer = makeLayer(layerNodes.get(i), layers, isFirst);
            // Look for convolution blocks:
            int size = layers.size();
            // The new layer is not yet in the list, so the check looks at the last two layers
            // already added. Removing size-1 first keeps size-2 pointing at the convolution.
            // Example: JSON [conv, bn, relu] leaves one block holding index 2.
            if ((size > 1) && 
                  (layer instanceof Activation) &&
                  (layers.get(size-1) instanceof BatchNormalize) &&
                  (layers.get(size-2) instanceof Convolution2D)) {
                BatchNormalize b = (BatchNormalize)layers.remove(size-1);
                Convolution2D c = (Convolution2D)layers.remove(size-2);
                Activation a = (Activation)layer;

                layer = new ConvolutionBlock2D(c, b, a);
            }
            // The index is the JSON position, so after a fusion the fused convolution's and
            // normalization's positions no longer appear in the list, and getLayer finds only the
            // block's index.
            layer.setIndex(i);
            layers.add(layer);
            // A ConvolutionBlock2D is also an AbstractConvolution2D, so fusing the first
            // convolution still clears the flag.
            if (layer instanceof AbstractConvolution2D) {
                isFirst = false;
            }
        }
        return toArray(layers);
    }
    
    public static Layer2D[] toArray(List<Layer2D> layers)
    {
        Layer2D[] a = new Layer2D[layers.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = layers.get(i);
        }
        return a;
    }
    
    /**
     * Create a new layer
     * @param layerNode the JSON node representing the layer
     * @return a new 2D layer
     */
    public static Layer2D makeLayer(JsonNode layerNode, List<Layer2D> layers, boolean isFirst)
    {
        // Sum block types are tested before the fixed names; any other unknown type throws
        // IllegalArgumentException.
        String type = layerNode.get("type").asText();
        if (SumBlock2D.isSumBlockType(type)) {
            return SumBlock2D.makeSumBlock(layerNode, type);
        } else if (type.equals("padding_2d")) {
            return makePadding(layerNode);
        } else if (type.equals("upsampling_2d")) {
            return makeUpSampling(layerNode);
        } else if (type.equals("concatenate")) {
            return makeConcatenate(layerNode, layers);
        } else if (type.equals("convolution_2d")) {
            return makeConvolution(layerNode, isFirst);
        } else if (type.equals("separable_convolution_2d")) {
            return makeSeparableConvolution(layerNode);
        } else if (type.equals("depthwise_convolution_2d")) {
            return makeDepthwiseConvolution(layerNode);
        } else if (type.equals("batch_normalization")) {
            return makeBatchnorm(layerNode);
        } else if (type.equals("max_pool_2d")) {
            return makeMaxPool(layerNode);
        } else if (type.equals("average_pool_2d")) {
            return makeAveragePool(layerNode);
        } else if (type.equals("global_max_pool_2d")) {
            return makeGlobalMaxPool(layerNode);
        } else if (type.equals("global_average_pool_2d")) {
            return makeGlobalAveragePool(layerNode);
         } else if (type.equals("activation")) {
            return makeActivation(layerNode);
       } else {
            throw new IllegalArgumentException("'" + type + "' is not a valid layer type");
        }
    }
    
    public static Layer2D makeLayer(JsonNode layerNode)
    {
        // With no layer list and isFirst false, a convolution here is always a plain
        // Convolution2D.
        return(makeLayer(layerNode, null, false));
    }
    
    public static Layer2D makePadding(JsonNode layer) 
    {
        int[][] padding = Json.get2DIntArray(layer.get("padding")); 
        return (new Padding2D(padding));
    }
    
    public static Layer2D makeUpSampling(JsonNode layer) 
    {
        int[] size = Json.get1DIntArray(layer.get("size"));
        return (new UpSampling2D(size));
    }
    
    public static Layer2D makeConcatenate(JsonNode layer, List<Layer2D> layers) 
    {
        // Only the first two entries of "inputs" are used, and each goes through getLayer, so -1
        // means the most recently added layer.
        int[] index = Json.get1DIntArray(layer.get("inputs"));
        Layer2D[] array = toArray(layers);
        Layer2D t = getLayer(index[0], array);
        Layer2D c = getLayer(index[1], array);
        return new Concatenate2D(t, c);
    }
    
    public static double[] getBiases(JsonNode layer, int depth)
    {
        // When the JSON yields null, a zero bias array of the given depth is used instead.
        double[] b = Json.get1DArray(layer.get("bias"));
        if (b == null) {
            b = new double[depth];
        }
        return b;
    }
    
    public static Layer2D makeConvolution(JsonNode layer, boolean isFirst) 
    {
        double[][][][] filters = Json.get4DArray(layer.get("kernel"));
        // The kernel is indexed [h][w][in][out], so the default bias length is the output channel
        // count.
        double[] biases = getBiases(layer, filters[0][0][0].length);
        int[] strides = Json.get1DIntArray(layer.get("strides"));
        // Only the exact text "same" selects same padding; any other value gives false.
        boolean same = layer.get("padding").asText().equals("same");
        if (isFirst) {
            return new InitialConvolution2D(filters, biases, strides, same);
        } else {
            return new Convolution2D(filters, biases, strides, same);
        }
    }
    
    public static Layer2D makeSeparableConvolution(JsonNode layer)
    {
        // Only a multiplier of exactly 1 is accepted; any other value throws before the kernels
        // are read.
        int depthM = layer.get("depth_multiplier").asInt();
        if (depthM != 1) {
            throw new UnsupportedOperationException("Depth multipliers > 1 are not yet implemented!");
        }
        double[][][][] depthKernel = Json.get4DArray(layer.get("depth_kernel"));
        double[][][][] pointKernel = Json.get4DArray(layer.get("point_kernel"));
        // Here the default bias length is the point kernel's output channel count.
        double[] biases = getBiases(layer, pointKernel[0][0][0].length);
        int[] strides = Json.get1DIntArray(layer.get("strides"));
        boolean same = layer.get("padding").asText().equals("same");
        return new SeparableConvolution2D(depthKernel, pointKernel, biases, strides, same);
    }
    
    public static Layer2D makeDepthwiseConvolution(JsonNode layer) 
    {
        int depthM = layer.get("depth_multiplier").asInt();
        if (depthM != 1) {
            throw new UnsupportedOperationException("Depth multipliers > 1 are not yet implemented!");
        }
        double[][][][] filters = Json.get4DArray(layer.get("kernel"));
        // A depthwise kernel keeps one output per input channel, so the default bias length is the
        // kernel's third dimension.
        double[] biases = getBiases(layer, filters[0][0].length);
        int[] strides = Json.get1DIntArray(layer.get("strides"));
        boolean same = layer.get("padding").asText().equals("same");
        return new DepthwiseConvolution2D(filters, biases, strides, same);
    }

    public static Layer2D makeBatchnorm(JsonNode layer)
    {
        double[] mean = Json.get1DArray(layer.get("mean"));
        double[] variance = Json.get1DArray(layer.get("variance"));
        double[] beta = Json.get1DArray(layer.get("beta"));
        double[] gamma = Json.get1DArray(layer.get("gamma"));
        return new BatchNormalize(mean, variance, beta, gamma);    
    }
    
    public static Layer2D makeMaxPool(JsonNode layer)
    {
        int[] strides = Json.get1DIntArray(layer.get("strides"));
        int[] poolSize = Json.get1DIntArray(layer.get("pool_size"));
        boolean same = layer.get("padding").asText().equals("same");
        return new MaxPool2D(strides, poolSize, same);
    }
    
    public static Layer2D makeAveragePool(JsonNode layer) 
    {
        int[] strides = Json.get1DIntArray(layer.get("strides"));
        int[] poolSize = Json.get1DIntArray(layer.get("pool_size"));
        boolean same = layer.get("padding").asText().equals("same");
        return new AveragePool2D(strides, poolSize, same);
    }
    
    public static Layer2D makeActivation(JsonNode layer)
    {
        String fnName = layer.get("activation_function").asText();
        return new Activation(fnName);
    }
    
    public static Layer2D makeGlobalAveragePool(JsonNode layer)
    {
        return new GlobalAveragePool2D();
    }
    
    public static Layer2D makeGlobalMaxPool(JsonNode layer)
    {
        return new GlobalMaxPool2D();
    }
    
    public static Layer2D getLayer(int index, Layer2D[] layers)
    {
        // -1 selects the last layer in the array; an empty array then throws
        // ArrayIndexOutOfBoundsException.
        if (index == -1) {
            return layers[layers.length-1];
        } else if (index < 0) {
            throw new IllegalArgumentException("Invalid index: " + index);
        } else {
            // This is a linear search that skips null entries; the first layer whose index matches
            // wins.
            for (Layer2D l : layers) {
                if ((l != null) && (l.getIndex() == index)) {
                    return l;
                }
            }
            throw new IllegalArgumentException("Index " + index + " not found");
        }
    }
    
    public static float[] propagate2D(Layer2D[] layers, float[] input, int device)
    {
        float[] out = input;
        for (int l = 0; l < layers.length; l++) {
            // GPURunnable layers get the device index, and the others run their CPU propagate2D;
            // each output becomes the next layer's input.
            if (layers[l] instanceof GPURunnable) {
                out = ((GPURunnable)layers[l]).run(out, device);
            } else {
                out = layers[l].propagate2D(out);
            }
        }
        return out;
    }
    
    public static int[] initialize(Layer2D[] layers, int[] inputShape)
    {
        int[] inShape = inputShape;
        // Each layer's returned output shape becomes the next layer's input shape, and the last
        // one is returned.
        for (int i = 0; i < layers.length; i++) {
            inShape = layers[i].initialize(inShape);
        }
        return inShape;
    }
    
    /**
     * Initializes the layer for performing operations on tensors of the given input shape.
     * This method is used to set up internal structures based on the layer's type and the 
     * provided input shape. It must be called before propagating data through this layer.
     *
     * @param inputShape an array representing the dimensions of the input tensor.
     * @return an array representing the dimensions of the output tensor.
     */
    public int[] initialize(int[] inputShape);
    
    /**
     * Get the layer index
     * @return the layer index
     */
    public int getIndex();
    
    /**
     * Set the layer index
     */
    public void setIndex(int index);
    
    /**
     * Get the current input shape (set by initialize())
     * @return the shape
     */
    public int[] getInputShape();

   /**
    * Get the current output shape (set by initialize())
    * @return the shape
    */
    public int[] getOutputShape();

    /**
     * Propagate inputs through this layer  
     * @return the output array
     */
    public float[] propagate2D(float[] vector);
    
    /**
     * Propagate a nominally three-dimensional array through this layer
     * @param inputs the input array
     * @return the output array
     */
    public double[][][] propagateArray(double[][][] inputs);
    
    /**
     * Get the last output vector
     * @return the output vector from the most recent propagation
     */
    public float[] getLastOutput();
}
