/*
 * Reports the mean of the whole image as a box feature by running MeanValueFeature on a box
 * spanning the full processor; the passed box is not used, so the result depends only on ip.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.HashMap;

public class MeanValueGlobalFeature implements IBoxFeature {

	public static HashMap<ImageProcessor, Double> meanMap = new HashMap<ImageProcessor, Double>();
	
	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		MeanValueFeature mvf = new MeanValueFeature();
		// Measures the mean over a box that covers the whole image.
		Roi r1 = new Roi(0,0,ip.getWidth(),ip.getHeight());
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
