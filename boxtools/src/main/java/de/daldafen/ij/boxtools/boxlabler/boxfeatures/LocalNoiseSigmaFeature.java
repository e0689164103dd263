package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImage;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Noise estimate of the box: the standard deviation of each pixel minus the mean of its 3x3
 * neighbourhood, over the part of the box inside the image. The neighbourhood means come from the
 * cached integral image of the slice; at the image border only the neighbours inside count.
 */
public class LocalNoiseSigmaFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		// The integral image is looked up by the slice number of ip, so that number must be set
		// before the call.
		IntegralImage integral = new IntegralImageProvider().getIntegralImage(ip, ip.getSliceNumber());
		int n = b.width * b.height;
		double sum = 0, sumSq = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			// Rows of the 3x3 window that lie inside the image: 3 inside, 2 on the first or last
			// row.
			int rows = Math.min(y + 2, ip.getHeight()) - Math.max(y - 1, 0);
			for (int x = b.x; x < b.x + b.width; x++) {
				int cols = Math.min(x + 2, ip.getWidth()) - Math.max(x - 1, 0);
				// getSum counts parts outside the image as 0, so dividing by rows * cols averages
				// only the neighbours inside. A corner pixel averages 2 x 2 = 4 pixels.
				double residual = ip.get(x, y) - integral.getSum(x - 1, y - 1, 3, 3) / (rows * cols);
				sum += residual;
				sumSq += residual * residual;
			}
		}
		double mean = sum / n;
		// Variance as E[r^2] - E[r]^2. Rounding can push it slightly below zero, so it is clamped
		// at 0 before the root.
		return new double[] { Math.sqrt(Math.max(0, sumSq / n - mean * mean)) };
	}

	@Override
	public String getShortName() {
		return "LocalNoiseSigma";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
