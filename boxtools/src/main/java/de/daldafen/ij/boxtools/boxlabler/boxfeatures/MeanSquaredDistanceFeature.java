package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class MeanSquaredDistanceFeature implements IBoxFeature {

	public MeanSquaredDistanceFeature(float ref) {
	}

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getShortName() {
		return "MSD";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
