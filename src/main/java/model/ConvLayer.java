/*
 * Implements a 2-D convolution layer: each of filtersPerDepth output channels sums the input
 * channels, each run through its own kernel at the given stride and padding, then adds a
 * per-channel bias and applies a nonlinearity. forward takes one of three routes: a GPUGraph's
 * fused convolution, a thread pool of FilterThread tasks that each build one output channel from a
 * shared input copy (multicoreT), or the graph's own convolution. On the threaded route each task
 * also builds a gradient Runnable during forward, which the backprop step registered with the
 * graph runs later through the same pool.
 */
package model;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.Nonlinearity;

public class ConvLayer implements TensorLayer{
	private int stride;
	private int pad;
	private int inWidth;
	private int inHeight;
	private int inDepth;
	private int filterWidth;
	private int filterHeight;
	private int filtersPerDepth;
	private int outWidth;
	private int outHeight;
	/**
	 * filtersPerDepth * inDepth kernels of filterHeight x filterWidth; the kernel applied to input
	 * channel j for output channel i sits at index i * inDepth + j.
	 */
	private Matrix filters[];
	private Matrix biases;
	private boolean gpu = false;
	private boolean multithreading = false;
	private int cores = 1;
	private ThreadPoolExecutor threadPool;
	private FilterThread tasks[];
	private Nonlinearity nonlin;
	private final UUID parameterUUID = UUID.randomUUID();
	/**
	 * Shared by every FilterThread; forward and the backprop step both refill its values, and its
	 * dw gathers input gradients from all tasks before they are moved to the caller's tensor.
	 */
	private Tensor multicoreT;
	
	public ConvLayer(int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth, int stride, int pad, Nonlinearity nonlin, double initParamsStdDev, Random rng, boolean gpu, boolean multithreading, int cores){
		this(inWidth, inHeight, inDepth, filterWidth, filterHeight, numFiltersPerDepth, stride, pad, nonlin, initParamsStdDev, rng);
		// Asking for GPU without threads turns on a one-thread pool, so the threaded CPU route
		// serves whenever forward gets a graph that is not a GPUGraph.
		if (gpu && !multithreading){
			cores = 1;
			multithreading = true;
		}
		this.gpu = gpu;
		this.multithreading = multithreading;
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(cores);
		// Idle threads end after a second, so a clone that is dropped leaves no threads behind.
		threadPool.setKeepAliveTime(1, TimeUnit.SECONDS);
		threadPool.allowCoreThreadTimeOut(true);
		this.cores = cores;
	}
	
	public ConvLayer(int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth, int stride, int pad, Nonlinearity nonlin, double initParamsStdDev, Random rng){
		this.stride = stride;
		this.pad = pad;
		this.nonlin = nonlin;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
		this.filterHeight = filterHeight;
		this.filterWidth = filterWidth;
		this.filtersPerDepth = numFiltersPerDepth;
		// Integer division: width 28, pad 2, filter 5, stride 1 gives (28 + 4 - 5) / 1 + 1 = 28.
		outWidth = (inWidth + pad * 2 - filterWidth) / stride + 1;
		outHeight = (inHeight + pad * 2 - filterHeight) / stride + 1;
		filters = new Matrix[numFiltersPerDepth * inDepth];
		for (int i = 0; i < filters.length; i++){
			filters[i] = Matrix.rand(filterHeight, filterWidth, initParamsStdDev, rng);
		}
		initTasks();
		biases = Matrix.uniform(numFiltersPerDepth, 1, 0.0);
		this.multithreading = false;
		this.gpu = false;
	}
	
	private void initTasks(){
		// Must be created before the tasks, because each FilterThread keeps the reference it sees
		// at construction.
		multicoreT = new Tensor(inWidth, inHeight, inDepth);
		int numTasks = filtersPerDepth;
		tasks = new FilterThread[numTasks];
		for (int i = 0; i < numTasks; i++){
			tasks[i] = new FilterThread(i);
		}
	}
	
	public void setFilter(int indx, Matrix filter){
		// A kernel of the wrong shape or an index at or past filters.length is ignored without
		// error.
		if (filter.rows != filterHeight || filter.cols != filterWidth)
			return;
		if (indx >= filters.length)
			return;
		filters[indx] = filter;
	}
	
	public Matrix getFilter(int indx){
		return filters[indx];
	}
	
	private class FilterThread implements Runnable{
		private int i;
		private Matrix res;
		private Tensor t;
		private Runnable r;
		private boolean doBackprop;

