package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Point symmetry of the box: the correlation coefficient of the part of the box inside the image
 * with the same part rotated by 180 degrees about its centre. 1 means a symmetric box; a box of
 * one grey value gives NaN.
 */
public class SymmetryFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		// Mean and variance come from the clipped box, the same pixels the mirror reads.
		int n = b.width * b.height;
		// Both images hold the same pixels, so they share mean and variance.
		double sum = 0, sumSq = 0, sumProduct = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				double v = ip.get(x, y);
				sum += v;
				sumSq += v * v;
				// Mirror through the centre of the clipped box. b.x pairs with b.x + b.width - 1,
				// so every partner lies inside b.
				sumProduct += v * ip.get(2 * b.x + b.width - 1 - x, 2 * b.y + b.height - 1 - y);
			}
		}
		double mean = sum / n;
		// Covariance over variance. The partners are a permutation of the same pixels, so the
		// result lies in [-1, 1].
		return new double[] { (sumProduct / n - mean * mean) / (sumSq / n - mean * mean) };
	}

	@Override
	public String getShortName() {
		return "Symmetry";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
