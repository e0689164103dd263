package de.daldafen.ij.boxtools.boxtrainer;

import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Places and removes training boxes by clicks on the canvas of the trainer's image: a click places
 * a particle box centred on it, Shift+click a background box, and a click inside a box of the
 * current slice removes that box.
 */
public class BoxPlacingListener extends MouseAdapter implements KeyListener {

	private ImagePlus imp;
	private int boxsize;

	public BoxPlacingListener(ImagePlus imp, int boxsize) {
		this.imp = imp;
		this.boxsize = boxsize;
	}

	public void setBoxsize(int boxsize) {
		this.boxsize = boxsize;
	}

	/**
	 * The click position is converted to image coordinates with the canvas' offScreenX/Y, so
	 * zoom and scrolling are taken into account. The new box is bound to the current slice; a box
	 * with position 0 belongs to every slice, as the trainer counts it.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		ImageCanvas canvas = imp.getCanvas();
		int x = canvas.offScreenX(e.getX());
		int y = canvas.offScreenY(e.getY());
		int slice = imp.getCurrentSlice();
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		Roi hit = null;
		for (int i = 0; i < ov.size(); i++) {
			Roi r = ov.get(i);
			// Only boxes of the current slice or with position 0 can be hit. The first one in
			// overlay order is removed.
			if ((r.getPosition() == slice || r.getPosition() == 0) && r.getBounds().contains(x, y)) {
				hit = r;
				break;
			}
		}
		if (hit != null) {
			ov.remove(hit);
		} else {
			// Centred on the click: size 60 at x = 100 starts at 70. Near the edge the box may
			// reach past the image.
			Roi r = RoiFactory.createRoi(x - boxsize / 2, y - boxsize / 2, boxsize, boxsize);
			r.setPosition(slice);
			if (e.isShiftDown()) {
				r.setStrokeColor(BoxTrainerGUI.getInstance().getBackgroundColor());
			} else {
				r.setStrokeColor(BoxTrainerGUI.getInstance().getParticleColor());
			}
			ov.add(r);
		}
		imp.repaintWindow();
		BoxTrainerGUI.getInstance().updateBoxStatusString();
	}

	/**
	 * Key events are not used. These methods exist only to satisfy KeyListener.
	 */
	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	public void keyPressed(java.awt.event.KeyEvent e) {
	}

	public void keyReleased(java.awt.event.KeyEvent e) {
	}
}
