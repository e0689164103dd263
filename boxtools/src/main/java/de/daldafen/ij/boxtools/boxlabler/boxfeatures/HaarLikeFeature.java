package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImage;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Seven Haar-like contrasts of the box, each the mean intensity of a region minus the mean of the
 * rest of the box: 0 left half, 1 top half, 2 middle third of the columns, 3 middle third of the
 * rows, 4 top-left and bottom-right quadrants, 5 centre third (a third of the side), 6 centre
 * half (half the side). The sums come from the cached integral image of the slice, and the
 * means count only the pixels inside the image.
 */
public class HaarLikeFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {
		// Integral images are cached per slice number.
		IntegralImage integral = new IntegralImageProvider().getIntegralImage(ip, ip.getSliceNumber());
		Rectangle image = new Rectangle(0, 0, ip.getWidth(), ip.getHeight());
		Rectangle b = r.getBounds();
		int hw = b.width / 2, hh = b.height / 2;
		// These use integer division. Width 150 gives hw 75, tw 50 and qw 37, so the middle third
		// is 50 wide and the centre half is 76 wide.
		int tw = b.width / 3, th = b.height / 3;
		int qw = b.width / 4, qh = b.height / 4;

		double[] box = part(integral, image, b);
		double[] topLeft = part(integral, image, new Rectangle(b.x, b.y, hw, hh));
		// Using width - hw keeps odd sizes fully covered. For example, 151 splits into 75 and 76.
		double[] bottomRight = part(integral, image, new Rectangle(b.x + hw, b.y + hh, b.width - hw, b.height - hh));
		double[] diagonal = { topLeft[0] + bottomRight[0], topLeft[1] + bottomRight[1] };

		return new double[] {
				contrast(box, part(integral, image, new Rectangle(b.x, b.y, hw, b.height))),
				contrast(box, part(integral, image, new Rectangle(b.x, b.y, b.width, hh))),
				contrast(box, part(integral, image, new Rectangle(b.x + tw, b.y, b.width - 2 * tw, b.height))),
				contrast(box, part(integral, image, new Rectangle(b.x, b.y + th, b.width, b.height - 2 * th))),
				contrast(box, diagonal),
				contrast(box, part(integral, image, new Rectangle(b.x + tw, b.y + th, b.width - 2 * tw, b.height - 2 * th))),
				contrast(box, part(integral, image, new Rectangle(b.x + qw, b.y + qh, b.width - 2 * qw, b.height - 2 * qh))) };
	}

	/**
	 * Sum of the pixels of rectangle rect and the number of its pixels inside the image.
	 */
	private double[] part(IntegralImage integral, Rectangle image, Rectangle rect) {
		Rectangle inside = rect.intersection(image);
		int area = inside.isEmpty() ? 0 : inside.width * inside.height;
		// The sum is taken over rect as given, and only the area is clipped to the image.
		return new double[] { integral.getSum(rect.x, rect.y, rect.width, rect.height), area };
	}

	/**
	 * Mean of the region minus the mean of the rest of the box, both given as {sum, area}.
	 */
	private double contrast(double[] box, double[] region) {
		// A region with no pixels inside the image, or one holding all of them, divides by zero
		// and gives NaN or infinity.
		return region[0] / region[1] - (box[0] - region[0]) / (box[1] - region[1]);
	}

	@Override
	public String getShortName() {
		return "HaarLike";
	}

	@Override
	public int getResultSize() {
		return 7;
	}
}
