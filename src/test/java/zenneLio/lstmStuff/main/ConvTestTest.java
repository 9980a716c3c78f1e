/*
 * Runs ConvTest.main in this JVM with System.out captured, keeps the printed lines of the form
 * number,number as target and output pairs, and checks that their squared error is small against
 * the targets' energy and that the last printed value, a loss, ends below 1.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ConvTestTest {

	@Test
	public void convLayerLearnsToSubsampleItsInput() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once; restoring the old stream in the
		// finally block keeps later tests printing normally even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			ConvTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		List<String> pairs = new ArrayList<String>();
		String last = null;
		for (String line : buffer.toString().split("\n")) {
			// Matches plain or exponent numbers such as "0.25,-1.3E-4"; every other line is
			// skipped but still becomes last, so the final line must be the loss.
			if (line.matches("-?[0-9.E-]+,-?[0-9.E-]+")) {
				pairs.add(line);
			}
			last = line;
		}
		assertEquals(16 * 16, pairs.size());
		double error = 0;
		double energy = 0;
		for (String p : pairs) {
			String[] parts = p.split(",");
			double target = Double.parseDouble(parts[0]);
			double output = Double.parseDouble(parts[1]);
			error += (target - output) * (target - output);
			energy += target * target;
		}
		// Relative error under 10%: if all 256 targets were 1, the energy would be 256 and the
		// summed squared error would have to stay below 25.6.
		assertTrue(error < 0.1 * energy, "squared error " + error + " of " + energy);
		// The loss starts near 10 per image.
		assertTrue(Double.parseDouble(last.trim()) < 1.0, last);
	}
}
