package zenneLio.weightDisplay.resources;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.util.ArrayList;
import java.util.List;

import zenneLio.weightDisplay.main.WeightMatrix;
import zenneLio.weightDisplay.renderer.WeightMesh;

/**
 * Loads meshes into OpenGL vertex arrays: attribute 0 holds the positions (3 floats a vertex),
 * attribute 1 the per-vertex values (1 float), with an index buffer. Keeps every id it made so
 * cleanUp can free them.
 */
public class Loader {

	private List<Integer> vaos = new ArrayList<Integer>();
	private List<Integer> vbos = new ArrayList<Integer>();

	/**
	 * Loads one mesh; its buffer ids are kept in the mesh for deleteChunkMesh.
	 * 
	 * @throws LoaderException if OpenGL reports an error
	 */
	public WeightMesh loadChunkMesh(float[] vertices, int[] indices, float[] vals, WeightMatrix matrix) throws LoaderException {
		int vaoId = glGenVertexArrays();
		vaos.add(vaoId);
		glBindVertexArray(vaoId);
		int indexVbo = createVbo();
		// It is bound while the vertex array is bound, so the array records this index buffer; it
		// must stay bound until glBindVertexArray(0).
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexVbo);
		glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW);
		int positionVbo = storeAttribute(0, 3, vertices);
		int valueVbo = storeAttribute(1, 1, vals);
		glBindVertexArray(0);
		int error = glGetError();
		// The ids are already listed in vaos and vbos, so cleanUp frees them even when this
		// throws.
		if (error != GL_NO_ERROR)
			throw new LoaderException("OpenGL error " + error + " while loading a mesh");
		// The mesh's buffers are listed in the order index, position, value.
		return new WeightMesh(new BaseModel(vaoId, indices.length), new int[] { indexVbo, positionVbo, valueVbo }, false, matrix);
	}

	private int createVbo() {
		int vbo = glGenBuffers();
		vbos.add(vbo);
		return vbo;
	}

	private int storeAttribute(int attribute, int size, float[] data) {
		int vbo = createVbo();
		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		glBufferData(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW);
		glVertexAttribPointer(attribute, size, GL_FLOAT, false, 0, 0);
		// Unbinding here leaves the attribute pointing at vbo, which glVertexAttribPointer
		// recorded.
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		return vbo;
	}

	/**
	 * Frees the mesh's vertex array and buffers; an empty mesh holds none.
	 */
	public void deleteChunkMesh(WeightMesh mesh) {
		if (mesh.isEmpty())
			return;
		int vaoId = mesh.getModel().getId();
		glDeleteVertexArrays(vaoId);
		// Integer.valueOf makes remove match the id instead of treating it as a list position.
		vaos.remove(Integer.valueOf(vaoId));
		for (int vbo : mesh.getVBOs()) {
			glDeleteBuffers(vbo);
			vbos.remove(Integer.valueOf(vbo));
		}
	}

	public void cleanUp() {
		for (int vao : vaos)
			glDeleteVertexArrays(vao);
		for (int vbo : vbos)
			glDeleteBuffers(vbo);
		vaos.clear();
		vbos.clear();
	}

}
