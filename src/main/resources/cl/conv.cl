// Forward convolution with bias and a fused nonlinearity. GPUGraph.fullConv sets the arguments:
// the input is already zero-padded (one plane per input depth), filter o * inDepth + d maps input
// depth d to output depth o, and each output depth is one row-major plane. Work-item dimension 0
// is the output depth and 1 the output position; items past either end do nothing.

float convSum(__global const float* in, __global const float* filters, __global const float* bias,
		int inWidth, int inHeight, int inDepth, int outWidth, int o, int p,
		int filterRows, int filterCols, int stride) {
	int x = (p % outWidth) * stride;
	int y = (p / outWidth) * stride;
	int filterSize = filterRows * filterCols;
	float sum = bias[o];
	for (int d = 0; d < inDepth; d++) {
		__global const float* plane = in + d * inWidth * inHeight + y * inWidth + x;
		__global const float* filter = filters + (o * inDepth + d) * filterSize;
		for (int m = 0; m < filterRows; m++) {
			for (int n = 0; n < filterCols; n++) {
				sum += plane[m * inWidth + n] * filter[m * filterCols + n];
			}
		}
	}
	return sum;
}

#define CONV_ARGS __global const float* in, __global const float* filters, __global const float* bias, \
		__global float* out, int inWidth, int inHeight, int inDepth, int outWidth, int outHeight, \
		int filterRows, int filterCols, int stride, int outDepth

#define CONV_BEGIN \
	int o = get_global_id(0); \
	int p = get_global_id(1); \
	if (o >= outDepth || p >= outWidth * outHeight) return; \
	int indx = o * outWidth * outHeight + p; \
	float x = convSum(in, filters, bias, inWidth, inHeight, inDepth, outWidth, o, p, filterRows, filterCols, stride);

__kernel void conv_linear(CONV_ARGS) {
	CONV_BEGIN
	out[indx] = x;
}

// muls receives the derivative of the nonlinearity at each output's input x.
__kernel void conv_ReLU(CONV_ARGS, __global float* muls, float slope) {
	CONV_BEGIN
	out[indx] = x > 0 ? x : slope * x;
	muls[indx] = x > 0 ? 1.0f : slope;
}

__kernel void conv_sigmoid(CONV_ARGS, __global float* muls) {
	CONV_BEGIN
	float s = 1.0f / (1.0f + exp(-x));
	out[indx] = s;
	muls[indx] = s * (1.0f - s);
}

__kernel void conv_sine(CONV_ARGS, __global float* muls) {
	CONV_BEGIN
	out[indx] = sin(x);
	muls[indx] = cos(x);
}

__kernel void conv_tanh(CONV_ARGS, __global float* muls) {
	CONV_BEGIN
	float t = tanh(x);
	out[indx] = t;
	muls[indx] = 1.0f - t * t;
}

__kernel void conv_ELU(CONV_ARGS, __global float* muls, float slope) {
	CONV_BEGIN
	out[indx] = x > 0 ? x : slope * (exp(x) - 1.0f);
	muls[indx] = x > 0 ? 1.0f : slope * exp(x);
}
