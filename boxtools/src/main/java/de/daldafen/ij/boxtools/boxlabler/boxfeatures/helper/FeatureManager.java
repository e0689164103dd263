package de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.EccentricityFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.EdgeToCenterRatioFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.GLCMFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.HaarLikeFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.HistogramFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.HuFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.KurtosisFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.LocalNoiseSigmaFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanValueFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanValueGlobalFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.OrientationFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.RValueFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.RelPositionFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.SkewnessFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.StandardDeviationFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.StandardDeviationGlobalFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.SymmetryFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.UniformityFeature;

import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Knows every box feature and builds the feature vector that training, the automatic feature
 * selection and the probability map share. A selected name is a feature's short name, or
 * SHORT_i for result i of a feature with 2 to 7 results, as the trainer's checkboxes name them.
 */
public class FeatureManager {

	/**
	 * The features that feature vectors are computed with, made once.
	 */
	private static final ArrayList<IBoxFeature> FEATURES = getAllFeatures();

	/**
	 * This order fixes the checkbox order and with it the order of the selected names. Each call
	 * makes new instances.
	 */
	public static ArrayList<IBoxFeature> getAllFeatures() {
		ArrayList<IBoxFeature> features = new ArrayList<IBoxFeature>();
		features.add(new HistogramFeature());
		features.add(new KurtosisFeature());
		features.add(new LocalNoiseSigmaFeature());
		features.add(new MeanValueFeature());
		features.add(new SkewnessFeature());
		features.add(new StandardDeviationFeature());
		features.add(new EccentricityFeature());
		features.add(new OrientationFeature());
		features.add(new HuFeatures(7));
		features.add(new RelPositionFeature());
		features.add(new GLCMFeatures());
		features.add(new MeanValueGlobalFeature());
		features.add(new StandardDeviationGlobalFeature());
		features.add(new DefocusFeatures());
		features.add(new SymmetryFeature());
		features.add(new EdgeToCenterRatioFeature());
		features.add(new RValueFeature());
		features.add(new UniformityFeature());
		features.add(new HaarLikeFeature());
		return features;
	}

	/**
	 * The column of name n at scale s is n_S<s>; scale by scale, names in the given order.
	 */
	public static ArrayList<String> getColumnNames(List<String> selected, int scales) {
		ArrayList<String> columns = new ArrayList<String>();
		for (int s = 0; s < scales; s++) {
			for (String name : selected) {
				columns.add(name + "_S" + s);
			}
		}
		return columns;
	}

	/**
	 * The values of getColumnNames for the box. At scale s the box keeps its centre and has the
	 * side width / (s + 1). ip comes from prepareSlice; the box's position is its slice.
	 */
	public static double[] getFeatureVector(Roi box, ImageProcessor ip, List<String> selected, int scales) {
		double[] vector = new double[selected.size() * scales];
		Rectangle b = box.getBounds();
		for (int s = 0; s < scales; s++) {
			// Only the box width is used, so every scaled box is square. A width of 60 with three
			// scales gives sides 60, 30 and 20.
			int side = b.width / (s + 1);
			// Keeps the centre: a side of 30 inside a 60 box starts 15 pixels in.
			Roi scaled = new Roi(b.x + (b.width - side) / 2, b.y + (b.height - side) / 2, side, side);
			scaled.setPosition(box.getPosition());
			// Per scale, a feature with several results is computed once and shared by all its
			// selected names.
			HashMap<IBoxFeature, double[]> results = new HashMap<IBoxFeature, double[]>();
			for (int i = 0; i < selected.size(); i++) {
				String name = selected.get(i);
				int index = 0;
				// The exact short name is tried first. Only then is the text after the last '_'
				// read as the result index, so HIST_2 gives HIST and index 2. A name without '_'
				// that matches no feature fails in parseInt with NumberFormatException.
				IBoxFeature feature = getFeature(FEATURES, name);
				if (feature == null) {
					index = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
					feature = getFeature(FEATURES, name.substring(0, name.lastIndexOf('_')));
				}
				if (feature == null) {
					throw new IllegalArgumentException("Unknown feature: " + name);
				}
				if (!results.containsKey(feature)) {
					results.put(feature, feature.calculate(scaled, ip));
				}
				// Entries are grouped by scale at s * selected.size() + i, the same order as
				// getColumnNames.
				vector[s * selected.size() + i] = results.get(feature)[index];
			}
		}
		return vector;
	}

	/**
	 * The slice as 8-bit processor with its slice number set. The integral images are cached by
	 * slice number alone, so the cache is emptied first.
	 */
	public static ImageProcessor prepareSlice(ImageStack stack, int slice) {
		ImageProcessor ip = stack.getProcessor(slice);
		if (!(ip instanceof ByteProcessor)) {
			// convertToByte(true) scales the value range to 0..255 rather than clipping it.
			ip = ip.convertToByte(true);
		}
		ip.setSliceNumber(slice);
		// Must come with the slice number set, because features read the cache by that number.
		IntegralImageProvider.resetMaps();
		return ip;
	}

	private static IBoxFeature getFeature(List<IBoxFeature> features, String shortName) {
		for (IBoxFeature feature : features) {
			// The first match wins, so short names must be unique.
			if (feature.getShortName().equals(shortName)) {
				return feature;
			}
		}
		return null;
	}
}
