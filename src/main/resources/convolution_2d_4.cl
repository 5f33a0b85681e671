// Convolution2D, reading the input depth in float4 steps (the depth is a multiple of 4).
// One work item per output value, output in HWC order. Filters are unrolled per output channel
// as [h][w][in]; sizes holds filterH, filterW, input depth, padded row length, strideH,
// strideW, output width and output depth.
__kernel void convolution_2d(__global const float* input,
                             __global float* output,
                             __global const float* filters,
                             __global const float* biases,
                             __global const int* sizes)
{
    const int filterH = sizes[0], filterW = sizes[1], depth = sizes[2], rowLength = sizes[3];
    const int outputW = sizes[6], outputD = sizes[7];
    const int gid = get_global_id(0);
    const int f = gid % outputD;
    const int pixel = gid / outputD;
    const int rowStart = (pixel / outputW) * sizes[4] * rowLength;
    const int pixelOffset = (pixel % outputW) * sizes[5] * depth;

    int k = f * filterH * filterW * depth;
    float value = biases[f];
    for (int r = 0; r < filterH; r++) {
        int i = rowStart + r * rowLength + pixelOffset;
        for (int c = 0; c < filterW * depth; c += 4) {
            value += dot(vload4(0, input + i + c), vload4(0, filters + k));
            k += 4;
        }
    }
    output[gid] = value;
}
