package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * A feature of a box: one or more values computed from the pixels of the box in an image.
 */
public interface IBoxFeature {

	/**
	 * Returns getResultSize() values for the box r in ip.
	 */
	double[] calculate(Roi r, ImageProcessor ip);

	/**
	 * Name used to find the feature and to label its checkboxes and feature columns.
	 */
	String getShortName();

	/**
	 * Length of the array that calculate returns.
	 */
	int getResultSize();
}
