package de.daldafen.ij.boxtools.picking;

import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads picking parameters from a config file. The first line holds the
 * config version (must be 1.0), the second line the parameters, which are
 * interpreted as follows:
 * <ul>
 * <li>[0] tolerance
 * <li>[1] distance
 * <li>[2] threshold
 * <li>[3] mean
 * <li>[4] minimum mean squared distance
 * </ul>
 */
public class StochasticHillClimpingParameterReader implements IPickingParameterReader {

	@Override
	public double[] readParameters(String path) {
		CSVReader reader = null;
		double[] parameters = null;
		try {
			reader = new CSVReader(new FileReader(path));
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("The selected picker config file does not exist: " + path, e);
		}

		// The reader is closed also when the version or a value is not valid.
		try (CSVReader closing = reader) {
			String[] nextline = reader.readNext();
			// The first line has to look like "key=1.0". Lines without "=" throw an index
			// exception.
			double version = Double.parseDouble(nextline[0].split("=")[1]);
			if (Math.abs(version - 1.0) > 0.000001) {
				throw new IllegalArgumentException("The selected picker config file is not a valid config file.");
			}
			nextline = reader.readNext();

			parameters = new double[nextline.length];
			for (int i = 0; i < nextline.length; i++) {
				parameters[i] = Double.parseDouble(nextline[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return parameters;
	}
}
