package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Mean of (pixel - ref)^2 over the part of the box inside the image. Works on any processor
 * type, e.g. a probability map.
 */
public class MeanSquaredDistanceFeature implements IBoxFeature {

	private float ref;

	/**
	 * ref is subtracted from every pixel. For example, ref 0.5 with pixels 0 and 1 gives (0.25 +
	 * 0.25) / 2 = 0.25.
	 */
	public MeanSquaredDistanceFeature(float ref) {
		this.ref = ref;
	}

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		double sum = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width; x++) {
				// getf reads the value of any processor type without reducing it to 8 bits.
				sum += Math.pow(ip.getf(x, y) - ref, 2);
			}
		}
		return new double[] { sum / (b.width * b.height) };
	}

	@Override
	public String getShortName() {
		return "MSD";
	}

	@Override
	public int getResultSize() {
		return 1;
	}
}
