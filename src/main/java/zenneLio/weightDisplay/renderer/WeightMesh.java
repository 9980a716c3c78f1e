package zenneLio.weightDisplay.renderer;

import zenneLio.weightDisplay.main.WeightMatrix;
import zenneLio.weightDisplay.resources.BaseModel;

/**
 * Holds one loaded weight mesh; an empty mesh has a null model, VBOs and matrix, so callers must
 * check isEmpty first.
 */
public class WeightMesh {

	private BaseModel model;
	private boolean isEmpty;
	private WeightMatrix matrix;
	private int[] vbos;
	
	/**
	 * Initializes this weight mesh object
	 * @param m model data
	 * @param vs VBO ids
	 * @param empty true if this mesh is empty
	 * @param w weight matrix
	 */
	public WeightMesh(BaseModel m, int[] vs, boolean empty, WeightMatrix w) {
		this.model = m;
		this.isEmpty = empty;
		this.matrix = w;
		this.vbos = vs;
	}
	
	public BaseModel getModel() {
		return model;
	}
	
	public boolean isEmpty() {
		return isEmpty;
	}
	
	public WeightMatrix getWeightMatrix() {
		return matrix;
	}
	
	/**
	 * VBO ids are kept so the loader can delete them together with the model.
	 */
	public int[] getVBOs() {
		return vbos;
	}

}
