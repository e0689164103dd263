package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;

import java.util.ArrayList;

public interface IParameterOptimizer {

	/**
	 * Optimizes the picking parameter for the selected image.
	 * 
	 * @param referenceBoxes
	 * @param numberOfIterations
	 */
	void optimize(ArrayList<Roi> referenceBoxes, int numberOfIterations);

	/**
	 * Returns the best solution that has been found so far. The optimize method
	 * has to be called for calculating the best solution.
	 * 
	 * @return
	 */
	ArrayList<Roi> getBestSolution();

	/**
	 * Returns the picking parameter set that performed best on the given
	 * selected image. The parameter set is double array which is interpreted as
	 * follow.
	 * <ul>
	 * <li>index 0: tolerance.
	 * <li>index 1: distance.
	 * <li>index 2: threshold.
	 * <li>index 3: mean size
	 * <li>index 4: minimum mean squared distance
	 * </ul>
	 * 
	 * @return
	 */
	double[] getBestParameterSet();

}
