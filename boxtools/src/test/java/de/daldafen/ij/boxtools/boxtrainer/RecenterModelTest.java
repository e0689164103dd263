package de.daldafen.ij.boxtools.boxtrainer;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;
import org.renjin.sexp.SEXP;

public class RecenterModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Matching pairs become rows with the shift picked minus training, saved in the home folder.
	 */
	@Test
	public void trainModelSavesPairsInHomeFolder() throws Exception {
		ImagePlus imp = new ImagePlus("img", new ByteProcessor(100, 100));
		ArrayList<Roi> training = new ArrayList<Roi>();
		ArrayList<Roi> picked = new ArrayList<Roi>();
		training.add(new Roi(10, 10, 40, 40));
		// The shift is picked minus training: (13 − 10, 8 − 10) = (3, −2).
		picked.add(new Roi(13, 8, 40, 40));
		// too far from the training box
		picked.add(new Roi(55, 55, 40, 40));
		for (Roi r : picked) {
			r.setPosition(1);
		}
		training.get(0).setPosition(1);

		// This returns the SHIFT_X and SHIFT_Y columns joined. A length of 2 means exactly one
		// pair was kept.
		SEXP shifts = trainModel(training, picked, imp, "c(data$SHIFT_X, data$SHIFT_Y)");
		assertEquals(2, shifts.length());
		assertEquals(3, shifts.getElementAsDouble(0), 0);
		assertEquals(-2, shifts.getElementAsDouble(1), 0);
	}

	/** A second call on another image saves that image's MEAN, not the first one's. */
	@Test
	public void secondImageGivesItsOwnMean() throws Exception {
		ArrayList<Roi> training = new ArrayList<Roi>();
		ArrayList<Roi> picked = new ArrayList<Roi>();
		training.add(new Roi(10, 10, 40, 40));
		picked.add(new Roi(12, 10, 40, 40));
		training.get(0).setPosition(1);
		picked.get(0).setPosition(1);
		// This runs for grey 10 and then grey 50 on a uniform image, so MEAN must equal the grey
		// value.
		for (int grey = 10; grey <= 50; grey += 40) {
			ByteProcessor ip = new ByteProcessor(100, 100);
			ip.setValue(grey);
			ip.fill();
			SEXP mean = trainModel(training, picked, new ImagePlus("img" + grey, ip), "data$MEAN");
			assertEquals(grey, mean.getElementAsDouble(0), 1e-9);
		}
	}

	/** Runs trainModel with the home folder in tmp and evaluates expr on the saved data. */
	SEXP trainModel(ArrayList<Roi> training, ArrayList<Roi> picked, ImagePlus imp, String expr) throws Exception {
		String home = System.getProperty("user.home");
		// trainModel saves into user.home, so it is pointed at tmp and restored in finally.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			new RecenterModel().trainModel(training, picked, imp);
		} finally {
			System.setProperty("user.home", home);
		}
		// The saved file is named after the calling thread's id.
		File file = new File(tmp.getRoot(), "data_recenter-" + Thread.currentThread().getId() + ".RData");
		RenjinScriptEngine engine = new RenjinScriptEngineFactory().getScriptEngine();
		// The path is put into single quotes in R, so a path containing a quote would break the
		// load.
		return engine.eval("load('" + file.getPath() + "'); " + expr);
	}
}
