/*
 * Enlarges an image by repeating each pixel: every input row is written _size[0] times, and every
 * pixel within a row is written _size[1] times, with the channel count unchanged. initialize fixes
 * the shapes and allocates the reused output buffer, so it must be called before propagate2D.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;

public class UpSampling2D implements Layer2D {
    
    private int _index;

    private int[] _size;

    private transient int _rowLength;
    private transient int[] _inputShape;
    private transient OutputTensor _output;

    public UpSampling2D(int[] size) {
        _size = size;
    }

    public int getIndex() {
        return this._index;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    /**
     * Example: a 3x5x2 input with size {2,3} gives a 6x15x2 output, and _rowLength is 5*2=10
     * floats per input row.
     */
    public int[] initialize(int[] inputShape) {
        int[] outputShape = new int[] {
            inputShape[0] * _size[0],
            inputShape[1] * _size[1],
            inputShape[2]
        };

        _inputShape = inputShape;   
        _rowLength = _inputShape[1] * _inputShape[2];
        _output = new OutputTensor(outputShape);

        return _output.getShape();
    }

    public int[] getOutputShape() {
        return _output.getShape();
    }

    public int[] getInputShape() {
        return _inputShape;
    }

    /**
     * The image is laid out row by row with each pixel's depth values adjacent, so a pixel is
     * copied as one block of depth floats. Example: size {2,2} and a 2x2x1 input [a,b,c,d] yield
     * the rows aabb, aabb, ccdd, ccdd.
     */
    public float[] propagate2D(float[] image) {
        float[] output = _output.get();
        int depth = _inputShape[2];

        int outPos = 0;
        for (int rowStart = 0; rowStart < image.length;
             rowStart += _rowLength) {
            for (int copyRow = 0; copyRow < _size[0]; copyRow++) {
                int rowEnd = rowStart + _rowLength;
                for (int pos = rowStart; pos < rowEnd; pos += depth) {
                    for (int copyCol = 0; copyCol < _size[1]; copyCol++) {
                        System.arraycopy(image, pos, output, outPos, depth);
                        outPos += depth;
                    }
                }
            }
        }

        return output;
    }

    public double[][][] propagateArray(double[][][] image) {
        return Matrices.reshape(propagate2D(Matrices.unroll(image)),
                                _output.getShape());
    }

    public float[] getLastOutput() {
        return _output.get();
    }

    private static final long serialVersionUID = 1L;
}
