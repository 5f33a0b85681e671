// ConvolutionBlock2D, reading the input depth in float4 steps (the depth is a multiple of 4):
// the convolution of convolution_2d_4.cl, then batch normalization, then the activation.
// sizes[8] is the activation's ordinal in Activation.ActivationFn (-1 for none); softmax spans
// the whole output and is applied by the host.
float activate(float x, int fn)
{
    switch (fn) {
    case 1: return fmax(x, 0.0f);                                  // relu
    case 2: return fmax(x, 0.0f) + log1p(exp(-fabs(x)));           // softplus
    case 4: return fmin(fmax(x, 0.0f), 6.0f);                      // relu6
    case 5: return 1.0f / (1.0f + exp(-x));                        // sigmoid
    case 6: return tanh(x);                                        // tanh
    case 7: return 1.0507009873554805f *                           // selu
                   (x > 0.0f ? x : 1.6732632423543772f * (exp(x) - 1.0f));
    case 8: return x / (1.0f + exp(-x));                           // swish
    case 9: return x * tanh(fmax(x, 0.0f) + log1p(exp(-fabs(x)))); // mish
    case 10: return x < 0.0f ? 0.2f * x : x;                       // leaky relu
    default: return x;                                             // identity, softmax, none
    }
}

__kernel void convolution_block_2d(__global const float* input,
                                   __global float* output,
                                   __global const float* filters,
                                   __global const float* biases,
                                   __global const int* sizes,
                                   __global const float* mean,
                                   __global const float* stdev,
                                   __global const float* gamma,
                                   __global const float* beta)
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
    output[gid] = activate(gamma[f] * ((value - mean[f]) / stdev[f]) + beta[f], sizes[8]);
}
