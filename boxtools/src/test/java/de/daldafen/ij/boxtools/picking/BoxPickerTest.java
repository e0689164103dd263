package de.daldafen.ij.boxtools.picking;

import static org.junit.Assert.assertEquals;

import de.daldafen.ij.boxtools.boxtrainer.BoxTrainerGUI;
import de.daldafen.ij.boxtools.boxtrainer.BoxTrainer_;
import de.daldafen.ij.boxtools.importexport.BoxExporterTest;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Picks with a model trained by the trainer's own code, on two 100 x 100 slices with two bright
 * discs each.
 */
public class BoxPickerTest {

	/**
	 * Centres {x, y} per slice: two particles on each slice and five background spots on each
	 * slice.
	 */
	static final int[][][] PARTICLES = { { { 30, 30 }, { 70, 65 } }, { { 30, 70 }, { 68, 32 } } };
	static final int[][][] BACKGROUND = { { { 50, 48 }, { 75, 25 }, { 25, 75 }, { 40, 30 }, { 70, 55 } },
			{ { 50, 50 }, { 25, 25 }, { 75, 75 }, { 40, 70 }, { 68, 42 } } };

	static File model;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void trainModel() throws Exception {
		// BoxPicker_ keeps its fields in the Java preferences: keep them in a temp folder.
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		ImagePlus imp = stack();
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (int s = 0; s < 2; s++) {
			for (int[] p : PARTICLES[s]) {
				// The stroke colour tells the trainer whether a box is a particle or background.
				boxes.add(box(p, s + 1, BoxTrainerGUI.getInstance().getParticleColor()));
			}
			for (int[] b : BACKGROUND[s]) {
				boxes.add(box(b, s + 1, BoxTrainerGUI.getInstance().getBackgroundColor()));
			}
		}
		BoxTrainerGUI.getInstance().setImage(imp);
		BoxTrainer_.getInstance().train(new ArrayList<String>(Arrays.asList("MEAN", "SD", "gMEAN", "gSD")), boxes, imp,
				3, 0);
		File dir = Files.createTempDirectory("model").toFile();
		BoxTrainer_.getInstance().saveModel(dir.getPath() + File.separator, "model.RData");
		model = new File(dir, "model.RData");
	}

	static ImagePlus stack() {
		// The fixed seed makes every stack() call give the same pixels, so picking sees the images
		// the model was trained on.
		Random random = new Random(1);
		ImageStack stack = new ImageStack(100, 100);
		for (int s = 0; s < 2; s++) {
			ByteProcessor ip = new ByteProcessor(100, 100);
			for (int y = 0; y < 100; y++) {
				for (int x = 0; x < 100; x++) {
					// Background is about 60 ± 8. A disc adds 130, giving about 190, which stays
					// well inside 0 to 255.
					int v = (int) (60 + 8 * random.nextGaussian());
					for (int[] p : PARTICLES[s]) {
						// Disc of radius 5, since 25 = 5 * 5.
						if ((x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]) <= 25) {
							v += 130;
						}
					}
					ip.set(x, y, v);
				}
			}
			stack.addSlice("mic" + (s + 1), ip);
		}
		return new ImagePlus("micrographs", stack);
	}

	static Roi box(int[] centre, int slice, java.awt.Color color) {
		// A 20 x 20 box centred on the point, the box size given as model_0=20.
		Roi r = new Roi(centre[0] - 10, centre[1] - 10, 20, 20);
		r.setPosition(slice);
		r.setStrokeColor(color);
		return r;
	}

	/**
	 * Runs BoxPicker_ with the config path, answering "No" to preprocessing; checks one box per
	 * particle and the box files (original size 200 x 200: scale 2, y from the bottom).
	 */
	void pick(String config) throws Throwable {
		ImagePlus imp = stack();
		File export = run(imp, config);

		Overlay ov = imp.getOverlay();
		for (int s = 1; s <= 2; s++) {
			ArrayList<String> expected = new ArrayList<String>();
			int found = 0;
			for (int i = 0; i < ov.size(); i++) {
				Roi r = ov.get(i);
				if (r.getPosition() != s) {
					continue;
				}
				int cx = (int) r.getBounds().getCenterX();
				int cy = (int) r.getBounds().getCenterY();
				// Worked example: centre 30,30 gives x (30 - 10) * 2 = 40 and y 200 - (30 + 10) *
				// 2 = 120, so the line is "40 120 40 40".
				expected.add((cx - 10) * 2 + "\t" + (200 - (cy + 10) * 2) + "\t40\t40");
				for (int[] p : PARTICLES[s - 1]) {
					// A box counts as found when its centre lies within 7 px of a disc centre.
					if (Math.abs(cx - p[0]) <= 7 && Math.abs(cy - p[1]) <= 7) {
						found++;
					}
				}
			}
			assertEquals("boxes on the particles of slice " + s, 2, expected.size());
			assertEquals(2, found);
			assertEquals(expected, BoxExporterTest.lines(new File(export, "mic" + s + ".box")));
		}
	}

	/** Runs BoxPicker_ on imp, answering "No" to preprocessing; returns the export folder. */
	File run(ImagePlus imp, String config) throws Throwable {
		File export = tmp.newFolder("export");
		// The presser must start before run(), because run() blocks until the plug-in ends.
		JobRunner.answerNo();
		// Keys are the dialog labels as macro options. original=200 over a 100 px image gives the
		// scale 2 that pick() checks.
		JobRunner.run("model=[" + model + "] config=[" + config + "] defocus=[] boxfile=[" + export + "] model_0=20"
				+ " export=20 original=200 original_0=200 tolerance=0.2 min.=0.7", imp, new Runnable() {
					@Override
					public void run() {
						new BoxPicker_().run("");
					}
				});
		return export;
	}

	/** A single image, without a slice label, writes its box file under its title. */
	@Test
	public void singleImageBoxFileNamedAfterTitle() throws Throwable {
		// The title is used whole, extension included: "mic1.tif" gives "mic1.tif.box".
		File export = run(new ImagePlus("mic1.tif", stack().getStack().getProcessor(1)), "");
		assertEquals(2, BoxExporterTest.lines(new File(export, "mic1.tif.box")).size());
	}

	/** A stack whose slices have no label, as one opened from one file, keeps each slice's file. */
	@Test
	public void stackWithoutSliceLabelsWritesOneFilePerSlice() throws Throwable {
		ImagePlus imp = stack();
		// Without labels, the file name becomes the stack title, "_" and the slice number.
		imp.getStack().setSliceLabel(null, 1);
		imp.getStack().setSliceLabel(null, 2);
		File export = run(imp, "");
		for (int s = 1; s <= 2; s++) {
			assertEquals(2, BoxExporterTest.lines(new File(export, "micrographs_" + s + ".box")).size());
		}
	}

	@Test
	public void greedyPickingWithoutConfig() throws Throwable {
		pick("");
	}

	@Test
	public void findMaximaPickingWithTheTrainersConfig() throws Throwable {
		File config = tmp.newFile("model_config.txt");
		// A "version=1.0" line is required. The next line holds the five numbers in the order
		// updateParameters takes.
		Files.write(config.toPath(), Arrays.asList("version=1.0", "0.2,15,0.5,0,0"));
		pick(config.getPath());
	}
}
