/*
 * Runs the importer through JobRunner's macro options and checks that it splits micrographs into
 * defocus clusters read from a partres file, logs a mean per cluster, shows a defocus histogram
 * and stacks distinct images from each cluster. A second test calls randomSelection directly on a
 * cluster that has fewer readable images than requested.
 */
package de.daldafen.ij.boxtools.importexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.daldafen.ij.boxtools.picking.JobRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoxImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsTheRequestedNumberOfImagesPerDefocusCluster() throws Throwable {
		// Two groups, one near 1.1 and one near 3.1, are interleaved so that even indices are low
		// and odd indices are high; the split at 2 further down relies on this.
		double[] defocus = { 1.0, 3.1, 1.1, 3.0, 1.2, 3.2 };
		ArrayList<String> partres = new ArrayList<String>();
		for (int i = 0; i < defocus.length; i++) {
			IJ.saveAsTiff(new ImagePlus("m" + i, new ByteProcessor(40, 30)), tmp.getRoot() + "/m" + i + ".tif");
			// The listed paths point to a folder other than tmp, which is where the images were
			// saved.
			partres.add(defocus[i] + "  2.7  300  1.1  /elsewhere/m" + i + ".tif");
		}
		File partresFile = tmp.newFile("partres.txt");
		Files.write(partresFile.toPath(), partres);

		String log = JobRunner.run("image=[" + tmp.getRoot() + "] partres.txt=[" + partresFile + "] number=2 images=2",
				null, new Runnable() {
					@Override
					public void run() {
						new BoxImporter_().run("");
					}
				});

		assertTrue(log.contains("cluster 1 Mean:") && log.contains("cluster 2 Mean:"));
		ImagePlus histogram = WindowManager.getImage("Histogram of Defocus");
		assertNotNull(histogram);
		ImagePlus data = WindowManager.getImage("TrainingData");
		// Two clusters with two images each give four slices.
		assertEquals(4, data.getStackSize());
		HashSet<String> low = new HashSet<String>();
		HashSet<String> high = new HashSet<String>();
		for (int i = 1; i <= 4; i++) {
			String label = data.getStack().getSliceLabel(i);
			// The digit after "m" is the micrograph index; reading one character works because the
			// indices only run from 0 to 5.
			int m = label.charAt(1) - '0';
			assertEquals("m" + m + ".tif", label);
			(defocus[m] < 2 ? low : high).add(label);
		}
		// two different images of each cluster
		assertEquals(2, low.size());
		assertEquals(2, high.size());
		data.close();
		histogram.close();
	}

	@Test(timeout = 30000)
	public void takesWhatAClusterHoldsWhenItHasFewerImagesThanRequested() {
		IJ.saveAsTiff(new ImagePlus("m0", new ByteProcessor(4, 4)), tmp.getRoot() + "/m0.tif");
		BoxImporter_ importer = new BoxImporter_();
		importer.imagePath = tmp.getRoot().getPath();
		// Only m0.tif exists in the folder, so with three images requested the expected result is
		// just index 0.
		importer.names = new String[] { "m0.tif", "missing.tif" };
		// two points, one without its image file, and three images asked for
		assertArrayEquals(new int[] { 0 }, importer.randomSelection(
				Arrays.asList(new ClusterableDouble(1.0, 0), new ClusterableDouble(1.1, 1)), 3));
	}
}
