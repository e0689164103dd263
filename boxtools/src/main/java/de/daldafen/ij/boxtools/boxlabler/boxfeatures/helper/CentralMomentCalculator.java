package de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Central moments of the intensities in a box: mu_pq = sum (x - xc)^p (y - yc)^q I(x, y), with the
 * centroid (xc, yc) weighted by intensity. mu00 is the total intensity.
 */
public class CentralMomentCalculator {

	/**
	 * p and q are the exponents of the x and y offsets. With p = q = 0 the result equals m00.
	 */
	public double calculate(Roi r, ImageProcessor ip, int p, int q) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		double m00 = 0, m10 = 0, m01 = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double v = ip.getf(x, y);
				m00 += v;
				m10 += x * v;
				m01 += y * v;
			}
		}
		// A box of zeros gives m00 = 0 and a NaN centroid, and then mu is NaN.
		double xc = m10 / m00;
		double yc = m01 / m00;
		double mu = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				// Only offsets from the centroid enter, so moving the box's content does not
				// change mu.
				mu += Math.pow(x - xc, p) * Math.pow(y - yc, q) * ip.getf(x, y);
			}
		}
		return mu;
	}
}
