/*
 * Checks the picking rules on hand-made probability maps. It tests how far greedy picking
 * suppresses around each pick, which peaks fall below its minimum probability, how
 * FindMaximaStrategy reacts to new distance and threshold values through updateParameters, and
 * that the config reader accepts only a version=1.0 file. The centres helper turns the picked
 * boxes into an ordered string, so each assertion also checks the order of the picks.
 */
package de.daldafen.ij.boxtools.picking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.daldafen.ij.boxtools.boxtrainer.BoxTrainerGUI;

import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PickingRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "x,y" of each box centre; a box has the particle colour and the map's slice number. */
	static String centres(ArrayList<Roi> boxes, int slice) {
		StringBuilder s = new StringBuilder();
		// Every box must carry the map's slice number as its position and the particle colour. The
		// (int) cast truncates the centre, and trim drops the last space, so an empty list gives
		// an empty string.
		for (Roi r : boxes) {
			assertEquals(slice, r.getPosition());
			assertEquals(BoxTrainerGUI.getInstance().getParticleColor(), r.getStrokeColor());
			s.append((int) r.getBounds().getCenterX() + "," + (int) r.getBounds().getCenterY() + " ");
		}
		return s.toString().trim();
	}

	@Test
	public void greedySuppressesWithinOneMinusToleranceBoxAndKeepsMinProb() {
		FloatProcessor map = new FloatProcessor(100, 100);
		map.setf(30, 30, 0.9f);
		map.setf(40, 30, 0.8f); // 10 px from the best one
		map.setf(80, 70, 0.7f);
		map.setf(80, 20, 0.4f); // below min. probability
		map.setSliceNumber(3);

		// (1 - 0.2) * 20 = 16 px around a pick are cleared
		assertEquals("30,30 80,70", centres(new GreedyPickingStrategy(0.2, 0.5).doPicking(map, 20), 3));
		// (1 - 0.6) * 20 = 8 px
		assertEquals("30,30 40,30 80,70", centres(new GreedyPickingStrategy(0.6, 0.5).doPicking(map, 20), 3));
		// The best peak still holds 0.9 after both runs, so picking does not clear the caller's
		// map and the second run saw the same values as the first.
		assertEquals(0.9f, map.getf(30, 30), 0);
	}

	@Test
	public void findMaximaDropsLowMaximaAndMaximaCloserThanDistance() {
		FloatProcessor map = new FloatProcessor(100, 100);
		float[][] blobs = { { 30, 30, 0.9f }, { 40, 30, 0.8f }, { 70, 70, 0.7f }, { 70, 25, 0.3f } };
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				for (float[] b : blobs) {
					double d2 = (x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1]);
					// Each blob adds a Gaussian with its amplitude at its centre. Blobs at least
					// 10 px apart add at most exp(-100/8), about 4e-6, to each other's peaks.
					map.setf(x, y, (float) (map.getf(x, y) + b[2] * Math.exp(-d2 / 8)));
				}
			}
		}
		map.setSliceNumber(2);
		FindMaximaStrategy picker = new FindMaximaStrategy(0.1, 15, 0.5, 0, 0, null, 20, 0);

		// 40,30 lies 10 px from the higher peak at 30,30, within the distance of 15. The 0.3 peak
		// at 70,25 is below 0.5. The picks come out in falling peak height.
		assertEquals("30,30 70,70", centres(picker.doPicking(map, 20), 2));
		picker.updateParameters(new double[] { 0.1, 5, 0.5, 0, 0 });
		// A distance of 5 keeps 40,30, which is 10 px away from 30,30.
		assertEquals("30,30 40,30 70,70", centres(picker.doPicking(map, 20), 2));
		picker.updateParameters(new double[] { 0.1, 15, 0.2, 0, 0 });
		// A threshold of 0.2 lets the 0.3 peak at 70,25 through.
		assertEquals("30,30 70,70 70,25", centres(picker.doPicking(map, 20), 2));
	}

	@Test
	public void configReaderReadsVersionOneAndRejectsOthersAndMissingFiles() throws Exception {
		File config = tmp.newFile("model_config.txt");
		Files.write(config.toPath(), Arrays.asList("version=1.0", "0.3,25.5,0.6,3,0.01"));
		assertArrayEquals(new double[] { 0.3, 25.5, 0.6, 3, 0.01 },
				new StochasticHillClimpingParameterReader().readParameters(config.getPath()), 0);

		Files.write(config.toPath(), Arrays.asList("version=2.0", "0.3,25.5,0.6,3,0.01"));
		try {
			new StochasticHillClimpingParameterReader().readParameters(config.getPath());
			fail("version 2.0 accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		try {
			// A missing file also ends in IllegalArgumentException rather than an I/O exception.
			new StochasticHillClimpingParameterReader().readParameters(config.getPath() + ".missing");
			fail("missing file read");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
