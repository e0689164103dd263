package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class UniformityFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getShortName() {
		return "Uniformity";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
