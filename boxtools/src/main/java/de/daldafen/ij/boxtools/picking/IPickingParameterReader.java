package de.daldafen.ij.boxtools.picking;

/**
 * @see StochasticHillClimpingParameterReader
 *
 */
public interface IPickingParameterReader {

	/**
	 * Reads picking parameters from a config file.
	 * 
	 * @param path
	 * @return
	 */
	public double[] readParameters(String path);
}
