/*
 * Picks particles on every slice of the current image. It optionally runs the recommended
 * preprocessing, then asks for model, config and defocus paths and the model box size. Five
 * picking parameters are read from the config file, and the defocus values of the image are handed
 * to DefocusFeatures through a static setter before the probability map is computed. One
 * FindMaximaStrategy per slice searches its slice of the map, and all returned boxes are added to
 * the image overlay.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxclassifier.ProbabilityMapCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxtrainer.DefocusFileReaderCTER;
import de.daldafen.ij.boxtools.preprocessing.ResizeEnhanceConstrastPreProcessor;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.util.ArrayList;

import net.imagej.ImageJ;

public class BoxPicker_ implements PlugIn {

	@Override
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();

		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null,
				"Preprocessing", "Should the recommended preprocessing be applied?");
		// Cancel is handled like No: preprocessing is applied only when Yes is pressed, and the
		// modal dialog blocks until answered.
		if (doPreProc.yesPressed()) {
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(imp);
		}

		GenericDialogPlus gd = new GenericDialogPlus("CREST - Box Picker");
		gd.addFileField("Model path", "");
		gd.addFileField("Config path", "");
		gd.addFileField("Defocus file: ", "");
		gd.addDirectoryField("Boxfile export path: ", "");
		gd.addNumericField("Model box size", 60, 0);
		gd.addNumericField("Export box size", 60, 0);
		gd.addCheckbox("Show probability map", false);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		String modelPath = gd.getNextString();
		String configPath = gd.getNextString();
		String defocusPath = gd.getNextString();
		// The export path field is read and discarded so the following reads still match the field
		// order, since GenericDialog returns values in the order the fields were added.
		gd.getNextString();
		int modelBoxsize = (int) gd.getNextNumber();
		int exportBoxsize = (int) gd.getNextNumber();

		boolean showMap = gd.getNextBoolean();

		StochasticHillClimpingParameterReader reader = new StochasticHillClimpingParameterReader();
		// The config holds the values in the order tolerance, distance, probability threshold,
		// mean filter size, minimum MSD, the same order FindMaximaStrategy.updateParameters
		// expects.
		double[] parameters = reader.readParameters(configPath);
		double tolerance = parameters[0];
		double distance = parameters[1];
		double probThreshold = parameters[2];
		int meanSize = (int) parameters[3];
		double minMSD = parameters[4];

		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		double[] defocusValues;

		defocusValues = readCTER.getDefocusValues(defocusPath, imp);

		DefocusFeatures.setDefocusValues(defocusValues);
		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
		ImagePlus pMap = probCalc.getProbablityMap(modelPath, 5, modelBoxsize,
				imp.getStack());

		if (showMap) {
			pMap.show();
		}

		FindMaximaStrategy[] pickers = new FindMaximaStrategy[imp
				.getImageStackSize()];

		for (int i = 0; i < imp.getImageStackSize(); i++) {

			// Stack slices are 1-based, so picker i reads map slice i + 1 and tags its boxes with
			// that position.
			pickers[i] = new FindMaximaStrategy(tolerance, distance,
					probThreshold, meanSize, minMSD, pMap.getStack()
							.getProcessor(i + 1), modelBoxsize, i + 1);
		}

		ArrayList<Roi> pickedParticles = new ArrayList<Roi>();

		for (int i = 0; i < pickers.length; i++) {
			pickedParticles.addAll(pickers[i].doPicking());
		}
		// An existing overlay is reused, so boxes already on the image stay visible alongside the
		// new ones.
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		for (Roi roi : pickedParticles) {
			ov.add(roi);
		}
		imp.repaintWindow();
	}

	/**
	 * Development launcher: derives the plugins directory from where this class file was loaded,
	 * starts the ImageJ UI, opens a chosen image and runs the plugin on it.
	 */
	public static void main(String[] args) {
		Class<?> clazz = BoxPicker_.class;
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/')
				+ ".class").toString();
		// Strips the "file:" prefix and the class path suffix; for
		// file:/x/classes/de/daldafen/ij/boxtools/picking/BoxPicker_.class this yields
		// /x/classes/. The arithmetic assumes a file: URL, as when classes are loaded from a
		// directory.
		String pluginsDir = url.substring("file:".length(), url.length()
				- clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);

		ImageJ ij = new ImageJ();
		ij.ui().showUI();

		OpenDialog od = new OpenDialog("Select image");

		ImagePlus image = IJ.openImage(od.getPath());
		image.show();
		IJ.runPlugIn(clazz.getName(), "");
	}
}
