/*
 * Runs convolution layers of a Graph on an OpenCL device and feeds their gradients back into the
 * Java-side matrices. fullConv uploads a zero-padded input, the filters and the bias as float
 * buffers, then runs one kernel that may also apply a nonlinearity. It copies the output, and the
 * derivative multipliers when backprop will run, back into Tensors. It then registers a Runnable
 * that calls internalBackpropFullConv during backward() to add input, filter and bias gradients.
 * Device buffers are not freed on release but pooled by byte size and read-only flag; backward()
 * ages that pool and frees idle entries. Filter and bias buffers can be cached per parameter UUID
 * until backward(), resetBackprop() or forceKeepParameters(false) clears them.
 */
package pelnotec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.ReLuUnit;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.SigmoidUnit;
import nonlinearities.SineUnit;
import nonlinearities.TanhUnit;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_device_id;
import org.jocl.cl_event;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;

public class GPUGraph extends Graph {
	/**
	 * The queue and context are supplied by the caller, but cleanUp releases both, so they must
	 * not be used elsewhere after that.
	 */
	cl_command_queue command_queue;
	cl_context context;
	cl_device_id device;
	static {
		// With exceptions enabled every failing JOCL call throws, which is why no call below
		// checks a returned error code.
		CL.setExceptionsEnabled(true);
	}
	
	/**
	 * Kernel source is read once per class and reused by later instances, but each instance still
	 * builds its own program and kernels against its own context.
	 */
	private static String fullConvProgramCode = null;
	private cl_program fullConvProgram;	
	private cl_kernel fullConvKernel;
	private cl_kernel fullConvReLUKernel;
	private cl_kernel fullConvSigmoidKernel;
	private cl_kernel fullConvSineKernel;
	private cl_kernel fullConvTanhKernel;
	private cl_kernel fullConvELUKernel;
	
	/**
	 * Built with -D macros that turn each dimension name into a read of the info array, so the
	 * info layout in internalBackpropFullConv must follow the macro indices.
	 */
	private static String fullConvBackwardProgramCode = null;
	private cl_program fullConvBackwardProgram;	
	private cl_kernel convBackwardFiltersKernel;
	private cl_kernel convBackwardInputsKernel;
	/**
	 * The fill calls pass a pattern size of 1, so only the first byte of this float is repeated;
	 * an all-zero byte pattern gives 0.0f in every float slot.
	 */
	private final float [] zerosF = {0};
	
	/**
	 * Holds {filters buffer, bias buffer} per parameter UUID so that later fullConv calls with the
	 * same UUID skip the upload.
	 */
	private Map<UUID, BufferInfo []> paramBuffer = new HashMap<UUID, BufferInfo []>(16);	
	/**
	 * When true, cached parameter buffers survive backward() and resetBackprop() and stay on the
	 * device.
	 */
	private boolean forceKeepParameters = false;
	
	/**
	 * Released buffers waiting for reuse; unusedMemCntr below counts how many backward() calls
	 * each has stayed unused.
	 */
	private List<BufferInfo> unusedMemBuffer = new ArrayList<BufferInfo>(16);
	private Map<BufferInfo, Integer> unusedMemCntr = new HashMap<BufferInfo, Integer>();
	
	// release memory if not used in last MAX_UNUSED_COUNT calls
	public static int MAX_UNUSED_COUNT = 5;
	
	// not advised to change the following values, unless you know what you are doing
	public static boolean DISABLE_CONCURRENT = false;
	/**
	 * When true, ReLuUnit and RectifiedLinearUnit are rejected by isSupportedNonlinearity, so they
	 * run as a linear convolution followed by the Java nonlinearity.
	 */
	public static boolean ONLY_ACCELL_SLOW_NONLIN = true;
	
