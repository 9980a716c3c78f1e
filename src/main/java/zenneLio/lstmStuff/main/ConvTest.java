/*
 * Tests whether a one-convolution-layer network can learn to downsample, where each target keeps
 * every second row and column of its input. It trains once with Adam on a generated data set, then
 * prints each target value beside the network's output for the first sample, followed by the loss
 * returned by training.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.util.ArrayList;
import java.util.Random;

import loss.LossSumOfSquares;

import matrix.Tensor;

import model.ConvLayer;
import model.NeuralNetwork;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;

import trainer.Adam;
import trainer.Trainer;

public class ConvTest {

	public static void main(String[] args){
		try{
			NeuralNetwork network = new NeuralNetwork();
			network.addLayer(new ConvLayer(32, 32, 1, 4, 4, 1, 2, 1, new LinearUnit(), 0.03, new Random(), false, false, 2));
			
			TestDataset dataset = new TestDataset();
			
			Trainer t = new Trainer(
					new Adam(0.9, 0.999, 1e-7)
					);
			double l = t.train(
					network, 
					0.001, 
					128, 
					dataset, 
					1, 
					null, 
					false, 
					false,
					null);
			
			Tensor in = dataset.training.get(0).getDataStep(0).input;
			Tensor targ = dataset.training.get(0).getDataStep(0).targetOutput;
			
			Graph g = new Graph(false);
			Tensor out = network.forward(in, g);
			
			// Each line prints target,output for one of the 256 values of the 16×16 target.
			for(int i = 0; i < targ.matrices[0].w.length; i++){
				System.out.println(targ.matrices[0].w[i] + "," + out.matrices[0].w[i]);
			}
			
			System.out.println(l);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds 12 sequences of 64 steps; each input is a random 32×32 single-channel tensor, and
	 * target(j,k) = input(2j,2k), so target(3,5) is input(6,10).
	 */
	private static class TestDataset extends DataSet {
		public TestDataset(){
			training = new ArrayList<DataSequence>();
			lossReporting = lossTraining = new LossSumOfSquares();
			
			for(int o = 0; o < 12; o++){
				DataSequence seq = new DataSequence();
				
				Random random = new Random();
				
				for(int i = 0; i < 64; i++){
					Tensor randIn = Tensor.rand(32, 32, 1, 0.5, random);
					Tensor target = new Tensor(16, 16, 1);
					
					for(int j = 0; j < 16; j++){
						for(int k = 0; k < 16; k++){
							target.matrices[0].setW(j, k, randIn.matrices[0].getW(j * 2, k * 2));
						}
					}
					
					seq.addDataStep(new DataStep(randIn, target));
				}
				
				training.add(seq);
			}
		}
		
		/**
		 * Shows no report; both reporting and training use the sum-of-squares loss set in the
		 * constructor.
		 */
		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception{}

		@Override
		public Nonlinearity getModelOutputUnitToUse(){
			return new LinearUnit();
		}
	}
	
}
