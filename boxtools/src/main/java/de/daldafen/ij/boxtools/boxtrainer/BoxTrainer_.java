package de.daldafen.ij.boxtools.boxtrainer;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.FeatureManager;
import de.daldafen.ij.boxtools.custom.Logging;
import de.daldafen.ij.boxtools.picking.CentralRandomNumberGenerator;
import de.daldafen.ij.boxtools.picking.StochasticHillClimpingOptimizer;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.script.ScriptException;
import javax.swing.SwingUtilities;

import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;
import org.renjin.sexp.SEXP;

/**
 * ImageJ plugin that opens the training window for the current image, and the trainer's model
 * side: it trains the random forest on the boxes of that window through R.
 */
public class BoxTrainer_ implements PlugIn {

	/**
	 * resetInstance drops this object together with its engine and forest; the next getInstance
	 * starts with a new engine.
	 */
	private static BoxTrainer_ instance = null;

	private RenjinScriptEngine engine = null;
	private double oobError;
	private double[][] confusionMatrix;
	/**
	 * The path of the last saved model, next to which the picking parameters are written.
	 */
	private String modelPath;

	@Override
	public void run(String arg) {
		// This is set before the window is built, so getInstance calls from then on reach this
		// object, which holds the engine and the trained forest.
		instance = this;
		final ImagePlus imp = IJ.getImage();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				BoxTrainerGUI.getInstance().createAndShowGUI(imp);
			}
		});
	}

	public static synchronized BoxTrainer_ getInstance() {
		if (instance == null) {
			instance = new BoxTrainer_();
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * The image of the training window.
	 * 
	 * @throws IllegalStateException
	 *             when the window has no image
	 */
	public ImagePlus getImage() {
		ImagePlus imp = BoxTrainerGUI.getInstance().getImage();
		if (imp == null) {
			throw new IllegalStateException("The box trainer has no image.");
		}
		return imp;
	}

	/**
	 * The boxes in the overlay of imp, or null when there are none.
	 */
	public ArrayList<Roi> getBoxes(ImagePlus imp) {
		Overlay ov = imp.getOverlay();
		if (ov == null || ov.size() == 0) {
			return null;
		}
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (int i = 0; i < ov.size(); i++) {
			boxes.add(ov.get(i));
		}
		return boxes;
	}

	public void addBoxesToOverlay(ArrayList<Roi> boxes) {
		ImagePlus imp = getImage();
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		for (Roi box : boxes) {
			ov.add(box);
		}
		imp.repaintWindow();
	}

	/**
	 * The particle boxes in the overlay of the trainer's image on the given slice.
	 */
	public ArrayList<Roi> getParticleBoxesOfSlice(int slice) {
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		ArrayList<Roi> all = getBoxes(getImage());
		if (all == null) {
			return boxes;
		}
		for (Roi box : all) {
			if (box.getPosition() == slice && BoxTrainerGUI.getInstance().getParticleColor().equals(box.getStrokeColor())) {
				boxes.add(box);
			}
		}
		return boxes;
	}

	/**
	 * Trains the random forest on the boxes of imp: label 1 for boxes in the particle colour, 0 for
	 * the background colour, other colours are skipped. Each box gives 1 + numAugmentation rows,
	 * the copies shifted by up to 5 px at random.
	 * 
	 * @throws IllegalArgumentException
	 *             when boxes is null
	 * @throws ScriptException
	 *             when R fails, e.g. when one of the two classes has no box
	 */
	public void train(ArrayList<String> features, ArrayList<Roi> boxes, ImagePlus imp, int scales, int numAugmentation)
			throws ScriptException {
		putData("data", features, boxes, imp, scales, numAugmentation);
		RenjinScriptEngine engine = getEngine();
		engine.eval("forest <- randomForest(LABELS ~ ., data=data)");
		// This is kept in R so that save() writes the feature names together with the forest.
		engine.eval("features <- " + toRVector(features));
		oobError = engine.eval("forest$err.rate[forest$ntree, \"OOB\"]").asReal();
		// R's rows and columns follow the levels "0", "1"; the rows are swapped so the particles
		// come first. The values come column by column.
		SEXP confusion = engine.eval("forest$confusion[c(\"1\", \"0\"), ]");
		confusionMatrix = new double[2][3];
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 3; col++) {
				// R returns the matrix column by column, so element (row, col) sits at col * 2 +
				// row. For example, the class error of the background (row 1, column 2) is element
				// 5.
				confusionMatrix[row][col] = confusion.getElementAsDouble(col * 2 + row);
			}
		}
	}

	/**
	 * The out-of-bag error of the last training.
	 */
	public double getOOBError() {
		return oobError;
	}

	/**
	 * The confusion matrix of the last training: row 0 the particles, row 1 the background; the
	 * columns are predicted background, predicted particle and the class error.
	 */
	public double[][] getConfusionMatrix() {
		return confusionMatrix;
	}

	/**
	 * Saves the forest and its feature names with R's save() as dir + name.
	 */
	public void saveModel(String dir, String name) throws ScriptException {
		// Backslashes are doubled before quotes are escaped. The other order would double the
		// backslash just put in front of each quote. C:\m\a.RData becomes C:\\m\\a.RData inside
		// the R string.
		String file = (dir + name).replace("\\", "\\\\").replace("\"", "\\\"");
		getEngine().eval("save(forest, features, file=\"" + file + "\")");
		// This is set only after save() succeeds. optimizePickingAndSave builds its path from it,
		// so a model has to be saved first.
		modelPath = dir + name;
	}

	/**
	 * Asks where to save the model and saves it there.
	 * 
	 * @return the path of the model, or null when the dialog was cancelled
	 */
	public String saveModel() throws ScriptException {
		SaveDialog save = new SaveDialog("Save model", "model", ".RData");
		if (save.getDirectory() == null) {
			return null;
		}
		saveModel(save.getDirectory(), save.getFileName());
		return save.getDirectory() + save.getFileName();
	}

	/**
	 * Trains a forest on all features at the given scales on the boxes of the trainer's image and
	 * returns the names, as SHORT_i, whose importance summed over the scales is above the mean.
	 * Features with one result are named SHORT_0.
	 */
	public String[] findFeatures(int scales) throws ScriptException {
		ArrayList<String> names = new ArrayList<String>();
		for (IBoxFeature feature : FeatureManager.getAllFeatures()) {
			// As the checkboxes: one name per result, and one only for 8 results or more
			int results = feature.getResultSize() < 8 ? feature.getResultSize() : 1;
			for (int i = 0; i < results; i++) {
				names.add(feature.getShortName() + "_" + i);
			}
		}
		// There is no augmentation here, so each box gives one row. A trainer image without an
		// overlay throws IllegalArgumentException in putData.
		putData("alldata", names, getBoxes(getImage()), getImage(), scales, 0);
		SEXP importance = getEngine().eval("importance(randomForest(LABELS ~ ., data=alldata))");
		// The columns come scale by scale, so column c belongs to name c % names.size().
		double[] sums = new double[names.size()];
		double mean = 0;
		for (int c = 0; c < importance.length(); c++) {
			// Each column's importance is added to the sum for its name and to the mean. The mean
			// is divided by the name count, so the threshold is the average of the per-name sums.
			// With 3 names and 2 scales, column 4 adds to name 1.
			sums[c % names.size()] += importance.getElementAsDouble(c);
			mean += importance.getElementAsDouble(c) / names.size();
		}
		ArrayList<String> selected = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			if (sums[i] > mean) {
				selected.add(names.get(i));
			}
		}
		return selected.toArray(new String[selected.size()]);
	}

	/**
	 * Searches the picking parameters on the map with the particle boxes of the trainer's image
	 * as reference, and writes the best ones next to the last saved model as
	 * &lt;model&gt;_config.txt, as StochasticHillClimpingParameterReader reads them.
	 */
	public void optimizePickingAndSave(ImageStack map) {
		ArrayList<Roi> reference = new ArrayList<Roi>();
		for (int slice = 1; slice <= map.getSize(); slice++) {
			reference.addAll(getParticleBoxesOfSlice(slice));
		}
		// The distance is searched from 0.5 to 1.5 times the box size, as SimplePicker_ does.
		int boxsize = (int) reference.get(0).getFloatWidth();
		StochasticHillClimpingOptimizer opt = new StochasticHillClimpingOptimizer(new ImagePlus("Probability map", map),
				0.1, 0.9, 0.5 * boxsize, 1.5 * boxsize, 0.4, 1.0);
		opt.optimize(reference, 100);
		double[] best = opt.getBestParameterSet();

		// model.RData gives model_config.txt; a path without that ending just gets the suffix
		// appended.
		String path = modelPath.replaceAll("\\.RData$", "") + "_config.txt";
		try {
			FileWriter writer = new FileWriter(path);
			// The file holds a version line, then all best parameters comma separated on one line.
			writer.write("version=1.0\n");
			for (int i = 0; i < best.length; i++) {
				writer.write((i > 0 ? "," : "") + best[i]);
			}
			writer.write("\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logging.getInstance().info("Picking parameters saved: " + path);
	}

	/**
	 * Puts the rows of the labelled boxes into R as the data.frame frame: LABELS, a factor of 0
	 * and 1, and the columns of FeatureManager.getColumnNames.
	 */
	private void putData(String frame, List<String> features, ArrayList<Roi> boxes, ImagePlus imp, int scales,
			int numAugmentation) throws ScriptException {
		if (boxes == null) {
			throw new IllegalArgumentException("There are no training boxes.");
		}
		Color particle = BoxTrainerGUI.getInstance().getParticleColor();
		Color background = BoxTrainerGUI.getInstance().getBackgroundColor();
		Random random = CentralRandomNumberGenerator.getInstance();
		ArrayList<Integer> labels = new ArrayList<Integer>();
		ArrayList<double[]> rows = new ArrayList<double[]>();
		for (int slice = 1; slice <= imp.getStackSize(); slice++) {
			// The integral images are cached by slice number alone, so a slice is prepared once and
			// all its boxes are done before the next.
			ImageProcessor ip = FeatureManager.prepareSlice(imp.getStack(), slice);
			for (Roi box : boxes) {
				int label = particle.equals(box.getStrokeColor()) ? 1 : background.equals(box.getStrokeColor()) ? 0 : -1;
				// A box in another colour gives no row. So does a box whose position is not a
				// slice number from 1 up, such as 0.
				if (box.getPosition() != slice || label == -1) {
					continue;
				}
				Rectangle b = box.getBounds();
				// Row 0 is the box itself. Each of the numAugmentation copies is shifted on its
				// own by -5 to 5 px in x and y.
				for (int i = 0; i <= numAugmentation; i++) {
					int dx = i == 0 ? 0 : random.nextInt(11) - 5;
					int dy = i == 0 ? 0 : random.nextInt(11) - 5;
					Roi r = new Roi(b.x + dx, b.y + dy, b.width, b.height);
					r.setPosition(slice);
					rows.add(FeatureManager.getFeatureVector(r, ip, features, scales));
					labels.add(label);
				}
			}
		}

		ArrayList<String> columns = FeatureManager.getColumnNames(features, scales);
		int[] labelArray = new int[labels.size()];
		double[] values = new double[rows.size() * columns.size()];
		for (int iRow = 0; iRow < rows.size(); iRow++) {
			labelArray[iRow] = labels.get(iRow);
			// Rows are laid end to end, which matches byrow=TRUE below; each feature vector needs
			// at least columns.size() values.
			System.arraycopy(rows.get(iRow), 0, values, iRow * columns.size(), columns.size());
		}
		RenjinScriptEngine engine = getEngine();
		engine.put("LABELS", labelArray);
		engine.put("values", values);
		engine.eval(frame + " <- data.frame(LABELS=factor(LABELS, levels=c(0, 1)), matrix(values, ncol=" + columns.size()
				+ ", byrow=TRUE, dimnames=list(NULL, " + toRVector(columns) + ")))");
	}

	/**
	 * The engine of this trainer, with randomForest loaded.
	 */
	private RenjinScriptEngine getEngine() throws ScriptException {
		if (engine == null) {
			// The field is set only once the library has loaded, so a failed load is tried again
			// on the next call.
			RenjinScriptEngine newEngine = new RenjinScriptEngineFactory().getScriptEngine();
			newEngine.eval("library(randomForest)");
			engine = newEngine;
		}
		return engine;
	}

	/**
	 * The names as R character vector, e.g. c("MEAN", "SD").
	 */
	public static String toRVector(List<String> names) {
		String vector = "";
		for (String name : names) {
			vector += (vector.isEmpty() ? "" : ", ") + "\"" + name + "\"";
		}
		return "c(" + vector + ")";
	}
}
