package zenneLio.weightDisplay.renderer;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.awt.Dimension;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zenneLio.weightDisplay.main.WeightDisplay;
import zenneLio.weightDisplay.resources.Camera;
import zenneLio.weightDisplay.shaders.WeightShader;
import zenneLio.weightDisplay.utils.Maths;

public class BlocksRenderer {

	private WeightShader shader;

	private static final float FOV = 70;
	private static final float NEAR_PLANE = 0.1f;
	private static final float FAR_PLANE = 1024;

	private Matrix4f projectionMatrix;

	// Background clear color
	private static final float RED = 0.1f;
	private static final float GREEN = 0.578125f;
	private static final float BLUE = 1f;

	/**
	 * Initializes the renderer for this window
	 * 
	 * @param window Window to render for
	 * @throws Exception
	 */
	public BlocksRenderer(long window) throws Exception {
		this.shader = new WeightShader();
		// Enable culling (each triangle has 1 side visible)
		enableCulling();
		// Projection
		createProjectionMatrix(window);
		// The shader must be started before its projection uniform can be loaded, and the
		// projection never changes after construction, so it is uploaded once here.
		shader.start();
		shader.loadProjectionMatrix(projectionMatrix);
		shader.stop();
	}

	/**
	 * Enables culling
	 */
	public static void enableCulling() {
		glEnable(GL_CULL_FACE);
		glCullFace(GL_BACK);
	}

	/**
	 * Disables culling
	 */
	public static void disableCulling() {
		glDisable(GL_CULL_FACE);
	}

	/**
	 * Renders the specified mesh objects
	 * 
	 * @param camera Camera viewpoint
	 * @param meshes Meshes to render
	 * @throws Exception
	 */
	public void render(Camera camera, WeightsMesher[] meshes) throws Exception {
		prepare();
		// Culling is re-enabled every frame because disableCulling is static and may have been
		// called elsewhere.
		enableCulling();
		shader.start();
		shader.loadViewMatrix(camera);
		glActiveTexture(GL_TEXTURE0);
		for (int i = 0; i < meshes.length; i++) {
			WeightMesh mesh = meshes[i].getMesh();
			if (mesh.isEmpty())
				continue;
			// A scale of zero or less would collapse or mirror the mesh, so such meshes are
			// skipped.
			if (mesh.getWeightMatrix().getScale() <= 0)
				continue;
			shader.loadTransformationMatrix(Maths.createTransformationMatrix(mesh.getWeightMatrix().getPos(), new Vector3f(0, 0, 0), mesh.getWeightMatrix().getScale()));
			glBindVertexArray(mesh.getModel().getId());
			glEnableVertexAttribArray(0);
			glEnableVertexAttribArray(1);
			glDrawElements(GL_TRIANGLES, mesh.getModel().getVertexCount(), GL_UNSIGNED_INT, 0L);
		}
		glDisableVertexAttribArray(0);
		glDisableVertexAttribArray(1);
		glBindVertexArray(0);
		shader.stop();
	}

	/**
	 * Prepares the window for rending
	 * 
	 * @throws Exception
	 */
	private void prepare() throws Exception {
		glEnable(GL_DEPTH_TEST);
		glClearColor(RED, GREEN, BLUE, 1);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Deletes all data
	 */
	public void cleanUp() {
		shader.cleanUp();
	}

	/**
	 * Calculates the projection matrix used for this window
	 * 
	 * @param window window to calculate for
	 */
	private void createProjectionMatrix(long window) {
		Dimension screenSize = WeightDisplay.getWindowSize(window);
		float aspectRatio = (float) screenSize.width / (float) screenSize.height;
		// The FOV is vertical: with FOV 70 and a 16:9 window, 1/tan(35°) is about 1.428, so
		// y_scale is about 2.54 and x_scale is back to 1.428.
		float y_scale = (float) ((1f / Math.tan(Math.toRadians(FOV / 2f))) * aspectRatio);
		float x_scale = y_scale / aspectRatio;
		float frustum_length = FAR_PLANE - NEAR_PLANE;

		projectionMatrix = new Matrix4f();
		projectionMatrix.m00(x_scale);
		projectionMatrix.m11(y_scale);
		// m22 and m32 map depth from NEAR_PLANE..FAR_PLANE to -1..1; with 0.1 and 1024 m22 is
		// about -1.0002.
		projectionMatrix.m22(-((FAR_PLANE + NEAR_PLANE) / frustum_length));
		// Setting m23 to -1 and m33 to 0 makes w equal -z, which gives the perspective divide.
		projectionMatrix.m23(-1);
		projectionMatrix.m32(-((2 * NEAR_PLANE * FAR_PLANE) / frustum_length));
		projectionMatrix.m33(0);
	}

}
