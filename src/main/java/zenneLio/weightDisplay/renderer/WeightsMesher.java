/*
 * Builds a display mesh for a WeightMatrix: each cell (i, j) becomes a thin box at x = i, y = j,
 * and only the faces on the outside of the whole grid are emitted. meshChunk gathers vertices,
 * indices and one shade per vertex via tryAddFace, then hands them to the Loader, which returns
 * the WeightMesh that getMesh exposes to BlocksRenderer. Shades come from each weight through a
 * linear mapping, either fixed or stretched between the current minimum and maximum weight.
 */
package zenneLio.weightDisplay.renderer;

import java.util.ArrayList;
import java.util.List;

import zenneLio.weightDisplay.main.WeightMatrix;
import zenneLio.weightDisplay.resources.Loader;

public class WeightsMesher {

	private WeightMatrix matrix;
	private boolean relativeBrightness = false;

	/**
	 * Initializes this mesher
	 * @param matrix WeightMatrix
	 */
	public WeightsMesher(WeightMatrix matrix) {
		this.matrix = matrix;
		this.mesh = null;
	}

	/**
	 * Each face is four (x, y, z) corners of a box spanning x -0.5..0.5, y -1..0 and z
	 * -0.125..0.125, plus six indices forming two triangles; opposite faces use mirrored index
	 * orders because winding decides which side survives the back-face culling BlocksRenderer
	 * enables.
	 */
	private static final float[] leftFace = { -0.5f, 0, -0.125f, -0.5f, -1, -0.125f, 0.5f, -1, -0.125f, 0.5f, 0,
			-0.125f, };
	private static final int[] leftIndices = { 3, 1, 0, 2, 1, 3, };
	private static final float[] rightFace = { -0.5f, 0, 0.125f, -0.5f, -1, 0.125f, 0.5f, -1, 0.125f, 0.5f, 0, 0.125f };
	private static final int[] rightIndices = { 0, 1, 3, 3, 1, 2, };
	private static final float[] frontFace = { 0.5f, 0, -0.125f, 0.5f, -1, -0.125f, 0.5f, -1, 0.125f, 0.5f, 0, 0.125f };
	private static final int[] frontIndices = { 3, 1, 0, 2, 1, 3, };
	private static final float[] backFace = { -0.5f, 0, -0.125f, -0.5f, -1, -0.125f, -0.5f, -1, 0.125f, -0.5f, 0,
			0.125f };
	private static final int[] backIndices = { 0, 1, 3, 3, 1, 2, };
	private static final float[] topFace = { -0.5f, 0, 0.125f, -0.5f, 0, -0.125f, 0.5f, 0, -0.125f, 0.5f, 0, 0.125f, };
	private static final int[] topIndices = { 3, 1, 0, 2, 1, 3, };
	private static final float[] bottomFace = { -0.5f, -1, 0.125f, -0.5f, -1, -0.125f, 0.5f, -1, -0.125f, 0.5f, -1,
			0.125f };
	private static final int[] bottomIndices = { 0, 1, 3, 3, 1, 2, };
	/**
	 * tryAddFace indexes these tables with the WeightMatrix.BLOCK_FACE_* value, so this order must
	 * match those constants.
	 */
	private static final float[][] faceVertices = { leftFace, rightFace, frontFace, backFace, topFace, bottomFace };
	private static final int[][] faceIndices = { leftIndices, rightIndices, frontIndices, backIndices, topIndices,
			bottomIndices };

	/**
	 * Scratch buffers that meshChunk refills on each call and clears once they are copied into
	 * arrays.
	 */
	private List<Float> vertices;
	private List<Integer> indices;
	private List<Float> vals;
	private int faceCount;
	private WeightMesh mesh;

	/**
	 * Gets the latest generated mesh
	 * 
	 * @return WeightMesh object generated
	 */
	public synchronized WeightMesh getMesh() {
		return mesh;
	}

	/**
	 * Returns the last face count generated
	 * 
	 * @return faces generated
	 */
	public int getLastFaceCount() {
		// Incremented once per face in tryAddFace; meshChunk does not reset it, so the value sums
		// every meshing pass.
		return faceCount;
	}

	/**
	 * Returns the largest (weight - min), i.e. the spread of weights; starting at 0 keeps it
	 * non-negative.
	 */
	private float max(float min) {
		float max = 0;
		for (int i = 0; i < matrix.getWidth(); i++)
			for (int j = 0; j < matrix.getHeight(); j++) {
				if ((float) matrix.getWeight(i, j) - min > max)
					max = (float) matrix.getWeight(i, j) - min;
			}
		return max;
	}

	private float min() {
		// Starts above every weight, so the result is the smallest weight.
		float min = Float.MAX_VALUE;
		for (int i = 0; i < matrix.getWidth(); i++)
			for (int j = 0; j < matrix.getHeight(); j++) {
				if ((float) matrix.getWeight(i, j) < min)
					min = (float) matrix.getWeight(i, j);
			}
		return min;
	}

