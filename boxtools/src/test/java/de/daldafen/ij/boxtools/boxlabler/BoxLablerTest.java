/*
 * Runs BoxLabler_ end to end on small synthetic stacks, then checks the overlay it leaves and the
 * RData file it writes, reading that file back with a fresh Renjin engine. The plug-in reads its
 * parameters from macro option strings. In the first test these are set on a named worker thread;
 * in the second they are passed to JobRunner.run together with the image. The cancel test has
 * JobRunner press Cancel in the GenericDialog instead. The expected file names are built from the
 * label and from the set, number and good values.
 */
package de.daldafen.ij.boxtools.boxlabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;
import de.daldafen.ij.boxtools.picking.JobRunner;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;

public class BoxLablerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Bright blobs on noise, one point per slice (one near the right border): BoxLabler_ draws
	 * the boxes and saves an RData data frame whose good boxes are brighter than the bad ones.
	 */
	@Test
	public void labelsPointsAndSavesFeaturesAsRData() throws Throwable {
		// Blob centres, one per slice. At x = 150 a 40 px box reaches past the 160 px width, so
		// the border case is covered.
		int[][] points = { { 50, 60 }, { 100, 90 }, { 150, 80 } };
		Random random = new Random(3);
		ImageStack stack = new ImageStack(160, 160);
		Overlay overlay = new Overlay();
		for (int s = 0; s < points.length; s++) {
			ByteProcessor bp = new ByteProcessor(160, 160);
			for (int y = 0; y < 160; y++) {
				for (int x = 0; x < 160; x++) {
					double d2 = Math.pow(x - points[s][0], 2) + Math.pow(y - points[s][1], 2);
					// Background of 50 with Gaussian noise of sigma 10, plus a blob of height 150;
					// exp(-d2/128) falls to about 0.37 at 11 px from the centre.
					bp.set(x, y, (int) (50 + 10 * random.nextGaussian() + 150 * Math.exp(-d2 / 128)));
				}
			}
			stack.addSlice(bp);
			PointRoi point = new PointRoi(points[s][0], points[s][1]);
			// Position s + 1 binds each point to its own slice, since ImageJ counts slices from 1.
			point.setPosition(s + 1);
			overlay.add(point);
		}
		final ImagePlus imp = new ImagePlus("points", stack);
		imp.setOverlay(overlay);
		// Tables of an earlier image with the same slice numbers must not be reused.
		for (int s = 1; s <= 3; s++) {
			// Fills the provider's cache for slices 1 to 3 with tables of an all-zero image. The
			// bright-minus-dark checks below only pass if the labeller rebuilds these tables for
			// imp.
			new IntegralImageProvider().getIntegralImage(new ByteProcessor(160, 160), s);
		}

		final String dir = temp.getRoot().getPath() + File.separator;
		// Keeps any Throwable from the worker thread so it can be rethrown after join; otherwise
		// an error would only end the thread and the test would still pass.
		final Throwable[] failure = new Throwable[1];
		// ImageJ treats threads whose name starts with Run$_ as macro threads, so the dialogs take
		// their values from the options set on this thread instead of waiting for input.
		Thread thread = new Thread("Run$_BoxLablerTest") {
			@Override
			public void run() {
				try {
					WindowManager.setTempCurrentImage(imp);
					Macro.setOptions(Thread.currentThread(),
							"set=40 number=5 good=30 seed=12 label=test select=[" + dir + "]");
					new BoxLabler_().run("");
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		thread.start();
		thread.join();
		if (failure[0] != null) {
			throw failure[0];
		}

		Overlay boxes = imp.getOverlay();
		// Three good boxes and fifteen bad ones; the colour loop below expects the good ones
		// first, in green, then the bad ones in red.
		assertEquals(3 + 3 * 5, boxes.size());
		for (int i = 0; i < boxes.size(); i++) {
			assertEquals(i < 3 ? Color.GREEN : Color.RED, boxes.get(i).getStrokeColor());
		}
		// Label test, three images, and the set, number and good values 40, 5 and 30.
		File file = new File(dir, "boxes_test_3images_w40_b5_r30.RData");
		assertTrue(file.exists());

		RenjinScriptEngine r = new RenjinScriptEngineFactory().getScriptEngine();
		r.eval("load('" + file.getPath() + "')");
		// One row per box: 3 good plus 15 bad.
		assertEquals(18, r.eval("nrow(data)").asReal(), 0);
		assertEquals(1 + 30, r.eval("ncol(data)").asReal(), 0);
		// Summing LABELS counts the rows labelled 1, which must be exactly the three good boxes.
		assertEquals(3, r.eval("sum(data$LABELS)").asReal(), 0);
		// No NaN or infinite value in any column, including for the box that crosses the right
		// border.
		assertEquals(0, r.eval("sum(!is.finite(as.matrix(data)))").asReal(), 0);
		// The blob adds up to 150 over the background of 50, so the good boxes' MEAN_0 must exceed
		// the bad boxes' by more than 30.
		assertTrue(r.eval("mean(data$MEAN_0[data$LABELS == 1]) - mean(data$MEAN_0[data$LABELS == 0])").asReal() > 30);
		// Apart from the per-image columns (gMEAN, gSD, DEFOCUS) every column tells good from bad.
		assertEquals(30 - 3, r.eval("sum(sapply(data[-1], function(v) mean(v[data$LABELS == 1]) != mean(v[data$LABELS == 0])))").asReal(), 0);
	}

	/**
	 * A point added without a slice (position 0, as the macro Overlay.addSelection adds it) is
	 * labelled on the current slice.
	 */
	@Test
	public void pointWithoutSliceIsLabelledOnTheCurrentSlice() throws Throwable {
		ImageStack stack = new ImageStack(160, 160);
		for (int grey = 10; grey <= 50; grey += 40) {
			ByteProcessor bp = new ByteProcessor(160, 160);
			bp.add(grey);
			stack.addSlice(bp);
		}
		ImagePlus imp = new ImagePlus("points", stack);
		// Without setPosition the point keeps position 0; slice 2, with grey value 50, is made
		// current.
		imp.setOverlay(new Overlay(new PointRoi(80, 80)));
		imp.setSlice(2);
		String dir = temp.getRoot().getPath() + File.separator;
		JobRunner.run("set=40 number=2 good=0 seed=12 label=test select=[" + dir + "]", imp, labeller());

		RenjinScriptEngine r = new RenjinScriptEngineFactory().getScriptEngine();
		r.eval("load('" + new File(dir, "boxes_test_2images_w40_b2_r0.RData").getPath() + "')");
		assertEquals(3, r.eval("nrow(data)").asReal(), 0);
		// Every inside pixel of slice 2 is 50, so a sum of 3 * 50 shows that all three boxes, bad
		// ones included, were measured on slice 2 and none on slice 1, where the grey value is 10.
		assertEquals(3 * 50, r.eval("sum(data$MEAN_0)").asReal(), 0);
	}

	/**
	 * Cancel in the parameter dialog stops the plug-in: the overlay stays as it was.
	 */
	@Test
	public void cancelKeepsTheOverlay() throws Throwable {
		ImagePlus imp = new ImagePlus("points", new ByteProcessor(160, 160));
		Overlay overlay = new Overlay(new PointRoi(80, 80));
		imp.setOverlay(overlay);
		// Registered before JobRunner.run, which opens the parameter dialog.
		JobRunner.press(GenericDialog.class, "Cancel");
		JobRunner.run(null, imp, labeller());
		// assertSame checks for the very same Overlay object, so even a replacement with equal
		// content would fail.
		assertSame(overlay, imp.getOverlay());
	}

	/**
	 * Job shared by the JobRunner tests: runs BoxLabler_ with an empty argument.
	 */
	private static Runnable labeller() {
		return new Runnable() {
			@Override
			public void run() {
				new BoxLabler_().run("");
			}
		};
	}
}
