package de.daldafen.ij.boxtools.boxclassifier;

import ij.ImagePlus;
import ij.ImageStack;

public class ProbabilityMapCalculator {

	public ImagePlus getProbablityMap(String modelPath, int offset, int boxsize, ImageStack stack, int scales) {
		throw new UnsupportedOperationException("skeleton");
	}

	public ImagePlus getProbablityMap(String modelPath, int offset, int boxsize, ImageStack stack, int firstSlice,
			int lastSlice, int scales) {
		throw new UnsupportedOperationException("skeleton");
	}
}
