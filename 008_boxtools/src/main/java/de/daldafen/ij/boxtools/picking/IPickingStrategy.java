package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;

import java.util.ArrayList;

public interface IPickingStrategy {

	/**
	 * Apply the picking strategy.
	 * 
	 * @return
	 */
	ArrayList<Roi> doPicking();

	/**
	 * Updates the strategy parameters. The interpretation of the values in the
	 * array is implementation specific.
	 * 
	 * @param para
	 */
	void updateParameters(double[] para);

}