	/**
	 * Each program must be built before its kernels are created, and every kernel name must exist
	 * in the matching resource, or clCreateKernel throws.
	 */
	public GPUGraph(cl_command_queue command_queue, cl_context context, cl_device_id device, boolean applyBackprop) throws Exception {
		super(applyBackprop);
		this.command_queue = command_queue;
		this.context = context;
		this.device = device;		
		if (fullConvProgramCode == null) {
			fullConvProgramCode = readProgram("/cl/conv.cl");
		}
		fullConvProgram = getProgramForDevice(device, fullConvProgramCode, "");		
		fullConvKernel = CL.clCreateKernel(fullConvProgram, "conv_linear", null);
		fullConvReLUKernel = CL.clCreateKernel(fullConvProgram, "conv_ReLU", null);	
		fullConvSigmoidKernel = CL.clCreateKernel(fullConvProgram, "conv_sigmoid", null);
		fullConvSineKernel = CL.clCreateKernel(fullConvProgram, "conv_sine", null);
		fullConvTanhKernel = CL.clCreateKernel(fullConvProgram, "conv_tanh", null);
		fullConvELUKernel = CL.clCreateKernel(fullConvProgram, "conv_ELU", null);
		if (fullConvBackwardProgramCode == null) {
			fullConvBackwardProgramCode = readProgram("/cl/convBackward.cl");
		}
		// The macro list maps names to info[0] through info[15]; changing the order of the info
		// array built in the backward pass changes what every macro reads.
		fullConvBackwardProgram = getProgramForDevice(device, fullConvBackwardProgramCode, "-D inWidth2=info[0] -D inHeight2=info[1] -D inDepth=info[2] -D outWidth=info[3] -D outHeight=info[4] -D filterHeight=info[5] -D filterWidth=info[6] -D ax2=info[7] -D ay2=info[8] -D pad=info[9] -D stride=info[10] -D numFilters=info[11] -D inWidth=info[12] -D inHeight=info[13] -D wrap3=info[14] -D wrap2=info[15]");
		convBackwardFiltersKernel = CL.clCreateKernel(fullConvBackwardProgram, "convBackwardFilters", null);
		convBackwardInputsKernel = CL.clCreateKernel(fullConvBackwardProgram, "convBackwardInput", null);
	}	

	/**
	 * Builds for the single given device with single-precision constants, multiply-add fusion and
	 * no signed zeros enabled, followed by any extra macros.
	 */
	private cl_program getProgramForDevice(cl_device_id device, String code, String makros) throws Exception {
		cl_program prgrm = CL.clCreateProgramWithSource(context, 1, new String [] {code}, null, null);			
		CL.clBuildProgram(prgrm, 1, new cl_device_id [] {device}, "-cl-single-precision-constant -cl-mad-enable -cl-no-signed-zeros " + makros, null, null);	
		return prgrm;
	}
	
