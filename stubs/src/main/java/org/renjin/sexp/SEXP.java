/*
 * Stand-in for Renjin's R value type: the value of an evaluated R expression as the numbers it
 * holds (numeric, integer, logical or factor codes; a matrix column by column). Values of other
 * types have length 0.
 */
package org.renjin.sexp;

public interface SEXP {

	int length();

	double getElementAsDouble(int index);

	/**
	 * The first element, or NaN when there is none.
	 */
	double asReal();
}
