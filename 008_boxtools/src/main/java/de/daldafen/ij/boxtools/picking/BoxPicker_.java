/*
 * ImageJ plugin that picks particles in the current image and writes them as box files. run reads
 * paths and sizes from a dialog, loads five picking parameters and the defocus values, computes a
 * probability map, runs one FindMaximaStrategy per map slice and adds the boxes to the overlay.
 * export then splits the boxes by slice, and writeBoxFile writes one tab-separated file per slice,
 * scaled to the original image size.
 */
package de.daldafen.ij.boxtools.picking;

import com.opencsv.CSVWriter;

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

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.imagej.ImageJ;

/**
 * The CREST particle picker.
 */
public class BoxPicker_ implements PlugIn {
	/**
	 * Set in run and read by writeBoxFile, so the export methods depend on run having read the
	 * dialog first.
	 */
	String exportPath;
	ImagePlus imp;
	int exportBoxsize;
	int originalImageWidth;
	int originalImageHeight;

	@Override
	public void run(String arg) {
		imp = IJ.getImage();

		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}

		// Any answer other than Yes, including Cancel, skips preprocessing and continues with the
		// unchanged image.
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null, "Preprocessing",
				"Should the recommended preprocessing be applied?");
		if (doPreProc.yesPressed()) {
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(imp);
		}

		// show GUI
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

		if (gd.wasCanceled()) {
			return;
		}

		// get data
		String modelPath = gd.getNextString();
		String configPath = gd.getNextString();
		String defocusPath = gd.getNextString();
		exportPath = gd.getNextString();

		int modelBoxsize = (int) gd.getNextNumber();
		exportBoxsize = (int) gd.getNextNumber();

		originalImageWidth = (int) gd.getNextNumber();
		originalImageHeight = (int) gd.getNextNumber();

		boolean showMap = gd.getNextBoolean();

		StochasticHillClimpingParameterReader reader = new StochasticHillClimpingParameterReader();
		// The config must hold at least five values, taken by position as tolerance, distance,
		// probability threshold, mean filter radius (truncated to int) and minimum mean squared
		// distance, the order updateParameters also uses.
		double[] parameters = reader.readParameters(configPath);

		double tolerance = parameters[0];
		double distance = parameters[1];
		double probThreshold = parameters[2];
		int meanSize = (int) parameters[3];
		double minMSD = parameters[4];

		// read defocus file
		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		double[] defocusValues = readCTER.getDefocusValues(defocusPath, imp);
		DefocusFeatures.setDefocusValues(defocusValues);

		// predict boxes
		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
		ImagePlus pMap = probCalc.getProbablityMap(modelPath, 5, modelBoxsize, imp.getStack());

		if (showMap) {
			pMap.show();
		}

		// Slices are numbered from 1, so picker i works on map slice i + 1 and tags its boxes with
		// that number, which export uses to split boxes per file.
		FindMaximaStrategy[] pickers = new FindMaximaStrategy[imp.getImageStackSize()];
		for (int i = 0; i < imp.getImageStackSize(); i++) {
			pickers[i] = new FindMaximaStrategy(tolerance, distance, probThreshold, meanSize, minMSD,
					pMap.getStack().getProcessor(i + 1), modelBoxsize, i + 1);
		}

		ArrayList<Roi> pickedParticles = new ArrayList<>();
		for (int i = 0; i < pickers.length; i++) {
			pickedParticles.addAll(pickers[i].doPicking());
		}

		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		for (Roi roi : pickedParticles) {
			ov.add(roi);
		}
		imp.repaintWindow();

		// Scale factors map picked positions back to the original micrograph; e.g. original width
		// 4096 over current width 1024 gives 4.0.
		double factorWidth = (double) originalImageWidth / imp.getWidth();
		double factorHeight = (double) originalImageHeight / imp.getHeight();

		export(pickedParticles, exportBoxsize, factorWidth, factorHeight);
	}

	/**
	 * Exports the boxes of each slice into a separate box file.
	 * 
	 * @param boxes
	 */
	private void export(ArrayList<Roi> boxes, int boxsize, double factorWidth, double factorHeight) {
		List<String> labels = Arrays.asList(imp.getStack().getSliceLabels());
		for (int i = 0; i < imp.getStackSize(); i++) {
			ArrayList<Roi> sliceBoxes = getSliceBoxes(boxes, i + 1);
			// Each slice label becomes a file name (a single image: its title); a slice with no
			// label, or one that another slice shares, is named <title>_<slice number>.
			String label = imp.getStackSize() == 1 ? imp.getTitle() : imp.getStack().getSliceLabel(i + 1);
			if (label == null || Collections.frequency(labels, label) > 1) {
				label = imp.getTitle() + "_" + (i + 1);
			}
			writeBoxFile(sliceBoxes, label + ".box", factorWidth, factorHeight);
		}
	}

	private void writeBoxFile(ArrayList<Roi> boxes, String filename, double factorWidth, double factorHeight) {
		try {
			// Fields are tab separated and unquoted, since '\0' is the quote character opencsv
			// treats as no quoting.
			CSVWriter writer = new CSVWriter(new FileWriter(exportPath + "/" + filename), '\t', '\0');

			for (Roi roi : boxes) {
				String[] values = new String[6];

				values[0] = "" + (int) (roi.getBounds().getCenterX()) * factorWidth;
				// y is measured from the bottom of the original image: centre y 100, factor 4.0
				// and height 4096 give 3696.0.
				values[1] = "" + (originalImageHeight - (int) (roi.getBounds().getCenterY()) * factorHeight);
				values[2] = "" + (exportBoxsize * factorWidth);
				values[3] = "" + (exportBoxsize * factorHeight);
				writer.writeNext(values);
			}
			writer.close();
		} catch (IOException e) {
			// The exception leaves export, so slices after the failing one get no file.
			throw new RuntimeException("Could not write box file " + filename, e);
		}
	}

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
		// Replacing dots by slashes keeps the name length, so cutting the name plus .class from
		// the end and file: from the start leaves the classes directory, e.g.
		// file:/p/classes/de/.../BoxPicker_.class gives /p/classes/.
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);

		// start ImageJ
		final ImageJ ij1 = new ImageJ();
		ij1.ui().showUI();

		// open an image selected by the user
		final OpenDialog od = new OpenDialog("Select image");
		// The plugin reads the current image through IJ.getImage, so the image is shown first.
		ImagePlus image = IJ.openImage(od.getPath());
		image.show();

		// run the plugin
		IJ.runPlugIn(clazz.getName(), "");
	}

}
