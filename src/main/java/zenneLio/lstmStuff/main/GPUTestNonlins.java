/*
 * Measures how many ConvLayer forward passes a graph split across two devices completes in about
 * 20.48 seconds, printing a countdown each second and then the count scaled to the measured time.
 * The remaining steps compare input gradients from fullConv and convolution on equal weights, and
 * time 32 rounds of fullConv.
 */
package zenneLio.lstmStuff.main;

import pelnotec.GPUGraph;

import java.util.Random;
import java.util.UUID;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvLayer;

import nonlinearities.LinearUnit;

import util.CLUtils;

public class GPUTestNonlins
	{

	public static void main(String[] args)
		{

		try
			{
			Random rng = new Random();

			double perf = 0.53;

			// Passes 1 - perf, here 0.47, with the first device and perf, 0.53, with the second.
			GPUGraph gg = CLUtils.createGraph(CLUtils.findDevice("AMD", "Tahiti")[0], 1.0 - perf, CLUtils.findDevice("AMD", "Ellesmere")[0], perf, false);

			UUID uuid2 = UUID.randomUUID();

			gg.forceKeepParameters(true);

			Tensor in = Tensor.rand(64, 64, 128, 0.1,rng);

			// 16 * 16 * 64 = 16384 filters of 4x4, each cloned below so both convolution calls
			// start from equal weights.
			Matrix[] filters = new Matrix[16 * 16 * 64];
			for (int i = 0; i < filters.length; i++)
				filters[i] = Matrix.rand(4, 4, 0.1,rng);

			Matrix[] filtersClone = new Matrix[16 * 16 * 64];
			for (int i = 0; i < filters.length; i++)
				filtersClone[i] = filters[i].clone();

			Matrix bias = Matrix.uniform(128, 1, 0);

			ConvLayer cl = new ConvLayer(64, 64, 128, 4, 4, 128, 1, 1, new LinearUnit(), 0.1, rng, true, true, 8);

			long startTimee = System.currentTimeMillis();
			int cntr = 0;
			int secCntr = 0;

			double[] dws = new double[in.width * in.height];
			for (int i = 0; i < dws.length; i++)
				dws[i] = rng.nextGaussian() * 0.1;

			System.err.println("20");

			// Each time the elapsed whole seconds exceed secCntr, prints the seconds left,
			// counting down from 20.
			while (System.currentTimeMillis() - startTimee <= 20480)
				{
				cl.forward(in, gg);

				cntr++;
				if ((System.currentTimeMillis() - startTimee) / 1000 > secCntr)
					{
					secCntr++;
					System.err.println(Integer.toString(20 - secCntr));
					}
				}

			// Scales the count to a 20480 ms window, since the last pass may end late: 400 passes
			// in 20500 ms give 20480 / 20500 * 400, about 399.6.
			double res = 20480d / (System.currentTimeMillis() - startTimee) * cntr;
			System.err.println(Double.toString(res));

			gg.cleanUp();

			System.exit(0);

			LinearUnit lin = new LinearUnit();

			Tensor in2 = in.clone();
			Tensor res1 = gg.fullConv(true, 1, 2, 128, in, bias, filters, lin, uuid2);
			Tensor res2 = gg.convolution(1, 2, 128, in2, filtersClone);

			// Both results get the same random output gradients, so backward should yield matching
			// input gradients in in and in2.
			for (int i = 0; i < res1.depth; i++)
				{
				Matrix m1 = res1.matrices[i];
				Matrix m2 = res2.matrices[i];
				for (int j = 0; j < m1.dw.length; j++)
					m1.dw[j] = m2.dw[j] = rng.nextGaussian() * 0.1;
				}

			gg.backward();

			Matrix m1 = in.matrices[12];
			Matrix m2 = in2.matrices[12];

			for (int i = 0; i < m1.rows; i++)
				{
				for (int j = 0; j < m1.cols; j++)
					{
					double d1 = m1.getDW(i, j);
					double d2 = m2.getDW(i, j);

					// Channel 12 gradients differing by more than 0.001 go to stderr with an 800
					// ms pause; the rest go to stdout.
					if (Math.abs(d1 - d2) > 0.001)
						{
						System.err.print("\t" + String.format("%.4f", d1));
						Thread.sleep(800);
						}
					else System.out.print("\t" + String.format("%.4f", d1));
					}
				System.out.println();
				}

			Thread.sleep(128);

			long timer2 = 0;

			for (int i = 0; i < 32; i++)
				{
				System.err.println(i);
				long startTime = System.nanoTime();
				res1 = gg.fullConv(true, 0, 1, 128, in, bias, filters, lin, uuid2);
				// Only fullConv is inside the timed span; copying gradients and backward are not
				// counted.
				timer2 += System.nanoTime() - startTime;

				for (int k2 = 0; k2 < res1.depth; k2++)
					{
					m1 = res1.matrices[k2];
					m2 = res2.matrices[k2];

					System.arraycopy(m2.dw, 0, m1.dw, 0, m2.dw.length);
					}

				gg.backward();
				}

			gg.forceKeepParameters(false);

			gg.cleanUp();

			// Total timed nanoseconds reduced to whole milliseconds.
			System.out.println(timer2 / 1000 / 1000);

			System.exit(0);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			System.exit(1);
			}
		}
	}
