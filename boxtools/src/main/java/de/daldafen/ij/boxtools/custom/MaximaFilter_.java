package de.daldafen.ij.boxtools.custom;

import ij.gui.PointRoi;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Polygon;

/**
 * Filters the points of a point selection, e.g. the maxima of a probability map.
 */
public class MaximaFilter_ {

	/**
	 * Keeps the points whose value in ip is at least min.
	 */
	public PointRoi filterPointRoiByValue(ImageProcessor ip, PointRoi points, double min) {
		Polygon kept = new Polygon();
		for (Point p : points.getContainedPoints()) {
			// The threshold is inclusive: a point equal to min is kept.
			if (ip.getf(p.x, p.y) >= min) {
				kept.addPoint(p.x, p.y);
			}
		}
		return new PointRoi(kept);
	}

	/**
	 * Goes through the points in order and drops each point closer than d to a point kept
	 * before it.
	 */
	public PointRoi filterPointRoiByDistance(PointRoi points, double d) {
		Polygon kept = new Polygon();
		for (Point p : points.getContainedPoints()) {
			boolean far = true;
			// Stops at the first kept point closer than d. A d of 0 or less keeps every point.
			for (int i = 0; i < kept.npoints && far; i++) {
				far = p.distance(kept.xpoints[i], kept.ypoints[i]) >= d;
			}
			if (far) {
				kept.addPoint(p.x, p.y);
			}
		}
		return new PointRoi(kept);
	}
}
