package de.daldafen.ij.boxtools.boxtrainer;

import ij.ImagePlus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the defocus values of a CTER partres text file: one row per micrograph, whitespace
 * separated, the defocus in the first column and the micrograph path in the last.
 */
public class DefocusFileReaderCTER {

	/**
	 * The defocus of every row, in file order.
	 */
	public double[] getDefocusValues(String path) {
		ArrayList<String[]> rows = readRows(path);
		double[] values = new double[rows.size()];
		for (int i = 0; i < values.length; i++) {
			// A first column that is not a number throws NumberFormatException.
			values[i] = Double.parseDouble(rows.get(i)[0]);
		}
		return values;
	}

	/**
	 * The file name of the micrograph of every row, in file order.
	 */
	public String[] getImageNames(String path) {
		ArrayList<String[]> rows = readRows(path);
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			String[] row = rows.get(i);
			names[i] = new File(row[row.length - 1]).getName();
		}
		return names;
	}

	/**
	 * One defocus per slice of imp: the value of the row whose micrograph name matches the slice
	 * label, extensions ignored. A slice without a matching row gets 0.
	 */
	public double[] getDefocusValues(String path, ImagePlus imp) {
		double[] values = getDefocusValues(path);
		String[] names = getImageNames(path);
		double[] sliceValues = new double[imp.getStackSize()];
		SelectionIO sel = new SelectionIO();
		// When several rows name the same slice, the later row wins. Slices without a match keep
		// Java's default of 0.
		for (int i = 0; i < names.length; i++) {
			// Positions are used as 1-based slice numbers; 0 or less counts as no match.
			int pos = sel.getPositionByLabel(imp.getStack(), names[i], 0);
			if (pos > 0) {
				sliceValues[pos - 1] = values[i];
			}
		}
		return sliceValues;
	}

	/**
	 * The columns of every non-empty line.
	 */
	private ArrayList<String[]> readRows(String path) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					rows.add(line.split("\\s+"));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rows;
	}
}
