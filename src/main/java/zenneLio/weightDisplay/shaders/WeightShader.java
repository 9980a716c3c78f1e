/*
 * Compiles the vertex and fragment shaders from class-path resources, links them into one program
 * and looks up its three matrix uniforms. A caller binds the program with start, loads the
 * projection, view and transformation matrices while it is bound, draws, then calls stop; cleanUp
 * frees the shaders and the program at the end. A compile or link failure throws with the driver's
 * log.
 */
package zenneLio.weightDisplay.shaders;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import java.io.InputStream;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import zenneLio.weightDisplay.resources.Camera;
import zenneLio.weightDisplay.utils.Maths;

/**
 * The shader program for the weight blocks: weightVertex.glsl and weightFragment.glsl, shipped
 * beside this class. Its attributes are bound as the Loader lays them out: 0 the position, 1 the
 * value that sets the brightness.
 */
public class WeightShader {

	private int programId;
	private int vertexShaderId;
	private int fragmentShaderId;

	private int locationTransformationMatrix;
	private int locationProjectionMatrix;
	private int locationViewMatrix;

	private FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

	public WeightShader() throws Exception {
		vertexShaderId = loadShader("weightVertex.glsl", GL_VERTEX_SHADER);
		fragmentShaderId = loadShader("weightFragment.glsl", GL_FRAGMENT_SHADER);
		programId = glCreateProgram();
		glAttachShader(programId, vertexShaderId);
		glAttachShader(programId, fragmentShaderId);
		// Attribute bindings only take effect at link time, so these two calls must stay before
		// glLinkProgram.
		glBindAttribLocation(programId, 0, "position");
		glBindAttribLocation(programId, 1, "value");
		glLinkProgram(programId);
		if (glGetProgrami(programId, GL_LINK_STATUS) == GL_FALSE)
			throw new Exception("Error linking the weight shader: " + glGetProgramInfoLog(programId));
		// Locations are read after a successful link; a uniform the shaders lack or drop yields
		// -1, and OpenGL ignores uploads to -1.
		locationTransformationMatrix = glGetUniformLocation(programId, "transformationMatrix");
		locationProjectionMatrix = glGetUniformLocation(programId, "projectionMatrix");
		locationViewMatrix = glGetUniformLocation(programId, "viewMatrix");
	}

	private static int loadShader(String name, int type) throws Exception {
		String source;
		// A relative name resolves against this class's package, so the .glsl files must sit in
		// the same package folder on the class path.
		try (InputStream in = WeightShader.class.getResourceAsStream(name)) {
			source = new String(in.readAllBytes(), "UTF-8");
		}
		int shaderId = glCreateShader(type);
		glShaderSource(shaderId, source);
		glCompileShader(shaderId);
		if (glGetShaderi(shaderId, GL_COMPILE_STATUS) == GL_FALSE)
			throw new Exception("Error compiling " + name + ": " + glGetShaderInfoLog(shaderId));
		return shaderId;
	}

	public void start() {
		glUseProgram(programId);
	}

	public void stop() {
		glUseProgram(0);
	}

	public void loadProjectionMatrix(Matrix4f matrix) {
		loadMatrix(locationProjectionMatrix, matrix);
	}

	public void loadViewMatrix(Camera camera) {
		loadMatrix(locationViewMatrix, Maths.createViewMatrix(camera));
	}

	public void loadTransformationMatrix(Matrix4f matrix) {
		loadMatrix(locationTransformationMatrix, matrix);
	}

	/**
	 * glUniform writes to the program in use, so this only reaches this shader between start and
	 * stop. JOML writes the 16 floats column-major without moving the buffer position, which is
	 * why transpose is false and one buffer serves every matrix.
	 */
	private void loadMatrix(int location, Matrix4f matrix) {
		matrix.get(matrixBuffer);
		glUniformMatrix4fv(location, false, matrixBuffer);
	}

	public void cleanUp() {
		// The program is unbound first; detaching lets the shader objects be freed now instead of
		// when the program is deleted.
		stop();
		glDetachShader(programId, vertexShaderId);
		glDetachShader(programId, fragmentShaderId);
		glDeleteShader(vertexShaderId);
		glDeleteShader(fragmentShaderId);
		glDeleteProgram(programId);
	}

}
