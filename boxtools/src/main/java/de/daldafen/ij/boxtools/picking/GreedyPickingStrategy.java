package de.daldafen.ij.boxtools.picking;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class GreedyPickingStrategy implements IPickingStrategy {

	public GreedyPickingStrategy(double tolerance, double minprob) {
	}

	@Override
	public ArrayList<Roi> doPicking() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public ArrayList<Roi> doPicking(ImageProcessor ip, int boxsize) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void updateParameters(double[] para) {
		throw new UnsupportedOperationException("skeleton");
	}
}
