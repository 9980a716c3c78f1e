/*
 * Opens a hidden 427x320 GLFW window and makes its OpenGL context current, so it needs a display.
 * It meshes an 8x8 WeightMatrix of Gaussian weights twice, renders one frame with BlocksRenderer
 * and a Camera, and then reads the pixels back to count those whose red equals their blue, which
 * the light-blue background does not give.
 */
package zenneLio.weightDisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import zenneLio.weightDisplay.main.WeightMatrix;
import zenneLio.weightDisplay.renderer.BlocksRenderer;
import zenneLio.weightDisplay.renderer.WeightsMesher;
import zenneLio.weightDisplay.resources.Camera;
import zenneLio.weightDisplay.resources.Loader;

public class WeightDisplayTest {

	@Test
	public void meshLoadsShaderLinksAndAFrameRenders() throws Exception {
		assertTrue(glfwInit());
		// The hint has to be set before glfwCreateWindow for the window to start hidden.
		glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
		long window = glfwCreateWindow(427, 320, "test", 0, 0);
		assertNotEquals(0L, window);
		try {
			glfwMakeContextCurrent(window);
			// LWJGL needs the capabilities of the current context before any GL call is made.
			GL.createCapabilities();
			Loader loader = new Loader();
			WeightMatrix matrix = new WeightMatrix(8, 8, 0, 5);
			Random r = new Random(1);
			// Seed 1 makes the weights, and so the mesh, the same on every run.
			for (int i = 0; i < matrix.weights.length; i++) matrix.weights[i] = r.nextGaussian();
			WeightsMesher mesher = new WeightsMesher(matrix);
			mesher.meshChunk(loader);
			assertFalse(mesher.getMesh().isEmpty());
			assertTrue(mesher.getMesh().getModel().getVertexCount() > 0);
			// Meshing again frees the first mesh.
			mesher.meshChunk(loader);

			BlocksRenderer renderer = new BlocksRenderer(window);
			renderer.render(new Camera(window, null), new WeightsMesher[] {mesher});
			// glFinish waits until drawing has ended, so the error check and readback see the
			// finished frame.
			glFinish();
			assertEquals(GL_NO_ERROR, glGetError());
			// Not only the light-blue background: the blocks are drawn in shades of grey.
			ByteBuffer pixels = BufferUtils.createByteBuffer(427 * 320 * 4);
			// RGBA bytes, four a pixel, read from the lower-left corner of the whole window.
			glReadPixels(0, 0, 427, 320, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
			int grey = 0;
			for (int i = 0; i < 427 * 320; i++) {
				// Compares red (byte 0) with blue (byte 2); both are signed bytes, which does not
				// change equality.
				if (pixels.get(4 * i) == pixels.get(4 * i + 2)) grey++;
			}
			assertTrue(grey > 100, grey + " grey pixels");
			renderer.cleanUp();
			loader.cleanUp();
		} finally {
			// The window is destroyed even when an assertion fails.
			glfwDestroyWindow(window);
		}
	}
}
