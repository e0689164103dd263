/*
 * ImageJ plugin that turns the point selections in the active image's overlay into labelled square
 * boxes and exports per-box features as an R data file. run reads the parameters from a dialog and
 * centers a good box on each point. It also draws random bad boxes away from those points,
 * replaces the overlay with both sets, and asks for an export folder. The two export methods merge
 * the boxes into one list with a parallel label array and evaluate every feature on each box's
 * slice. They push one vector per feature component into a Renjin engine, which builds a data
 * frame and saves it. isInsideTolerance reads the pointSelection field, so it only sees the points
 * of the overlay entry currently in the loop.
 */
package de.daldafen.ij.boxtools.boxlabler;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.EccentricityFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.EdgeToCenterRatioFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.GLCMFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.HistogramFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.HuFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.KurtosisFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.LocalNoiseSigmaFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanValueFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanValueGlobalFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.OrientationFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.RValueFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.RelPositionFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.SkewnessFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.StandardDeviationFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.StandardDeviationGlobalFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.SymmetryFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.UniformityFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;
import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.script.ScriptException;

import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;

public class BoxLabler_ implements PlugIn {
	private int boxSize;
	private int tolerance;
	/**
	 * Set per overlay entry inside run before the bad boxes of that entry are drawn;
	 * isInsideTolerance depends on it holding that entry's points.
	 */
	private Polygon pointSelection;
	private int numberBadBoxes;
	private int seed;
	private String label;

