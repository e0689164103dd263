/*
 * Computes the population standard deviation of a ROI's bounding rectangle from the plain and
 * squared integral images cached for the processor's slice number, so each box costs two rectangle
 * sums instead of a pass over its pixels. NaN sums or results are logged as severe but still
 * returned.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImage;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;
import de.daldafen.ij.boxtools.custom.Logging;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Calculates the standard deviation of an image ROI.
 */
public class StandardDeviationFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double area1 = 0.0;
		IntegralImageProvider prov = new IntegralImageProvider();
		{
			IntegralImage imp = prov.getIntegralImage(ip, ip.getSliceNumber());

			area1 = imp.getSum(r.getBounds().x, r.getBounds().y, r.getBounds().width, r.getBounds().height);

			if (Double.isNaN(area1)) {
				Logging.getInstance().severe("Standard deviation will be NaN. Area1: A: " + (area1));
			}

		}

		{
			IntegralImage imp = prov.getSquaredIntegralImage(ip, ip.getSliceNumber());
			int n = (int) (r.getBounds().getWidth() * r.getBounds().getHeight());
			double area2 = imp.getSum(r.getBounds().x, r.getBounds().y, r.getBounds().width, r.getBounds().height);
			if (Double.isNaN(area2)) {
				Logging.getInstance().severe("Standard deviation will be NaN. Area2: A: " + (area2));
			}

			// sd = sqrt((S2 - S1^2/n)/n); e.g. pixels 1 and 3 give S1=4, S2=10, n=2, so
			// sqrt((10-8)/2) = 1. A zero-area box, or S2 slightly below S1^2/n from float
			// rounding, makes sd NaN.
			double sd = Math.sqrt((area2 - (Math.pow(area1, 2) / n)) / n);

			if (Double.isNaN(sd)) {
				Logging.getInstance().severe("Standard deviation is NaN. Area2: " + area2 + " Area1: " + area1 + " n: " + n);
				Logging.getInstance().severe(
						"Roi coordinates. Bounds.x: " + r.getBounds().x + " Bounds.y: " + r.getBounds().y + " Width: "
								+ r.getBounds().getWidth() + " Height: " + r.getBounds().getHeight());
			}

			return new double[] { sd };
		}

	}

	/**
	 * Any negative coordinate returns 0, and coordinates past the right or bottom edge are clamped
	 * to the last column or row, e.g. x = width + 3 reads column width - 1.
	 */
	public float getValueIntTab(int x, int y, FloatProcessor imp) {
		if (x < 0 || y < 0) {
			return 0;
		}
		if (x >= imp.getWidth()) {
			x = imp.getWidth() - 1;
		}
		if (y >= imp.getHeight()) {
			y = imp.getHeight() - 1;
		}
		return imp.getf(x, y);
	}

	@Override
	public String getShortName() {
		return "SD";
	}

	@Override
	public int getResultSize() {
		return 1;
	}

}
