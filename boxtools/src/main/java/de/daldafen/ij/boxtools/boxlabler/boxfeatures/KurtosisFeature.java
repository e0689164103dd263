package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Kurtosis m4 / m2^2 of the intensities in the part of the box inside the image, with m2 and m4
 * the second and fourth central moments. A box of one grey value gives NaN.
 */
public class KurtosisFeature implements IBoxFeature {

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
		double m2 = 0, m4 = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double d = ip.get(x, y) - mean;
				double d2 = d * d;
				m2 += d2;
				m4 += d2 * d2;
			}
		}
		m2 /= n;
		m4 /= n;
		return new double[] { m4 / (m2 * m2) };
	}

	@Override
	public String getShortName() {
		return "KURTOSIS";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
