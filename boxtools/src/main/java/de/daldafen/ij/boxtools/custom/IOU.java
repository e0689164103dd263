/*
 * Computes intersection over union of two boxes' bounding rectangles: overlap area divided by the
 * summed areas less the overlap.
 */
package de.daldafen.ij.boxtools.custom;

import ij.gui.Roi;

import java.awt.Rectangle;

public class IOU {
	
	public static double getIOU(Roi r1, Roi r2){
		Rectangle intersection_rect = r1.getBounds().intersection(r2.getBounds());
		double size_intersection = intersection_rect.getHeight()*intersection_rect.getWidth();
		// Disjoint rectangles give an intersection with negative sides, so its area is forced to
		// 0; 10x10 boxes offset 5 in x give 50/150.
		if(intersection_rect.isEmpty())size_intersection = 0;
		double size_union = r1.getBounds().getWidth()*r1.getBounds().getHeight()+
				r2.getBounds().getWidth()*r2.getBounds().getHeight()-size_intersection;
		double iou = size_intersection/size_union;
		return iou;
	}
}
