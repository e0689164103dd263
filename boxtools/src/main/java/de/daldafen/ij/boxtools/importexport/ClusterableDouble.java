package de.daldafen.ij.boxtools.importexport;

import org.apache.commons.math3.ml.clustering.Clusterable;

/**
 * One value to cluster, with the index of the row it came from.
 */
public class ClusterableDouble implements Clusterable {

	/**
	 * The single value is the only coordinate, so clustering is one-dimensional.
	 */
	private double[] point;
	private int index;

	public ClusterableDouble(double value, int index) {
		this.point = new double[] { value };
		this.index = index;
	}

	@Override
	public double[] getPoint() {
		return point;
	}

	public int getIndex() {
		return index;
	}
}
