/*
 * Costs a selection by how far its box count is from the reference count, ignoring positions: 48
 * picked against 50 references gives 2.
 */
package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;

import java.util.ArrayList;

public class AbsNumberCostFunction implements ICostFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.daldafen.ij.boxtools.picking.ICostFunction#cost(java.util.
	 * ArrayList, java.util.ArrayList)
	 */
	@Override
	public double cost(ArrayList<Roi> selection, ArrayList<Roi> referenceBoxes) {
		return Math.abs(selection.size() - referenceBoxes.size());
	}

}
