package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Uniformity of the box, the sum of p^2 over the 256-bin histogram of the part of the box inside
 * the image (p = fraction of pixels in a bin): 1 for a box of one grey value.
 */
public class UniformityFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		// One bin per 8-bit grey value, so ip.get must return 0 to 255, as the byte processors
		// from prepareSlice do.
		int[] histogram = new int[256];
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				histogram[ip.get(x, y)]++;
			}
		}
		double n = b.width * b.height;
		double uniformity = 0;
		for (int count : histogram) {
			// For example, half the pixels at one value and half at another give 0.25 + 0.25 =
			// 0.5.
			uniformity += (count / n) * (count / n);
		}
		return new double[] { uniformity };
	}

	@Override
	public String getShortName() {
		return "Uniformity";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
