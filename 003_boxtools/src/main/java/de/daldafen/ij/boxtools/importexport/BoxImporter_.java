/*
 * Builds a training stack by sorting images into defocus groups and drawing a few random images
 * from each group. The defocus values and image names come from one file as parallel arrays.
 * k-means++ clusters the one-dimensional values into the requested number of groups.
 * randomSelection then picks indices of images whose files exist, and those images are added as
 * labelled slices to one stack, which is shown. The fields names and imagePath are set in run
 * before randomSelection reads them, so that method depends on run having set them first.
 */
package de.daldafen.ij.boxtools.importexport;

import de.daldafen.ij.boxtools.boxtrainer.DefocusFileReaderCTER;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;

public class BoxImporter_ implements PlugIn {

	/**
	 * Image file names, indexed in step with the defocus values so that one index finds both the
	 * name and its value.
	 */
	String[] names;
	String imagePath;

	@Override
	public void run(String arg) {

		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null)
			version = "";
		GenericDialogPlus gdp = new GenericDialogPlus("CREST V" + version + " - Box Importer");
		gdp.addDirectoryField("Image path", "");
		gdp.addFileField("Partres.txt Path", "");
		gdp.addNumericField("Number of defocus values", 4, 0);
		gdp.addNumericField("Images per defocus to import", 5, 0);
		gdp.showDialog();

		if (gdp.wasCanceled())
			return;

		imagePath = gdp.getNextString();
		String partresPath = gdp.getNextString();
		int numberOfDefocusClasses = (int) gdp.getNextNumber();
		int numberOfImages = (int) gdp.getNextNumber();

		DefocusFileReaderCTER ctfImp = new DefocusFileReaderCTER();
		double[] values = ctfImp.getDefocusValues(partresPath);
		names = ctfImp.getImageNames(partresPath);

		// Each point carries its value and its array index, so cluster members can be mapped back
		// to names and values after clustering.
		KMeansPlusPlusClusterer<ClusterableDouble> kmeans = new KMeansPlusPlusClusterer<ClusterableDouble>(numberOfDefocusClasses);
		ArrayList<ClusterableDouble> clusterInput = new ArrayList<ClusterableDouble>();

		for (int i = 0; i < values.length; i++)
			clusterInput.add(new ClusterableDouble(values[i], i));
		List<CentroidCluster<ClusterableDouble>> clusterResults = kmeans.cluster(clusterInput);

		ImageStack is = null;

		// Each cluster adds up to numberOfImages slices; with 4 clusters and 5 images each, the
		// stack holds at most 20 slices.
		for (int k = 0; k < clusterResults.size(); k++) {

			int[] selection = randomSelection(clusterResults.get(k).getPoints(), numberOfImages);

			IJ.log("Random image selection cluster " + (k + 1) + " Mean:" + clusterResults.get(k).getCenter().getPoint()[0]);

			for (int i = 0; i < selection.length; i++) {

				IJ.log("Import:" + names[selection[i]] + " Defocus: " + values[selection[i]]);
				ImagePlus imp = new ImagePlus(imagePath + "/" + names[selection[i]]);
				// The stack takes its width and height from the first image loaded, so later
				// images are expected to have the same size.
				if (is == null)
					is = new ImageStack(imp.getWidth(), imp.getHeight());
				is.addSlice(names[selection[i]], imp.getProcessor());
			}

		}

		// The stack is still null only when no cluster gave a single existing file.
		if (is == null) {
			IJ.showMessage("No image imported.");
			return;
		}
		ImagePlus imp = new ImagePlus("TrainingData", is);
		imp.show();

	}

	/**
	 * Draws n distinct points from the cluster at random and returns their indices into names and
	 * values, not their positions in points. A draw is repeated when the point was already tried
	 * or its image file does not exist. Returns fewer when the cluster has fewer than n points with
	 * existing files.
	 */
	public int[] randomSelection(List<ClusterableDouble> points, int n) {
		Random random = new Random();
		int[] selection = new int[n];

		HashSet<Integer> set = new HashSet<Integer>();

		for (int i = 0; i < selection.length; i++) {
			// Stops once every point has been tried; with 3 points, all files present and n = 5,
			// the loop returns the first 3 entries.
			if (set.size() == points.size())
				return Arrays.copyOf(selection, i);
			int iPoint = random.nextInt(points.size());
			File f = new File(imagePath + "/" + names[points.get(iPoint).getIndex()]);
			// A point is marked as tried even when its file is missing, so it is never drawn
			// again; i-- repeats the draw for this slot.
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
