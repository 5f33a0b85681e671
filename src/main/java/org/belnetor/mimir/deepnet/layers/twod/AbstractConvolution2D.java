/*
 * Base for 2D convolutions. Filters are held as one flat array ordered by output channel, then
 * row, column and input channel, and each output pixel is computed by a subclass's
 * kernelsForPixel. initialize must run before run or propagate2D: it sets up padding and the
 * output buffer in the pooling base, then builds per-device GPU kernels. run pads the input when
 * needed. It uses a GPU kernel when the device index is in range and a kernel exists for it;
 * otherwise it scans the padded input with the strides on the CPU.
 */
package org.belnetor.mimir.deepnet.layers.twod;

import org.belnetor.mimir.math.gpu.Device;
import org.belnetor.mimir.math.gpu.GPUExecutable;
import org.belnetor.mimir.math.gpu.GPURunnable;
import org.belnetor.mimir.math.gpu.Program;

public abstract class AbstractConvolution2D extends AbstractPool2D implements GPURunnable {
    protected float[] _filters;
    protected float[] _biases;
    protected int[] _kernelShape;

    protected Program.Type _programType = null;
    protected transient GPUExecutable[] _kernels;

    private static final long serialVersionUID = 1L;

    public AbstractConvolution2D(int[] strides, int nFilters, boolean same) {
        super(strides, nFilters, same);
    }

    /**
     * Output depth is taken from the fourth entry of the model's filter shape. The filter, bias
     * and shape arrays are the model's own references, so the new layer shares them with the
     * model.
     */
    public AbstractConvolution2D(AbstractConvolution2D model) {
        this(model.getStrides(), model.getFiltersShape()[3], model.isSamePadding());
        _biases = model.getBiases();
        _filters = model.getFilters();
        _kernelShape = model.getFiltersShape();
        _filterH = model._filterH;
        _filterW = model._filterW;
    }

    /**
     * Example: filters with H=2, W=2, IC=3, OC=4 give 48 floats, and output channel k's 12 weights
     * start at k*12. kernelsForPixel reads them in this same order.
     */
    protected float[] unrollFilters(double[][][][] fs) {
        var H = fs.length;
        var W = fs[0].length;
        var IC = fs[0][0].length;
        var OC = fs[0][0][0].length;

        var unrolled = new float[OC*H*W*IC];
        int i = 0;

        for (var k = 0; k < OC; k++) {
            for (var h = 0; h < H; h++) {
                for (var w = 0; w < W; w++) {
                    for (var j = 0; j < IC; j++) {
                        unrolled[i] = (float) fs[h][w][j][k];
                        i += 1;
                    }
                }
            }
        }
        return unrolled;
    }

    protected abstract void kernelsForPixel(float[] data, int i, int j, float[] out, int outp);

    @Override
    public int[] initialize(int[] shape) {
        var out = super.initialize(shape);
        _kernels = GPUExecutable.createGPUKernels(this);
        return out;
    }

    @Override
    public float[] run(float[] input, int device) {
        var data = input;
        var out = _output.get();

        if (_paddedInput != null) data = _paddedInput.copyToPad(data);

        // A negative device index, as passed by propagate2D, always takes the CPU path.
        if (device >= 0 && device < Device.numberOfDevices() && _kernels[device] != null) {
            out = _kernels[device].execute(data, out);
        } else {
            int outi = 0;
            var iLimit = _hLimit * _rowLength;
            var jLimit = _wLimit * _inputChannels;

            // i and j are flat offsets. i steps by whole padded rows times the vertical stride,
            // and j steps by columns times channels, so each (i, j) is the first element of one
            // window. outi advances by the output depth per window.
            for (var i = 0; i < iLimit; i += _strideH * _rowLength) {
                for (var j = 0; j < jLimit; j += _strideW * _inputChannels) {
                    kernelsForPixel(data, i, j, out, outi);
                    outi = outi + _outputDepth;
                }
            }
        }
        return out;
    }

    @Override
    public float[] propagate2D(float[] input) {
        return run(input, -1);
    }

    @Override
    public Program.Type getProgramType() {
        return _programType;
    }

    public int[] getFiltersShape() {
        return _kernelShape;
    }

    public float[] getFilters() {
        return _filters;
    }

    public float[] getBiases() {
        return _biases;
    }
}
