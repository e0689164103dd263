package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Splits the box into an n x n grid and pools each cell to one value (maximum, minimum or mean of
 * its pixels inside the image), row by row from the top left. A cell without pixels in the image
 * gives NaN.
 */
public class PoolingFeature implements IBoxFeature {

	public enum PoolMode {
		MAX, MIN, AVERAGE
	}

	private int n;

	private PoolMode mode;

	/**
	 * n is the side of the grid, so the result has n * n values.
	 */
	public PoolingFeature(int n, PoolMode mode) {
		this.n = n;
		this.mode = mode;
	}

	/**
	 * Affects only later calls. The result size stays n * n.
	 */
	public void setPoolMode(PoolMode mode) {
		this.mode = mode;
	}

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		Rectangle b = r.getBounds();
		Rectangle image = new Rectangle(0, 0, ip.getWidth(), ip.getHeight());
		// Row-major: the cell in row row and column col goes to index row * n + col.
		double[] pooled = new double[n * n];
		for (int row = 0; row < n; row++) {
			for (int col = 0; col < n; col++) {
				// Cell borders at i * side / n, so the cells tile the box even when n does not
				// divide its side.
				int x0 = b.x + col * b.width / n;
				int y0 = b.y + row * b.height / n;
				// For example, a width of 10 with n = 3 gives borders 0, 3, 6 and 10, so the cells
				// are 3, 3 and 4 wide.
				Rectangle cell = new Rectangle(x0, y0, b.x + (col + 1) * b.width / n - x0,
						b.y + (row + 1) * b.height / n - y0).intersection(image);
				// Any pixel replaces the MAX and MIN start values. AVERAGE starts its sum at 0.
				double value = mode == PoolMode.MAX ? Double.NEGATIVE_INFINITY
						: mode == PoolMode.MIN ? Double.POSITIVE_INFINITY : 0;
				for (int y = cell.y; y < cell.y + cell.height; y++) {
					for (int x = cell.x; x < cell.x + cell.width; x++) {
						float v = ip.getf(x, y);
						if (mode == PoolMode.MAX) {
							value = Math.max(value, v);
						} else if (mode == PoolMode.MIN) {
							value = Math.min(value, v);
						} else {
							value += v;
						}
					}
				}
				// isEmpty is also true for the negative size that an intersection missing the
				// image can give.
				if (cell.isEmpty()) {
					value = Double.NaN;
				} else if (mode == PoolMode.AVERAGE) {
					// The cell was clipped to the image, so only pixels inside it are averaged.
					value /= cell.width * cell.height;
				}
				pooled[row * n + col] = value;
			}
		}
		return pooled;
	}

	@Override
	public String getShortName() {
		return "POOL";
	}

	@Override
	public int getResultSize() {
		return n * n;
	}
}
