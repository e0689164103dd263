package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class PoolingFeature implements IBoxFeature {

	public enum PoolMode {
		MAX, MIN, AVERAGE
	}

	private int n;

	public PoolingFeature(int n, PoolMode mode) {
		this.n = n;
	}

	public void setPoolMode(PoolMode mode) {
	}

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		throw new UnsupportedOperationException("skeleton");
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
