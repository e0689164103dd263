package de.daldafen.ij.boxtools.custom;

import ij.gui.Roi;

/**
 * Class for facilitate the creation of Rois with double or int parameters.
 *
 *
 */
public class RoiFactory {

	/**
	 * Chosen for double arguments; int arguments resolve to the int overload instead.
	 */
	public static Roi createRoi(double x, double y, double width, double height) {
		return new Roi(x, y, width, height);
	}

	public static Roi createRoi(int x, int y, int width, int height) {
		return new Roi(x, y, width, height);
	}
}