	/**
	 * Meshes the chunk, stores the data as the mesh of this mesher
	 * 
	 * @param loader Loader to load the mesh information into openGL
	 * @throws Exception
	 */
	public void meshChunk(Loader loader) throws Exception {
		vertices = new ArrayList<Float>();
		indices = new ArrayList<Integer>();
		vals = new ArrayList<Float>();
		// The previous mesh's GL data is released before a new one replaces it.
		if (mesh != null)
			loader.deleteChunkMesh(mesh);
		// Default mapping (w + 1) * 0.5 sends -1 to 0, 0 to 0.5 and 1 to 1.
		float mul = 0.5f;
		float add = 1f;
		if (relativeBrightness) {
			float min = min();
			// Example: weights 2..6 give min 2 and max 4, so w = 4 shades to (4 - 2) / 4 = 0.5.
			float max = max(min);
			// If every weight equals min, max is 0, and the layer is shown black.
			mul = max == 0 ? 1f : 1f / max;
			add = -min;
		}
		// Bottom row gets its bottom face, top row its top face; both get the two flat z faces,
		// and the first and last columns add their back and front ends.
		for (int i = 0; i < matrix.getWidth(); i++) {
			tryAddFace(WeightMatrix.BLOCK_FACE_BOTTOM, matrix.getWeight(i, 0), i, 0, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_LEFT, matrix.getWeight(i, 0), i, 0, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_RIGHT, matrix.getWeight(i, 0), i, 0, 0, mul, add);
			int y = matrix.getHeight() - 1;
			tryAddFace(WeightMatrix.BLOCK_FACE_TOP, matrix.getWeight(i, y), i, y, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_LEFT, matrix.getWeight(i, y), i, y, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_RIGHT, matrix.getWeight(i, y), i, y, 0, mul, add);
			if (i == 0) {
				tryAddFace(WeightMatrix.BLOCK_FACE_BACK, matrix.getWeight(i, 0), i, 0, 0, mul, add);
				tryAddFace(WeightMatrix.BLOCK_FACE_BACK, matrix.getWeight(i, y), i, y, 0, mul, add);
			}
			if (i == matrix.getWidth() - 1) {
				tryAddFace(WeightMatrix.BLOCK_FACE_FRONT, matrix.getWeight(i, 0), i, 0, 0, mul, add);
				tryAddFace(WeightMatrix.BLOCK_FACE_FRONT, matrix.getWeight(i, y), i, y, 0, mul, add);
			}
		}
		// Rows 1..height-2 of the first and last columns, skipping corners already done above.
		for (int i = 1; i < matrix.getHeight() - 1; i++) {
			tryAddFace(WeightMatrix.BLOCK_FACE_LEFT, matrix.getWeight(0, i), 0, i, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_RIGHT, matrix.getWeight(0, i), 0, i, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_BACK, matrix.getWeight(0, i), 0, i, 0, mul, add);
			int x = matrix.getWidth() - 1;
			tryAddFace(WeightMatrix.BLOCK_FACE_LEFT, matrix.getWeight(x, i), x, i, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_RIGHT, matrix.getWeight(x, i), x, i, 0, mul, add);
			tryAddFace(WeightMatrix.BLOCK_FACE_FRONT, matrix.getWeight(x, i), x, i, 0, mul, add);
		}
		// Interior cells only show their two flat faces, since their other sides touch neighbours.
		for (int i = 1; i < matrix.getWidth() - 1; i++)
			for (int j = 1; j < matrix.getHeight() - 1; j++) {
				tryAddFace(WeightMatrix.BLOCK_FACE_LEFT, matrix.getWeight(i, j), i, j, 0, mul, add);
				tryAddFace(WeightMatrix.BLOCK_FACE_RIGHT, matrix.getWeight(i, j), i, j, 0, mul, add);
			}
		// An empty mesh has a null model; BlocksRenderer checks isEmpty before touching the model.
		if (vertices.isEmpty()) {
			mesh=new WeightMesh(null, null, true, null);
			return;
		}
		float[] verticesArray = new float[vertices.size()];
		for (int i = 0; i < vertices.size(); i++)
			verticesArray[i] = vertices.get(i);
		vertices.clear();
		int[] indicesArray = new int[indices.size()];
		for (int i = 0; i < indices.size(); i++)
			indicesArray[i] = indices.get(i);
		indices.clear();
		float[] valsArray = new float[vals.size()];
		for (int i = 0; i < vals.size(); i++)
			valsArray[i] = vals.get(i);
		vals.clear();
		mesh = loader.loadChunkMesh(verticesArray, indicesArray, valsArray, matrix);
	}

	private void tryAddFace(int face, double w, int x, int y, int z, float mul, float add) { // Adds the faces using
																						// meshing process
		int origSize = vertices.size() / 3;
		for (int i = 0; i < faceVertices[face].length; i++) {
			// Float i is component i % 3, so it is shifted by x, y or z respectively.
			int offset = 0;
			if (i % 3 == 0)
				offset = x;
			if (i % 3 == 1)
				offset = y;
			if (i % 3 == 2)
				offset = z;
			float offsetCoord = faceVertices[face][i] + offset;
			vertices.add(offsetCoord);
		}
		for (int i = 0; i < faceIndices[face].length; i++)
			indices.add(faceIndices[face][i] + origSize);
		float val = (float) w;
		val = (val + add) * mul;
		// Top, bottom and end faces get fixed shades regardless of weight.
		if (face == WeightMatrix.BLOCK_FACE_TOP)
			val = 0.8f;
		if (face == WeightMatrix.BLOCK_FACE_FRONT || face == WeightMatrix.BLOCK_FACE_BACK)
			val = 0.5f;
		if (face == WeightMatrix.BLOCK_FACE_BOTTOM)
			val = 1f;
		// One shade per corner, keeping vals aligned with the four vertices just added.
		vals.add(val);
		vals.add(val);
		vals.add(val);
		vals.add(val);
		faceCount++;
	}

	/**
	 * Sets this weight mesher to use relative brightness, shifts and multiplies the
	 * values such that the minimum value on the floor is black and the max on the
	 * floor is white
	 * 
	 * @param b true to enable
	 */
	public void setUseRelativeBrightness(boolean b) {
		this.relativeBrightness = b;
	}

	/**
	 * Returns whether this mesher uses relative brightness, see
	 * {@link #setUseRelativeBrightness(boolean)}
	 * 
	 * @return true if enabled
	 */
	public boolean isUsingRelativeBrightness() {
		return relativeBrightness;
	}

}
