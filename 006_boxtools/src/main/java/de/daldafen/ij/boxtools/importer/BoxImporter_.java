/*
 * Builds a training stack from a sample of micrographs spread over the defocus range. After the
 * dialog, defocus values and image names are read from the CTER partres file, and the values are
 * grouped by k-means++ into the requested number of clusters. randomSelection then draws up to the
 * requested count of existing images from each cluster. The chosen files are opened from the image
 * directory and added as labelled slices to one stack shown as "TrainingData". The fields
 * imagePath and names are set in run and read by randomSelection, so run must set them first.
 */
package de.daldafen.ij.boxtools.importer;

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
	String imagePath;
	String[] names;
	@Override
	public void run(String arg) {
		
		GenericDialogPlus gdp = new GenericDialogPlus("CREST - Box Importer");
		gdp.addDirectoryField("Image path", "");
		gdp.addFileField("Partres.txt Path", "");
		gdp.addNumericField("Number of defocus values", 4, 0);
		gdp.addNumericField("Images per defocus to import", 5, 0);
		gdp.showDialog();
		
		if(gdp.wasCanceled()){
			return;
		}
		
		imagePath = gdp.getNextString();
		String partresPath = gdp.getNextString();
		int numberOfDefocusClasses = (int) gdp.getNextNumber();
		int numberOfImages = (int) gdp.getNextNumber();
		
		
		DefocusFileReaderCTER ctfImp = new DefocusFileReaderCTER();
		double[] values = ctfImp.getDefocusValues(partresPath);
		names = ctfImp.getImageNames(partresPath);
		KMeansPlusPlusClusterer<ClusterableDouble> kmeans = new KMeansPlusPlusClusterer<ClusterableDouble>(
				numberOfDefocusClasses);
		ArrayList<ClusterableDouble> clusterInput = new ArrayList<ClusterableDouble>();
		for (int i = 0; i < values.length; i++) {
			// Each point keeps its position i, so cluster members map back to values[i] and
			// names[i]; the two arrays are treated as parallel.
			clusterInput.add(new ClusterableDouble(values[i], i));
		}

		List<CentroidCluster<ClusterableDouble>> clusterResults = kmeans
				.cluster(clusterInput);
		ImageStack is = null;
		for (int k = 0; k < clusterResults.size(); k++) {
			int[] selection = randomSelection(clusterResults.get(k)
					.getPoints(), numberOfImages);
			IJ.log("Random image selection cluster "
					+ (k + 1)
					+ " Mean:"
					+ clusterResults.get(k).getCenter()
							.getPoint()[0]);
			for (int i = 0; i < selection.length; i++) {
				IJ.log("Import:" + names[selection[i]] + " Defocus: " + values[selection[i]]);
				ImagePlus imp = new ImagePlus(imagePath + "/" + names[selection[i]]);
				// The stack takes its size from the first imported image; ImageStack.addSlice
				// rejects later slices whose dimensions differ.
				if (is == null) {
					is = new ImageStack(imp.getWidth(),
							imp.getHeight());
				}
				is.addSlice(names[selection[i]],
						imp.getProcessor());
			}
		}

		if (is == null) {
			IJ.showMessage("No image imported.");
			return;
		}
		ImagePlus imp = new ImagePlus("TrainingData", is);
		imp.show();

	}
	
	/**
	 * Returns indices into names and values, not into points; for a cluster of 3 points and n = 5
	 * with all files present, the result has length 3.
	 */
	public int[] randomSelection(List<ClusterableDouble> points, int n) {
		Random random = new Random();
		int[] selection = new int[n];
		HashSet<Integer> set = new HashSet<Integer>();
	
		// Loops until n distinct existing files are found, or returns fewer once every point of
		// the cluster was tried.
		for (int i = 0; i < selection.length; i++) {
			if (set.size() == points.size()) {
				return Arrays.copyOf(selection, i);
			}
			int iPoint = random.nextInt(points.size());
			File f = new File(imagePath + "/" +names[points.get(iPoint).getIndex()]);
			if (set.add(iPoint) && f.exists()) {
				ClusterableDouble p = points.get(iPoint);
				selection[i] = p.getIndex();
			} else {
				// A repeated pick or a missing file reuses slot i; the index stays in set either
				// way, so it is never drawn again.
				i--;
			}

		}
		return selection;
	}



}
