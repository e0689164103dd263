package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntensityMoments;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Smoothness of the box, 1 - 1 / (1 + s^2 / 255^2) with s^2 the variance of the intensities in
 * the part of the box inside the image: 0 for a flat box, growing with the contrast.
 */
public class RValueFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double[] m = IntensityMoments.calculate(r, ip);
		// m[1] is the variance. For example, s^2 = 255^2 gives 1 - 1/2 = 0.5.
		return new double[] { 1 - 1 / (1 + m[1] / (255.0 * 255.0)) };
	}

	@Override
	public String getShortName() {
		return "RValue";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
