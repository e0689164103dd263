/*
 * Runs particle picking on the open image. After optional preprocessing and a dialog of paths and
 * sizes, it loads defocus values when a file is given. It then builds one picking strategy: greedy
 * when there is no config path, find-maxima from the config otherwise. A probability map is
 * computed over the stack, the strategy picks on each map slice, and the ROIs are added to the
 * image overlay. Picks are then written to one box file per slice, scaled from the working image
 * size to the original size entered, with the fields carrying dialog values from run into export.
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

	String exportPath;
	ImagePlus imp;
	int exportBoxsize;
	int originalImageWidth;
	int originalImageHeight;
	int scales = 3;

	@Override
	public void run(String arg) {
		imp = IJ.getImage();
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}

		// Only Yes applies preprocessing; No and Cancel both continue without it.
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null, "Preprocessing",
				"Should the recommended preprocessing be applied?");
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

		// GenericDialog keeps separate read positions for strings, numbers and booleans, so the
		// getNext calls below must follow the order in which each kind of field was added.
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

		boolean showMap = gd.getNextBoolean();

		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		// Without a defocus file, setDefocusValues is not called.
		if (defocusPath != null && !defocusPath.equals("")) {
			double[] defocusValues = readCTER.getDefocusValues(defocusPath, imp);
			DefocusFeatures.setDefocusValues(defocusValues);
		}

		IPickingStrategy picker = null;

		// An empty config path selects greedy picking; cancelling its dialog ends the run before
		// any map is computed.
		if (configPath.equals("")) {
			GenericDialog gdGreedy = new GenericDialog("Greedy pick");
			gdGreedy.addSlider("Tolerance", 0, 1, 0.2);
			gdGreedy.addSlider("Min. probability", 0, 1, 0.75);
			gdGreedy.showDialog();
			if (gdGreedy.wasCanceled())
				return;
			double tolerance = gdGreedy.getNextNumber();
			double minprob = gdGreedy.getNextNumber();
			picker = new GreedyPickingStrategy(tolerance, minprob);

		} else {
			FindMaximaStrategyParameterReader reader = new FindMaximaStrategyParameterReader();
			double[] parameters = reader.readParameters(configPath);
			// The fourth config value is the number of means; the cast drops any fraction.
			int numberOfMeans = (int) parameters[3];
			picker = new FindMaximaPickingStrategy(parameters, imp.getStack().getSize(), numberOfMeans);

		}

		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
		int offset = 5;
		ImagePlus pMap = probCalc.getProbablityMap(modelPath, offset, modelBoxsize, imp.getStack(), scales);
		if (showMap)
			pMap.show();

		ArrayList<Roi> pickedParticles = new ArrayList<Roi>();

		// Map slice i + 1 is read for image slice i + 1, so the map needs at least as many slices
		// as the image.
		for (int i = 0; i < imp.getImageStackSize(); i++) {
			ImageProcessor ip = pMap.getStack().getProcessor(i + 1);
			// Tags the processor with its 1-based slice number before the strategy receives it.
			ip.setSliceNumber(i + 1);
			pickedParticles.addAll(picker.doPicking(ip, modelBoxsize));
		}

		// Picks are added to any existing overlay without removing the ROIs already on it.
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		for (Roi roi : pickedParticles) {
			ov.add(roi);

		}
		imp.repaintWindow();

		// The factors scale coordinates from the working image to the original; an original width
		// of 4096 and a working width of 1024 give 4.0.
		double factorWidth = (double) originalImageWidth / imp.getWidth();
		double factorHeight = (double) originalImageHeight / imp.getHeight();
		export(pickedParticles, exportBoxsize, factorWidth, factorHeight, originalImageHeight);

	}

	/**
	 * For each slice, writes the boxes whose position is that slice, passing box size, scale
	 * factors and original height on to the exporter.
	 */
	private void export(ArrayList<Roi> boxes, int boxsize, double factorWidth, double factorHeight, double originalImageHeight) {

		BoxExporter_ exporter = new BoxExporter_();

		ArrayList<Roi> sliceBoxes;
		String path;
		String label;
		List<String> labels = Arrays.asList(imp.getStack().getSliceLabels());
		for (int i = 0; i < imp.getStackSize(); i++) {

			sliceBoxes = getSliceBoxes(boxes, i + 1);
			// One file is written per slice, named from its label plus ".box" (a single image: its
			// title; a slice with no label, or one that another slice shares: <title>_<slice
			// number>). It is written even when the slice has no picks.
			label = imp.getStackSize() == 1 ? imp.getTitle() : imp.getStack().getSliceLabel(i + 1);
			if (label == null || Collections.frequency(labels, label) > 1)
				label = imp.getTitle() + "_" + (i + 1);
			path = exportPath + "/" + label + ".box";

			exporter.writeBoxFileInEBox1Format(sliceBoxes, path, boxsize, factorWidth, factorHeight, originalImageHeight);
		}
	}

	/**
	 * Keeps, in input order, the ROIs whose position equals the 1-based slice pos; a ROI left at
	 * position 0 matches no slice.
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

	public static void main(String[] args) {

		// set the plugins.dir property to make the plugin appear in the Plugins
		// menu
		Class<?> clazz = BoxPicker_.class;
		// From a URL such as file:/x/classes/de/daldafen/ij/boxtools/picking/BoxPicker_.class, the
		// cut drops "file:" and the class path, leaving /x/classes/; the dotted name is as long as
		// the slashed path, so the lengths line up.
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);

		// start ImageJ
		final ImageJ imageJ = new ImageJ();
		imageJ.ui().showUI();

		// ask for the image file
		final OpenDialog od = new OpenDialog("Select image");
		final ImagePlus image = IJ.openImage(od.getPath());
		image.show();

		// run the plugin
		IJ.runPlugIn(clazz.getName(), "");

	}

}
