/*
 * Holds an ordered list of DataStep pairs, appended and read back by index; the list constructor
 * keeps the given list itself, so changes through either reference are shared.
 */
package prinofen;

import java.util.ArrayList;
import java.util.List;

public class DataSequence {
	private List<DataStep> steps;
	
	public DataSequence() {
		steps = new ArrayList<DataStep>();
	}
	
	public DataSequence(List<DataStep> steps) {
		this.steps = steps;
	}
	
	public void addDataStep(DataStep tdp) {
		steps.add(tdp);
	}
	
	public DataStep getDataStep(int indx) {
		return steps.get(indx);
	}
	
	public int getSequenceLength() {
		return steps.size();
	}
}
