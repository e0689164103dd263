package de.daldafen.ij.boxtools.boxtrainer;

import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

/**
 * Places background boxes on the current slice of the trainer's image at random free positions,
 * as many as there are particle boxes on that slice.
 */
public class AutoPlaceListener implements ActionListener {

	private int boxsize;

	public AutoPlaceListener(int boxsize) {
		this.boxsize = boxsize;
	}

	public void setBoxsize(int boxsize) {
		this.boxsize = boxsize;
	}

	/**
	 * A new box lies fully inside the image and overlaps no box of the slice, including the ones
	 * placed before it. Each box gets up to 1000 random tries; when the slice is too full for that,
	 * fewer boxes are placed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		ImagePlus imp = BoxTrainerGUI.getInstance().getImage();
		int slice = imp.getCurrentSlice();
		// Counted before any box is placed: one background box per particle box of this slice.
		int number = BoxTrainer_.getInstance().getParticleBoxesOfSlice(slice).size();
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			ov = new Overlay();
			imp.setOverlay(ov);
		}
		ArrayList<Roi> boxesOfSlice = new ArrayList<Roi>();
		for (int i = 0; i < ov.size(); i++) {
			// Boxes with position 0 belong to every slice, so they also block placement here.
			if (ov.get(i).getPosition() == slice || ov.get(i).getPosition() == 0) {
				boxesOfSlice.add(ov.get(i));
			}
		}
		Random random = new Random();
		for (int i = 0; i < number; i++) {
			for (int tries = 0; tries < 1000; tries++) {
				// nextInt(bound) returns 0 to bound - 1, so the box ends at most at the edge. A
				// box larger than the image makes the bound 0 or less, and nextInt throws.
				int x = random.nextInt(imp.getWidth() - boxsize + 1);
				int y = random.nextInt(imp.getHeight() - boxsize + 1);
				Roi r = RoiFactory.createRoi(x, y, boxsize, boxsize);
				if (!overlaps(r, boxesOfSlice)) {
					r.setPosition(slice);
					r.setStrokeColor(BoxTrainerGUI.getInstance().getBackgroundColor());
					ov.add(r);
					// Added to the list so that the later boxes of this same action avoid it.
					boxesOfSlice.add(r);
					break;
				}
			}
		}
		imp.repaintWindow();
		BoxTrainerGUI.getInstance().updateBoxStatusString();
	}

	private boolean overlaps(Roi box, ArrayList<Roi> boxes) {
		for (Roi other : boxes) {
			// Rectangle.intersects needs shared interior, so boxes that only touch at an edge are
			// allowed.
			if (box.getBounds().intersects(other.getBounds())) {
				return true;
			}
		}
		return false;
	}
}
