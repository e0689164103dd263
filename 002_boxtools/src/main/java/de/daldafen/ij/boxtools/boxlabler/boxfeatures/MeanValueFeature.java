/*
 * Computes the mean pixel value inside a box's bounding rectangle in constant time by reading four
 * corners of an integral image of the processor's current slice. calculate finds the corners and
 * divides the box sum by the pixel count, while getValueIntTab handles corners outside the table.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class MeanValueFeature implements IBoxFeature{

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double mean = 0;
		IntegralImageProvider prov = new IntegralImageProvider();
		FloatProcessor imp = prov.getIntegralImage(ip, ip.getSliceNumber());
		// w and h are offsets to the last column and row, so (x+w, y+h) is the bottom-right pixel
		// inside the box.
		int w = (int) (r.getBounds().getWidth()-1);
		int h = (int) (r.getBounds().getHeight()-1);
		
		// The box sum is D - B - C + A, with A one pixel above-left of the box; for a 3x2 box at
		// (0,0), A, B and C have a negative coordinate and read 0, so the mean is D at (2,1)
		// divided by 6.
		float A = getValueIntTab(r.getBounds().x-1, r.getBounds().y-1, imp);
		float D = getValueIntTab(r.getBounds().x+w, r.getBounds().y+h, imp);
		float C = getValueIntTab(r.getBounds().x-1, r.getBounds().y+h, imp);
		float B = getValueIntTab(r.getBounds().x+w, r.getBounds().y-1, imp);
		
		mean = (A+D-B-C)/(r.getBounds().width*r.getBounds().height);		
		return new double[]{mean};
	}

	/**
	 * Negative coordinates read 0, standing for the empty row or column before the image;
	 * coordinates past the right or bottom edge are clamped to the last pixel.
	 */
	public float getValueIntTab(int x, int y, FloatProcessor imp){
		if (x<0 || y<0)
			return 0;
		if (x>=imp.getWidth())
			x=imp.getWidth()-1;
		if (y>=imp.getHeight())
			y=imp.getHeight()-1;
		return imp.getf(x, y);
	}
	
	@Override
	public String getShortName() {
		return "MEAN";
	}
	
	@Override
	public int getResultSize(){
		return 1;
	}

}
