/*
 * Runs BoxExporter_ the way a macro would, through JobRunner with options, on a shown two-slice
 * stack whose overlay holds 20 × 20 boxes. It then reads the box files written into a temporary
 * folder: one per slice named after the slice label, or the title and slice number when there is
 * none. Coordinates scale by the inverse resize factor, with y measured from the bottom of the
 * original image. A slice without boxes stops the export with a message.
 */
package de.daldafen.ij.boxtools.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daldafen.ij.boxtools.picking.JobRunner;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoxExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ImagePlus imp;

	@After
	public void close() {
		if (imp != null) {
			imp.changes = false;
			imp.close();
		}
	}

	/** A shown 100 x 100 stack, slices "mic1.tif" and "mic2.tif", with the boxes (x, y, slice). */
	private void show(String title, int[]... boxes) {
		ImageStack stack = new ImageStack(100, 100);
		stack.addSlice("mic1.tif", new ByteProcessor(100, 100));
		stack.addSlice("mic2.tif", new ByteProcessor(100, 100));
		imp = new ImagePlus(title, stack);
		// With no boxes the image gets no overlay at all.
		if (boxes.length > 0) {
			Overlay ov = new Overlay();
			for (int[] b : boxes) {
				Roi r = new Roi(b[0], b[1], 20, 20);
				r.setPosition(b[2]);
				ov.add(r);
			}
			imp.setOverlay(ov);
		}
		// Shown so that image=title can find the image by its window title.
		imp.show();
	}

	private String export(String title) throws Throwable {
		// resize=0.5 scales by 2 and sets the original height to 200; the brackets keep a folder
		// path with spaces whole. JobRunner returns text that the tests search for the exporter's
		// message.
		return JobRunner.run("image=" + title + " resize=0.5 export=[" + tmp.getRoot() + "]", null, new Runnable() {
			@Override
			public void run() {
				new BoxExporter_().run("");
			}
		});
	}

	@Test
	public void writesOneBoxFilePerSliceScaledWithYFromTheBottom() throws Throwable {
		show("boxes", new int[] { 40, 30, 1 }, new int[] { 10, 60, 1 }, new int[] { 50, 50, 2 });
		export("boxes");

		// centre (50, 40), box 20, scale 1/0.5 = 2, original height 200: x = (50 - 10) * 2,
		// y = 200 - (40 + 10) * 2
		assertEquals(Arrays.asList("80\t100\t40\t40", "20\t40\t40\t40"), lines(new File(tmp.getRoot(), "mic1.box")));
		// Box (50, 50) has centre (60, 60): x = (60 - 10) · 2 = 100 and y = 200 - (60 + 10) · 2 =
		// 60.
		assertEquals(Arrays.asList("100\t60\t40\t40"), lines(new File(tmp.getRoot(), "mic2.box")));
	}

	@Test
	public void sliceWithoutBoxesStopsTheExportWithTheMessage() throws Throwable {
		show("half", new int[] { 40, 30, 1 });
		// slice 2 has no box: the export stops there, after slice 1 is written
		assertTrue(export("half").contains("Image does not contain boxes."));
		assertEquals(Arrays.asList("80\t100\t40\t40"), lines(new File(tmp.getRoot(), "mic1.box")));
		// Only mic1.box exists, so the empty slice 2 wrote no file.
		assertEquals(1, tmp.getRoot().listFiles().length);
		close();

		show("none");
		assertTrue(export("none").contains("Image does not contain boxes."));
		// Still one file, the earlier mic1.box: an image with no boxes writes nothing.
		assertEquals(1, tmp.getRoot().listFiles().length);
	}

	@Test
	public void unlabeledSlicesAreNamedAfterTheTitleAndSliceNumber() throws Throwable {
		show("plain", new int[] { 40, 30, 1 }, new int[] { 50, 50, 2 });
		// Without labels the names become title_slice, here plain_1 and plain_2.
		imp.getStack().setSliceLabel(null, 1);
		imp.getStack().setSliceLabel(null, 2);
		export("plain");
		assertEquals(Arrays.asList("80\t100\t40\t40"), lines(new File(tmp.getRoot(), "plain_1.box")));
		assertEquals(Arrays.asList("100\t60\t40\t40"), lines(new File(tmp.getRoot(), "plain_2.box")));
	}

	@Test
	public void scalesXByTheWidthFactorAndYByTheHeightFactor() throws Exception {
		File f = new File(tmp.getRoot(), "b.box");
		// centre (50, 40), box 20, factors 2 (width) and 4 (height), original height 400:
		// x = (50 - 10) * 2, y = 400 - (40 + 10) * 4, w = 20 * 2, h = 20 * 4
		new BoxExporter_().writeBoxFileInEBox1Format(new ArrayList<Roi>(Arrays.asList(new Roi(40, 30, 20, 20))),
				f.getPath(), 20, 2.0, 4.0, 400.0);
		assertEquals(Arrays.asList("80\t200\t40\t80"), lines(f));
	}

	/** The lines of a box file without the empty columns after x, y, w, h. */
	public static List<String> lines(File f) throws Exception {
		List<String> lines = Files.readAllLines(f.toPath());
		for (int i = 0; i < lines.size(); i++) {
			// Strips the trailing tabs left by empty columns, so lines compare as x, y, w, h.
			lines.set(i, lines.get(i).replaceAll("\t+$", ""));
		}
		return lines;
	}
}
