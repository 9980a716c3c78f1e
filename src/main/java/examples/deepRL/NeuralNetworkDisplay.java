/*
 * Swing window that draws one to three matrices as a scaled-up image, used to watch network
 * activations or gradients. Each channel is divided by its own maximum (at least 0.1), mapped to
 * 0..255 and clamped, with matrix row j and column i becoming pixel (i, j). Drawing paints
 * straight onto the content pane at its full size. The frozen flag stops all drawing and title
 * changes, and showGradients makes single-matrix drawing use gradients instead of values.
 */
package examples.deepRL;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import matrix.Matrix;

@SuppressWarnings("serial")
public class NeuralNetworkDisplay extends JFrame {

	private boolean frozen = false;
	private boolean showGradients = false;

	public NeuralNetworkDisplay(int width, int height, int scale) {
		super("Layer 0, feature 0");
		this.getContentPane().setPreferredSize(new Dimension(scale * width, scale * height));
		// Closing any of these windows exits the whole program.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(false);
		this.pack();
	}

	public void setTitle(int layer, int feature) {
		if (frozen) return;
		this.setTitle("Layer " + Integer.toString(layer) + ", output " + Integer.toString(feature));
	}

	/**
	 * Builds "Layer 2, outputs 0,1,2" from layer 2 and features 0, 1, 2.
	 */
	public void setTitle(int layer, int... features) {
		if (frozen) return;
		String s = "Layer " + Integer.toString(layer) + ", outputs ";
		for (int i = 0; i < features.length; i++) {
			s += Integer.toString(features[i]) + (i == features.length - 1 ? "" : ",");
		}
		this.setTitle(s);
	}

	public void showFeature(Matrix m) {
		if (frozen) return;
		this.getContentPane()
				.getGraphics()
				.drawImage(matrixToImage(m), 0, 0, this.getContentPane().getWidth(), this.getContentPane().getHeight(), this);
	}

	/**
	 * Only one, two or three matrices are drawn; other counts draw nothing. With two, a freshly
	 * made matrix the size of the first fills the blue channel.
	 */
	public void showFeatures(Matrix... ms) {
		if (frozen) return;
		if (ms.length == 3) {
			this.getContentPane()
					.getGraphics()
					.drawImage(matricesToImage(ms[0], ms[1], ms[2]), 0, 0, this.getContentPane().getWidth(),
							this.getContentPane().getHeight(), this);
		}
		if (ms.length == 2) {
			this.getContentPane()
					.getGraphics()
					.drawImage(matricesToImage(ms[0], ms[1], new Matrix(ms[0].rows, ms[0].cols)), 0, 0, this.getContentPane().getWidth(),
							this.getContentPane().getHeight(), this);
		}
		if (ms.length == 1) showFeature(ms[0]);

	}

	private BufferedImage matricesToImage(Matrix r, Matrix g, Matrix b) {
		BufferedImage result = new BufferedImage(r.cols, r.rows, BufferedImage.TYPE_INT_RGB);
		double largestr = -10000;
		for (double d : r.w) {
			if (d > largestr) largestr = d;
		}
		double largestg = -10000;
		for (double d : g.w) {
			if (d > largestg) largestg = d;
		}
		double largestb = -10000;
		for (double d : b.w) {
			if (d > largestb) largestb = d;
		}
		// Flooring the maximum at 0.1 keeps faint maps from being stretched to full brightness: if
		// every value is at most 0.1, a value of 0.05 maps to 127.
		largestr = Math.max(0.1, largestr);
		largestg = Math.max(0.1, largestg);
		largestb = Math.max(0.1, largestb);

		for (int i = 0; i < r.cols; i++) {
			for (int j = 0; j < r.rows; j++) {
				// With a channel maximum of 0.5, a value of 0.25 gives 127; negative values clamp
				// to 0.
				int red = (int) (r.getW(j, i) / largestr * 255.0);
				int green = (int) (g.getW(j, i) / largestg * 255.0);
				int blue = (int) (b.getW(j, i) / largestb * 255.0);
				if (red > 255) red = 255;
				if (red < 0) red = 0;
				if (green > 255) green = 255;
				if (green < 0) green = 0;
				if (blue > 255) blue = 255;
				if (blue < 0) blue = 0;
				result.setRGB(i, j, new Color(red, green, blue).getRGB());
			}
		}
		return result;

	}

	private BufferedImage matrixToImage(Matrix m) {
		BufferedImage result = new BufferedImage(m.cols, m.rows, BufferedImage.TYPE_INT_RGB);
		double largest = -10000;

		// In gradient mode both the scale and the pixels come from dw.
		for (double d : showGradients ? m.dw : m.w) {
			if (d > largest) largest = d;
		}

		largest = Math.max(0.1, largest);

		for (int i = 0; i < m.cols; i++) {
			for (int j = 0; j < m.rows; j++) {
				int color = (int) ((showGradients ? m.getDW(j, i) : m.getW(j, i)) / largest * 255.0);
				if (color > 255) color = 255;
				if (color < 0) color = 0;
				result.setRGB(i, j, new Color(color, color, color).getRGB());
			}
		}
		return result;

	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public boolean isShowGradients() {
		return showGradients;
	}

	public void setShowGradients(boolean showGradients) {
		this.showGradients = showGradients;
	}
}