		private FilterThread(int i){
			res = new Matrix(outHeight, outWidth, false);
			this.i = i;
			this.t = multicoreT;
		}
		
		@Override
		public void run() {
			// Adds into res.w, which forward replaces with a fresh array before each submit, so
			// the sums start at zero.
			for (int j = 0; j < t.depth; j++){
				Matrix inm = t.matrices[j];		
				Matrix currFilter = filters[i * t.depth + j];
				for (int k = 0; k < res.rows; k++){
					for (int l = 0; l < res.cols; l++){
						int outIndx = k * res.cols + l;
						// Top left of the filter can be outside the input matrix.
						// If that happens, length_to_end = filter_length
						int y = k*stride-pad;
						// Clips the window at the bottom edge to height - y rows: height 5, 3
						// kernel rows, y = 3 gives 3 + (5 - 5) - 1 = 2, so input rows 3 and 4 are
						// read. Every kernel has filters[0]'s shape, so its size serves for all.
						int loopEnd1 = y+filters[0].rows-1 >= t.height ? 
															filters[0].rows+(t.height-(y+filters[0].rows-1))-1 : 
															filters[0].rows;
						
						int x = l*stride-pad;
						int loopEnd2 = x+filters[0].cols-1 >= t.width ? 
															filters[0].cols+(t.width-(x+filters[0].cols-1))-1 : 
															filters[0].cols;
	
						// If the coordinate is negative, start at its offset; else at 0.
						for (int m = y < 0 ? -y : 0; m<loopEnd1; m++ ){
							// For x < 0 the loop starts at n = -x, so inIndx + n begins at column
							// 0 of row y + m.
							int inIndx = (y+m)*inm.cols + x;
							int filterIndx = m*currFilter.cols;
							for (int n = x < 0 ? -x : 0; n < loopEnd2; n++)
								res.w[outIndx] += inm.w[inIndx + n]*currFilter.w[filterIndx + n];
						}
					
					}
				}
			}
			// Only built here, not run; forward saves it in rs and the backprop step submits it
			// after filling res.dw with this call's gradient.
			if (doBackprop){
				r = new Runnable(){
					public void run(){
						for (int j = 0; j < t.depth; j++){
							Matrix inm = t.matrices[j];		
							Matrix currFilter = filters[i * t.depth + j];
							// Local buffers are merged under the layer's lock afterwards, since
							// every task adds into the same multicoreT channel j.
							double[] filterDW = new double[currFilter.dw.length];
							double[] tDW = new double[inWidth * inHeight];
							for (int k = 0; k < res.rows; k++){
								for (int l = 0; l < res.cols; l++){
									double grad = res.dw[k * res.cols + l];
									// Top left of the filter can be outside the input matrix.
									// If that happens, length_to_end = filter_length
									int y = k*stride-pad;
									int loopEnd1 = y+filters[0].rows-1 >= t.height ? 
																			filters[0].rows+(t.height-(y+filters[0].rows-1))-1 : 
																			filters[0].rows;
									
									int x = l*stride-pad;
									int loopEnd2 = x+filters[0].cols-1 >= t.width ? 
																		filters[0].cols+(t.width-(x+filters[0].cols-1))-1 : 
																		filters[0].cols;
				
									// If the coordinate is negative, start at its offset; else at 0.
									for (int m = y < 0 ? -y : 0; m<loopEnd1; m++ ){
										int inIndx = (y+m)*inm.cols + x;
										int filterIndx = m*currFilter.cols;
										for (int n = x < 0 ? -x : 0; n < loopEnd2; n++)
											tDW[inIndx + n] += currFilter.w[filterIndx + n] * grad;
										for (int n = x < 0 ? -x : 0; n < loopEnd2; n++)
											filterDW[filterIndx + n] += inm.w[inIndx + n] * grad;
									}
								}
							}
							updateFilterGrad(i*t.depth+j, filterDW);
							updateMulticoreTGrad(j, tDW);
						}
					}
				};
			}
		}
	}
	
	private synchronized void updateFilterGrad(int filterIndx, double[] dwBuffer){
		Matrix filter = filters[filterIndx];
		for (int i = 0; i<filter.dw.length; i++)
			filter.dw[i] += dwBuffer[i];
	}
	
