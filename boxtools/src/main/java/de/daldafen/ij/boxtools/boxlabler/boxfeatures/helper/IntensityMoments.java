package de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Central moments of the intensities in the part of a box inside the image.
 */
public class IntensityMoments {

	/**
	 * {mean, m2, m3, m4}: the mean and the second to fourth central moments, each divided by the
	 * number of pixels.
	 */
	public static double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		int n = b.width * b.height;
		double sum = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				sum += ip.get(x, y);
			}
		}
		// Two passes, mean first and deviations second, so the moments are not taken from
		// differences of large sums.
		double mean = sum / n;
		double m2 = 0, m3 = 0, m4 = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double d = ip.get(x, y) - mean;
				double d2 = d * d;
				m2 += d2;
				m3 += d2 * d;
				m4 += d2 * d2;
			}
		}
		// Divided by n, not n - 1.
		return new double[] { mean, m2 / n, m3 / n, m4 / n };
	}
}
