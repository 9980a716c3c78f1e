/*
 * Runs the same convolution layer on the CPU Graph and on the OpenCL graph, or on one device and
 * on two. Both sides get the same random upstream gradient, and the outputs, input gradients and
 * every parameter gradient must agree within 1e-4, relative above magnitude 1. The device is
 * looked up once before all tests. A static flag on GPUGraph is cleared for the whole class and
 * set back to true afterwards, so its value is shared with anything else that reads it during the
 * run.
 */
package pelnotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.jocl.CL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvLayer;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.ReLuUnit;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.SigmoidUnit;
import nonlinearities.SineUnit;
import nonlinearities.TanhUnit;

import util.CLUtils;
import util.NNDevice;

/**
 * The OpenCL convolution against the CPU one, on the first OpenCL device found (PoCL here).
 */
public class GPUGraphTest {
	/**
	 * Shared by every test: the first entry that findDevice returns for two empty strings.
	 */
	private static NNDevice device;

	@BeforeAll
	public static void findDevice() {
		device = CLUtils.findDevice("", "")[0];
		// The flag is static, so this write holds for every GPUGraph built in this class until
		// restore sets it back.
		GPUGraph.ONLY_ACCELL_SLOW_NONLIN = false;
	}

	@AfterAll
	public static void restore() {
		GPUGraph.ONLY_ACCELL_SLOW_NONLIN = true;
	}

	/**
	 * Runs the layer on both graphs with the same upstream gradient and compares the outputs and
	 * every gradient.
	 */
	private static void compare(ConvLayer cpuLayer, ConvLayer gpuLayer, Graph cpu, Graph gpu, Tensor in) throws Exception {
		// Each side gets its own copy of the input, so the two backward passes write input
		// gradients into separate matrices.
		Tensor cpuIn = in.clone();
		Tensor gpuIn = in.clone();
		Tensor cpuOut = cpuLayer.forward(cpuIn, cpu);
		Tensor gpuOut = gpuLayer.forward(gpuIn, gpu);
		// Seed 8 makes the upstream gradients repeatable. The chained assignment below puts the
		// same value in [-1, 1) on both outputs.
		Random r = new Random(8);
		for (int i = 0; i < cpuOut.depth; i++) {
			for (int j = 0; j < cpuOut.matrices[i].w.length; j++) {
				assertEquals(cpuOut.matrices[i].w[j], gpuOut.matrices[i].w[j], 1e-4, "output " + i + "," + j);
				cpuOut.matrices[i].dw[j] = gpuOut.matrices[i].dw[j] = r.nextDouble() * 2 - 1;
			}
		}
		// Each backward carries the seeded output gradients back to that side's own input copy and
		// layer parameters.
		cpu.backward();
		gpu.backward();
		for (int i = 0; i < in.depth; i++) {
			assertClose(cpuIn.matrices[i].dw, gpuIn.matrices[i].dw, "input gradient");
		}
		List<Matrix> cpuParams = cpuLayer.getParameters();
		List<Matrix> gpuParams = gpuLayer.getParameters();
		// Parameters are paired by index, so both layers must return their parameter lists in the
		// same order.
		for (int i = 0; i < cpuParams.size(); i++) {
			assertClose(cpuParams.get(i).dw, gpuParams.get(i).dw, "parameter " + i + " gradient");
		}
	}

	private static void assertClose(double[] expected, double[] actual, String what) {
		for (int j = 0; j < expected.length; j++) {
			// Below magnitude 1 the tolerance is an absolute 1e-4, and above it the tolerance
			// scales. For an expected value of 250, the allowed gap is 0.025.
			assertEquals(expected[j], actual[j], 1e-4 * Math.max(1.0, Math.abs(expected[j])), what + " " + j);
		}
	}

	private static ConvLayer layer(Nonlinearity nonlin, int outDepth, Random r) {
		ConvLayer layer = new ConvLayer(7, 6, 3, 3, 3, outDepth, 2, 1, nonlin, 0.5, r);
		// Index 3 * outDepth is treated as the bias matrix (15 when outDepth is 5), and its
		// entries are set to 0.1, 0.2 and so on.
		Matrix biases = layer.getParameters().get(3 * outDepth);
		for (int i = 0; i < biases.w.length; i++) {
			biases.w[i] = 0.1 * (i + 1);
		}
		return layer;
	}

	@Test
	public void fusedConvolutionMatchesTheCpuForEachNonlinearity() throws Exception {
		Nonlinearity[] units = {new LinearUnit(), new ReLuUnit(), new RectifiedLinearUnit(0.1), new SigmoidUnit(), new SineUnit(), new TanhUnit(), new ExponentialLinearUnit(0.7)};
		// One GPU graph is reused for every nonlinearity and released once at the end, while each
		// CPU side gets a new Graph.
		GPUGraph gpu = CLUtils.createGraph(device, true);
		Random r = new Random(6);
		for (Nonlinearity n : units) {
			ConvLayer cpuLayer = layer(n, 5, r);
			// The layer is cloned from the CPU one before acceleration is switched on, so only the
			// flag and the graph differ between them.
			ConvLayer gpuLayer = (ConvLayer) cpuLayer.clone();
			gpuLayer.setGPUAccelerating(true);
			compare(cpuLayer, gpuLayer, new Graph(true), gpu, Tensor.rand(7, 6, 3, 1.0, r));
		}
		gpu.cleanUp();
	}

	@Test
	public void booleanDevicePropertiesAreRead() {
		assertTrue(CLUtils.getBool(device.getDevice(), CL.CL_DEVICE_AVAILABLE));
	}

	@Test
	public void twoDevicesGiveWhatOneGives() throws Exception {
		GPUGraph one = CLUtils.createGraph(device, true);
		// The same device is passed twice, so the two-device graph can be tested on a machine with
		// a single device.
		MultiGPUGraph two = CLUtils.createGraph(device, device, true);
		Random r = new Random(9);
		ConvLayer oneLayer = layer(new TanhUnit(), 6, r);
		oneLayer.setGPUAccelerating(true);
		ConvLayer twoLayer = (ConvLayer) oneLayer.clone();
		// The clone is taken after setGPUAccelerating, so both layers are accelerated and only the
		// graph differs.
		compare(oneLayer, twoLayer, one, two, Tensor.rand(7, 6, 3, 1.0, r));
		// One output depth at an even split leaves the second device none.
		oneLayer = layer(new TanhUnit(), 1, r);
		oneLayer.setGPUAccelerating(true);
		compare(oneLayer, (ConvLayer) oneLayer.clone(), one, two, Tensor.rand(7, 6, 3, 1.0, r));
		one.cleanUp();
		two.cleanUp();
	}
}
