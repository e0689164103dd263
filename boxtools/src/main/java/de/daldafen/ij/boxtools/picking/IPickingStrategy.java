package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public interface IPickingStrategy {

	/**
	 * Apply the picking strategy.
	 * 
	 * @return
	 */
	ArrayList<Roi> doPicking();

	/**
	 * Apply the picking strategy to one slice of a probability map. The boxes
	 * get the slice number of ip as their position.
	 * 
	 * @param ip
	 * @param boxsize
	 * @return
	 */
	ArrayList<Roi> doPicking(ImageProcessor ip, int boxsize);

	/**
	 * Updates the strategy parameters. The interpretation of the values in the
	 * array is implementation specific.
	 * 
	 * @param para
	 */
	void updateParameters(double[] para);

}
