/*
 * Finds particle positions on one slice of a probability map and returns square boxes around them.
 * The map is optionally mean-filtered, and its local maxima above the noise tolerance are found
 * away from the edges. These maxima are filtered by value against the probability threshold and by
 * distance to each other. Each is kept only if the MSD feature over its surrounding box exceeds
 * minMSD. updateParameters changes the settings between doPicking calls.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanSquaredDistanceFeature;
import de.daldafen.ij.boxtools.custom.MaximaFilter_;

import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.filter.MaximumFinder;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.HashMap;

public class FindMaximaStrategy implements IPickingStrategy {

	private double tolerance;
	private double distance;
	private double probThreshold;
	private ImageProcessor ip;
	private int boxsize;
	private int meanSize;
	private int sliceindex;
	private double minMSD;
	/**
	 * Caches filtered copies of ip per mean size, so repeated doPicking calls on this instance
	 * with the same size skip the filter; the cache starts empty for each instance.
	 */
	HashMap<Integer, ImageProcessor> meanImageMap;

	public FindMaximaStrategy(double tolerance, double distance,
			double probThreshold, int meanSize, double minMSD,
			ImageProcessor ip, int boxsize, int sliceindex) {
		this.tolerance = tolerance;
		this.distance = distance;
		this.probThreshold = probThreshold;
		this.meanSize = meanSize;
		this.ip = ip;
		this.boxsize = boxsize;
		this.sliceindex = sliceindex;
		this.minMSD = minMSD;
		meanImageMap = new HashMap<Integer, ImageProcessor>();
	}

	@Override
	public ArrayList<Roi> doPicking() {
		ImageProcessor ipMean = meanImageMap.get(meanSize);
		if (ipMean == null) {
		
			if (meanSize > 0) {
				// Working on a duplicate leaves ip unfiltered, so a later mean size is applied to
				// the original map and not to an already smoothed one.
				ipMean = ip.duplicate();
				RankFilters rf = new RankFilters();
				rf.rank(ipMean, meanSize, RankFilters.MEAN);
				meanImageMap.put(meanSize, ipMean);
			} else {
				ipMean = ip.duplicate();
				meanImageMap.put(0, ipMean);
			}
		}

		MaximumFinder maxf = new MaximumFinder();
		// true excludes maxima touching the image edge.
		Polygon proi = maxf.getMaxima(ipMean, tolerance, true);
		MaximaFilter_ maxfilter = new MaximaFilter_();

		PointRoi p = maxfilter.filterPointRoiByValue(ipMean, new PointRoi(proi),
				probThreshold);
		p = maxfilter.filterPointRoiByDistance(p, distance);

		/*
		 * Filter mean squared distance
		 */
		Polygon pFiltered = new Polygon();

		for (Point point : p.getContainedPoints()) {
			// For boxsize 60 and a point at (100, 80) the box spans x 70..129 and y 50..109; for
			// odd sizes the half is rounded down.
			Roi r = new Roi(point.x - boxsize / 2, point.y - boxsize / 2,
					boxsize, boxsize);
			MeanSquaredDistanceFeature msdf = new MeanSquaredDistanceFeature(ipMean.getf(point.x, point.y));
			if (msdf.calculate(r, ipMean)[0] > minMSD) {
				pFiltered.addPoint(point.x, point.y);
			}
		}

		p = new PointRoi(pFiltered);

		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (Point point : p.getContainedPoints()) {

			Roi r = new Roi(point.x - boxsize / 2, point.y - boxsize / 2,
					boxsize, boxsize);
			r.setPosition(sliceindex);
			boxes.add(r);
		}
		return boxes;
	}
	
	@Override
	public void updateParameters(double[] par){
		tolerance = par[0];
		distance = par[1];
		probThreshold = par[2];
		meanSize = (int) par[3];
		minMSD = par[4];
	}
}
