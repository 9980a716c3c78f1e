/*
 * Splits one convolution layer across two GPUGraph instances by output depth, runs both halves in
 * parallel on a cached thread pool, and joins their result matrices into one Tensor. When backprop
 * is on, it takes each half's newest closure off that subgraph's tape and records on its own tape
 * a single closure that runs both in parallel and then merges the second half's bias gradient.
 * Backprop flags, cleanup, tape resets and parameter-keeping settings are passed on to both
 * subgraphs, and backward calls resetBackprop after running even when it fails.
 */
package pelnotec;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.Nonlinearity;

import org.jocl.CL;

public class MultiGPUGraph extends GPUGraph {
	private GPUGraph g1,g2;
	/**
	 * Share of output depths given to g1; g2 gets the rest.
	 */
	private double perf1;
	private ThreadPoolExecutor pool;
	/**
	 * Splits the output depths evenly between the two graphs.
	 */
	public MultiGPUGraph(GPUGraph g1, GPUGraph g2, boolean applyBackprop) throws Exception{
		this(g1,.5,g2,.5,applyBackprop);
	}

	public MultiGPUGraph(GPUGraph g1, double perfMeasure1, GPUGraph g2, double perfMeasure2, boolean applyBackprop) throws Exception{
		super(g1.command_queue,g1.context,g1.device,applyBackprop);
		// This graph shares g1's queue and context, and cleanUp releases them here and in g1.
		CL.clRetainCommandQueue(g1.command_queue);
		CL.clRetainContext(g1.context);
		this.g1=g1;
		this.g2=g2;
		perf1=perfMeasure1;
		// The subgraphs' tapes follow this graph's setting; with backprop off they are set to
		// null, which Graph.cleanUp and resetBackprop allow.
		if(applyBackprop){
			g1.applyBackprop=true;
			g2.applyBackprop=true;
			g1.backprop=new ArrayList<>();
			g2.backprop=new ArrayList<>();
		}else{
			g1.applyBackprop=false;
			g2.applyBackprop=false;
			g1.backprop=null;
			g2.backprop=null;
		}
		// Runs both the forward halves and the backward closures; once cleanUp shuts it down,
		// further submissions are rejected.
		pool=(ThreadPoolExecutor) Executors.newCachedThreadPool();
	}
	/**
	 * Synchronized so concurrent calls on this graph do not interleave their removals of the
	 * subgraphs' newest closures.
	 */
	@Override
	public synchronized Tensor fullConv(final boolean doBackprop, final int pad, final int stride, final int numFiltersPerDepth,final Tensor t, final Matrix bias, final Matrix[] filters, final Nonlinearity nonlin, final UUID parameterUUID) throws Exception{
		if(filters.length!=t.depth*numFiltersPerDepth){
			throw new Exception("Filter count does not match input depth times out depth");
		}
		final Tensor out = new Tensor((t.width+pad*2-filters[0].cols)/stride+1,(t.height+pad*2-filters[0].rows)/stride+1,numFiltersPerDepth);

		// Split the filters between the two graphs according to perf1
		final int filterCnt1 = (int)(Math.round(numFiltersPerDepth*perf1))*t.depth;
		// filterCnt1 rounds depths before multiplying by t.depth, so each side gets whole output
		// depths: 5 depths at perf1 0.5 round to 3, and with t.depth 4 g1 takes the first 12
		// filters and g2 the other 8. The prefix split assumes each output depth's filters are
		// contiguous, as in Graph.convolution's i*t.depth+j order.
		final int filterCnt2 = filters.length-filterCnt1;
		final Matrix[] filters1 = new Matrix[filterCnt1];
		final Matrix[] filters2 = new Matrix[filterCnt2];
		System.arraycopy(filters,0,filters1,0,filterCnt1);
		System.arraycopy(filters,filterCnt1,filters2,0,filterCnt2);
		// g1 is handed the whole bias matrix, while g2 gets a copy of the tail whose gradient is
		// merged back after backward.
		ConvThread ct1 = new ConvThread(doBackprop&&applyBackprop,pad,stride,(int)(Math.round(numFiltersPerDepth*perf1)),t,bias,filters1,parameterUUID,nonlin);
		ct1.g=g1;
		// g2's output depths start after g1's, so it gets the bias entries from there on.
		final Matrix bias2 = new Matrix(numFiltersPerDepth-(int)(Math.round(numFiltersPerDepth*perf1)));
		System.arraycopy(bias.w,bias.w.length-bias2.w.length,bias2.w,0,bias2.w.length);
		ConvThread ct2 = new ConvThread(doBackprop&&applyBackprop,pad,stride,numFiltersPerDepth-(int)(Math.round(numFiltersPerDepth*perf1)),t,bias2,filters2,parameterUUID,nonlin);
		ct2.g=g2;

		// Future.get returns null for a finished Runnable, so each loop blocks once until its half
		// is done; ConvThread catches its own exceptions, which are rethrown here, g1's first.
		Future<?> f1 = pool.submit(ct1);
		Future<?> f2 = pool.submit(ct2);
		while(f1.get()!=null);
		while(f2.get()!=null);
		if(ct1.e != null){
			throw ct1.e;
		}
		if(ct2.e!=null){
			throw ct2.e;
		}
		// Copies matrix references, so out shares its matrices with the subgraph results and
		// gradients written into out reach the subgraph closures.
		System.arraycopy(ct1.res.matrices,0,out.matrices,0,ct1.res.depth);
		System.arraycopy(ct2.res.matrices,0,out.matrices,ct1.res.depth,ct2.res.depth);
		if(doBackprop && applyBackprop){
			Runnable bp1,bp2;
			// A side with zero depths records no closure, so it gets one that does nothing.
			// Assumes the subgraph's fullConv left its closure last in that subgraph's list.
			bp1 = ct1.res.depth==0 ? () -> {} : g1.backprop.remove(g1.backprop.size()-1);
			bp2 = ct2.res.depth==0 ? () -> {} : g2.backprop.remove(g2.backprop.size()-1);
			final Runnable fbp1=bp1;
			final Runnable fbp2=bp2;
			super.addBackprop(new Runnable(){
				// Runs both halves' closures in parallel, and only after both finish adds bias2's
				// gradient into the tail of bias.dw.
				public synchronized void run() {
					try {
						Future<?> f3 = pool.submit(fbp1);
						Future<?> f4 = pool.submit(fbp2);
						while (f3.get()!=null);
						while (f4.get() != null);
						for (int i = 0; i < bias2.dw.length; i++) {
							bias.dw[bias.dw.length-bias2.dw.length+i] += bias2.dw[i];
						}
					} catch (Exception e) {
						setBackpropException(e);
					}
				}
			});
		}
		return out;
	}
	/**
	 * Runs one half of fullConv on its graph g, keeping the result in res and any failure in e for
	 * the caller to read after the task ends.
	 */
	private class ConvThread implements Runnable{
		public Tensor t,res;
		public boolean doBackprop;
		public GPUGraph g;
		public int pad,stride,numFiltersPerDepth;
		public Matrix bias;
		public Matrix[] filters;
		public UUID parameterUUID;
		public Nonlinearity nonlin;
		public Exception e;
		public ConvThread(boolean doBackprop,int pad, int stride, int numFiltersPerDepth,Tensor t, Matrix bias, Matrix[] filters, UUID parameterUUID,Nonlinearity nonlin){
			this.doBackprop=doBackprop;
			this.pad=pad;
			this.stride=stride;
			this.numFiltersPerDepth=numFiltersPerDepth;
			this.t=t;
			this.bias=bias;
			this.filters=filters;
			this.parameterUUID=parameterUUID;
			this.nonlin=nonlin;
		}
		@Override
		public void run(){
			e=null;
			// A side with no output depths skips the subgraph entirely; fullConv relies on the
			// empty Tensor reporting depth 0.
			if(numFiltersPerDepth==0){
				res = new Tensor(0,0,0);
				return;
			}
			try {
				res = g.fullConv(doBackprop, pad, stride, numFiltersPerDepth, t, bias, filters, nonlin, parameterUUID);
			} catch (Exception e) {
				this.e = e;
			}
		}
	}
	@Override
	public void cleanUp(){
		super.cleanUp();
		g1.cleanUp();
		g2.cleanUp();
		pool.shutdown();
	}

