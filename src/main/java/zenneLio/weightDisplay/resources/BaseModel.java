package zenneLio.weightDisplay.resources;

/**
 * A vertex array object and the number of indices it draws.
 */
public class BaseModel {

	private int vaoId;
	private int vertexCount;

	public BaseModel(int vaoId, int vertexCount) {
		this.vaoId = vaoId;
		this.vertexCount = vertexCount;
	}

	public int getId() {
		return vaoId;
	}

	/**
	 * The count of indices to draw, which can exceed the number of distinct vertices.
	 */
	public int getVertexCount() {
		return vertexCount;
	}

}
