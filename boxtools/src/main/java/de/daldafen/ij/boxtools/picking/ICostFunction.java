package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;

import java.util.ArrayList;

public interface ICostFunction {

	/**
	 * Computes the costs of the selection.
	 * 
	 * @param selection
	 * @param referenceBoxes
	 * @return
	 */
	public double cost(ArrayList<Roi> selection, ArrayList<Roi> referenceBoxes);

}