	@Override
	public void setApplyingBackprop(boolean applyBackprop) {
		super.setApplyingBackprop(applyBackprop);
		g1.setApplyingBackprop(applyBackprop);
		g2.setApplyingBackprop(applyBackprop);
	}
	@Override
	public void resetBackprop(){
		super.resetBackprop();
		Future<?> f1 = pool.submit(new Runnable(){
			public void run(){
				g1.resetBackprop();
			}
		});
		Future<?> f2 = pool.submit(new Runnable(){
			public void run(){
				g2.resetBackprop();
			}
		});
		try {
			while (f1.get() != null) ;
			while (f2.get() != null) ;
		}catch(Exception e){
			e.printStackTrace();
			g1.resetBackprop();
			g2.resetBackprop();
		}
	}

	@Override
	public void forceKeepParameters(final boolean force) {
		super.forceKeepParameters(force);
		if(!force) {
			Future<?> f1 = pool.submit(new Runnable(){
				public void run(){
					g1.forceKeepParameters(force);
				}
			});
			Future<?> f2 = pool.submit(new Runnable(){
				public void run(){
					g2.forceKeepParameters(force);
				}
			});
			try {
				while (f1.get() != null) ;
				while (f2.get() != null) ;
			} catch (Exception e) {
				e.printStackTrace();
				g1.forceKeepParameters(force);
				g2.forceKeepParameters(force);
			}
		}else{
			g1.forceKeepParameters(force);
			g2.forceKeepParameters(force);
		}
	}

	@Override
	public void backward() throws Exception{
		Exception ee=null;
		try {
			super.backward();
		}catch(Exception e){
			ee=e;
		}
		resetBackprop();
		if(ee!=null){
			throw ee;
		}
	}
}