	/**
	 * Gradients gathered here are moved to the caller's input and zeroed by forward's backprop
	 * step.
	 */
	private synchronized void updateMulticoreTGrad(int matrixIndx, double[] dwBuffer){
		Matrix m = multicoreT.matrices[matrixIndx];
		for (int i = 0; i < m.dw.length; i++)
			m.dw[i] += dwBuffer[i];
	}

	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception {
		if (t.depth != inDepth)
			throw new Exception("Invalid tensor depth: Is "+Integer.toString(t.depth)+", expected: "+Integer.toString(inDepth));
		if (t.width != inWidth)
			throw new Exception("Invalid tensor width: Is "+Integer.toString(t.width)+", expected: "+Integer.toString(inWidth));
		if (t.height != inHeight)
			throw new Exception("Invalid tensor height: Is "+Integer.toString(t.height)+", expected: "+Integer.toString(inHeight));

		 // Filled after the threaded work with each task's gradient Runnable, since the next
		 // forward replaces each task's r.
		 Runnable rs[] = new Runnable[tasks.length];
		 
		Tensor toReturn;
		
		// The fused route needs both the flag and a GPUGraph; otherwise a GPU-enabled layer uses a
		// CPU route.
		if (!gpu || !(g instanceof GPUGraph)){
			if (multithreading){
				toReturn = new Tensor(outWidth, outHeight, filtersPerDepth);
				List<Future<?>> a = new ArrayList<Future<?>>();		
				for (int j = 0; j < inDepth; j++)	// Copy the input Tensor for the worker tasks
					System.arraycopy(t.matrices[j].w, 0, multicoreT.matrices[j].w, 0, inWidth * inHeight);
				
				for (int i = 0; i < filtersPerDepth; i++){
					tasks[i].res.w = new double[outWidth*outHeight];
					tasks[i].doBackprop = g.isApplyingBackprop();
					a.add(threadPool.submit(tasks[i]));
				}
				for (Future<?> f : a)
					while (f.get() != null);
				for (int i = 0; i < filtersPerDepth; i++){
					System.arraycopy(tasks[i].res.w, 0, toReturn.matrices[i].w, 0, outWidth * outHeight);
					for (int j = 0; j < outWidth * outHeight; j++)
						toReturn.matrices[i].w[j] += biases.w[i];
				}
				for (int i = 0; i < tasks.length; i++)
					rs[i] = tasks[i].r;
			}			
			else {	
				toReturn = new Tensor(outWidth, outHeight, filtersPerDepth);
				// On this route the step registered below adds only the bias gradient.
				Tensor res = g.convolution(pad, stride, filtersPerDepth, t, filters);
				for (int i = 0; i < res.depth; i++){
					Matrix m = res.matrices[i];
					for (int j = 0; j < m.w.length; j++)
						m.w[j] += biases.w[i];
					toReturn.matrices[i] = m;
				}
			}
		}
		else{
			// fullConv is given the biases and nonlinearity, so its result skips the bias and
			// nonlinearity steps of the CPU routes.
			Tensor res = ((GPUGraph)g).fullConv(g.isApplyingBackprop(), pad, stride, filtersPerDepth, t, biases, filters, nonlin, parameterUUID);
			toReturn = res;
		}
		
		// The nonlinearity steps are added after this one; the bias sums read preNonlin dw, so
		// they need those steps to have filled it.
		if (g.isApplyingBackprop() && (!gpu || !(g instanceof GPUGraph))){
			// The nonlinearity below replaces toReturn's matrices, so the gradients are read from
			// the matrices before it.
			final Matrix[] preNonlin = toReturn.matrices.clone();
			g.addBackprop(new Runnable() {
				public void run(){
					try {
						// A channel's bias gradient is the sum of its output gradients over all
						// cells.
						for (int i = 0; i < filtersPerDepth; i++){
							Matrix currMatrix = preNonlin[i];
							for (int j = 0; j < currMatrix.w.length; j++)
								biases.dw[i] += currMatrix.dw[j];
						}
						// Later forward calls may have overwritten multicoreT and each res, so
						// this call's input and gradients are copied back before the saved
						// Runnables run.
						if (multithreading){
							List<Future<?>> a = new ArrayList<Future<?>>();		
							for (int j = 0; j < inDepth; j++)	// Copy the input Tensor for the worker tasks
								System.arraycopy(t.matrices[j].w, 0, multicoreT.matrices[j].w, 0, inWidth * inHeight);
							
							for (int i = 0; i < filtersPerDepth; i++){
								System.arraycopy(preNonlin[i].dw, 0, tasks[i].res.dw, 0, outWidth*outHeight);
								a.add(threadPool.submit(rs[i]));
							}
							
							for (Future<?> f : a)
								while (f.get() != null);
							
							// The scratch dw is zeroed so the next backprop starts from zero.
							for (int i = 0; i < inDepth; i++){
								Matrix inm = t.matrices[i];
								Matrix taskm = multicoreT.matrices[i];
								for (int k = 0; k<inWidth*inHeight; k++)
									inm.dw[k] += taskm.dw[k];
								
								for (int k = 0; k < inWidth*inHeight; k++)
									taskm.dw[k] = 0;
							}
						}
					}
					catch (Exception e){
						// Stored on the graph, since Runnable.run cannot throw checked exceptions.
						g.setBackpropException(e);
					}
				}
			});
		}
		
		if (!gpu || !(g instanceof GPUGraph)){
			for (int i = 0; i < filtersPerDepth; i++){
				Matrix currMatrix = toReturn.matrices[i];
				toReturn.matrices[i] = g.nonlin(nonlin, currMatrix);
			}
		
			return toReturn;
		}
		else return toReturn;
	}
	
