/*
 * Plugin filter that tunes picking parameters for 8-bit or 32-bit images against reference
 * particle boxes loaded by SelectionIO. It runs 100 optimizer iterations and draws the best boxes
 * in orange on the overlay.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxtrainer.SelectionIO;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class SimplePicker_ implements PlugInFilter {

	ImagePlus imp;

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_8G | DOES_32;
	}

	@Override
	public void run(ImageProcessor ip) {
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
		}

		SelectionIO sel = new SelectionIO();
		ArrayList<Roi> goodBoxes = sel.loadFromCSV(SelectionIO.SELECTION_PARTICEL);

		// Box size comes from the first reference box, so at least one must be loaded.
		int boxsize = (int) goodBoxes.get(0).getFloatWidth();

		double minTolerance = 0.1;
		double maxTolerance = 0.9;

		// The distance range follows box size: 60 gives 30 to 90.
		double minDistance = 0.5 * boxsize;
		double maxDistance = 1.5 * boxsize;

		double minThreshold = 0.4;
		double maxThreshold = 1.0;

		StochasticHillClimpingOptimizer opt = new StochasticHillClimpingOptimizer(this.imp, minTolerance, maxTolerance,
				minDistance, maxDistance, minThreshold, maxThreshold);
		opt.setVerbose(true);

		opt.optimize(goodBoxes, 100);

		IJ.log("Best parameters: " + opt.toString());

		ArrayList<Roi> sol = opt.getBestSolution();

		for (int i = 0; i < sol.size(); i++) {
			Roi box = sol.get(i);
			box.setStrokeColor(Color.ORANGE);
			ov.add(box);
		}

		imp.setOverlay(ov);
		imp.updateAndRepaintWindow();

	}

}
