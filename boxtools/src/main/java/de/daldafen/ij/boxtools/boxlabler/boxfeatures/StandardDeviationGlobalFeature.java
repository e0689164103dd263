/*
 * Reports the standard deviation of the whole image by running StandardDeviationFeature on a box
 * covering the full processor; the passed box is ignored.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class StandardDeviationGlobalFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		StandardDeviationFeature sdf = new StandardDeviationFeature();
		// The box covers the whole image.
		Roi r1 = new Roi(0,0,ip.getWidth(),ip.getHeight());
		return sdf.calculate(r1, ip);
	}

	@Override
	public String getShortName() {
		return "gSD";
	}

	@Override
	public int getResultSize(){
		return 1;
	}
	
}