	public int getOutWidth(){
		return outWidth;
	}
	
	public int getOutHeight(){
		return outHeight;
	}
	
	public int getFilterCount(){
		return filters.length;
	}
	
	public int getFilterWidth(){
		return filterWidth;
	}
	
	public int getFilterHeight(){
		return filterHeight;
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		for (Matrix l : filters)
			result.add(l);
		result.add(biases);
		return result;
	}

	@Override
	public void resetState() {
		
	}
	
	public int getCores(){
		return multithreading ? cores : 1;
	}
	
	public void setCores(int cores) throws Exception{
		// Refuses while any task runs; shutdown lets queued tasks finish before the old pool is
		// replaced.
		if (threadPool != null && threadPool.getActiveCount() != 0)
			throw new Exception("Can't change core count while thread pool is in use");
		if (threadPool != null)
			threadPool.shutdown();
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(cores);
		this.cores = cores;
	}
	
	public boolean isMultithreading(){
		return multithreading;
	}
	
	public void setMultithreading(boolean mt) throws Exception{
		if (mt == multithreading)
			return;
		// A fresh pool is needed because turning threads off shut the old one down.
		if (!mt){
			if (threadPool != null && threadPool.getActiveCount() != 0)
				throw new Exception("Can't disable multithreading while thread pool is in use");
			if (threadPool != null)
				threadPool.shutdown();
		}
		else {
			threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(cores);
		}
		multithreading = mt;
	}
	
	public boolean isGPUAccelerating(){
		return gpu;
	}
	
	public void setGPUAccelerating(boolean gpu){
		this.gpu = gpu;
	}

	@Override
	public TensorLayer clone() {
		// The random filters are overwritten below, so the std dev passed here has no effect. The
		// clone gets its own thread pool, whose idle threads end on their own.
		ConvLayer clone = new ConvLayer(inWidth, inHeight, inDepth, filterWidth, filterHeight, filtersPerDepth, stride, pad, nonlin, 1.0, new Random(), gpu, multithreading, cores);
		clone.biases = biases.clone();
		for (int i = 0; i < filters.length; i++){
			clone.filters[i] = filters[i].clone();
		}
		return clone;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Order must match loadState; the nonlinearity and the GPU and threading flags are not
		// written.
		fos.writeInt(stride);
		fos.writeInt(inWidth);
		fos.writeInt(inHeight);
		fos.writeInt(inDepth);
		fos.writeInt(filterWidth);
		fos.writeInt(filterHeight);
		fos.writeInt(filtersPerDepth);
		fos.writeInt(outWidth);
		fos.writeInt(outHeight);
		fos.writeInt(pad);
		biases.save(fos);
		fos.writeInt(filters.length);
		for (int i = 0; i<filters.length; i++)
			filters[i].save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		stride = fis.readInt();
		inWidth = fis.readInt();
		inHeight = fis.readInt();
		inDepth = fis.readInt();
		filterWidth = fis.readInt();
		filterHeight = fis.readInt();
		filtersPerDepth = fis.readInt();
		outWidth = fis.readInt();
		outHeight = fis.readInt();
		pad = fis.readInt();
		biases.load(fis);
		filters = new Matrix[fis.readInt()];
		for (int i = 0; i<filters.length; i++){
			filters[i] = new Matrix(filterHeight, filterWidth);
			filters[i].load(fis);
		}
		// Rebuilds multicoreT and the tasks for the loaded sizes.
		initTasks();
	}
}
