/*
 * Counts selection-reference pairs where the reference contains the selection's integer centre,
 * and costs that count's distance from the reference count: 10 references with 8 hits give 2.
 */
package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;

import java.util.ArrayList;

public class TruePositiveCostFunction implements ICostFunction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.daldafen.ij.boxtools.picking.ICostFunction#cost(java.util.
	 * ArrayList, java.util.ArrayList)
	 */
	@Override
	public double cost(ArrayList<Roi> selection, ArrayList<Roi> referenceBoxes) {
		int truePositive = 0;
		for (Roi sel : selection) {
			for (Roi ref : referenceBoxes) {
				if (ref.contains((int) sel.getBounds().getCenterX(), (int) sel.getBounds().getCenterY())) {
					truePositive++;
				}
			}
		}
		return Math.abs(referenceBoxes.size() - truePositive);
	}
}
