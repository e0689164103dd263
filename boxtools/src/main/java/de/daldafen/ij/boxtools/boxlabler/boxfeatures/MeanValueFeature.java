/*
 * Gives the mean pixel value of a ROI's bounding rectangle as a one-element feature vector,
 * dividing a rectangle sum read from a cached integral image by the rectangle's pixel count.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImage;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class MeanValueFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		double mean = getSum(r, ip);
		// Calculate mean value
		mean = mean / (r.getBounds().width * r.getBounds().height);
		return new double[] { mean };
	}

	public double getSum(Roi r, ImageProcessor ip) {
		// Get integral images
		IntegralImageProvider prov = new IntegralImageProvider();
		IntegralImage imp = prov.getIntegralImage(ip, ip.getSliceNumber());
		// Sum pixels within roi bounds

		float sum = imp.getSum(r.getBounds().x, r.getBounds().y, r.getBounds().width, r.getBounds().height);

		return sum;
	}

	@Override
	public String getShortName() {
		return "MEAN";
	}

	@Override
	public int getResultSize() {
		return 1;
	}

}
