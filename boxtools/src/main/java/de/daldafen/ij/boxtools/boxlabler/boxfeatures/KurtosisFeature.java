package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntensityMoments;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Kurtosis m4 / m2^2 of the intensities in the part of the box inside the image, with m2 and m4
 * the second and fourth central moments. A box of one grey value gives NaN.
 */
public class KurtosisFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		// m is {mean, m2, m3, m4}, so m[1] is the variance and m[3] the fourth central moment.
		double[] m = IntensityMoments.calculate(r, ip);
		// A flat box makes m2 zero, and 0 / 0 gives NaN.
		return new double[] { m[3] / (m[1] * m[1]) };
	}

	@Override
	public String getShortName() {
		return "KURTOSIS";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
