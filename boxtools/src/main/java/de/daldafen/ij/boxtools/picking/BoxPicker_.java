/*
 * Runs box picking on the active image: optional preprocessing, a dialog whose values persist in
 * Prefs, optional defocus loading, a choice of picking strategy, a model-based probability map,
 * per-slice picking, display as an overlay and export of one box file per slice. The fields carry
 * the image, export path, export box size and original image size from run to export, so run must
 * set them before export is called. Box coordinates are scaled back to the original image size
 * when written.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxclassifier.ProbabilityMapCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxtrainer.DefocusFileReaderCTER;
import de.daldafen.ij.boxtools.custom.Logging;
import de.daldafen.ij.boxtools.importexport.BoxExporter_;
import de.daldafen.ij.boxtools.preprocessing.ResizeEnhanceConstrastPreProcessor;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.imagej.ImageJ;

import org.scijava.util.Prefs;

public class BoxPicker_ implements PlugIn {

	String exportPath;
	ImagePlus imp;
	int exportBoxsize;
	int originalImageWidth;
	int originalImageHeight;
	/**
	 * Passed to the probability map calculation as its scales argument; nothing in this class
	 * changes it.
	 */
	int scales = 3;

	@Override
	public void run(String arg) {

		this.imp = IJ.getImage();

		String version = getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}

		// Preprocessing
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null, "Preprocessing",
				"Should the recommended preprocessing be applied?");
		// Only Yes triggers preprocessing; No and Cancel both continue without it. The export
		// scale factors are computed from the image size at the end, so they reflect any change
		// made here.
		if (doPreProc.yesPressed()) {
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(this.imp);
		}

		// Stored values seed the dialog; box sizes default to 60 and the original image size to
		// 4096 x 4096.
		String modelPath = Prefs.get("boxpicker.modelpath", "");
		String configPath = Prefs.get("boxpicker.configpath", "");
		String defocusPath = Prefs.get("boxpicker.defocuspath", "");
		String exportPath = Prefs.get("boxpicker.exportpath", "");
		int modelBoxsize = Prefs.getInt("boxpicker.modelBoxSize", 60);
		this.exportBoxsize = Prefs.getInt("boxpicker.exportBoxSize", 60);
		this.originalImageWidth = Prefs.getInt("boxpicker.originalImageWidth", 4096);
		this.originalImageHeight = Prefs.getInt("boxpicker.originalImageHeight", 4096);

		GenericDialogPlus gd = new GenericDialogPlus("CREST V" + version + "- Box Picker");
		gd.addFileField("Model path", modelPath);
		gd.addFileField("Config path", configPath);
		gd.addFileField("Defocus file: ", defocusPath);
		gd.addDirectoryField("Boxfile export path: ", exportPath);
		gd.addNumericField("Model box size", modelBoxsize, 0);
		gd.addNumericField("Export box size", this.exportBoxsize, 0);
		gd.addNumericField("Original image witdh", this.originalImageWidth, 0);
		gd.addNumericField("Original image height", this.originalImageHeight, 0);
		gd.addCheckbox("Show probability map", false);

		gd.showDialog();

		if (gd.wasCanceled()) {
			return;
		}

		// GenericDialog returns fields in the order they were added, so these reads must stay in
		// the same order as the add calls above; reordering either side swaps values.
		modelPath = gd.getNextString();
		configPath = gd.getNextString();
		defocusPath = gd.getNextString();
		exportPath = gd.getNextString();
		// The local exportPath shadows the field, so it is copied here; export reads only the
		// field.
		this.exportPath = exportPath;
		// Truncated toward zero, e.g. 60.7 becomes 60; a non-numeric entry gives NaN from
		// getNextNumber, which casts to 0.
		modelBoxsize = (int) gd.getNextNumber();
		this.exportBoxsize = (int) gd.getNextNumber();
		this.originalImageWidth = (int) gd.getNextNumber();
		this.originalImageHeight = (int) gd.getNextNumber();
		boolean showMap = gd.getNextBoolean();

		// Save parameters
		Prefs.put("boxpicker.modelpath", modelPath);
		Prefs.put("boxpicker.configpath", configPath);
		Prefs.put("boxpicker.defocuspath", defocusPath);
		Prefs.put("boxpicker.exportpath", exportPath);
		Prefs.put("boxpicker.modelBoxSize", modelBoxsize);
		Prefs.put("boxpicker.exportBoxSize", this.exportBoxsize);
		Prefs.put("boxpicker.originalImageWidth", this.originalImageWidth);
		Prefs.put("boxpicker.originalImageHeight", this.originalImageHeight);

		Logging.getInstance().info("Model path: " + modelPath);
		Logging.getInstance().info("Config path: " + configPath);
		Logging.getInstance().info("Defocus path: " + defocusPath);
		Logging.getInstance().info("Export to:" + exportPath);
		Logging.getInstance().info("Boxsize: " + modelBoxsize);
		Logging.getInstance().info("Export Box Size: " + this.exportBoxsize);
		Logging.getInstance().info("Show probability map: " + showMap);

		Logging.setPath(exportPath + "/");

		// Load defocus from file. Values from this file are used by the defocus
		// feature.
		if (defocusPath != null && !defocusPath.equals("")) {
			DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
			double[] defocusValues = readCTER.getDefocusValues(defocusPath, this.imp);
			DefocusFeatures.setDefocusValues(defocusValues);

		}

		IPickingStrategy picker = null;

		// An empty config path selects the greedy strategy with two slider values in [0, 1],
		// defaulting to 0.2 and 0.75; any other path selects FindMaximaStrategy with values read
		// from that file.
		if (configPath.equals("")) {
			// GREEDY PICKER -> no config path was provided, use simple greedy
			// picker

			GenericDialog gdGreedy = new GenericDialog("Greedy pick");
			gdGreedy.addSlider("Tolerance", 0, 1, 0.2);
			gdGreedy.addSlider("Min. probability", 0, 1, 0.75);

			gdGreedy.showDialog();

			if (gdGreedy.wasCanceled()) {
				return;
			}

			double tolerance = gdGreedy.getNextNumber();
			double minprob = gdGreedy.getNextNumber();

			Logging.getInstance().info("Greed pick with tolerance " + tolerance + " and min probability " + minprob);

			picker = new GreedyPickingStrategy(tolerance, minprob);

		} else {

			// Find maxima picker with parameters from the config file

			StochasticHillClimpingParameterReader reader = new StochasticHillClimpingParameterReader();
			double[] parameters = reader.readParameters(configPath);
			

			// The config file's fourth parameter gives the number of means; the file must hold all
			// five values.
			int numberOfMeans = (int) parameters[3];
			
			picker = new FindMaximaStrategy(parameters[0], parameters[1], parameters[2], numberOfMeans, parameters[4], null,
					modelBoxsize, 0);

		}

		// Calculate probability map
		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
		int offset = 5;
		// The map is computed once for the whole stack before any picking; offset 5 and the scales
		// field are passed through unchanged.
		ImagePlus pMap = probCalc.getProbablityMap(modelPath, offset, modelBoxsize, this.imp.getStack(), scales);
		if (showMap) {
			pMap.show();
		}

		ArrayList<Roi> pickedParticles = new ArrayList<Roi>();

		// Do picking
		for (int i = 0; i < this.imp.getImageStackSize(); i++) {
			ImageProcessor ip = pMap.getStack().getProcessor(i + 1);
			// The mean and standard deviation features key their cached integral images by
			// getSliceNumber, so setting the 1-based slice number here gives each slice its own
			// tables.
			ip.setSliceNumber(i + 1);
			// Results from all slices go into one list; export later splits it again by each ROI's
			// position.
			pickedParticles.addAll(picker.doPicking(ip, modelBoxsize));
		}

		// Add ROIs to the image as overlay
		Overlay ov = this.imp.getOverlay();
		// An existing overlay is reused so whatever it already holds stays visible alongside the
		// new boxes.
		if (ov == null) {
			ov = new Overlay();
			this.imp.setOverlay(ov);
		}

		for (Roi roi : pickedParticles) {
			ov.add(roi);
		}
		this.imp.repaintWindow();

		// Maps current image coordinates back to the original size; the double cast avoids integer
		// division, e.g. 4096 / 1000 gives 4.096 rather than 4.
		double factorWidth = (double) this.originalImageWidth / this.imp.getWidth();
		double factorHeight = (double) this.originalImageHeight / this.imp.getHeight();
		export(pickedParticles, this.exportBoxsize, factorWidth, factorHeight, originalImageHeight);

	}

	private void export(ArrayList<Roi> boxes, int boxsize, double factorWidth, double factorHeight,
			double originalImageHeight) {
		BoxExporter_ exporter = new BoxExporter_();

		// One box file per slice, named after the slice label (a single image: its title); a slice
		// with no label, or one that another slice shares, is named <title>_<slice number>.
		List<String> labels = Arrays.asList(this.imp.getStack().getSliceLabels());
		for (int i = 0; i < this.imp.getStackSize(); i++) {
			ArrayList<Roi> sliceBoxes = getSliceBoxes(boxes, i + 1);
			String label = this.imp.getStackSize() == 1 ? this.imp.getTitle() : this.imp.getStack().getSliceLabel(i + 1);
			if (label == null || Collections.frequency(labels, label) > 1) {
				label = this.imp.getTitle() + "_" + (i + 1);
			}
			// E.g. export path /data and label img give /data/img.box; a slice with no boxes is
			// still passed to the exporter with an empty list.
			String path = this.exportPath + "/" + label + ".box";
			exporter.writeBoxFileInEBox1Format(sliceBoxes, path, boxsize, factorWidth, factorHeight, originalImageHeight);
		}

	}

	/**
	 * Linear scan keeping the ROIs whose position equals pos; ROIs left at position 0 match no
	 * slice, since pos starts at 1, and are therefore not exported.
	 */
	private ArrayList<Roi> getSliceBoxes(ArrayList<Roi> boxes, int pos) {
		ArrayList<Roi> sliceBoxes = new ArrayList<Roi>();

		for (Roi roi : boxes) {
			if (roi.getPosition() == pos) {
				sliceBoxes.add(roi);
			}
		}

		return sliceBoxes;
	}

	/**
	 * Main method for debugging.
	 * 
	 * For debugging, it is convenient to have a method that starts ImageJ, loads
	 * an image and calls the plugin, e.g. after setting breakpoints.
	 * 
	 * @param args
	 *            unused
	 */
	public static void main(final String[] args) {
		// set the plugins.dir property to make the plugin appear in the Plugins
		// menu
		Class<?> clazz = BoxPicker_.class;
		// Builds the plugins directory from the class file URL by removing the file: prefix and
		// the package path with class name, e.g. file:/x/classes/de/.../BoxPicker_.class gives
		// /x/classes/.
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);

		// start ImageJ
		final ImageJ ij = new ImageJ();

		ij.ui().showUI();

		// ask for the image to be opened
		OpenDialog od = new OpenDialog("Select image");
		ImagePlus image = IJ.openImage(od.getPath());

		image.show();

		// run the plugin
		IJ.runPlugIn(clazz.getName(), "");
	}

}
