/*
 * Reaches the trainer's private loss methods by reflection. It runs both backward methods once,
 * then perturbs every entry of both energy tensors and compares the accumulated dw with central
 * differences of the two losses added together.
 */
package trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.jupiter.api.Test;

import matrix.Tensor;

/**
 * The gradients that a GANTrainer sample leaves on the two energies, taken the way passTensors
 * takes them, against central differences of the losses it adds up.
 */
public class GANTrainerTest {

	/**
	 * Methods are looked up by name and parameter types, so any rename or signature change makes
	 * getDeclaredMethod throw and fails the test.
	 */
	private static Method method(String name, Class<?>... types) throws Exception {
		Method m = GANTrainer.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	@Test
	public void energyGradientsAreTheDerivativesOfBothLosses() throws Exception {
		GANTrainer trainer = new GANTrainer(new Adam(), 0.75);
		Class<?> t = Tensor.class;
		Method dLoss = method("full_d_loss", t, t, t, t, double.class);
		Method dBackward = method("full_d_loss_backward", t, t, t, t, double.class);
		Method loss = method("L_loss", t, t);
		Method backward = method("L_loss_backward", t, t, double.class);
		Random r = new Random(2);
		Tensor real = Tensor.rand(3, 2, 2, 1.0, r), fake = Tensor.rand(3, 2, 2, 1.0, r);
		Tensor realEnergy = Tensor.rand(3, 2, 2, 1.0, r), fakeEnergy = Tensor.rand(3, 2, 2, 1.0, r);
		double k = 0.3;
		// Both backward calls run before any perturbation and write into the same energy tensors,
		// so their dw holds the summed gradient of the two losses. The second call gets a factor
		// of 1.0.
		dBackward.invoke(trainer, real, fake, realEnergy, fakeEnergy, k);
		backward.invoke(trainer, fake, fakeEnergy, 1.0);
		double h = 1e-6;
		for (Tensor energy : new Tensor[] {realEnergy, fakeEnergy}) {
			for (int i = 0; i < energy.depth; i++) {
				for (int j = 0; j < energy.matrices[i].w.length; j++) {
					double old = energy.matrices[i].w[j];
					double[] sides = new double[2];
					for (int s = 0; s < 2; s++) {
						energy.matrices[i].w[j] = old + (s == 0 ? h : -h);
						// Each side adds both losses at the perturbed value, matching the combined
						// gradient left by the two backward calls.
						sides[s] = (double) dLoss.invoke(trainer, real, fake, realEnergy, fakeEnergy, k) + (double) loss.invoke(trainer, fake, fakeEnergy);
					}
					energy.matrices[i].w[j] = old;
					// Only the energy gradients are checked here, not those on real or fake.
					assertEquals((sides[0] - sides[1]) / (2 * h), energy.matrices[i].dw[j], 1e-6);
				}
			}
		}
	}
}
