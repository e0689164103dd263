/*
 * Compares the box center with its corners by dividing the mean intensity of a 3×3 patch at the
 * center by the average of four 3×3 corner patch means, each taken with MeanValueFeature.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class EdgeToCenterRatioFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		
		int x_ol = r.getBounds().x;
		int y_ol = r.getBounds().y;
		
		// Only the width is read; the lower patches and the center also use it as the height.
		int bWidth = r.getBounds().width;
		
		Roi r_ol = new Roi(new Rectangle(x_ol,y_ol,3,3));
		Roi r_or = new Roi(new Rectangle(x_ol+bWidth-3,y_ol,3,3));
		
		Roi r_ul = new Roi(new Rectangle(x_ol,y_ol+bWidth-3,3,3));
		Roi r_ur = new Roi(new Rectangle(x_ol+bWidth-3,y_ol+bWidth-3,3,3));
		
		// The −1 offset centers the 3×3 patch on bWidth/2; a box at (0,0) of width 150 uses
		// columns and rows 74–76, while its corners use 0–2 and 147–149.
		Roi r_mitte = new Roi(new Rectangle(x_ol+bWidth/2-1,y_ol+bWidth/2-1,3,3));
		
		MeanValueFeature mvf = new MeanValueFeature();
		
		double v_ol = mvf.calculate(r_ol, ip)[0];
		double v_or = mvf.calculate(r_or, ip)[0];
		double v_ul = mvf.calculate(r_ul, ip)[0];
		double v_ur = mvf.calculate(r_ur, ip)[0];
		
		double v_mitte = mvf.calculate(r_mitte, ip)[0];
		
		double meanEdge = (v_ol+v_or+v_ul+v_ur)/4.0;
		
		// Values above 1 mean the center is brighter than the corners on average.
		return new double[]{v_mitte/meanEdge};
	}

	@Override
	public String getShortName() {
		return "ECRATIO";
	}

	@Override
	public int getResultSize() {
		return 1;
	}

}
