/*
 * Builds a probability map with three Gaussian peaks and a selection file that marks a particle
 * box on each peak. It then runs SimplePicker_ through JobRunner with that file as its macro
 * option. Finally it checks that the printed log reports the best parameters and that the image's
 * overlay holds exactly one orange box centred on each particle.
 */
package de.daldafen.ij.boxtools.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daldafen.ij.boxtools.boxtrainer.BoxTrainerGUI;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimplePickerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsBestParametersAndDrawsBestPicksInOrange() throws Throwable {
		int[][] particles = { { 25, 25 }, { 70, 30 }, { 50, 75 } };
		FloatProcessor map = new FloatProcessor(100, 100);
		ArrayList<String> selection = new ArrayList<String>();
		for (int[] p : particles) {
			for (int y = 0; y < 100; y++) {
				for (int x = 0; x < 100; x++) {
					double d2 = (x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]);
					// The peaks are at least 45 px apart, so each stays at about 0.9 and the
					// others add almost nothing to it.
					map.setf(x, y, (float) (map.getf(x, y) + 0.9 * Math.exp(-d2 / 18)));
				}
			}
			// x, y, w, h, slice, type (1 = particle), slice label
			selection.add((p[0] - 10) + "," + (p[1] - 10) + ",20,20,1,1,map");
		}
		File selectionFile = tmp.newFile("selection.box");
		Files.write(selectionFile.toPath(), selection);
		final ImagePlus imp = new ImagePlus("map", map);
		// The trainer GUI is a shared singleton that BoxPickerTest gives an image; this run starts
		// with none set.
		BoxTrainerGUI.getInstance().setImage(null);

		String log = JobRunner.run("choose=[" + selectionFile + "]", imp, new Runnable() {
			@Override
			public void run() {
				IJ.runPlugIn(SimplePicker_.class.getName(), "");
			}
		});

		assertTrue(log, log.contains("Best parameters: [BEST] Tolerance: "));
		Overlay ov = imp.getOverlay();
		assertEquals(particles.length, ov.size());
		String picked = "";
		for (int i = 0; i < ov.size(); i++) {
			assertEquals(Color.ORANGE, ov.get(i).getStrokeColor());
			// A leading space before each centre stops a check for 25,25 from matching inside
			// 125,25.
			picked += " " + (int) ov.get(i).getBounds().getCenterX() + "," + (int) ov.get(i).getBounds().getCenterY();
		}
		for (int[] p : particles) {
			assertTrue(picked, picked.contains(" " + p[0] + "," + p[1]));
		}
	}
}
