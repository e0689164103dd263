/*
 * Gives each box one feature, the defocus value of its slice, from a static array shared by all
 * instances. The value is 0.0 until setDefocusValues is called.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class DefocusFeatures implements IBoxFeature {

	private static double[] defocusValues = null;

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		if (defocusValues == null)
			return new double[] { 0.0 };
		// Slice positions count from 1, so position 1 reads index 0.
		return new double[] { defocusValues[r.getPosition() - 1] };
	}

	@Override
	public String getShortName() {
		return "DEFOCUS";
	}

	@Override
	public int getResultSize() {
		return 1;
	}

	public static void setDefocusValues(double[] dv) {
		defocusValues = dv;
	}

	public static double[] getDefocusValues() {
		return defocusValues;
	}

}
