package zenneLio.weightDisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import java.nio.ByteBuffer;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import zenneLio.weightDisplay.main.WeightMatrix;
import zenneLio.weightDisplay.renderer.BlocksRenderer;
import zenneLio.weightDisplay.renderer.WeightsMesher;
import zenneLio.weightDisplay.resources.Camera;
import zenneLio.weightDisplay.resources.Loader;
import zenneLio.weightDisplay.utils.Maths;

public class WeightDisplayTest {

	private static void assertPoint(double[] expected, Vector3f actual) {
		assertEquals(expected[0], actual.x, 1e-4);
		assertEquals(expected[1], actual.y, 1e-4);
		assertEquals(expected[2], actual.z, 1e-4);
	}

	@Test
	public void transformationAndViewMatricesMatchHandMadeOnes() {
		// Scale 2, then a quarter turn about y (x goes to -z), then the translation.
		Matrix4f t = Maths.createTransformationMatrix(new Vector3f(1, 2, 3), new Vector3f(0, 90, 0), 2);
		assertPoint(new double[] {1, 2, 1}, t.transformPosition(new Vector3f(1, 0, 0)));
		assertPoint(new double[] {1, 4, 3}, t.transformPosition(new Vector3f(0, 1, 0)));

		// The view is Rx(pitch) Ry(yaw) (p - position), written out with the camera's own angles.
		Camera camera = new Camera(0L, null);
		camera.getPosition().set(4, -2, 7);
		double pitch = Math.toRadians(camera.getPitch());
		double yaw = Math.toRadians(camera.getYaw());
		Matrix4f view = Maths.createViewMatrix(camera);
		double[][] points = {{4, -2, 7}, {5, 0, 3}, {-1, 2, 9}};
		for (double[] p : points) {
			double x = p[0] - 4, y = p[1] + 2, z = p[2] - 7;
			double x1 = Math.cos(yaw) * x + Math.sin(yaw) * z;
			double z1 = -Math.sin(yaw) * x + Math.cos(yaw) * z;
			double y2 = Math.cos(pitch) * y - Math.sin(pitch) * z1;
			double z2 = Math.sin(pitch) * y + Math.cos(pitch) * z1;
			assertPoint(new double[] {x1, y2, z2}, view.transformPosition(new Vector3f((float) p[0], (float) p[1], (float) p[2])));
		}
	}

	@Test
	public void meshLoadsShaderLinksAndAFrameRenders() throws Exception {
		assertTrue(glfwInit());
		glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
		long window = glfwCreateWindow(427, 320, "test", 0, 0);
		assertNotEquals(0L, window);
		try {
			glfwMakeContextCurrent(window);
			GL.createCapabilities();
			Loader loader = new Loader();
			WeightMatrix matrix = new WeightMatrix(8, 8, 0, 5);
			Random r = new Random(1);
			for (int i = 0; i < matrix.weights.length; i++) matrix.weights[i] = r.nextGaussian();
			WeightsMesher mesher = new WeightsMesher(matrix);
			mesher.meshChunk(loader);
			assertFalse(mesher.getMesh().isEmpty());
			assertTrue(mesher.getMesh().getModel().getVertexCount() > 0);
			// Meshing again frees the first mesh.
			mesher.meshChunk(loader);

			BlocksRenderer renderer = new BlocksRenderer(window);
			renderer.render(new Camera(window, null), new WeightsMesher[] {mesher});
			glFinish();
			assertEquals(GL_NO_ERROR, glGetError());
			// Not only the light-blue background: the blocks are drawn in shades of grey.
			ByteBuffer pixels = BufferUtils.createByteBuffer(427 * 320 * 4);
			glReadPixels(0, 0, 427, 320, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
			int grey = 0;
			for (int i = 0; i < 427 * 320; i++) {
				if (pixels.get(4 * i) == pixels.get(4 * i + 2)) grey++;
			}
			assertTrue(grey > 100, grey + " grey pixels");
			renderer.cleanUp();
			loader.cleanUp();
		} finally {
			glfwDestroyWindow(window);
		}
	}
}
