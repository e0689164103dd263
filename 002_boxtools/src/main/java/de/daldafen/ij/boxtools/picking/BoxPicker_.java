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
import ij.process.ImageProcessor;

import java.io.FileWriter;
import java.io.IOException;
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

	@Override
	public void run(String arg) {

		this.imp = IJ.getImage();
		String version = getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}

		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null, "Preprocessing", "Should the recommended preprocessing be applied?");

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

		if (gd.wasCanceled()) {
			return;
		}

		String modelPath = gd.getNextString();
		String configPath = gd.getNextString();
		String defocusPath = gd.getNextString();

		this.exportPath = gd.getNextString();
		int modelBoxsize = (int) gd.getNextNumber();
		this.exportBoxsize = (int) gd.getNextNumber();
		this.originalImageWidth = (int) gd.getNextNumber();
		this.originalImageHeight = (int) gd.getNextNumber();
		boolean showMap = gd.getNextBoolean();

		StochasticHillClimpingParameterReader reader = new StochasticHillClimpingParameterReader();
		double[] parameters = reader.readParameters(configPath);
		double tolerance = parameters[0];
		double distance = parameters[1];
		double probThreshold = parameters[2];
		int meanSize = (int) parameters[3];
		double minMSD = parameters[4];
		//read defocus file
		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		double[] defocusValues = readCTER.getDefocusValues(defocusPath, imp);
		DefocusFeatures.setDefocusValues(defocusValues);
		
		
		ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();

		ImagePlus pMap = probCalc.getProbablityMap(modelPath, 5, modelBoxsize, imp.getStack());

		if (showMap) {
			pMap.show();
		}
		FindMaximaStrategy[] pickers = new FindMaximaStrategy[imp.getImageStackSize()];

		for (int i = 0; i < imp.getImageStackSize(); i++) {

			ImageProcessor help = pMap.getStack().getProcessor(i + 1);
			help.setSliceNumber(i + 1);

			pickers[i] = new FindMaximaStrategy(tolerance, distance, probThreshold, meanSize, minMSD, help, modelBoxsize, i + 1);

		}

		ArrayList<Roi> pickedParticles = new ArrayList<Roi>();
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

		double factorWidth = (double) this.originalImageWidth / imp.getWidth();
		double factorHeight = (double) this.originalImageHeight / imp.getHeight();
		export(pickedParticles, this.exportBoxsize, factorWidth, factorHeight);

	}

	private void export(ArrayList<Roi> boxes, int boxsize, double factorWidth, double factorHeight) {

		// Write one box file per slice, named after the slice label (a single image: its title); a
		// slice with no label, or one that another slice shares, is named <title>_<slice number>.
		List<String> labels = Arrays.asList(this.imp.getStack().getSliceLabels());
		for (int i = 0; i < this.imp.getStackSize(); i++) {
			ArrayList<Roi> sliceBoxes = getSliceBoxes(boxes, i + 1);
			String label = this.imp.getStackSize() == 1 ? this.imp.getTitle() : this.imp.getStack().getSliceLabel(i + 1);
			if (label == null || Collections.frequency(labels, label) > 1) {
				label = this.imp.getTitle() + "_" + (i + 1);
			}
			writeBoxFile(sliceBoxes, label + ".box", factorWidth, factorHeight);
		}

	}

	private void writeBoxFile(ArrayList<Roi> boxes, String filename, double factorWidth, double factorHeight) {

		try {
			CSVWriter writer = new CSVWriter(new FileWriter(this.exportPath + "/" + filename), '\t', '\u0000');

			for (Roi roi : boxes) {
				String[] values = new String[6];
				values[0] = "" + (int) roi.getBounds().getCenterX() * factorWidth;
				values[1] = "" + ((this.originalImageHeight) - (int) roi.getBounds().getCenterY() * factorHeight);
				values[2] = "" + this.exportBoxsize * factorWidth;
				values[3] = "" + this.exportBoxsize * factorHeight;

				writer.writeNext(values);
			}
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException("Could not write box file " + filename, e);
		}

	}

	private ArrayList<Roi> getSliceBoxes(ArrayList<Roi> boxes, int pos) {
		ArrayList<Roi> sliceBoxes = new ArrayList<>();

		for (Roi roi : boxes) {
			if (roi.getPosition() == pos) {
				sliceBoxes.add(roi);
			}
		}
		return sliceBoxes;
	}

	public static void main(String[] args) {
		final Class<?> clazz = BoxPicker_.class;
		final String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		final String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);
		final ImageJ ij1 = new ImageJ();
		ij1.ui().showUI();

		OpenDialog od = new OpenDialog("Select image");
		ImagePlus image = IJ.openImage(od.getPath());
		image.show();
		IJ.runPlugIn(clazz.getName(), "");

	}

}
