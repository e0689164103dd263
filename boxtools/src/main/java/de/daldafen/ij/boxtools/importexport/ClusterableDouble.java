package de.daldafen.ij.boxtools.importexport;

import org.apache.commons.math3.ml.clustering.Clusterable;

public class ClusterableDouble implements Clusterable {

	public ClusterableDouble(double value, int index) {
	}

	@Override
	public double[] getPoint() {
		throw new UnsupportedOperationException("skeleton");
	}

	public int getIndex() {
		throw new UnsupportedOperationException("skeleton");
	}
}
