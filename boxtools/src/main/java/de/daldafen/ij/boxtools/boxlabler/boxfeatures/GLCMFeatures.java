package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Contrast, correlation, energy and homogeneity of the grey-level co-occurrence matrix of the box
 * (256 levels), built from every pixel pair (i, j) where j lies one pixel to the right of i, both
 * in the part of the box inside the image. With p the matrix normalised to sum 1: contrast is
 * sum p (i - j)^2, correlation sum p (i - mi)(j - mj) / (si sj), energy sum p^2 and homogeneity
 * sum p / (1 + |i - j|).
 */
public class GLCMFeatures implements IBoxFeature {

	/**
	 * Pair counts of the 256 x 256 matrix, one array per thread, all 0 between calls; calculate
	 * clears the cells it counted, so a call costs the box's pixels, not the matrix size.
	 */
	private static final ThreadLocal<int[]> COUNTS = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[256 * 256];
		}
	};

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds().intersection(new Rectangle(0, 0, ip.getWidth(), ip.getHeight()));
		// The sums over the matrix are taken pair by pair; sum c^2 for the energy grows by 2c + 1
		// when a count c grows by one.
		int[] counts = COUNTS.get();
		double energy = 0;
		double contrast = 0, homogeneity = 0;
		double sumI = 0, sumJ = 0, sumII = 0, sumJJ = 0, sumIJ = 0;
		for (int y = b.y; y < b.y + b.height; y++) {
			// x stops one column early so that x + 1 stays inside both the box and the image.
			for (int x = b.x; x < b.x + b.width - 1; x++) {
				int i = ip.get(x, y);
				int j = ip.get(x + 1, y);
				// The post-increment uses the old count c, and (c + 1)^2 - c^2 = 2c + 1. Grey
				// values must be 0 to 255, or the index leaves the matrix.
				energy += 2 * counts[i * 256 + j]++ + 1;
				contrast += (i - j) * (i - j);
				homogeneity += 1.0 / (1 + Math.abs(i - j));
				sumI += i;
				sumJ += j;
				sumII += i * i;
				sumJJ += j * j;
				sumIJ += i * j;
			}
		}
		for (int y = b.y; y < b.y + b.height; y++) {
			for (int x = b.x; x < b.x + b.width - 1; x++) {
				// This loop must visit exactly the pairs counted above. Any count left over would
				// corrupt the next call on this thread.
				counts[ip.get(x, y) * 256 + ip.get(x + 1, y)] = 0;
			}
		}
		// For a 150 x 150 box fully inside the image, n = 150 * 149 = 22350. A box one pixel wide
		// gives n = 0 and NaN results.
		double n = b.height * (b.width - 1.0);
		double meanI = sumI / n;
		double meanJ = sumJ / n;
		// A box of a single grey level has zero variance, so the correlation is NaN.
		double correlation = (sumIJ / n - meanI * meanJ)
				/ Math.sqrt((sumII / n - meanI * meanI) * (sumJJ / n - meanJ * meanJ));
		return new double[] { contrast / n, correlation, energy / (n * n), homogeneity / n };
	}

	@Override
	public String getShortName() {
		return "GLCM";
	}

	@Override
	public int getResultSize() {
		return 4;
	}
}
