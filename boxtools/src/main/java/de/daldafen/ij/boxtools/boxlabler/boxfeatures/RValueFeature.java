package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Smoothness of the box, 1 - 1 / (1 + s^2 / 255^2) with s^2 the variance of the intensities in
 * the part of the box inside the image: 0 for a flat box, growing with the contrast.
 */
public class RValueFeature implements IBoxFeature {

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
		double variance = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double d = ip.get(x, y) - mean;
				variance += d * d;
			}
		}
		variance /= n;
		return new double[] { 1 - 1 / (1 + variance / (255.0 * 255.0)) };
	}

	@Override
	public String getShortName() {
		return "RValue";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
