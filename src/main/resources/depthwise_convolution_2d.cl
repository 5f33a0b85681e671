// DepthwiseConvolution2D: each output depth convolves the same input depth with its own filter
// slice. One work item per output value, output in HWC order. Filters are depth-major, each
// depth's [h][w] slice contiguous; sizes is laid out as in convolution_2d_4.cl, and the output
// depth equals the input depth.
__kernel void depthwise_convolution_2d(__global const float* input,
                                       __global float* output,
                                       __global const float* filters,
                                       __global const float* biases,
                                       __global const int* sizes)
{
    const int filterH = sizes[0], filterW = sizes[1], depth = sizes[2], rowLength = sizes[3];
    const int outputW = sizes[6], outputD = sizes[7];
    const int gid = get_global_id(0);
    const int d = gid % outputD;
    const int pixel = gid / outputD;
    const int rowStart = (pixel / outputW) * sizes[4] * rowLength;
    const int pixelOffset = (pixel % outputW) * sizes[5] * depth;

    int k = d * filterH * filterW;
    float value = biases[d];
    for (int r = 0; r < filterH; r++) {
        int i = rowStart + r * rowLength + pixelOffset + d;
        for (int c = 0; c < filterW; c++) {
            value += input[i + c * depth] * filters[k];
            k++;
        }
    }
    output[gid] = value;
}