	@Override
	public void run(String arg0) {

		ImagePlus imp = IJ.getImage();

		if (!imp.getProcessor().isGrayscale()) {
			IJ.error("Image is not 8 bit.");
			return;
		}

		int imageWidth = IJ.getImage().getWidth();
		int imageHeight = IJ.getImage().getHeight();

		GenericDialog gd = new GenericDialog("BoxLabler");
		gd.addNumericField("Set box size [px]", 150, 0);
		gd.addNumericField("Number bad boxes", 10, 0);
		gd.addNumericField("Good box center tolerance [px]", 0, 0);
		gd.addNumericField("Seed", 12, 0);
		gd.addStringField("Label", "unknown");
		gd.showDialog();
		if (gd.wasCanceled())
			return;

		// GenericDialog hands values back in the order the fields were added, so these reads must
		// stay in step with the addNumericField calls; fractional input is truncated by the cast.
		boxSize = (int) gd.getNextNumber();
		numberBadBoxes = (int) gd.getNextNumber();
		tolerance = (int) gd.getNextNumber();
		seed = (int) gd.getNextNumber();
		label = gd.getNextString();

		ArrayList<Roi> goodBoxes = new ArrayList<>();
		ArrayList<Roi> badBoxes = new ArrayList<>();
		
		// Every entry of the overlay is treated as a point selection; the vertices of its polygon
		// become box centers.
		Overlay allPointSelections = IJ.getImage().getOverlay();
		if (allPointSelections == null) {
			IJ.error("Image has no point selections in its overlay.");
			return;
		}
		
		Overlay boxes = new Overlay();

		for (int iRoi = 0; iRoi < allPointSelections.size(); iRoi++) {
			Roi roi = allPointSelections.get(iRoi);
			pointSelection = roi.getPolygon();

			for (int pointindex = 0; pointindex < pointSelection.npoints; pointindex++) {
				// Top-left corner is the point minus half the box size (integer division), and
				// negative results are set to 0; for boxSize 150 and point (40, 300) this gives x
				// = 0, y = 225.
				double v = pointSelection.xpoints[pointindex] - boxSize / 2;
				int x = (int) (v > 0 ? v : 0);
				v = pointSelection.ypoints[pointindex] - boxSize / 2;
				int y = (int) (v > 0 ? v : 0);

				Roi r = RoiFactory.createRoi(x, y, boxSize, boxSize);
				r.setStrokeColor(Color.GREEN);
				
				// Copying the position keeps the box on the same slice as its points, which the
				// export uses to pick the image processor.
				r.setPosition(roi.getPosition());
				
				goodBoxes.add(r);
			}

			// Re-seeding for each overlay entry makes every entry draw the same candidate
			// positions, so runs with the same seed are repeatable.
			Random ran = new Random();
			ran.setSeed(seed);

			// A rejected candidate decrements i and is redrawn, so the loop only ends once
			// numberBadBoxes candidates have passed the tolerance test for this entry.
			for (int i = 0; i < numberBadBoxes; i++) {
				// Corner ranges over [0, imageWidth - boxSize - 1), keeping the box inside the
				// image; width 1000 and boxSize 150 give x from 0 to 848.
				int x = (int) (ran.nextDouble() * (imageWidth - boxSize - 1));
				int y = (int) (ran.nextDouble() * (imageHeight - boxSize - 1));

				// The candidate's center is tested; with tolerance 0 no distance is below it, so
				// every candidate is accepted.
				if (!isInsideTolerance(x + boxSize / 2, y + boxSize / 2)) {

					Roi r = RoiFactory.createRoi(x, y, boxSize, boxSize);
					r.setStrokeColor(Color.RED);
					r.setPosition(roi.getPosition());
					badBoxes.add(r);
				} else
					i--;
			}
		}
		
		// Good boxes go in before bad ones; the label array built during export relies on this
		// order.
		for(Roi roi : goodBoxes)
			boxes.add(roi);
		
		for(Roi roi : badBoxes)
			boxes.add(roi);
		
		IJ.getImage().setOverlay(boxes);

		// List order fixes the column order of the exported data frame.
		ArrayList<IBoxFeature> featurelist = new ArrayList<IBoxFeature>();

		featurelist.add(new HistogramFeature());
		featurelist.add(new KurtosisFeature());
		featurelist.add(new LocalNoiseSigmaFeature());
		featurelist.add(new MeanValueFeature());
		featurelist.add(new SkewnessFeature());
		featurelist.add(new StandardDeviationFeature());
		featurelist.add(new EccentricityFeature());
		featurelist.add(new OrientationFeature());
		featurelist.add(new HuFeatures(7));
		featurelist.add(new RelPositionFeature());

		featurelist.add(new GLCMFeatures());

		featurelist.add(new MeanValueGlobalFeature());
		featurelist.add(new StandardDeviationGlobalFeature());
		featurelist.add(new DefocusFeatures());
		
		featurelist.add(new SymmetryFeature());
		featurelist.add(new EdgeToCenterRatioFeature());
		
		featurelist.add(new RValueFeature());
		featurelist.add(new UniformityFeature());

		DirectoryChooser dirChoose = new DirectoryChooser("Select folder for export training data");
		String exportPath = dirChoose.getDirectory();
		if (exportPath == null)
			return;
		IJ.log("Export: " + exportPath);

		// For label "unknown", 5 slices, box size 150, 10 bad boxes and tolerance 0 this gives
		// boxes_unknown_5images_w150_b10_r0.
		String filename = "boxes_" + label + "_" + imp.getNSlices() + "images" + "_w" + boxSize + "_b" + numberBadBoxes + "_r" + tolerance;
		
		exportFeaturesOfBoxesAsRData(exportPath, filename, goodBoxes, badBoxes, featurelist, imp);

	}

	/**
	 * Concatenates good then bad boxes and labels them positionally: 1 for the first
	 * goodboxes.size() entries, 0 for the rest, so 3 good and 2 bad give {1,1,1,0,0}.
	 */
	private void exportFeaturesOfBoxesAsRData(String path, String filename, ArrayList<Roi> goodboxes,
			ArrayList<Roi> badboxes, ArrayList<IBoxFeature> featurelist, ImagePlus imp) {

		ArrayList<Roi> boxes = new ArrayList<>();
		boxes.addAll(goodboxes);
		boxes.addAll(badboxes);

		int[] labels = new int[goodboxes.size() + badboxes.size()];

		for (int iLabel = 0; iLabel < labels.length; iLabel++) {
			int label = 1;

			if (iLabel >= goodboxes.size())
				label = 0;

			labels[iLabel] = label;
		}

		exportFeaturesOfBoxesAsRData(path, filename, boxes, featurelist, imp, labels);
	}

