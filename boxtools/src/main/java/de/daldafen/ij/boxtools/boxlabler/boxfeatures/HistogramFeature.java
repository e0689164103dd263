package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Fractions of the box pixels in the lower (0-85), middle (86-170) and upper (171-255) third of
 * the 8-bit range, over the part of the box inside the image.
 */
public class HistogramFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		double[] fractions = new double[3];
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				// v * 3 / 256 maps 85 to 0 (255/256), 86 to 1 (258/256) and 255 to 2. Values above
				// 255 index past the array.
				fractions[ip.get(x, y) * 3 / 256]++;
			}
		}
		int n = b.width * b.height;
		for (int i = 0; i < fractions.length; i++) {
			fractions[i] /= n;
		}
		return fractions;
	}

	@Override
	public String getShortName() {
		return "HIST";
	}

	@Override
	public int getResultSize() {
		return 3;
	}
}
