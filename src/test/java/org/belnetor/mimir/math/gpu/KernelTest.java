/*
 * Checks each OpenCL convolution program against the CPU path. check builds a layer, confirms
 * which Program.Type it chose, runs one random input on device 0 and again on the CPU (device -1),
 * and requires the two outputs to agree within 1e-4. loadOpenCL runs once before all tests and
 * fails every test when no device is found, using the OpenCL status as the message.
 */
package org.belnetor.mimir.math.gpu;

import org.belnetor.mimir.deepnet.layers.Activation;
import org.belnetor.mimir.deepnet.layers.BatchNormalize;
import org.belnetor.mimir.deepnet.layers.twod.AbstractConvolution2D;
import org.belnetor.mimir.deepnet.layers.twod.Convolution2D;
import org.belnetor.mimir.deepnet.layers.twod.ConvolutionBlock2D;
import org.belnetor.mimir.deepnet.layers.twod.DepthwiseConvolution2D;
import org.belnetor.mimir.deepnet.layers.twod.InitialConvolution2D;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each convolution layer kind gives the same output on OpenCL device 0 as on the CPU.
 */
public class KernelTest {

    @BeforeClass
    public static void loadOpenCL() {
        Device.loadOpenCL();
        Assert.assertTrue(Device.openCLStatus(), Device.numberOfDevices() > 0);
    }

    private static double[][][][] filters(int h, int w, int in, int out) {
        // Filters are indexed [row][column][input channel][output channel], and each innermost
        // vector is a random array of length out.
        double[][][][] f = new double[h][w][][];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                f[r][c] = new double[in][];
                for (int d = 0; d < in; d++) {
                    f[r][c][d] = TestUtils.random1d(out, true);
                }
            }
        }
        return f;
    }

    private static void check(AbstractConvolution2D layer, int[] inputShape, Program.Type type) {
        Assert.assertEquals(type, layer.getProgramType());
        // initialize has to run before run, because it gives the layer its input shape.
        layer.initialize(inputShape);
        // The input is one flat array of height x width x depth values in [-0.5, 0.5).
        float[] x = new float[inputShape[0] * inputShape[1] * inputShape[2]];
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) (Math.random() - 0.5);
        }
        // Both results are copied, so the comparison can never be between one array returned
        // twice.
        float[] device = layer.run(x, 0).clone();
        float[] cpu = layer.run(x, -1).clone();
        Assert.assertTrue(TestUtils.aboutEquals(cpu, device, 1e-4f));
    }

    @Test
    public void convolutions() {
        // Each case names the program that the layer is expected to choose for its channel counts
        // and strides. For example, 16 input channels select CONV_2D_16, while 8 select CONV_2D_4.
        check(new Convolution2D(filters(3, 3, 16, 8), new double[8], new int[] { 1, 1 }, true),
              new int[] { 5, 6, 16 }, Program.Type.CONV_2D_16);
        check(new Convolution2D(filters(2, 2, 8, 5), TestUtils.random1d(5, true), new int[] { 2, 1 }, false),
              new int[] { 7, 5, 8 }, Program.Type.CONV_2D_4);
        check(new InitialConvolution2D(filters(3, 3, 3, 4), TestUtils.random1d(4, true), new int[] { 2, 2 }, true),
              new int[] { 6, 6, 4 }, Program.Type.CONV_2D_4);
        check(new DepthwiseConvolution2D(filters(3, 3, 6, 1), TestUtils.random1d(6, true), new int[] { 2, 2 }, true),
              new int[] { 5, 5, 6 }, Program.Type.DEPTH_2D);
    }

    @Test
    public void convolutionBlocks() {
        // Input depths of 4 and 16 cover both fused block programs, each with 6 output channels.
        for (int depth : new int[] { 4, 16 }) {
            Convolution2D conv = new Convolution2D(filters(3, 3, depth, 6), TestUtils.random1d(6, true),
                                                   new int[] { 1, 1 }, true);
            // BatchNormalize takes four vectors of length 6, one entry per output channel of the
            // convolution.
            BatchNormalize norm = new BatchNormalize(TestUtils.random1d(6, true), TestUtils.random1d(6, true),
                                                     TestUtils.random1d(6, true), TestUtils.random1d(6, true));
            check(new ConvolutionBlock2D(conv, norm, new Activation("relu")), new int[] { 4, 5, depth },
                  depth == 4 ? Program.Type.CONV_BLOCK_2D_4 : Program.Type.CONV_BLOCK_2D_16);
        }
    }

    @Test
    public void cleanUpWithSpaceArgument() {
        // A space argument binds no buffer (two floats are the 8 bytes of a null buffer), and
        // cleanUp releases the kernel and its buffers without it.
        LocalKernel kernel = new LocalKernel(Device.getDevice(0).getProgram(Program.Type.CONV_2D_4),
                                             "convolution_2d");
        kernel.addArg(2, new float[] { 1, 2 });
        kernel.addArg(3, 2L);
        kernel.get();
        // There is no assertion: the test passes if building, fetching and releasing the kernel
        // all finish without throwing.
        kernel.cleanUp();
    }
}