	/**
	 * Features are computed one at a time over all boxes, and each result component becomes an R
	 * variable of length boxes.size(), which data.frame then combines row-aligned with LABELS.
	 */
	private void exportFeaturesOfBoxesAsRData(String path, String filename, ArrayList<Roi> boxes,
			ArrayList<IBoxFeature> featurelist, ImagePlus imp, int[] labels) {
		RenjinScriptEngineFactory factory = new RenjinScriptEngineFactory();
		RenjinScriptEngine scriptEngine = factory.getScriptEngine();

		// The integral images are cached by slice number alone; drop those of an earlier image.
		IntegralImageProvider.resetMaps();
		// ips[i] holds stack slice i + 1, matching the 1-based Roi positions used below.
		ImageProcessor[] ips = new ImageProcessor[imp.getStack().getSize()];

		for (int i = 0; i < ips.length; i++) {
			ips[i] = imp.getStack().getProcessor(i + 1);
		}

		ArrayList<String> varNames = new ArrayList<>();

		// LABELS is always the first variable, so the name list is never empty when joined later.
		scriptEngine.put("LABELS", labels);
		varNames.add("LABELS");

		for (int iFeature = 0; iFeature < featurelist.size(); iFeature++) {

			// Logged before each feature runs, so with the 18 features above it goes 0, 1/18, … up
			// to 17/18.
			IJ.log("Exportprogress: " + iFeature * 1.0 / featurelist.size());
			IBoxFeature feature = featurelist.get(iFeature);

			// One row per result component and one column per box, so each row can be handed to R
			// directly as a vector.
			double[][] columns = new double[feature.getResultSize()][boxes.size()];

			for (int iBox = 0; iBox < boxes.size(); iBox++) {

				Roi box = boxes.get(iBox);

				// Roi positions are 1-based; 0 (no slice set) stands for the current slice. A single
				// image forces index 0.
				int pos = (box.getPosition() == 0 ? imp.getCurrentSlice() : box.getPosition())-1;
				
				if (imp.getImageStackSize() == 1)
					pos = 0;

				double[] result = feature.calculate(box, ips[pos]);

				for (int iResult = 0; iResult < result.length; iResult++) {
					columns[iResult][iBox] = result[iResult];
				}
			}

			for (int iResult = 0; iResult < feature.getResultSize(); iResult++) {
				// Names follow shortName_index, for example Eccentricity_0 or ECRATIO_0.
				String varName = feature.getShortName() + "_" + iResult;

				scriptEngine.put(varName, columns[iResult]);
				varNames.add(varName);
			}

		}

		// Joins the names with commas, LABELS first, to form the data.frame argument list.
		String varNameString = "";
		Iterator<String> varit = varNames.iterator();
		String varname = varit.next();
		varNameString += varname;
		while (varit.hasNext()) {
			varname = varit.next();
			varNameString += "," + varname;
		}

		try {
			String file = path + filename + ".RData";
			// Escape the path for use inside an R string literal
			file = file.replace("\\", "\\\\").replace("\"", "\\\"");

			// data.frame requires all vectors to share one length; each holds one entry per box.
			scriptEngine.eval("data<-data.frame(" + varNameString + ")");
			
			scriptEngine.eval("save(data,file=\"" + file + "\")");

		} catch (ScriptException e) {
			// A failed export is printed and reported in a dialog, and nothing is rethrown.
			e.printStackTrace();
			IJ.error("BoxLabler", "Export failed: " + e.getMessage());
		}
	}

	/**
	 * Returns true when any point of the current pointSelection lies strictly closer than
	 * tolerance to (x, y); point (100,100) and center (103,104) are 5 apart, so tolerance 5 gives
	 * false and 6 gives true.
	 */
	private boolean isInsideTolerance(int x, int y) {

		for (int pointindex = 0; pointindex < pointSelection.npoints; pointindex++) {
			double distance = Math
					.sqrt(Math.pow(pointSelection.xpoints[pointindex] - x, 2) + Math.pow(pointSelection.ypoints[pointindex] - y, 2));
			if (distance < tolerance)
				return true;
		}

		return false;
	}

}
