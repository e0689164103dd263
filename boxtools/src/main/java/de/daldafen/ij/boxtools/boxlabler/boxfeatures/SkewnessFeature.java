package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntensityMoments;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Skewness m3 / m2^1.5 of the intensities in the part of the box inside the image, with m2 and m3
 * the second and third central moments. A box of one grey value gives NaN.
 */
public class SkewnessFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double[] m = IntensityMoments.calculate(r, ip);
		// m[2] is the third central moment and m[1] the variance. A flat box gives 0 / 0 = NaN.
		return new double[] { m[2] / Math.pow(m[1], 1.5) };
	}

	@Override
	public String getShortName() {
		return "SKEWNESS";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