	/**
	 * Called from the Runnable that fullConv registers, so it runs inside backward(). It scales
	 * the output gradients by the stored derivative, uploads them, and zeroes the input-gradient
	 * and filter-gradient buffers. It runs both backward kernels and adds the results into t's and
	 * the filters' dw. memT and the scratch buffers always go back to the pool; memFs goes back
	 * only when doReleaseMem is true.
	 */
	private synchronized void internalBackpropFullConv(final int pad, final int stride,
			final int numFiltersPerDepth, BufferInfo memT, Tensor t, Tensor out, BufferInfo memFs,
			Matrix [] filters, boolean doReleaseMem, Tensor gradientMultipliers) throws Exception {
		// gradientMultipliers holds the fused nonlinearity's derivative recorded in the forward
		// pass; it is null for a linear convolution.
		if (gradientMultipliers != null) {
			// backprop in-place nonlinearity
			for (int i = 0; i < out.depth; i++) {
				Matrix m1 = out.matrices[i];
				Matrix m2 = gradientMultipliers.matrices[i];
				// The scaling is done in place on out.dw, so the bias accumulation that runs after
				// this method returns sums the already scaled gradients.
				for (int j = 0; j < m1.dw.length; j++) m1.dw[j] *= m2.w[j];
			}
		}	
		BufferInfo memDW = putGradientMatricesInBuffer(true, out.matrices);
		// Sizes are in bytes, four per float; this buffer covers the unpadded input, width *
		// height * depth floats.
		BufferInfo memOutDW = tryReuseOrCreate(false, t.width * t.height * t.depth * 4);
		BufferInfo memFsDW = tryReuseOrCreate(false, filters[0].cols * filters[0].rows * filters.length * 4);
		CL.clEnqueueFillBuffer(command_queue, memOutDW.getBuffer(), Pointer.to(zerosF), 1, 0, t.width * t.height * t.depth * 4, 0, null, null);
		CL.clEnqueueFillBuffer(command_queue, memFsDW.getBuffer(), Pointer.to(zerosF), 1, 0, filters[0].cols * filters[0].rows * filters.length * 4, 0, null, null);
		// Counts the stride-1 filter positions along each padded axis, for example width 5, pad 1,
		// 3 rows gives 5 + 2 - 3 + 1 = 5.
		int x = t.width + pad * 2 - filters[0].rows + 1;
		int y = t.height + pad * 2 - filters[0].cols + 1;
		// Entry order must match the -D macros of the backward program: entries 12 and 13 are the
		// padded size, 14 the filter area, 15 the padded position count.
		int [] info = new int [] {
			t.width,
			t.height,
			t.depth,
			out.width,
			out.height,
			filters[0].rows,
			filters[0].cols,
			x,
			y,
			pad,
			stride,
			numFiltersPerDepth,
			t.width + 2 * pad,
			t.height + 2 * pad,
			filters[0].rows * filters[0].cols,
			(x + filters[0].rows) * (y + filters[0].cols)
		};
		// Unlike the pooled buffers this one is created per call and released directly at the end
		// of the method.
		cl_mem memInfo = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, info.length * 4, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memInfo, true, 0, info.length * 4, Pointer.to(info), 0, null, null);		
		// The input-gradient kernel takes (info, filters, output gradients, input gradients); the
		// filter-gradient kernel takes (info, input, filters, output gradients, filter gradients).
		CL.clSetKernelArg(this.convBackwardInputsKernel, 0, Sizeof.cl_mem, Pointer.to(memInfo));
		CL.clSetKernelArg(this.convBackwardFiltersKernel, 0, Sizeof.cl_mem, Pointer.to(memInfo));
		CL.clSetKernelArg(this.convBackwardFiltersKernel, 1, Sizeof.cl_mem, Pointer.to(memT.getBuffer()));
		CL.clSetKernelArg(this.convBackwardInputsKernel, 1, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		CL.clSetKernelArg(this.convBackwardFiltersKernel, 2, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		CL.clSetKernelArg(this.convBackwardInputsKernel, 2, Sizeof.cl_mem, Pointer.to(memDW.getBuffer()));
		CL.clSetKernelArg(this.convBackwardFiltersKernel, 3, Sizeof.cl_mem, Pointer.to(memDW.getBuffer()));
		CL.clSetKernelArg(this.convBackwardInputsKernel, 3, Sizeof.cl_mem, Pointer.to(memOutDW.getBuffer()));
		CL.clSetKernelArg(this.convBackwardFiltersKernel, 4, Sizeof.cl_mem, Pointer.to(memFsDW.getBuffer()));
		CL.clFinish(command_queue);
		int add = 0;
		// Rounds each global size up to a multiple of the local size 8, for example 10 filters
		// gives 10 & 7 = 2, so add = 6 and the size is 16.
		if ((numFiltersPerDepth & 7) != 0) add = 8 - (numFiltersPerDepth & 7);
		int add2 = 0;
		if ((t.depth & 7) != 0) add2 = 8 - (t.depth & 7);
		int add3 = 0;
		if ((filters[0].rows * filters[0].cols & 7) != 0) add3 = 8 - ((filters[0].rows * filters[0].cols) & 7);
		int add4 = 0;
		if (((x + filters[0].rows) * (y + filters[0].cols) & 7) != 0) add4 = 8 - (((x + filters[0].rows) * (y + filters[0].cols)) & 7);
		long[] globalSizesFilters = new long[]{numFiltersPerDepth + add, t.depth + add2, (filters[0].rows * filters[0].cols + add3)};
		// The input-gradient range is (input depth, padded position count), each rounded up to a
		// multiple of 8 to fit the 8x8 local size.
		long[] globalSizesInputs = new long[]{t.depth + add2, (x + filters[0].rows) * (y + filters[0].cols) + add4};
        long[] localSizesFilters = new long[]{8,8,1};
        long[] localSizesInputs = new long[]{8,8};
        CL.clEnqueueNDRangeKernel(command_queue, this.convBackwardInputsKernel, globalSizesInputs.length, null, globalSizesInputs, localSizesInputs, 0, null, null);
        // With DISABLE_CONCURRENT the input-gradient kernel must complete before the
        // filter-gradient kernel is enqueued; otherwise both are queued back to back.
        if (DISABLE_CONCURRENT) CL.clFinish(command_queue);
        CL.clEnqueueNDRangeKernel(command_queue, this.convBackwardFiltersKernel, globalSizesFilters.length, null, globalSizesFilters, localSizesFilters, 0, null, null);
        CL.clFinish(command_queue);
        // Device layout is plane after plane, each plane width * height floats, so pos walks the
        // whole array once.
        float [] arr = new float[t.width * t.height * t.depth];
    	CL.clEnqueueReadBuffer(command_queue, memOutDW.getBuffer(), true, 0, arr.length * 4, Pointer.to(arr), 0, null, null);
    	int pos = 0;
    	for (int i = 0; i < t.depth; i++) {
    		Matrix currMatrix = t.matrices[i];
    		for (int j = 0; j < t.width * t.height; j++) {
    			// Gradients are added, not assigned, so gradients from other consumers of t are
    			// kept.
    			currMatrix.dw[j] += arr[pos];
    			pos++;
    		}
    	}
    	// The input-sized array is reused for the filter gradients when it is large enough; only
    	// the filter-sized prefix is read into it.
    	if (filters[0].cols * filters[0].rows * filters.length > arr.length) {
    		arr = new float[filters[0].cols * filters[0].rows * filters.length];
    	}
    	CL.clEnqueueReadBuffer(command_queue, memFsDW.getBuffer(), true, 0, filters[0].cols * filters[0].rows * filters.length * 4, Pointer.to(arr), 0, null, null);        	    	
    	pos = 0;
    	for (int i = 0; i < filters.length; i++) {
    		Matrix currMatrix = filters[i];
    		for (int j = 0; j < filters[0].cols * filters[0].rows; j++) {
    			currMatrix.dw[j] += arr[pos];
    			pos++;
    		}
    	}
    	CL.clFinish(command_queue);
    	CL.clReleaseMemObject(memInfo);
    	unloadBuffer(memT);
    	// A buffer cached under a UUID is still listed in paramBuffer, and backward() returns it
    	// to the pool there.
    	if (doReleaseMem) unloadBuffer(memFs);
    	unloadBuffer(memOutDW);
    	unloadBuffer(memDW);
    	unloadBuffer(memFsDW);
	}
	
	/**
	 * Returns false for null or unknown types. ReLU types are supported only when
	 * ONLY_ACCELL_SLOW_NONLIN is false; LinearUnit, SigmoidUnit, SineUnit, TanhUnit and
	 * ExponentialLinearUnit always are.
	 */
	public boolean isSupportedNonlinearity(Nonlinearity n) {
		if (n instanceof ReLuUnit || n instanceof RectifiedLinearUnit) {
			if (!ONLY_ACCELL_SLOW_NONLIN) {
				return true;
			} else {
				return false;
			}
		}		
		if (n instanceof LinearUnit ||
			n instanceof ReLuUnit ||
			n instanceof RectifiedLinearUnit ||
			n instanceof SigmoidUnit ||
			n instanceof SineUnit ||
			n instanceof TanhUnit ||
			n instanceof ExponentialLinearUnit) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Requires filters.length == t.depth * outDepth and that all filters share the first one's
	 * size. Output size is (size + 2 * pad - filter) / stride + 1 per axis, for example width 5,
	 * pad 1, 3 cols, stride 2 gives (5 + 2 - 3) / 2 + 1 = 3.
	 */
	public synchronized Tensor fullConv(boolean doBackprop, final int pad, final int stride,
			final int outDepth, final Tensor t, final Matrix bias, final Matrix[] filters,
			Nonlinearity nonlin,
			UUID parameterUUID) throws Exception {
		if (filters.length != t.depth * outDepth) throw new Exception("Filter count does not match input depth times out depth");		
		final Tensor out = new Tensor((t.width + pad * 2 - filters[0].cols) / stride + 1, (t.height + pad * 2 - filters[0].rows) / stride + 1, outDepth);
		Tensor gradMuls;
		boolean doNonlin = false;
		// LinearUnit is supported but needs no multipliers, so it runs the plain conv_linear
		// kernel without them.
		if (isSupportedNonlinearity(nonlin) && !(nonlin instanceof LinearUnit)) {
			doNonlin = true;
			gradMuls = new Tensor(out.width, out.height, out.depth, false);
		} else {
			gradMuls = null;
		}
		// Newly allocated float arrays start at zero, so the padding border of the uploaded input
		// is zero.
		final BufferInfo memT = putMatricesInBuffer(true, pad, t.matrices);
		BufferInfo memFs = null;
		BufferInfo memB = null;
		boolean hasUUID;
		// On a cache hit the filter and bias values are not uploaded again; the buffers from the
		// earlier call are used as they are.
		if (parameterUUID != null && paramBuffer.get(parameterUUID) != null) {
			BufferInfo [] mems = paramBuffer.get(parameterUUID);
			memFs = mems[0];
			memB = mems[1];
			hasUUID = true;
		} else {
			memFs = putMatricesInBuffer(true, filters);
			memB = putMatricesInBuffer(true, new Matrix [] {bias});
			// Parameters are cached only when a backward pass will run, which later clears the
			// cache, or when caching is forced.
			if (parameterUUID != null && (doBackprop && isApplyingBackprop() || this.forceKeepParameters)) {		
				BufferInfo [] mems = {memFs, memB};
				paramBuffer.put(parameterUUID, mems);
				hasUUID = true;
			} else {
				hasUUID = false;
			}
		}
		final BufferInfo memOut = tryReuseOrCreate(false, out.width * out.height * out.depth * 4);
		CL.clEnqueueFillBuffer(command_queue, memOut.getBuffer(), Pointer.to(zerosF), 1, 0, out.width * out.height * out.depth * 4, 0, null, null);
		BufferInfo memMuls = null;
		// NaN marks that the kernel takes no scalar argument; ReLU and ELU variants set it to
		// their slope, and ReLuUnit sets it to 0.
		float nonlinArg = Float.NaN;
		if (doNonlin) {
			memMuls = tryReuseOrCreate(false, out.width * out.height * out.depth * 4);
			CL.clEnqueueFillBuffer(command_queue, memMuls.getBuffer(), Pointer.to(zerosF), 1, 0, out.width * out.height * out.depth * 4, 0, null, null);		
			if (nonlin instanceof RectifiedLinearUnit || nonlin instanceof ExponentialLinearUnit || nonlin instanceof ReLuUnit) {
				float toWrite = 0;
				if (nonlin instanceof RectifiedLinearUnit) toWrite = (float)((RectifiedLinearUnit)nonlin).slope;
				if (nonlin instanceof ExponentialLinearUnit) toWrite = (float)((ExponentialLinearUnit)nonlin).slope;
				if (nonlin instanceof ReLuUnit) toWrite = 0;
				nonlinArg = toWrite;
			}
		}
		// Padded input size, input depth, output size, filter rows and cols, stride and out depth,
		// passed below as kernel arguments 4 to 12.
		int [] info = new int []{t.width + 2 * pad,
				                 t.height + 2 * pad,
				                 t.depth, out.width, out.height,
				                 filters[0].rows,
				                 filters[0].cols, stride, outDepth};
		cl_kernel kernelToUse = fullConvKernel;
		if (doNonlin) {
			if (nonlin instanceof RectifiedLinearUnit || nonlin instanceof ReLuUnit) kernelToUse = fullConvReLUKernel;
			if (nonlin instanceof SigmoidUnit) kernelToUse = this.fullConvSigmoidKernel;
			if (nonlin instanceof SineUnit) kernelToUse = this.fullConvSineKernel;
			if (nonlin instanceof TanhUnit) kernelToUse = this.fullConvTanhKernel;
			if (nonlin instanceof ExponentialLinearUnit) kernelToUse = this.fullConvELUKernel;
		} 
		CL.clSetKernelArg(kernelToUse, 0, Sizeof.cl_mem, Pointer.to(memT.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 1, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 2, Sizeof.cl_mem, Pointer.to(memB.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 3, Sizeof.cl_mem, Pointer.to(memOut.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 4, 4, Pointer.to(new int[] {info [0]}));
		CL.clSetKernelArg(kernelToUse, 5, 4, Pointer.to(new int[] {info [1]}));
		CL.clSetKernelArg(kernelToUse, 6, 4, Pointer.to(new int[] {info [2]}));
		CL.clSetKernelArg(kernelToUse, 7, 4, Pointer.to(new int[] {info [3]}));
		CL.clSetKernelArg(kernelToUse, 8, 4, Pointer.to(new int[] {info [4]}));
		CL.clSetKernelArg(kernelToUse, 9, 4, Pointer.to(new int[] {info [5]}));
		CL.clSetKernelArg(kernelToUse, 10, 4, Pointer.to(new int[] {info [6]}));
		CL.clSetKernelArg(kernelToUse, 11, 4, Pointer.to(new int[] {info [7]}));
		CL.clSetKernelArg(kernelToUse, 12, 4, Pointer.to(new int[] {info [8]}));
		if (doNonlin) {
			CL.clSetKernelArg(kernelToUse, 13, Sizeof.cl_mem, Pointer.to(memMuls.getBuffer()));
			// Only the ReLU and ELU kernels receive argument 14; the sigmoid, sine and tanh
			// kernels end at the multiplier buffer.
			if (!Float.isNaN(nonlinArg)) CL.clSetKernelArg(kernelToUse, 14, 4, Pointer.to(new float [] {nonlinArg}));
		}
		CL.clFinish(command_queue);
		// round global sizes up to a multiple of the local size
		int add = 0;
		// For example a 3x3 output gives 9 positions, 9 & 7 = 1, so add = 7 and the range becomes
		// 16, two full work groups.
		if (((out.height * out.width) & 7) != 0) add = 8 - ((out.height * out.width) & 7);
		int add2 = 0;
		if ((outDepth & 7) != 0) add2 = 8 - (outDepth & 7);
		long[] globalSizes = new long[]{outDepth + add2, (out.height * out.width) + add};
        long[] localSizes = new long[]{8,8};        
        cl_event event = new cl_event();
        CL.clEnqueueNDRangeKernel(command_queue, kernelToUse, globalSizes.length, null, globalSizes, localSizes, 0, null, event);
        CL.clWaitForEvents(1, new cl_event[] {event});
        float [] arr = new float[out.width * out.height * out.depth];
        float [] mulArr = new float[out.width * out.height * out.depth];
    	CL.clEnqueueReadBuffer(command_queue, memOut.getBuffer(), true, 0, arr.length * 4, Pointer.to(arr), 0, null, null);	
    	// Multipliers are read back only when a backward pass will use them; otherwise gradMuls
    	// keeps its initial values.
    	if (doNonlin && doBackprop && this.applyBackprop) CL.clEnqueueReadBuffer(command_queue, memMuls.getBuffer(), true, 0, mulArr.length * 4, Pointer.to(mulArr), 0, null, null);	    	
    	for (int i = 0; i < out.depth; i++) {
    		double [] mw = out.matrices[i].w;
    		int startIndx = i * out.width * out.height;
    		// Copies plane i of the flat float result into the double array of output matrix i.
    		for (int j = 0; j < mw.length; j++) mw[j] = arr[startIndx + j];
    		if (doNonlin && doBackprop && this.applyBackprop) {
    			mw = gradMuls.matrices[i].w;
    			for (int j = 0; j < mw.length; j++) mw[j] = mulArr[startIndx + j];
    		}
    	}
    	CL.clFinish(command_queue);   
    	
    	// memT and memFs stay out of the pool because the backward Runnable still reads them; memB
    	// and memOut are not needed there.
    	if (doBackprop && this.applyBackprop) {
    		if (doNonlin) unloadBuffer(memMuls);
    		if (!hasUUID) unloadBuffer(memB);
    		unloadBuffer(memOut);
	    	final BufferInfo fMemFs = memFs;
	    	final Tensor gradientMultipliers = gradMuls;
	    	addBackprop(new Runnable() {    		
	    		@Override
	    		public void run() {
	    			try {
						// !hasUUID lets the backward pass free the filter buffer only when no
						// cache entry still refers to it.
						internalBackpropFullConv(pad, stride, outDepth, memT, t, out, fMemFs, filters, !hasUUID, gradientMultipliers);
					} catch (Exception e) {
						// The exception is stored in the Graph field and the bias accumulation
						// below still runs.
						backpropException = e;
					}
	    			for (int i = 0; i < outDepth; i++) {
	    				Matrix currMatrix = out.matrices[i];
	    				for (int j = 0; j < currMatrix.w.length; j++) {
	    					// The gradient of each bias entry is the sum of the gradient over its
	    					// whole output plane, taken after the call above has multiplied it by
	    					// the fused nonlinearity's derivative.
	    					bias.dw[i] += currMatrix.dw[j];
	    				}
	    			}
	    		}
	    	});    	
    	} else {
    		// direct release of all buffers
    		if (doNonlin) unloadBuffer(memMuls);
    		// Without backprop every buffer is pooled at once, except cached parameters, which
    		// stay listed under their UUID.
    		unloadBuffer(memT);
    		if (!hasUUID) {
    			unloadBuffer(memFs);
    			unloadBuffer(memB);
    		}
    		unloadBuffer(memOut);
    	}
    	
    	// A ReLU unit rejected by isSupportedNonlinearity, for example, takes the else path: the
    	// convolution ran linearly and Graph.nonlin is applied to each plane in Java.
    	if (doNonlin || nonlin instanceof LinearUnit) {    		
    		return out;
    	} else {
    		Tensor finalOut = new Tensor(out.width, out.height, out.depth);
        	for (int i = 0; i < out.depth; i++) {
        		finalOut.matrices[i] = super.nonlin(nonlin, out.matrices[i]);
        	}
        	return finalOut;
    	}
	}

	/**
	 * size is in bytes; no host memory is attached, so contents are written later with enqueue
	 * calls.
	 */
	private BufferInfo createBuffer(boolean readOnly, long size) {
		cl_mem mem = CL.clCreateBuffer(context, readOnly ? CL.CL_MEM_READ_ONLY : CL.CL_MEM_READ_WRITE, size, null, null);		
		return new BufferInfo(mem, readOnly, size); 
	}
	
	private BufferInfo tryReuseOrCreate(boolean readOnly, long size) {
		BufferInfo inf = this.tryReuseBuffer(size, readOnly);
		if (inf == null) {
			return createBuffer(readOnly, size);
		} else {
			return inf;
		}
	}
	
	/**
	 * Flattens row-major matrices back to back as floats, with every matrix assumed to have the
	 * first one's rows and cols.
	 */
	private BufferInfo putMatricesInBuffer(boolean readOnly, Matrix ... ms) throws Exception {		
		int matrixSize = ms[0].rows * ms[0].cols;		
		BufferInfo memT = tryReuseOrCreate(readOnly, matrixSize * ms.length * 4);
		float [] arr = new float[matrixSize * ms.length];
		for (int i = 0; i < ms.length; i++) {
			int startIndx = i * matrixSize;
			double [] mw = ms[i].w;
			for (int j = 0; j < matrixSize; j++) arr[startIndx + j] = (float)mw[j];
		}
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length * 4, Pointer.to(arr), 0, null, null);		
		return memT;
	}
	
	/**
	 * Same layout as putMatricesInBuffer, but copies the gradients dw instead of the values w.
	 */
	private BufferInfo putGradientMatricesInBuffer(boolean readOnly, Matrix ... ms) throws Exception {	
		int matrixSize = ms[0].rows * ms[0].cols;		
		BufferInfo memT = tryReuseOrCreate(readOnly, matrixSize * ms.length * 4);
		float [] arr = new float[matrixSize * ms.length];
		for (int i = 0; i < ms.length; i++) {
			double [] mdw = ms[i].dw;
			int startIndx = i * matrixSize;
			for (int j = 0; j < matrixSize; j++) arr[startIndx + j] = (float)mdw[j];
		}		
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length * 4, Pointer.to(arr), 0, null, null);		
		return memT;
	}
	
	/**
	 * Places each matrix inside a zero border of pad cells, for example 2x2 with pad 1 gives a 4x4
	 * plane of 16 floats where row 0 starts at (0 + 1) * 4 + 1 = 5.
	 */
	private BufferInfo putMatricesInBuffer(boolean readOnly, int pad, Matrix ... ms) throws Exception {
		if (pad == 0) return putMatricesInBuffer(readOnly, ms);
		int matrixSize = (ms[0].rows + (2 * pad)) * (ms[0].cols + (2 * pad));
		BufferInfo memT = tryReuseOrCreate(readOnly, matrixSize * ms.length * 4);
		float [] arr = new float[matrixSize * ms.length];
		for (int i = 0; i < ms.length; i++) {
			Matrix m = ms[i];
			double [] mw = m.w;
			for (int j = 0; j < ms[i].rows; j++) {
				int startIndx = (i * matrixSize) + ((j + pad) * (ms[i].cols + (2 * pad))) + pad;
				int srcStartIndx = j * m.cols;
				for (int k = 0; k < ms[i].cols; k++) {
					arr[startIndx + k] = (float)mw[srcStartIndx + k];
				}
			}
		}
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length * 4, Pointer.to(arr), 0, null, null);
		return memT;
	}
	
	/**
	 * Does not free device memory; the buffer becomes reusable and its idle count starts at 0.
	 */
	private void unloadBuffer(BufferInfo buffer) {
		unusedMemBuffer.add(buffer);
		unusedMemCntr.put(buffer, 0);
	}
	
	/**
	 * Takes the first pooled buffer with exactly the same byte size and read-only flag, no larger
	 * one, and returns null if none matches.
	 */
	private BufferInfo tryReuseBuffer(long bufferSize, boolean readOnly) {
		int indx = -1;
		for (int i = 0; i < unusedMemBuffer.size(); i++) {
			if (unusedMemBuffer.get(i).isReadOnly() != readOnly) continue;
			if (unusedMemBuffer.get(i).getSize() == bufferSize) {
				indx = i;
				break;
			}
		}
		if (indx == -1) return null;
		BufferInfo res = unusedMemBuffer.remove(indx);
		unusedMemCntr.remove(res);
		return res;
	}

	/**
	 * Frees every pooled buffer on the device; cached parameter buffers are not in the pool and
	 * are not touched.
	 */
	public void cleanMemory() {
		for (BufferInfo inf : unusedMemBuffer) CL.clReleaseMemObject(inf.getBuffer());
		unusedMemBuffer.clear();
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		CL.clReleaseKernel(fullConvKernel);
		CL.clReleaseKernel(fullConvReLUKernel);
		CL.clReleaseKernel(fullConvSigmoidKernel);
		CL.clReleaseKernel(fullConvSineKernel);
		CL.clReleaseKernel(fullConvTanhKernel);
		CL.clReleaseKernel(fullConvELUKernel);
		CL.clReleaseKernel(convBackwardFiltersKernel);
		CL.clReleaseKernel(convBackwardInputsKernel);
		CL.clReleaseProgram(fullConvProgram);
		CL.clReleaseProgram(fullConvBackwardProgram);
		CL.clReleaseCommandQueue(command_queue);
		CL.clReleaseContext(context);
		for (UUID id : paramBuffer.keySet()) {
			for (BufferInfo mem : paramBuffer.get(id)) CL.clReleaseMemObject(mem.getBuffer());
		}
		paramBuffer.clear();
		cleanMemory();
	}	

	@Override
	public void resetBackprop() {
		// Unless caching is forced, cached parameter buffers move to the pool so the next forward
		// pass uploads fresh values.
		super.resetBackprop();
		if (this.forceKeepParameters) return;
		for (UUID id : paramBuffer.keySet()) {
			for (BufferInfo mem : paramBuffer.get(id)) {
				unloadBuffer(mem);
			}
		}
		paramBuffer.clear();
	}
	
	/**
	 * Force GPUGraph to keep parameters in GPU memory.<br/>
	 * Only use when
	 * GPUGraph is only used in forward mode. Otherwise the parameters will never
	 * be reset to the Java heap memory and updated through backpropagation.
	 * @param force
	 */
	public void forceKeepParameters(boolean force) {
		this.forceKeepParameters = force;
		// Turning caching off moves every cached buffer into the pool right away.
		if (!force) {
			for (UUID id : paramBuffer.keySet()) {
				for (BufferInfo mem : paramBuffer.get(id)) {
					unloadBuffer(mem);
				}
			}
			paramBuffer.clear();
		}
	}
	
	@Override
	public void backward() throws Exception {
		Exception ee = null;
		try {
			super.backward();
		} catch (Exception e) {
			ee = e;
		}
		if (!this.forceKeepParameters) {
			for (UUID id : paramBuffer.keySet()) {
				for (BufferInfo mem : paramBuffer.get(id)) {
					unloadBuffer(mem);
				}
			}
			paramBuffer.clear();		
		}	
		for (int i = 0; i < unusedMemBuffer.size(); i++) {
			BufferInfo mem = unusedMemBuffer.get(i);
			int count = unusedMemCntr.get(mem);
			if (count > MAX_UNUSED_COUNT) {
				CL.clReleaseMemObject(mem.getBuffer());
				unusedMemBuffer.remove(i);
				unusedMemCntr.remove(mem);
				// Steps back one index because remove shifted the next entry into position i.
				i--;
			} else {
				count++;
				unusedMemCntr.put(mem, count);
			}
		}
		if (ee != null) throw ee;
	}
	
	/**
	 * Reads a classpath resource line by line and returns it trimmed; a missing resource makes the
	 * reader constructor throw NullPointerException, and blank content throws an Exception.
	 */
	private String readProgram(String loc) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(loc)));
		String fullProgram = "";
		while (true) {
			String line = reader.readLine();
			if (line == null) break;			
			fullProgram += line + "\n";
		}
		reader.close();
		if (fullProgram.trim().isEmpty()) throw new Exception("Empty program");
		return fullProgram.trim();
	}
	
	/**
	 * Pairs a device buffer with the byte size and read-only flag that tryReuseBuffer matches on;
	 * equals compares all three.
	 */
	private class BufferInfo {
		private cl_mem buffer;
		private boolean readOnly;
		private long size;
		public BufferInfo(cl_mem buffer, boolean readOnly, long size) {
			this.buffer = buffer;
			this.readOnly = readOnly;
			this.size = size;
		}
		public cl_mem getBuffer() {
			return buffer;
		}
		public boolean isReadOnly() {
			return readOnly;
		}
		public long getSize() {
			return size;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BufferInfo)) return false;
			BufferInfo other = (BufferInfo)o;
			if (other.getSize() != this.size) return false;
			if (other.isReadOnly() != this.readOnly) return false;
			if (!other.getBuffer().equals(this.buffer)) return false;
			return true;
		}
	}	
}
