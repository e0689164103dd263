/*
 * Computes the population standard deviation of pixel values inside a box's bounding rectangle
 * from two integral images of the current slice, one of values and one of squared values. The same
 * four-corner lookup on each table gives the box sum and the sum of squares, which one formula
 * then combines.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class StandardDeviationFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double area1 = 0;
		IntegralImageProvider prov = new IntegralImageProvider();
		FloatProcessor imp = prov.getIntegralImage(ip, ip.getSliceNumber());
		// n is the pixel count; a zero-area box makes the final formula produce NaN instead of
		// throwing.
		int n = (int) (r.getBounds().getWidth() * r.getBounds().getHeight());
		int w = (int) (r.getBounds().getWidth() - 1);
		int h = (int) (r.getBounds().getHeight() - 1);

		float A = getValueIntTab(r.getBounds().x - 1, r.getBounds().y - 1, imp);
		float D = getValueIntTab(r.getBounds().x + w, r.getBounds().y + h, imp);
		float C = getValueIntTab(r.getBounds().x - 1, r.getBounds().y + h, imp);
		float B = getValueIntTab(r.getBounds().x + w, r.getBounds().y - 1, imp);

		area1 = A + D - B - C;
		// imp is reused for the squared table, so the corner reads below give the sum of squared
		// values over the same box.
		imp = prov
				.getSquaredIntegralImage(ip, ip.getSliceNumber());
		double area2 = 0;

		
		A = getValueIntTab(r.getBounds().x - 1, r.getBounds().y - 1, imp);
		D = getValueIntTab(r.getBounds().x + w, r.getBounds().y + h, imp);
		C = getValueIntTab(r.getBounds().x - 1, r.getBounds().y + h, imp);
		B = getValueIntTab(r.getBounds().x + w, r.getBounds().y - 1, imp);

		area2 = A + D - B - C;
		// Variance is (sum of squares - sum²/n)/n; for values 1 and 3, sum 4 and squares 10 give
		// (10 - 8)/2 = 1, so sd is 1.
		double sd = Math.sqrt((area2 - (Math.pow(area1, 2) / n)) / n);
		return new double[] { sd };
	}

	/**
	 * Same edge handling as MeanValueFeature: negative indices read 0, and indices past the far
	 * edges clamp to the last column or row.
	 */
	public float getValueIntTab(int x, int y, FloatProcessor imp) {
		if (x < 0 || y < 0)
			return 0;
		if (x >= imp.getWidth())
			x = imp.getWidth() - 1;
		if (y >= imp.getHeight())
			y = imp.getHeight() - 1;
		return imp.getf(x, y);
	}

	@Override
	public String getShortName() {
		return "SD";
	}
	
	@Override
	public int getResultSize(){
		return 1;
	}

}
