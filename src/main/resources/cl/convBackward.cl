// Backward convolution. GPUGraph builds this program with -D macros that name the entries of its
// info array: inWidth2, inHeight2 the input size, inWidth, inHeight the padded size, inDepth,
// outWidth, outHeight, filterHeight, filterWidth, pad, stride, numFilters (the output depth) and
// wrap3 (filterHeight * filterWidth). Global sizes are rounded up, so items past the end do
// nothing.

// Work-item dimension 0 is the input depth, 1 the position in the (unpadded) input. The gradient
// is written unpadded, one plane per input depth.
__kernel void convBackwardInput(__global const int* info, __global const float* filters,
		__global const float* outGrad, __global float* inGrad) {
	int d = get_global_id(0);
	int q = get_global_id(1);
	if (d >= inDepth || q >= inWidth2 * inHeight2) return;
	int px = q % inWidth2 + pad;
	int py = q / inWidth2 + pad;
	float sum = 0;
	for (int o = 0; o < numFilters; o++) {
		__global const float* filter = filters + (o * inDepth + d) * wrap3;
		__global const float* grad = outGrad + o * outWidth * outHeight;
		for (int m = 0; m < filterHeight; m++) {
			int oy = py - m;
			if (oy < 0 || oy % stride != 0 || oy / stride >= outHeight) continue;
			for (int n = 0; n < filterWidth; n++) {
				int ox = px - n;
				if (ox < 0 || ox % stride != 0 || ox / stride >= outWidth) continue;
				sum += filter[m * filterWidth + n] * grad[(oy / stride) * outWidth + ox / stride];
			}
		}
	}
	inGrad[d * inWidth2 * inHeight2 + q] = sum;
}

// Work-item dimension 0 is the output depth, 1 the input depth and 2 the cell of the filter.
__kernel void convBackwardFilters(__global const int* info, __global const float* in,
		__global const float* filters, __global const float* outGrad, __global float* filterGrad) {
	int o = get_global_id(0);
	int d = get_global_id(1);
	int k = get_global_id(2);
	if (o >= numFilters || d >= inDepth || k >= wrap3) return;
	int m = k / filterWidth;
	int n = k % filterWidth;
	__global const float* plane = in + d * inWidth * inHeight;
	__global const float* grad = outGrad + o * outWidth * outHeight;
	float sum = 0;
	for (int oy = 0; oy < outHeight; oy++) {
		for (int ox = 0; ox < outWidth; ox++) {
			sum += plane[(oy * stride + m) * inWidth + ox * stride + n] * grad[oy * outWidth + ox];
		}
	}
	filterGrad[(o * inDepth + d) * wrap3 + k] = sum;
}
