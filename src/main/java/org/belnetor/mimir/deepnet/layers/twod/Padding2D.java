/*
 * Layer that surrounds an HxWxD input with extra rows and columns filled with 0. initialize
 * creates a PaddedTensor that hands out a zero-filled buffer per thread. propagate2D copies the
 * input into that buffer's interior and returns the buffer. _output is transient and only set by
 * initialize, so initialize must run before propagation, including after deserialization.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;

public class Padding2D
	implements Layer2D
{
	final int _top;
	final int _bottom;
	final int _left;
	final int _right;
	
	/**
	 * We need to keep this around in a thread local buffer; otherwise, we'd create it
	 * fresh every time.
	 */
	protected transient PaddedTensor _output;
    private int _index;
    private int[] _inputShape;

	private static final long serialVersionUID = 2L;	
    
    public Padding2D(int[][] padding) 
    {
        // The first pair gives top and bottom, the second pair left and right.
        _top = padding[0][0];
        _bottom = padding[0][1];
        _left = padding[1][0];
        _right = padding[1][1];
    }
    
	public Padding2D(int top, int bottom, int left, int right) 
	{
		_top = top;
		_bottom = bottom;
		_left = left;
		_right = right;
	}

    public float[] makePad(int[] inputShape, float padValue)
    {
        // Every cell, border and interior alike, starts as padValue; PaddedTensor uses this to
        // create each thread's buffer.
        float[] padded = new float[(inputShape[0] + _top + _bottom) *
                                   (inputShape[1] + _left + _right) *
                                   inputShape[2]];
        for (int i = 0; i < padded.length; i++) {
            padded[i] = padValue;
        }
        return padded;
    }
	
	/* (non-Javadoc)
     * @see org.belnetor.mimir.deepnet.layers.twod.Layer2D#getIndex()
     */
    @Override
    public int getIndex() 
    {
        return _index;
    }

    /* (non-Javadoc)
     * @see org.belnetor.mimir.deepnet.layers.twod.Layer2D#setIndex(int)
     */
    @Override
    public void setIndex(int index)
    {
        _index = index;    
    }

    /* (non-Javadoc)
     * @see org.belnetor.mimir.deepnet.layers.twod.Layer2D#initialize(int[])
     */
    @Override
    public int[] initialize(int[] inputShape) 
    {
        _inputShape = inputShape;
        // Each call replaces the tensor, so buffers created for the previous shape are no longer
        // used.
        _output = new PaddedTensor(inputShape, this, 0.0f);
        return _output.getOutputShape();
    }
    
    /* (non-Javadoc)
     * @see org.belnetor.mimir.deepnet.layers.twod.Layer2D#getOutputShape()
     */
    @Override
    public int[] getOutputShape() 
    {
        return _output.getOutputShape();
    }

    /* (non-Javadoc)
     * @see org.belnetor.mimir.deepnet.layers.twod.Layer2D#getInputShape()
     */
    @Override
    public int[] getInputShape()
    {
        return _inputShape;
    }

    public void copyToPad(float[] input)
    {
        copyToPad(input, _output.get(), _output.getOutputShape());
    }

    /**
     * shape is the padded output shape. Only interior rows _top to height-_bottom and columns
     * _left to width-_right are written, and the input is read in order. Example: a 2x2x1 input
     * padded by 1 on each side writes indices 5, 6, 9 and 10 of a 4x4 buffer.
     */
    public void copyToPad(float[] input, float[] output, int[] shape)
    {
        int height = shape[0];
        int width = shape[1];
        int depth = shape[2];
        int srcIndex = 0, destIndex;
        int rowSize = (width * depth);        
        int rowIndex = (rowSize * _top);
        for (int i = _top; i < height - _bottom; i++) {
            destIndex = rowIndex + (_left * depth);
            for (int j = _left; j < width - _right; j++) {
                for (int k = 0; k < depth; k++) {
                    output[destIndex + k] = input[srcIndex];
                    srcIndex++;
                }
                destIndex += depth;
            }
            rowIndex += rowSize;
        }
    }
    
	public float[] propagate2D(float[] inputArray) 
	{
        copyToPad(inputArray);
		// The same per-thread array is returned each time, so its contents change on the next call
		// from this thread.
		return _output.get();
	}

	@Override
	public double[][][] propagateArray(double[][][] inputs) 
	{
		// The flat result is reshaped to the padded shape, not the input shape.
		return (Matrices.reshape(propagate2D(Matrices.unroll(inputs)), _output.getOutputShape()));
	}

	@Override
	public float[] getLastOutput() 
	{
		return _output.get();
	}
}
