/*
 * Trains the classifier and applies it without the window. setUp builds a two-slice stack of
 * Gaussian blobs and hands it with its overlay to the BoxTrainerGUI singleton, where BoxTrainer_
 * finds its training boxes. Each test starts from a fresh BoxTrainer_ singleton. The tests cover
 * training and its confusion matrix, saving the model through macro options, probability maps for
 * the whole stack and a single slice, picking parameters saved beside the model, automatic feature
 * selection, and the errors raised by bad input.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.daldafen.ij.boxtools.boxclassifier.ProbabilityMapCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.FeatureManager;
import de.daldafen.ij.boxtools.picking.StochasticHillClimpingParameterReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.script.ScriptException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoxTrainer_Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final ArrayList<String> FEATURES = new ArrayList<String>(
			Arrays.asList("MEAN", "SD", "gMEAN", "gSD", "Eccentricity", "Orientation", "ECRATIO"));
	/** Blob centres of slice 1 and slice 2; each slice is empty where the other has its blobs. */
	static final int[][][] BLOBS = { { { 25, 25 }, { 95, 25 }, { 60, 60 } }, { { 25, 95 }, { 95, 95 }, { 60, 95 } } };

	ImagePlus imp;

	@Before
	public void setUp() {
		// A fresh singleton keeps one test's training state out of the next.
		BoxTrainer_.resetInstance();
		ImageStack stack = new ImageStack(120, 120);
		Random random = new Random(1);
		for (int s = 0; s < 2; s++) {
			ByteProcessor ip = new ByteProcessor(120, 120);
			for (int y = 0; y < 120; y++) {
				for (int x = 0; x < 120; x++) {
					// Noise of 40..49 plus 180·exp(-r²/32) per blob, clipped at 255; at 8 pixels
					// from a centre, r² = 64 adds about 180·e⁻² ≈ 24.
					double v = 40 + random.nextInt(10);
					for (int[] b : BLOBS[s]) {
						v += 180 * Math.exp(-((x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1])) / 32.0);
					}
					ip.set(x, y, (int) Math.min(255, v));
				}
			}
			stack.addSlice(s == 0 ? "a" : "b", ip);
		}
		imp = new ImagePlus("blobs", stack);
		Overlay ov = new Overlay();
		// Boxes in exactly these colours count as training boxes; any other colour is ignored.
		Color particle = BoxTrainerGUI.getInstance().getParticleColor();
		Color background = BoxTrainerGUI.getInstance().getBackgroundColor();
		for (int s = 0; s < 2; s++) {
			for (int[] b : BLOBS[s]) {
				ov.add(box(b[0], b[1], s + 1, particle));
				// the other slice is empty here
				ov.add(box(b[0], b[1], 2 - s, background));
			}
		}
		// Two more background boxes on empty spots, giving 6 particle and 8 background boxes.
		ov.add(box(95, 60, 1, background));
		ov.add(box(25, 60, 2, background));
		// another colour is no training box
		ov.add(box(60, 60, 1, Color.YELLOW));
		imp.setOverlay(ov);
		BoxTrainerGUI.getInstance().setImage(imp);
	}

	static Roi box(int cx, int cy, int slice, Color c) {
		Roi r = new Roi(cx - 10, cy - 10, 20, 20);
		r.setPosition(slice);
		r.setStrokeColor(c);
		return r;
	}

	/**
	 * "Train & save classifier": train, save with the dialog answered, map of the stack, picking
	 * parameters saved next to the model.
	 */
	@Test
	public void trainSaveMapAndOptimize() throws Exception {
		BoxTrainer_ trainer = BoxTrainer_.getInstance();
		trainer.train(FEATURES, trainer.getBoxes(imp), imp, 3, 2);

		double oob = trainer.getOOBError();
		assertTrue(oob >= 0 && oob <= 1);
		double[][] conf = trainer.getConfusionMatrix();
		// 6 particle and 8 background boxes, 3 rows each
		assertEquals(18, conf[0][0] + conf[0][1], 0);
		assertEquals(24, conf[1][0] + conf[1][1], 0);
		assertTrue(conf[0][1] > conf[0][0] && conf[1][0] > conf[1][1]);
		// Column 2 of the first row equals its column-0 share of the 18 rows.
		assertEquals(conf[0][0] / 18, conf[0][2], 1e-9);

		String model = new File(tmp.getRoot(), "model.RData").getPath();
		String name = Thread.currentThread().getName();
		// The Run$_ name and the macro options let saveModel's dialog read path= without showing;
		// the finally block restores both so the JUnit thread is left as it was.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(Thread.currentThread(), "path=" + model);
		try {
			assertEquals(model, trainer.saveModel());
		} finally {
			Macro.setOptions(Thread.currentThread(), null);
			Thread.currentThread().setName(name);
		}
		assertTrue(new File(model).exists());

		ProbabilityMapCalculator calc = new ProbabilityMapCalculator();
		ImagePlus map = calc.getProbablityMap(model, 5, 20, imp.getStack(), 3);
		// The map has one slice per input slice and keeps its labels.
		assertEquals(2, map.getStackSize());
		assertEquals("b", map.getStack().getSliceLabel(2));
		for (int s = 0; s < 2; s++) {
			ImageProcessor ip = map.getStack().getProcessor(s + 1);
			for (int[] b : BLOBS[s]) {
				// Blob centres score above 0.5 on their own slice and below it where the other
				// slice has its blobs or the extra background boxes sit.
				assertTrue(ip.getf(b[0], b[1]) > 0.5);
			}
			for (int[] b : BLOBS[1 - s]) {
				assertTrue(ip.getf(b[0], b[1]) < 0.5);
			}
			assertTrue(ip.getf(95, 60) < 0.5 && ip.getf(25, 60) < 0.5);
		}
		// The variant with 2, 2 maps just slice 2, equal pixel for pixel to the full map's second
		// slice.
		ImagePlus second = calc.getProbablityMap(model, 5, 20, imp.getStack(), 2, 2, 3);
		assertEquals(1, second.getStackSize());
		assertEquals("b", second.getStack().getSliceLabel(1));
		assertArrayEquals((float[]) map.getStack().getPixels(2), (float[]) second.getStack().getPixels(1), 0);

		trainer.optimizePickingAndSave(map.getStack());
		// optimizePickingAndSave writes model_config.txt beside the saved model; five values come
		// back, the first three in the ranges asserted.
		double[] p = new StochasticHillClimpingParameterReader()
				.readParameters(new File(tmp.getRoot(), "model_config.txt").getPath());
		assertEquals(5, p.length);
		assertTrue(p[0] >= 0.1 && p[0] <= 0.9);
		assertTrue(p[1] >= 10 && p[1] <= 30);
		assertTrue(p[2] >= 0.4 && p[2] <= 1.0);
	}

	/**
	 * "Select features automatically": SHORT_i names as the window matches them; a constant
	 * feature is never above the mean importance.
	 */
	@Test
	public void findFeaturesReturnsImportantCheckboxNames() throws Exception {
		DefocusFeatures.setDefocusValues(null);
		ArrayList<String> all = new ArrayList<String>();
		for (IBoxFeature f : FeatureManager.getAllFeatures()) {
			// Each feature gives at most 7 names, SHORT_0 up to SHORT_6.
			for (int i = 0; i < Math.min(f.getResultSize(), 7); i++) {
				all.add(f.getShortName() + "_" + i);
			}
		}
		String[] found = BoxTrainer_.getInstance().findFeatures(1);
		// A proper, non-empty subset of those names.
		assertTrue(found.length > 0 && found.length < all.size());
		assertTrue(all.containsAll(Arrays.asList(found)));
		assertFalse(Arrays.asList(found).contains("DEFOCUS_0"));
	}

	@Test
	public void noBoxesAndRErrorsFail() throws Exception {
		BoxTrainer_ trainer = BoxTrainer_.getInstance();
		try {
			// Null boxes are refused before any R code runs.
			trainer.train(FEATURES, null, imp, 1, 0);
			fail("no boxes");
		} catch (IllegalArgumentException e) {
		}
		ArrayList<Roi> particles = trainer.getParticleBoxesOfSlice(1);
		try {
			// Particle boxes alone give only one class, which fails in the R script.
			trainer.train(FEATURES, particles, imp, 1, 0);
			fail("one class only");
		} catch (ScriptException e) {
		}
		try {
			// A model file that does not exist ends in a RuntimeException.
			new ProbabilityMapCalculator().getProbablityMap(new File(tmp.getRoot(), "none.RData").getPath(), 5, 20,
					imp.getStack(), 1);
			fail("no model");
		} catch (RuntimeException e) {
		}
	}
}
