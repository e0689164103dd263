package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.HashMap;

public class MeanValueGlobalFeature implements IBoxFeature {

	/**
	 * calculate never reads or writes this map.
	 */
	public static HashMap<ImageProcessor, Double> meanMap = new HashMap<ImageProcessor, Double>();
	
	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		MeanValueFeature mvf = new MeanValueFeature();
		// Measures the mean over a box at the origin whose width and height are one less than the
		// image size, which leaves out the last row and column.
		Roi r1 = new Roi(0,0,ip.getWidth()-1,ip.getHeight()-1);
		return mvf.calculate(r1, ip);
	}

	@Override
	public String getShortName() {
		return "gMEAN";
	}
	
	@Override
	public int getResultSize(){
		return 1;
	}

}
