package de.daldafen.ij.boxtools.boxtrainer;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.util.ArrayList;

import javax.script.ScriptException;
import javax.swing.SwingUtilities;

/**
 * ImageJ plugin that opens the training window for the current image, and the trainer's model
 * side: it trains the random forest on the boxes of that window through R.
 */
public class BoxTrainer_ implements PlugIn {

	private static BoxTrainer_ instance = null;

	@Override
	public void run(String arg) {
		instance = this;
		final ImagePlus imp = IJ.getImage();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				BoxTrainerGUI.getInstance().createAndShowGUI(imp);
			}
		});
	}

	public static synchronized BoxTrainer_ getInstance() {
		if (instance == null) {
			instance = new BoxTrainer_();
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * The image of the training window.
	 * 
	 * @throws IllegalStateException
	 *             when the window has no image
	 */
	public ImagePlus getImage() {
		ImagePlus imp = BoxTrainerGUI.getInstance().getImage();
		if (imp == null) {
			throw new IllegalStateException("The box trainer has no image.");
		}
		return imp;
	}

	/**
	 * The boxes in the overlay of imp, or null when there are none.
	 */
	public ArrayList<Roi> getBoxes(ImagePlus imp) {
		Overlay ov = imp.getOverlay();
		if (ov == null || ov.size() == 0) {
			return null;
		}
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (int i = 0; i < ov.size(); i++) {
			boxes.add(ov.get(i));
		}
		return boxes;
	}

	public void addBoxesToOverlay(ArrayList<Roi> boxes) {
		ImagePlus imp = getImage();
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		for (Roi box : boxes) {
			ov.add(box);
		}
		imp.repaintWindow();
	}

	/**
	 * The particle boxes in the overlay of the trainer's image on the given slice.
	 */
	public ArrayList<Roi> getParticleBoxesOfSlice(int slice) {
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		ArrayList<Roi> all = getBoxes(getImage());
		if (all == null) {
			return boxes;
		}
		for (Roi box : all) {
			if (box.getPosition() == slice && BoxTrainerGUI.getInstance().getParticleColor().equals(box.getStrokeColor())) {
				boxes.add(box);
			}
		}
		return boxes;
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
