/*
 * Copies the area of ip covered by r into a new processor, leaving ip and its ROI unchanged.
 */
package de.daldafen.ij.boxtools.boxlabler;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class BoxLablerTools {

	public static ImageProcessor getImageProcessorFromROI(Roi r,
			ImageProcessor ip) {
		ImageProcessor ipc = ip.duplicate();
		ipc.setRoi(r);
		ipc = ipc.crop();
		return ipc;
	}
}
