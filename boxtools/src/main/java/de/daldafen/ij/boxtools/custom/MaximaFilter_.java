package de.daldafen.ij.boxtools.custom;

import ij.gui.PointRoi;
import ij.process.ImageProcessor;

public class MaximaFilter_ {

	public PointRoi filterPointRoiByValue(ImageProcessor ip, PointRoi points, double min) {
		throw new UnsupportedOperationException("skeleton");
	}

	public PointRoi filterPointRoiByDistance(PointRoi points, double d) {
		throw new UnsupportedOperationException("skeleton");
	}
}
