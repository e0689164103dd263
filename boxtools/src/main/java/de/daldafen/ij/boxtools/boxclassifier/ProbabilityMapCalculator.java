package de.daldafen.ij.boxtools.boxclassifier;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.FeatureManager;
import de.daldafen.ij.boxtools.boxtrainer.BoxTrainer_;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.script.ScriptException;

import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;
import org.renjin.sexp.SEXP;

/**
 * Computes the particle probability map of a stack with a model saved by the box trainer.
 */
public class ProbabilityMapCalculator {

	/**
	 * The map of every slice of the stack.
	 */
	public ImagePlus getProbablityMap(String modelPath, int offset, int boxsize, ImageStack stack, int scales) {
		// Covers every slice, 1 to the stack size.
		return getProbablityMap(modelPath, offset, boxsize, stack, 1, stack.getSize(), scales);
	}

	/**
	 * Slides a box of side boxsize with step offset over the slices firstSlice to lastSlice
	 * (1-based) and fills for each window the offset x offset cell around its centre with the
	 * particle probability the model predicts for the window. The map keeps the slice labels.
	 * 
	 * @throws RuntimeException
	 *             when R fails, e.g. on a missing model file
	 */
	public ImagePlus getProbablityMap(String modelPath, int offset, int boxsize, ImageStack stack, int firstSlice,
			int lastSlice, int scales) {
		RenjinScriptEngine engine = new RenjinScriptEngineFactory().getScriptEngine();
		ImageStack maps = new ImageStack(stack.getWidth(), stack.getHeight());
		try {
			engine.eval("library(randomForest)");
			// Backslashes and quotes are escaped so the path stays intact inside an R string
			// literal.
			String file = modelPath.replace("\\", "\\\\").replace("\"", "\\\"");
			engine.eval("load(\"" + file + "\")");
			// R writes the feature names of the model into a file, which is read back here.
			File names = File.createTempFile("features", ".txt");
			// The loaded file must define the objects features and forest, because both are read
			// by name below. R accepts forward slashes as path separators on every platform.
			engine.eval("writeLines(features, \"" + names.getPath().replace("\\", "/") + "\")");
			ArrayList<String> features = new ArrayList<String>(Files.readAllLines(names.toPath()));
			names.delete();
			ArrayList<String> columns = FeatureManager.getColumnNames(features, scales);

			for (int slice = firstSlice; slice <= lastSlice; slice++) {
				IJ.showProgress(slice - firstSlice, lastSlice - firstSlice + 1);
				ImageProcessor ip = FeatureManager.prepareSlice(stack, slice);
				ArrayList<Roi> windows = new ArrayList<Roi>();
				// Windows that would cross the right or bottom edge are left out. For example,
				// width 1000, boxsize 150 and offset 50 give x = 0, 50, ..., 850, so each row has
				// 18 windows.
				for (int y = 0; y + boxsize <= stack.getHeight(); y += offset) {
					for (int x = 0; x + boxsize <= stack.getWidth(); x += offset) {
						Roi window = new Roi(x, y, boxsize, boxsize);
						window.setPosition(slice);
						windows.add(window);
					}
				}
				double[] values = new double[windows.size() * columns.size()];
				for (int i = 0; i < windows.size(); i++) {
					double[] vector = FeatureManager.getFeatureVector(windows.get(i), ip, features, scales);
					// Only the first columns.size() values of each vector are copied. There is one
					// row per window, in the order byrow=TRUE reads them back.
					System.arraycopy(vector, 0, values, i * columns.size(), columns.size());
				}
				engine.put("values", values);
				// Column "1" holds the probability of class 1, which is the label BoxLabler_ gives
				// good boxes.
				SEXP prob = engine.eval("predict(forest, data.frame(matrix(values, ncol=" + columns.size()
						+ ", byrow=TRUE, dimnames=list(NULL, " + BoxTrainer_.toRVector(columns) + "))), type=\"prob\")[, \"1\"]");

				// The cell is centred on the window centre, because the pickers centre their boxes
				// on the maxima of the map.
				FloatProcessor map = new FloatProcessor(stack.getWidth(), stack.getHeight());
				for (int i = 0; i < windows.size(); i++) {
					// For boxsize 150 and offset 50 the cell starts at x + 50 and covers x + 50 to
					// x + 99, so the cells of neighbouring windows tile without gaps. Pixels
					// outside every cell stay 0.
					int x = windows.get(i).getBounds().x + boxsize / 2 - offset / 2;
					int y = windows.get(i).getBounds().y + boxsize / 2 - offset / 2;
					map.setRoi(x, y, offset, offset);
					map.setValue(prob.getElementAsDouble(i));
					map.fill();
				}
				map.resetRoi();
				maps.addSlice(stack.getSliceLabel(slice), map);
			}
		} catch (ScriptException | IOException e) {
			throw new RuntimeException("The probability map could not be computed: " + e.getMessage(), e);
		}
		IJ.showProgress(1.0);
		return new ImagePlus("Probability map", maps);
	}
}
