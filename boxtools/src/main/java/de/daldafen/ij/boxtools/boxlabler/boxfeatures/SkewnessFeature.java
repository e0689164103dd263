package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Skewness m3 / m2^1.5 of the intensities in the part of the box inside the image, with m2 and m3
 * the second and third central moments. A box of one grey value gives NaN.
 */
public class SkewnessFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		int n = b.width * b.height;
		double sum = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				sum += ip.get(x, y);
			}
		}
		double mean = sum / n;
		double m2 = 0, m3 = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double d = ip.get(x, y) - mean;
				m2 += d * d;
				m3 += d * d * d;
			}
		}
		m2 /= n;
		m3 /= n;
		return new double[] { m3 / Math.pow(m2, 1.5) };
	}

	@Override
	public String getShortName() {
		return "SKEWNESS";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
