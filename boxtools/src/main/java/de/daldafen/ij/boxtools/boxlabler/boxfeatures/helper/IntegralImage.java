package de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper;

import ij.process.ByteProcessor;

/**
 * Summed-area table of pixel^power of an 8-bit image, so the sum over any rectangle takes four
 * lookups.
 */
public class IntegralImage {

	private final int width;
	private final int height;
	/**
	 * table[y * (width + 1) + x] is the sum over the pixels left of x and above y.
	 */
	private final double[] table;

	/**
	 * power 1 gives plain sums and power 2 sums of squares.
	 */
	public IntegralImage(ByteProcessor ip, int power) {
		width = ip.getWidth();
		height = ip.getHeight();
		// A leading row and column of zeros lets rectangles at the top or left edge use the same
		// four lookups.
		table = new double[(width + 1) * (height + 1)];
		for (int y = 0; y < height; y++) {
			double rowSum = 0;
			for (int x = 0; x < width; x++) {
				rowSum += Math.pow(ip.get(x, y), power);
				// Entry below-right = entry above + running sum of the current row.
				table[(y + 1) * (width + 1) + x + 1] = table[y * (width + 1) + x + 1] + rowSum;
			}
		}
	}

	/**
	 * Sum over the rectangle at x, y of size w x h; the parts outside the image count as 0.
	 */
	public float getSum(int x, int y, int w, int h) {
		// With both corners clamped, a rectangle partly outside sums only its inner part. One
		// fully outside gives 0.
		int x0 = clamp(x, width);
		int x1 = clamp(x + w, width);
		int y0 = clamp(y, height);
		int y1 = clamp(y + h, height);
		// For example, a 2x2 image of ones: getSum(0, 0, 2, 2) = 4 - 0 - 0 + 0 = 4.
		return (float) (value(x1, y1) - value(x0, y1) - value(x1, y0) + value(x0, y0));
	}

	private double value(int x, int y) {
		return table[y * (width + 1) + x];
	}

	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(v, max));
	}
}
