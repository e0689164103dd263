package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxtrainer.BoxTrainerGUI;
import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Greedy picking on a probability map: the highest map value of at least
 * minprob gets a box centred on it, the map around it is cleared within
 * (1 - tolerance) * boxsize, and this repeats until no value of at least
 * minprob is left.
 * 
 * @see IPickingStrategy
 */
public class GreedyPickingStrategy implements IPickingStrategy {

	/**
	 * tolerance is the allowed overlap as a fraction of boxsize. An overlap of 1 clears only the
	 * picked pixel.
	 */
	private double tolerance;
	private double minprob;

	/**
	 * Set only by doPicking(ip, boxsize). Calling doPicking() before that fails on a null ip.
	 */
	private ImageProcessor ip;
	private int boxsize;

	/**
	 * Initializes the picking strategy
	 * 
	 * @param tolerance
	 *            allowed overlap of two boxes, as a fraction of the box size
	 * @param minprob
	 *            lowest map value that is picked
	 */
	public GreedyPickingStrategy(double tolerance, double minprob) {
		this.tolerance = tolerance;
		this.minprob = minprob;
	}

	/**
	 * Picks on the map and box size of the last call of doPicking(ip, boxsize).
	 */
	@Override
	public ArrayList<Roi> doPicking() {
		// The clearing is done on a copy, so the map itself stays unchanged.
		final ImageProcessor map = ip.duplicate();
		int width = map.getWidth();
		int height = map.getHeight();

		// Visiting the pixels of at least minprob from the highest value down is the same as
		// taking the highest value that is not cleared yet, again and again.
		ArrayList<Integer> candidates = new ArrayList<Integer>();
		// getf(i) reads the pixel at x = i % width, y = i / width, in row order.
		for (int i = 0; i < width * height; i++) {
			if (map.getf(i) >= minprob) {
				candidates.add(i);
			}
		}
		// Descending by value. The sort is stable, so equal values keep row order and the
		// upper-left one is picked first.
		Collections.sort(candidates, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(map.getf(b), map.getf(a));
			}
		});

		// Example: tolerance 0.25 and boxsize 40 give a radius of 30, so no later pick lies within
		// 30 pixels of this one.
		double radius = (1 - tolerance) * boxsize;
		int r = (int) radius;
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (int index : candidates) {
			// Cleared pixels are negative infinity.
			if (map.getf(index) < minprob) {
				continue;
			}
			int cx = index % width;
			int cy = index / width;
			Roi box = RoiFactory.createRoi(cx - boxsize / 2, cy - boxsize / 2, boxsize, boxsize);
			box.setPosition(ip.getSliceNumber());
			box.setStrokeColor(BoxTrainerGUI.getInstance().getParticleColor());
			boxes.add(box);

			// Clamped to the image. The square of side 2r + 1 is trimmed to a circle by the test
			// against the unrounded radius.
			for (int y = Math.max(0, cy - r); y <= Math.min(height - 1, cy + r); y++) {
				for (int x = Math.max(0, cx - r); x <= Math.min(width - 1, cx + r); x++) {
					if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) {
						map.setf(x, y, Float.NEGATIVE_INFINITY);
					}
				}
			}
		}
		return boxes;
	}

	@Override
	public ArrayList<Roi> doPicking(ImageProcessor ip, int boxsize) {
		this.ip = ip;
		this.boxsize = boxsize;
		return doPicking();
	}

	/**
	 * Expects the layout tolerance, min. probability.
	 */
	@Override
	public void updateParameters(double[] para) {
		this.tolerance = para[0];
		this.minprob = para[1];
	}
}
