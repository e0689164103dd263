/*
 * Builds a training stack from micrographs chosen by defocus. It reads defocus values and image
 * names from a partres file, shows a histogram of the values, and splits them into the requested
 * number of classes with k-means++. From each class it draws images at random, loads each from the
 * image directory as a slice labelled with its name, and shows the stack. The names and imagePath
 * fields are set in run and read by randomSelection.
 */
package de.daldafen.ij.boxtools.importexport;

import de.daldafen.ij.boxtools.boxtrainer.DefocusFileReaderCTER;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

public class BoxImporter_ implements PlugIn {

	String[] names;
	String imagePath;

	@Override
	public void run(String arg) {

		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}

		GenericDialogPlus gdp = new GenericDialogPlus("CREST V" + version + " - Box Importer");
		gdp.addDirectoryField("Image path", "");
		gdp.addFileField("Partres.txt Path", "");
		gdp.addNumericField("Number of defocus values", 4, 0);
		gdp.addNumericField("Images per defocus to import", 5, 0);

		gdp.showDialog();
		if (gdp.wasCanceled()) {
			return;
		}

		imagePath = gdp.getNextString();
		String partresPath = gdp.getNextString();
		int numberOfDefocusClasses = (int) gdp.getNextNumber();
		int numberOfImages = (int) gdp.getNextNumber();

		DefocusFileReaderCTER ctfImp = new DefocusFileReaderCTER();
		double[] values = ctfImp.getDefocusValues(partresPath);

		// A one-row float image holds the values so the Histogram command can plot them over their
		// exact minimum-to-maximum range.
		FloatProcessor fip = new FloatProcessor(values.length, 1, values);
		List valueList = Arrays.asList(ArrayUtils.toObject(values));

		IJ.run(new ImagePlus("Defocus", fip), "Histogram", "bins=256 use x_min=" + Collections.min(valueList)
				+ " x_max=" + Collections.max(valueList) + " y_max=Auto");

		names = ctfImp.getImageNames(partresPath);

		KMeansPlusPlusClusterer<ClusterableDouble> kmeans = new KMeansPlusPlusClusterer(numberOfDefocusClasses);
		ArrayList<ClusterableDouble> clusterInput = new ArrayList<ClusterableDouble>();

		for (int i = 0; i < values.length; i++) {
			// Each value keeps its position i, which is how cluster members are mapped back to
			// names and values.
			clusterInput.add(new ClusterableDouble(values[i], i));
		}

		List<CentroidCluster<ClusterableDouble>> clusterResults = kmeans.cluster(clusterInput);

		int[] selection;
		ImageStack is = null;
		ImagePlus imp;
		for (int k = 0; k < clusterResults.size(); k++) {
			selection = randomSelection(clusterResults.get(k).getPoints(), numberOfImages);

			IJ.log("Random image selection cluster " + (k + 1) + " Mean:" + clusterResults.get(k).getCenter().getPoint()[0]);
			for (int i = 0; i < selection.length; i++) {
				IJ.log("Import:" + names[selection[i]] + " Defocus: " + values[selection[i]]);
				imp = new ImagePlus(imagePath + "/" + names[selection[i]]);

				// The first loaded image fixes the stack's width and height.
				if (is == null)
					is = new ImageStack(imp.getWidth(), imp.getHeight());

				is.addSlice(names[selection[i]], imp.getProcessor());
			}

		}

		// Reached when no cluster yielded an existing image.
		if (is == null) {
			IJ.showMessage("No image imported.");
			return;
		}
		imp = new ImagePlus("TrainingData", is);
		imp.show();

	}

	/**
	 * Draws n distinct points at random, rejecting repeats and points whose image is missing under
	 * imagePath. Returns indices into names and values, so run must set both first. Returns fewer
	 * when fewer points in the list have an existing file.
	 */
	public int[] randomSelection(List<ClusterableDouble> points, int n) {
		Random random = new Random();

		int[] selection = new int[n];
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < selection.length; i++) {
			// Every point was tried: the cluster has no more images.
			if (set.size() == points.size())
				return Arrays.copyOf(selection, i);
			int iPoint = random.nextInt(points.size());

			File f = new File(imagePath + "/" + names[points.get(iPoint).getIndex()]);

			// A point whose file is missing also stays in the set, so it is never drawn again, and
			// i-- retries the same slot. With three points, two of them on disk, and n = 5, the
			// loop ends once all three were tried and returns two indices.
			if (!set.add(iPoint) || !f.exists()) {
				i--;
			} else {
				ClusterableDouble p = points.get(iPoint);
				selection[i] = p.getIndex();

			}

		}
		return selection;
	}

}
