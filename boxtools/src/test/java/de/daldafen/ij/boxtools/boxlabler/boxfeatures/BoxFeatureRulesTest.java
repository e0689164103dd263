package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.PoolingFeature.PoolMode;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.CentralMomentCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImage;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;

import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.util.Random;

import org.junit.Test;

public class BoxFeatureRulesTest {

	/**
	 * 10 x 10 image, 0 except column 9 = 200; the box (6, 0, 8, 10) crosses the right border, so
	 * only columns 6..9 count and a quarter of those pixels is bright.
	 */
	private static final Roi BORDER_BOX = new Roi(6, 0, 8, 10);

	private static ByteProcessor pattern() {
		ByteProcessor bp = new ByteProcessor(10, 10);
		for (int y = 0; y < 10; y++) {
			bp.set(9, y, 200);
		}
		return bp;
	}

	@Test
	public void integralImageSumsEqualDirectSumsAlsoAcrossTheBorder() {
		ByteProcessor bp = new ByteProcessor(30, 20);
		Random random = new Random(1);
		for (int i = 0; i < 30 * 20; i++) {
			bp.set(i, random.nextInt(256));
		}
		// The last two rectangles stick out to the left and to the top.
		int[][] rects = { { 0, 0, 30, 20 }, { 5, 4, 7, 9 }, { -3, 12, 10, 15 }, { 25, -2, 10, 5 } };
		for (int power = 1; power <= 2; power++) {
			// Power 1 gives sums of values, power 2 sums of squares.
			IntegralImage integral = new IntegralImage(bp, power);
			for (int[] r : rects) {
				double direct = 0;
				for (int y = Math.max(r[1], 0); y < Math.min(r[1] + r[3], 20); y++) {
					for (int x = Math.max(r[0], 0); x < Math.min(r[0] + r[2], 30); x++) {
						direct += Math.pow(bp.get(x, y), power);
					}
				}
				assertEquals(direct, integral.getSum(r[0], r[1], r[2], r[3]), 0.5);
			}
		}
	}

	/**
	 * Features read from the integral image average over the pixels inside the image only.
	 */
	@Test
	public void integralImageFeaturesCountOnlyPixelsInsideTheImage() {
		ByteProcessor bp = new ByteProcessor(20, 20);
		bp.setValue(200);
		bp.setRoi(0, 0, 10, 20);
		bp.fill();
		bp.setSliceNumber(1);
		// Both images use slice number 1, so without the reset the tables of the earlier image
		// would be reused.
		IntegralImageProvider.resetMaps();
		// Left half x -6..3 holds 4 bright columns, right half 4..13 six bright and four dark.
		assertEquals(200 - 120, new HaarLikeFeature().calculate(new Roi(-6, 0, 20, 20), bp)[0], 1e-4);
		// Box x 4..15 at y 2..13: left half bright, right half dark.
		assertEquals(200, new HaarLikeFeature().calculate(new Roi(4, 2, 12, 12), bp)[0], 1e-4);

		ByteProcessor flat = new ByteProcessor(20, 20);
		flat.setValue(100);
		flat.fill();
		flat.setSliceNumber(1);
		IntegralImageProvider.resetMaps();
		// A flat image has no noise, even where the box leaves the image.
		assertEquals(0, new LocalNoiseSigmaFeature().calculate(new Roi(-5, -5, 15, 15), flat)[0], 1e-6);
	}

	@Test
	public void momentsAndHistogramsOfAKnownPatternUseThePartInsideTheImage() {
		ByteProcessor bp = pattern();
		CentralMomentCalculator cmc = new CentralMomentCalculator();
		// m00 is the sum of values: 10 pixels of 200.
		assertEquals(2000, cmc.calculate(BORDER_BOX, bp, 0, 0), 1e-9);
		// All mass lies in column 9, so x equals the centroid for every bright pixel and moments
		// with x vanish.
		assertEquals(0, cmc.calculate(BORDER_BOX, bp, 2, 0), 1e-9);
		// 200 * sum over y of (y - 4.5)^2
		assertEquals(16500, cmc.calculate(BORDER_BOX, bp, 0, 2), 1e-9);
		assertEquals(0, cmc.calculate(BORDER_BOX, bp, 1, 1), 1e-9);

		// Two values with p = 1/4: skewness (1 - 2p) / sqrt(p(1 - p)), kurtosis (1 - 3p(1 - p)) / (p(1 - p)).
		assertEquals(0.5 / Math.sqrt(0.1875), new SkewnessFeature().calculate(BORDER_BOX, bp)[0], 1e-9);
		// p(1 - p) = 0.1875, so (1 - 0.5625) / 0.1875 = 7 / 3.
		assertEquals(7.0 / 3, new KurtosisFeature().calculate(BORDER_BOX, bp)[0], 1e-9);
		// Variance 0.1875 * 200^2 = 7500.
		assertEquals(1 - 1 / (1 + 7500 / 65025.0), new RValueFeature().calculate(BORDER_BOX, bp)[0], 1e-9);
		// Column 9 rotated lands on column 6: correlation (0 - 50^2) / 7500.
		assertEquals(-1.0 / 3, new SymmetryFeature().calculate(BORDER_BOX, bp)[0], 1e-9);

		// 30 of 40 inside pixels are dark and 10 bright.
		assertArrayEquals(new double[] { 0.75, 0, 0.25 }, new HistogramFeature().calculate(BORDER_BOX, bp), 1e-9);
		// Sum of squared bin fractions.
		assertEquals(0.75 * 0.75 + 0.25 * 0.25, new UniformityFeature().calculate(BORDER_BOX, bp)[0], 1e-9);

		// 2 x 2 grid: the right cells lie outside the image.
		PoolingFeature pooling = new PoolingFeature(2, PoolMode.MAX);
		// Cells are 4 x 5 in row order. The left cells hold columns 6 to 9 with one bright column,
		// and the right cells lie outside, so they give NaN.
		assertArrayEquals(new double[] { 200, Double.NaN, 200, Double.NaN }, pooling.calculate(BORDER_BOX, bp), 1e-9);
		pooling.setPoolMode(PoolMode.AVERAGE);
		assertArrayEquals(new double[] { 50, Double.NaN, 50, Double.NaN }, pooling.calculate(BORDER_BOX, bp), 1e-9);
		pooling.setPoolMode(PoolMode.MIN);
		assertArrayEquals(new double[] { 0, Double.NaN, 0, Double.NaN }, pooling.calculate(BORDER_BOX, bp), 1e-9);
	}

	@Test
	public void cooccurrenceOfAGradientPairsEachPixelWithItsRightNeighbour() {
		ByteProcessor bp = new ByteProcessor(10, 10);
		for (int i = 0; i < 100; i++) {
			// Each pixel value is 10 times its column.
			bp.set(i, 10 * (i % 10));
		}
		// Inside columns 6..9 give the pairs (60,70), (70,80), (80,90), ten times each.
		double[] glcm = new GLCMFeatures().calculate(BORDER_BOX, bp);
		assertArrayEquals(new double[] { 100, 1, 1.0 / 3, 1.0 / 11 }, glcm, 1e-9);
	}
}
