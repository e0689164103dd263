package de.daldafen.ij.boxtools.boxtrainer;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.util.ArrayList;

import javax.script.ScriptException;

public class BoxTrainer_ implements PlugIn {

	@Override
	public void run(String arg) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static BoxTrainer_ getInstance() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void resetInstance() {
		throw new UnsupportedOperationException("skeleton");
	}

	public ImagePlus getImage() {
		throw new UnsupportedOperationException("skeleton");
	}

	public ArrayList<Roi> getBoxes(ImagePlus imp) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addBoxesToOverlay(ArrayList<Roi> boxes) {
		throw new UnsupportedOperationException("skeleton");
	}

	public ArrayList<Roi> getParticleBoxesOfSlice(int slice) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void train(ArrayList<String> features, ArrayList<Roi> boxes, ImagePlus imp, int scales, int numAugmentation)
			throws ScriptException {
		throw new UnsupportedOperationException("skeleton");
	}

	public double getOOBError() {
		throw new UnsupportedOperationException("skeleton");
	}

	public double[][] getConfusionMatrix() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void saveModel(String dir, String name) throws ScriptException {
		throw new UnsupportedOperationException("skeleton");
	}

	public String saveModel() throws ScriptException {
		throw new UnsupportedOperationException("skeleton");
	}

	public String[] findFeatures(int scales) throws ScriptException {
		throw new UnsupportedOperationException("skeleton");
	}

	public void optimizePickingAndSave(ImageStack map) {
		throw new UnsupportedOperationException("skeleton");
	}
}
