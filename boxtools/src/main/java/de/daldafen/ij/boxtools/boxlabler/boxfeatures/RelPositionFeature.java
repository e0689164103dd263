package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Where the box lies in the image: its centre x divided by the image width and its centre y
 * divided by the image height.
 */
public class RelPositionFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds();
		// Uses the unclipped box, so a box past the edge can give values below 0 or above 1. For
		// example, x 90 and width 20 in a 200-wide image give 100 / 200 = 0.5.
		return new double[] { (b.x + b.width / 2.0) / ip.getWidth(), (b.y + b.height / 2.0) / ip.getHeight() };
	}

	@Override
	public String getShortName() {
		return "RelPosition";
	}

	@Override
	public int getResultSize() {
		return 2;
	}
}
