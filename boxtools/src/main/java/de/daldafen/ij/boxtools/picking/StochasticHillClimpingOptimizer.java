/*
 * Searches picking parameters by random sampling. optimize builds one FindMaximaStrategy per slice
 * and picks with an initial random set. Each iteration then draws a fresh set, repicks all slices
 * and keeps the set if its cost, by default the box-count difference, is lower. The best boxes and
 * parameters stay in fields for the getters.
 */
package de.daldafen.ij.boxtools.picking;

import de.daldafen.ij.boxtools.custom.ProgressBar;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.util.ArrayList;
import java.util.Random;

public class StochasticHillClimpingOptimizer implements IParameterOptimizer {

	private ImagePlus imp;

	private double minTolerance;
	private double maxTolerance;

	private double minDistance;
	private double maxDistance;

	private double minThreshold;
	private double maxThreshold;

	private int boxSize;
	private int[] meanRadius;

	private boolean verbose = false;
	private Random rand;
	/**
	 * The fixed seed makes each optimizer draw the same sequence of parameter sets, so runs on the
	 * same input repeat.
	 */
	private int seed = 12;

	private ArrayList<Roi> bestSolution;
	private double[] bestParameterSet;

	public static final int TOLERANCE = 0, DISTANCE = 1, THRESHOLD = 2, MEAN = 3, MINMSD = 4;

	/**
	 * The cost function which will be used for optimization.
	 */
	private ICostFunction costFunction;

	/**
	 * Constructs the parameter optimizer.
	 * 
	 * @param imp
	 *            The image for which you want to optimize the picking
	 *            parameters.
	 * @param minTolerance
	 * @param maxTolerance
	 * @param minDistance
	 * @param maxDistance
	 * @param minThreshold
	 * @param maxThreshold
	 */
	public StochasticHillClimpingOptimizer(ImagePlus imp, double minTolerance, double maxTolerance, double minDistance,
			double maxDistance, double minThreshold, double maxThreshold) {
		this.imp = imp;
		this.rand = new Random(seed);

		// Candidate mean filter radii, one drawn uniformly per set; 0 means no filtering in
		// FindMaximaStrategy.
		meanRadius = new int[4];
		meanRadius[0] = 0;
		meanRadius[1] = 3;
		meanRadius[2] = 5;
		meanRadius[3] = 7;

		this.minTolerance = minTolerance;
		this.maxTolerance = maxTolerance;

		this.minDistance = minDistance;
		this.maxDistance = maxDistance;

		this.minThreshold = minThreshold;
		this.maxThreshold = maxThreshold;

		this.costFunction = new AbsNumberCostFunction();
	}

	/**
	 * Affects sets drawn by later mutate calls; an empty array makes Random.nextInt throw.
	 */
	public void setMeanRadius(final int[] meanRadius) {
		this.meanRadius = meanRadius;
	}

	@Override
	public void optimize(ArrayList<Roi> referenceBoxes, int numberOfIterations) {
		bestParameterSet = mutate();
		double tolerance = bestParameterSet[TOLERANCE];
		double distance = bestParameterSet[DISTANCE];
		double probThreshold = bestParameterSet[THRESHOLD];
		int meanSize = (int) bestParameterSet[MEAN];
		double minMSD = bestParameterSet[MINMSD];

		// All picked boxes take the first reference box's width, so referenceBoxes must not be
		// empty.
		boxSize = referenceBoxes.get(0).getBounds().width;

		// init picker
		FindMaximaStrategy[] pickers = new FindMaximaStrategy[imp.getImageStackSize()];
		for (int i = 0; i < imp.getImageStackSize(); i++) {
			pickers[i] = new FindMaximaStrategy(tolerance, distance, probThreshold, meanSize, minMSD,
					imp.getStack().getProcessor(i + 1), boxSize, i + 1);
		}

		double lowestCosts = 0;
		bestSolution = new ArrayList<>();

		ProgressBar progress = ProgressBar.getInstance();

		for (int i = 0; i < pickers.length; i++) {
			progress.updateProgress((int) ((100 * i + 1.0) / pickers.length), "Initial picking");
			bestSolution.addAll(pickers[i].doPicking());
		}
		lowestCosts = cost(bestSolution, referenceBoxes);
		if (verbose) {
			IJ.log("Initial costs: " + lowestCosts);
		}

		for (int i = 0; i < numberOfIterations; i++) {
			progress.updateProgress((int) ((100 * i + 1.0) / numberOfIterations), "Optimize picking parameters");
			IJ.showProgress(i, numberOfIterations - 1);
			if (verbose) {
				IJ.log("Iteration:" + i);
			}
			// Each candidate is drawn over the whole range, independent of the current best.
			double[] paraNew = mutate();

			ArrayList<Roi> newSolution = new ArrayList<>();
			for (FindMaximaStrategy strat : pickers) {
				strat.updateParameters(paraNew);

				newSolution.addAll(strat.doPicking());
			}

			double newCosts = cost(newSolution, referenceBoxes);

			// Only a strictly lower cost replaces the best, so on ties the earlier set stays; cost
			// 0 cannot be beaten and ends the search.
			if (newCosts < lowestCosts) {
				lowestCosts = newCosts;
				bestSolution = newSolution;
				bestParameterSet = paraNew;
				if (verbose) {
					IJ.log("New costs: " + lowestCosts);
				}
				if (lowestCosts == 0) {
					break;
				}
			}
		}
		progress.setVisible(false);
	}

	public void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Draws each value uniformly in its range, e.g. tolerance range 0.1 to 0.9 with nextDouble 0.5
	 * gives 0.5; minimum MSD lies in [0, 1).
	 */
	private double[] mutate() {
		double[] par = new double[5];

		par[TOLERANCE] = minTolerance + rand.nextDouble() * (maxTolerance - minTolerance);
		par[DISTANCE] = minDistance + rand.nextDouble() * (maxDistance - minDistance);
		par[THRESHOLD] = minThreshold + rand.nextDouble() * (maxThreshold - minThreshold);

		int rnd = rand.nextInt(meanRadius.length);
		par[MEAN] = meanRadius[rnd];
		par[MINMSD] = rand.nextDouble();

		return par;
	}

	private String toString(double[] val) {
		String s = "Tolerance: " + val[TOLERANCE] + " DISTANCE: " + val[DISTANCE] + " THRESHOLD: " + val[THRESHOLD]
				+ " MEAN: " + val[MEAN] + " MINMSD: " + val[MINMSD];
		return s;
	}

	@Override
	public String toString() {
		// bestParameterSet is only filled by optimize, so this text is meaningful after it ran.
		return "[BEST] " + toString(bestParameterSet);
	}

	private double cost(ArrayList<Roi> selection, ArrayList<Roi> referenceBoxes) {
		return costFunction.cost(selection, referenceBoxes);
	}

	@Override
	public ArrayList<Roi> getBestSolution() {
		return bestSolution;
	}

	@Override
	public double[] getBestParameterSet() {
		return bestParameterSet;
	}

}
