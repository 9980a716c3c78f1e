/*
 * Opens an 8×8, 32-layer display, fills every layer with standard normal random weights and flags
 * each layer for re-meshing.
 */
package zenneLio.weightDisplay.main;

import java.util.Random;

public class WeightDisplayTest 
{
	public static void main(String[] args)
	{
		try
		{
			WeightDisplay wd = new WeightDisplay("Weight Display Test", 8,8,32);
			wd.open();
			
			Random rng = new Random();
			
			for(int k = 0; k<32; k++)
			{
				WeightMatrix wm = wd.getMatrix(k);
				

				for(int i = 0; i<wm.weights.length; i++)
					wm.weights[i] = rng.nextGaussian();


				wd.notifyChange(k);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
