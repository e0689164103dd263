/*
 * Picks particle boxes on one probability map slice. doPicking mean-filters a copy of the slice,
 * finds maxima and passes them through value and distance filters from MaximaFilter_. It then
 * keeps only maxima whose box passes the minimum MSD test and returns boxes centred on them,
 * tagged with the slice index. updateParameters and the two-argument doPicking let an optimizer
 * reuse one instance across parameter sets and slices.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanSquaredDistanceFeature;
import de.daldafen.ij.boxtools.boxtrainer.BoxTrainerGUI;
import de.daldafen.ij.boxtools.custom.MaximaFilter_;
import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.filter.MaximumFinder;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a picking strategy.
 * 
 * @see IPickingStrategy
 *
 */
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
	 * Caches the filtered copy of ip per mean radius, so picking again on the same ip with a
	 * radius seen before skips filtering.
	 */
	HashMap<Integer, ImageProcessor> meanImageMap;

	/**
	 * Initializes the picking strategy
	 * 
	 * @param tolerance
	 * @param distance
	 * @param probThreshold
	 * @param meanSize
	 * @param minMSD
	 * @param ip
	 * @param boxsize
	 * @param sliceindex
	 */
	public FindMaximaStrategy(double tolerance, double distance, double probThreshold, int meanSize, double minMSD,
			ImageProcessor ip, int boxsize, int sliceindex) {
		this.tolerance = tolerance;
		this.distance = distance;
		this.probThreshold = probThreshold;
		this.meanSize = meanSize;
		this.ip = ip;
		this.boxsize = boxsize;
		this.sliceindex = sliceindex;
		this.minMSD = minMSD;

		this.meanImageMap = new HashMap<Integer, ImageProcessor>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.daldafen.ij.boxtools.picking.IPickingStrategy#doPicking()
	 */
	@Override
	public ArrayList<Roi> doPicking() {
		ImageProcessor ipMean = meanImageMap.get(meanSize);
		if (ipMean == null) {
			if (meanSize > 0) {
				// ip is duplicated, so filtering never changes the probability map itself.
				ipMean = ip.duplicate();
				RankFilters rf = new RankFilters();
				// mean filter
				rf.rank(ipMean, meanSize, 0);
				meanImageMap.put(meanSize, ipMean);
			} else {
				// don't apply filter
				ipMean = ip.duplicate();
				meanImageMap.put(0, ipMean);
			}
		}

		MaximumFinder maxf = new MaximumFinder();
		// Maxima touching the image edge are excluded; tolerance is the prominence a maximum needs
		// over its surroundings.
		Polygon proi = maxf.getMaxima(ipMean, tolerance, true);
		MaximaFilter_ maxfilter = new MaximaFilter_();
		PointRoi p = maxfilter.filterPointRoiByValue(ipMean, new PointRoi(proi), probThreshold);
		p = maxfilter.filterPointRoiByDistance(p, distance);

		Polygon pFiltered = new Polygon();
		for (Point point : p.getContainedPoints()) {
			// The box is centred by integer halving: boxsize 60 puts the top-left corner 30 pixels
			// up and left of the maximum.
			Roi r = RoiFactory.createRoi(point.x - boxsize / 2, point.y - boxsize / 2, boxsize, boxsize);

			MeanSquaredDistanceFeature msdf = new MeanSquaredDistanceFeature(ipMean.getf(point.x, point.y));
			// A maximum is kept only if the first feature value for its box exceeds minMSD.
			if (msdf.calculate(r, ipMean)[0] > minMSD) {
				pFiltered.addPoint(point.x, point.y);
			}
		}
		p = new PointRoi(pFiltered);

		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (Point point : p.getContainedPoints()) {
			Roi r = RoiFactory.createRoi(point.x - boxsize / 2, point.y - boxsize / 2, boxsize, boxsize);
			r.setPosition(sliceindex);
			r.setStrokeColor(BoxTrainerGUI.getInstance().getParticleColor());
			boxes.add(r);
		}
		return boxes;
	}

	@Override
	public ArrayList<Roi> doPicking(ImageProcessor ip, int boxsize) {
		this.ip = ip;
		this.boxsize = boxsize;
		this.sliceindex = ip.getSliceNumber();
		// Cached images belong to the previous ip, so they are dropped before picking on the new
		// one.
		meanImageMap.clear();
		return doPicking();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.daldafen.ij.boxtools.picking.IPickingStrategy#updateParameters(
	 * double[])
	 */
	@Override
	public void updateParameters(double[] par) {
		this.tolerance = par[0];
		this.distance = par[1];
		this.probThreshold = par[2];
		this.meanSize = (int) par[3];
		this.minMSD = par[4];
	}

}
