package de.daldafen.ij.boxtools.boxtrainer;

import ij.ImagePlus;

public class DefocusFileReaderCTER {

	public double[] getDefocusValues(String path) {
		throw new UnsupportedOperationException("skeleton");
	}

	public String[] getImageNames(String path) {
		throw new UnsupportedOperationException("skeleton");
	}

	public double[] getDefocusValues(String path, ImagePlus imp) {
		throw new UnsupportedOperationException("skeleton");
	}
}
