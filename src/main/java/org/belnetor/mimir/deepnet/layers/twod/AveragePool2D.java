/*
 * Averages each window per channel. Padding cells are filled with NaN and skipped, so edge windows
 * average only real input values.
 */
package org.belnetor.mimir.deepnet.layers.twod;

public class AveragePool2D extends AbstractPool2D {
    private static final long serialVersionUID = 1L;

    public AveragePool2D(int[] strides, int[] filterShape, boolean same) {
        super(strides, -1, same);
        _filterH = filterShape[0];
        _filterW = filterShape[1];
        _pad = Float.NaN;
    }

    @Override
    protected float _convolveAtDepth(float[] data, int i, int j, int d) {
        float f;
        float c = 0;
        int n = 0;
        for (int fRow = 0; fRow < _filterH; fRow++) {
            var k = i + j;
            for (int fCol = 0; fCol < _filterW; fCol++) {
                f = data[k+d];
                if (!Float.isNaN(f)) {
                    n++;
                    c += f;
                }
                k = k + _inputChannels;
            }
            i = i + _rowLength;
        }
        // Example: a 2×2 corner window holding one real value 4 and three NaN pads gives n=1 and
        // returns 4.
        return c / n;
    }

}
