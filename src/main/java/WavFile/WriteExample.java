package WavFile;

import java.io.File;

public class WriteExample {
	public static void main(String[] args) {
		try {
			// Create a wav file with the name specified as the first argument
			int sampleRate = 44100;
			double duration = 5.0;
			// 5.0 s at 44100 Hz gives 220500 frames, the exact length declared in the file header.
			long numFrames =(long) (duration *sampleRate);
			WavFile wavFile = WavFile.newWavFile(new File(args[0]),2, numFrames,16, sampleRate);

			// Create a buffer of 100 frames
			double[][] buffer = new double[2][100];

			// Initialise a local frame counter
			long frameCounter = 0;

			// Loop until all frames written
			while (frameCounter < numFrames) {
				// Determine how many frames to write, up to a maximum of the buffer size
				long remaining = wavFile.getFramesRemaining();
				// The cast cannot overflow because this branch only runs when remaining is at most
				// 100.
				int toWrite = (remaining > 100) ? 100 : (int) remaining;

				// Fill the buffer, one tone per channel
				for (int s = 0; s < toWrite; s++, frameCounter++) {
					// sin(800*pi*n/rate) equals sin(2*pi*400*n/rate), so the left channel is a 400
					// Hz tone and the right one is 500 Hz.
					buffer[0][s] =  Math.sin((800*Math.PI)*frameCounter/ sampleRate);
					buffer[1][s] =  Math.sin((1000*Math.PI)*frameCounter/ sampleRate);
				}

				// Write the buffer
				wavFile.writeFrames(buffer, toWrite);
			}

			// Close the wavFile
			wavFile.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
