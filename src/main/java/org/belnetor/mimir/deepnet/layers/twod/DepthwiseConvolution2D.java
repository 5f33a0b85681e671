package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;
import org.belnetor.mimir.math.gpu.Program;

public class DepthwiseConvolution2D 
    extends AbstractConvolution2D
{
    /*
      Filters are unrolled depth by depth. For a filter with shape (3, 3, 4), each input
      depth has its own (3, 3) slice and its own bias. Unrolled, the filter looks like:
       
        0: h_0c_0,  h_0c_1,  h_0c_2,  h_1c_0,  h_1c_1 ... h_2c_1, h_2c_2 (depth_0, bias 0)
        1: h_0c_0,  h_0c_1,  h_0c_2,  h_1c_0,  h_1c_1 ... h_2c_1, h_2c_2 (depth_1, bias 1)
        ...
        3: h_0c_0,  h_0c_1,  h_0c_2,  h_1c_0,  h_1c_1 ... h_2c_1, h_2c_2 (depth_3, bias 3)
        
       Each output depth is the sum of 9 filter weights times the input values at that
       same depth, plus the bias for that depth.
      
    */
    private static final long serialVersionUID = 2L;
    
    
    public DepthwiseConvolution2D(double[][][][] filters, double[] biases, int[] strides, boolean same)
    {
        // Each output depth matches an input depth, so the output depth is taken from the number
        // of biases.
        super(strides, biases.length, same);
        _biases = Matrices.toFloat(biases);
        _filterH = filters.length;
        _filterW = filters[0].length;
        int inChannels = filters[0][0].length;
        _kernelShape = new int[] { _filterH, _filterW, inChannels };
        // Only 3x3 filters get a GPU program; any other size has a null program type.
        if ((_filterH == 3) && (_filterW == 3)) {
            _programType = Program.Type.DEPTH_2D;
        } else {
            _programType = null;
        }
        _filters = unrollFilters(filters);
    }
    
    /**
     * Keeps only index 0 of the last axis, which is the depth-multiplier-1 case; the result is
     * laid out depth-major with each depth's HxW slice stored contiguously.
     */
    public float[] unrollFilters(double[][][][] filters)
    {
        int filterH = filters.length;
        int filterW = filters[0].length;
        int inChannels = filters[0][0].length;        
        float[] f = new float[(inChannels * filterH * filterW)];
        int index = 0;
        for (int d = 0; d < inChannels; d++) {
            for (int r = 0; r < filterH; r++) {
                for (int c = 0; c < filterW; c++) {
                    f[index] = (float)filters[r][c][d][0];
                    index++;
                }
            }
        }
        return f;
    }
    
    /*
      Computes one output value per input channel: each channel is convolved with its own
      filter slice and bias, and the result is written at the same depth in the output.
    */
    
    public void kernelsForPixel(float[] input, int rowOffset, int pixelOffset, // offsets into rows and columns  
                                float[] output, int outputOffset)              // offset into output array
    {
        int filterOffset = 0;
        int inputOffset;
        for (int d = 0; d < _inputChannels; d++) {
            
            // Set up biases and offsets over the inputs:
            int rowStart = rowOffset;
            float value = _biases[d];
            
            // Sum the filter convolution over a single filter slice. 
            for (int r = 0; r < _filterH; r++) {
                inputOffset = rowStart + pixelOffset;
                for (int c = 0; c < _filterW; c++) {
                    // The input is interleaved by depth, so the value for depth d at a column sits
                    // at offset + d, and the next column is _inputChannels further on.
                    value += (input[inputOffset + d] *  // just add the _filter weights
                              _filters[filterOffset]);
                    inputOffset += _inputChannels;      // counting over widths at a single depth
                    // filterOffset carries over between depths, which matches the depth-major
                    // order built by unrollFilters.
                    filterOffset++;                     // counting over total channels (H, W, D)
                }
                rowStart += _rowLength;
            }
            output[outputOffset + d] = value;
        }    
        
    }
}
