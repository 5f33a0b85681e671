/*
 * Base for windowed 2D layers over inputs stored flat in height, width, channel order. initialize
 * must run first, and the subclass must already have set the filter size. It works out "same"
 * padding, the number of valid window starts, and an output buffer of ceil(starts/stride) rows and
 * columns. propagate2D pads the input if needed, visits each window start by the strides, and asks
 * _convolveAtDepth for one value per channel. Results go into a reused output buffer that
 * getLastOutput exposes. The padding and output buffers are transient, so initialize must run
 * again after deserialization.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.Matrices;

public abstract class AbstractPool2D implements Layer2D {
    protected int _filterH;
    protected int _filterW;
    protected int _hLimit;
    protected int _wLimit;
    protected int _index;
    protected float _pad;
    protected int _rowLength;
    protected int _inputChannels;

    protected final int _strideH;
    protected final int _strideW;
    protected final int _outputDepth;
    protected final boolean _same;

    protected int[] _strides;
    protected int[] _inputShape;
    protected int[] _paddedShape;
    protected transient PaddedTensor _paddedInput;
    protected transient OutputTensor _output;

    private static final long serialVersionUID = 2L;

    /**
     * An outputDepth of zero or less makes the output keep the input's channel count.
     */
    public AbstractPool2D(int[] strides, int outputDepth, boolean same) {
        _outputDepth = outputDepth;
        _same = same;
        _strides = strides;
        _strideH = strides[0];
        _strideW = strides[1];
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public void setIndex(int idx) {
        _index = idx;
    }

    @Override
    public int[] initialize(int[] shape) {
        var H = shape[0];
        var W = shape[1];
        int[] paddedShape;

        if (_same) {
            int pt, pb, pl, pr;
            int hp;
            // Total padding per axis is filter minus stride when the size divides evenly, else
            // filter minus the remainder, floored at zero. Example: H=5, stride 2, filter 3 gives
            // remainder 1 and hp=2. H=4, stride 2, filter 3 gives hp=1.
            if ((H % _strideH) == 0) {
                hp = Math.max(_filterH - _strideH, 0);
            }
            else {
                hp = Math.max(_filterH - (H % _strideH), 0);
            }
            var wp = 0;
            if ((W % _strideW) == 0) {
                wp = Math.max(_filterW - _strideW, 0);
            }
            else {
                wp = Math.max(_filterW - (W % _strideW), 0);
            }

            // An odd total puts the extra row on the bottom and the extra column on the right:
            // hp=1 gives pt=0, pb=1.
            pt = hp / 2;
            pb = hp - pt;
            pl = wp / 2;
            pr = wp - pl;
            // With no padding needed, _paddedInput stays null and propagation reads the input
            // directly without a copy.
            if (pt == 0 && pb == 0 && pl == 0 && pr == 0) {
                _paddedInput = null;
                paddedShape = shape;
            }
            else {
                var pad = new Padding2D(pt, pb, pl, pr);
                _paddedInput = new PaddedTensor(shape, pad, _pad);
                paddedShape = _paddedInput.getOutputShape();
                H = paddedShape[0];
                W = paddedShape[1];
            }
        }
        else {
            _paddedInput = null;
            paddedShape = shape;
        }

        // Number of window start positions per axis. Example: padded H=7 with filter 3 gives 5
        // starts, and stride 2 then gives oh=ceil(5/2)=3.
        _hLimit = H - (_filterH - 1);
        _wLimit = W - (_filterW - 1);

        var oh = (int) Math.ceil(_hLimit / (double)_strideH);
        var ow = (int) Math.ceil(_wLimit / (double)_strideW);
        var d = _outputDepth > 0 ? _outputDepth : shape[2];
        _output = new OutputTensor(oh, ow, d);
        _inputShape = shape;
        _inputChannels = _inputShape[2];
        _paddedShape = paddedShape;
        // The padded width is used, so row offsets built from _rowLength index into the padded
        // copy.
        _rowLength = _paddedShape[1] * _inputChannels;

        return _output.getShape();
    }

    /**
     * Returns zero by default; subclasses override it to compute one channel of one window.
     */
    protected float _convolveAtDepth(float[] data, int i, int j, int d) {
        return 0f;
    }

    @Override
    public int[] getOutputShape() {
        return _output.getShape();
    }

    @Override
    public int[] getInputShape() {
        return _inputShape;
    }

    public int[] getPaddedInputShape() {
        return _paddedShape;
    }

    public int[] getStrides() {
        return _strides;
    }

    public boolean isSamePadding() {
        return _same;
    }

    @Override
    public float[] propagate2D(float[] input) {
        var data = input;
        var out = _output.get();
        // The padded shape keeps the input's channel count, so d is the number of input channels.
        var d = _paddedShape[2];

        if (_paddedInput != null) data = _paddedInput.copyToPad(data);

        int outi = 0;
        var iLimit = _hLimit * _rowLength;
        var jLimit = _wLimit * _inputChannels;

        for (var i = 0; i < iLimit; i += _strideH * _rowLength) {
            for (var j = 0; j < jLimit; j += _strideW * _inputChannels) {
                for (var k = 0; k < d; k++) {
                    out[outi] = _convolveAtDepth(data, i, j, k);
                    outi = outi + 1;
                }
            }
        }

        return out;
    }

    @Override
    public double[][][] propagateArray(double[][][] x) {
        var x_flat = Matrices.unroll(x);
        return Matrices.reshape(propagate2D(x_flat), _output.getShape());
    }

    @Override
    public float[] getLastOutput() {
        return _output.get();
    }
}
