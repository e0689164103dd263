/*
 * Picks particle boxes on the current image or stack and writes them out as box files. After
 * optional preprocessing, a dialog collects the model, config and defocus files, the export folder
 * and the box and image sizes. Defocus values, when given, are stored in the static state of
 * DefocusFeatures before the probability map is computed. An empty config path selects greedy
 * picking; otherwise find-maxima picking uses the parameters read from the config file. Each
 * probability map slice is picked, the boxes are added to the image overlay, and export writes one
 * file per slice. The coordinates are scaled up to the original image size.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxclassifier.ProbabilityMapCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxtrainer.DefocusFileReaderCTER;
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

public class BoxPicker_ implements PlugIn {

	/**
	 * exportPath and imp are set in run and read by export, so export works only after run has set
	 * them.
	 */
	String exportPath;
	ImagePlus imp;
	int exportBoxsize;
	int originalImageWidth;
	int originalImageHeight;

	@Override
	public void run(String arg) {

		imp = IJ.getImage();
		// Plugin version from the package manifest, empty if not available
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null)
			version = "";

		// Rescaling/Resizing
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null, "Preprocessing", "Should the recommended preprocessing be applied?");
		// Preprocessing runs before the image size is read for the scale factors at the end of
		// run, so those factors use the preprocessed size.
		if (doPreProc.yesPressed()) {
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(imp);
		}

		GenericDialogPlus gd = new GenericDialogPlus("CREST V" + version + "- Box Picker");
		gd.addFileField("Model path", "");
		gd.addFileField("Config path", "");
		gd.addFileField("Defocus file: ", "");
		gd.addDirectoryField("Boxfile export path: ", "");
		gd.addNumericField("Model box size", 60, 0);
		gd.addNumericField("Export box size", 60, 0);
		gd.addNumericField("Original image witdh", 4096, 0);
		gd.addNumericField("Original image height", 4096, 0);
		gd.addCheckbox("Show probability map", false);
		gd.showDialog();
		if (gd.wasCanceled())
			return;

		String modelPath = gd.getNextString();
		String configPath = gd.getNextString();
		String defocusPath = gd.getNextString();
		exportPath = gd.getNextString();
		int modelBoxsize = (int) gd.getNextNumber();
		exportBoxsize = (int) gd.getNextNumber();
		originalImageWidth = (int) gd.getNextNumber();
		originalImageHeight = (int) gd.getNextNumber();

		IJ.log("Model path: " + modelPath);
		IJ.log("Config path: " + configPath);
		IJ.log("Defocus path: " + defocusPath);
		IJ.log("Export to:" + exportPath);
		IJ.log("Boxsize: " + modelBoxsize);
		IJ.log("Export Box Size: " + exportBoxsize);

		// GenericDialog keeps a separate order for each field type, so the checkbox can be read
		// after the numbers.
		boolean showMap = gd.getNextBoolean();

		// Read the defocus values from the CTER file
		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		// With no defocus file, DefocusFeatures keeps whatever values it already holds.
		if (defocusPath != null && !defocusPath.equals("")) { // Add the
																// defocus values
																// to the
																// defocus
																// features
																// calculator
			double[] defocusValues = readCTER.getDefocusValues(defocusPath, imp);
			DefocusFeatures.setDefocusValues(defocusValues);
		}

		IPickingStrategy picker = null;

		// An empty config path leads to the greedy strategy, with both sliders ranging from 0 to 1
		// (defaults 0.2 and 0.75).
		if (configPath.equals("")) {
			GenericDialog gdGreedy = new GenericDialog("Greedy pick");
			gdGreedy.addSlider("Tolerance", 0.0, 1.0, 0.2);
			gdGreedy.addSlider("Min. probability", 0.0, 1.0, 0.75);
			gdGreedy.showDialog();

			if (gdGreedy.wasCanceled())
				return;

			double tolerance = gdGreedy.getNextNumber();
			double minprob = gdGreedy.getNextNumber();

			picker = new GreedyPickingStrategy(tolerance, minprob);
		} else {
			FindMaximaStrategyParameterReader reader = new FindMaximaStrategyParameterReader();
			double[] parameters = reader.readParameters(configPath);
			// The fourth config parameter is used as the number of means.
			int numberOfMeans = (int) parameters[3];
			picker = new FindMaximaPickingStrategy(parameters, imp.getStack().getSize(), numberOfMeans);
		}

		// Get the probability Map
		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
		int offset = 5;
		ImagePlus pMap = probCalc.getProbablityMap(modelPath, offset, modelBoxsize, imp.getStack());

		if (showMap)
			pMap.show();

		ArrayList<Roi> pickedParticles = new ArrayList<Roi>();

		// Go through the stack slice by slice and pick the particles
		for (int i = 0; i < imp.getImageStackSize(); i++) {
			// Stack slices count from 1, so loop index i reads map slice i + 1 and tags the
			// processor with that slice number.
			ImageProcessor ip = pMap.getStack().getProcessor(i + 1);
			ip.setSliceNumber(i + 1);
			pickedParticles.addAll(picker.doPicking(ip, modelBoxsize));
		}

		// An existing overlay is reused, so boxes already on the image stay alongside the new
		// ones.
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}

		for (Roi roi : pickedParticles) {
			ov.add(roi);
		}

		imp.repaintWindow();

		// Export the results as eBox 1 format file

		double factorWidth = (double) originalImageWidth / imp.getWidth();
		// The factor is the original size divided by the current size; for 4096 and 1024 it is
		// 4.0. The cast keeps the division from being done in integers. The writer flips y: a box
		// center at y = 100 with factor 4.0 and height 4096 is written as 4096 - 400 = 3696.
		double factorHeight = (double) originalImageHeight / imp.getHeight();

		export(pickedParticles, exportBoxsize, factorWidth, factorHeight, originalImageHeight);

	}

	/**
	 * Writes one box file for every slice, even a slice without picks. Here the file name is the
	 * full slice label plus ".box" (a single image: its title); a slice with no label, or one that
	 * another slice shares, is named <title>_<slice number>.
	 */
	private void export(ArrayList<Roi> boxes, int boxsize, double factorWidth, double factorHeight, double originalImageHeight) {

		BoxExporter_ exporter = new BoxExporter_();

		// The full label list lets a repeated label be detected, so two slices do not write to the
		// same file.
		List<String> labels = Arrays.asList(imp.getStack().getSliceLabels());
		for (int i = 0; i < imp.getStackSize(); i++) {
			ArrayList<Roi> sliceBoxes = getSliceBoxes(boxes, i + 1);
			String label = imp.getStackSize() == 1 ? imp.getTitle() : imp.getStack().getSliceLabel(i + 1);
			if (label == null || Collections.frequency(labels, label) > 1)
				label = imp.getTitle() + "_" + (i + 1);
			String path = exportPath + "/" + label + ".box";
			exporter.writeBoxFileInEBox1Format(sliceBoxes, path, boxsize, factorWidth, factorHeight, originalImageHeight);
		}

	}

	/**
	 * Matches boxes by ROI position; a box with position 0 matches no slice and goes into no file.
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
	 * Starts ImageJ for development with the compiled classes as the plugins folder, opens an
	 * image chosen by the user and runs this plugin on it.
	 */
	public static void main(String[] args) {
		Class<?> clazz = BoxPicker_.class;
		// Use the directory of the compiled classes as plugins directory
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		// Strips "file:" and the class path, so "file:/x/classes/de/…/BoxPicker_.class" becomes
		// "/x/classes/"; this relies on the class having a file: URL.
		String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);

		// start ImageJ
		final ImageJ ij = new net.imagej.ImageJ();
		ij.ui().showUI();

		// open an image chosen by the user
		OpenDialog od = new OpenDialog("Select image");
		ImagePlus image = IJ.openImage(od.getPath());
		image.show();

		// run the plugin
		IJ.runPlugIn(clazz.getName(), "");
	}
}
