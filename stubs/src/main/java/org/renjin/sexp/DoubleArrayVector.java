/*
 * Stand-in for Renjin's double vector: the numbers an R expression gave back.
 */
package org.renjin.sexp;

public class DoubleArrayVector implements SEXP {

	private final double[] values;

	public DoubleArrayVector(double[] values) {
		this.values = values;
	}

	@Override
	public int length() {
		return values.length;
	}

	@Override
	public double getElementAsDouble(int index) {
		return values[index];
	}

	@Override
	public double asReal() {
		return values.length == 0 ? Double.NaN : values[0];
	}
}
