/*
 * Caches integral images per slice position in two static maps shared by every provider instance,
 * building a table from a ByteProcessor on the first request for a position and returning the
 * stored one afterwards; resetMaps replaces both maps so later requests rebuild.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.ConcurrentHashMap;

public class IntegralImageProvider {

	/**
	 * Keyed only by slice position, so any processor requested at a cached position gets the
	 * stored table, not one built from its own pixels.
	 */
	private static ConcurrentHashMap<Integer, IntegralImage> integralmap = new ConcurrentHashMap<Integer, IntegralImage>();
	private static ConcurrentHashMap<Integer, IntegralImage> squaredintegralmap = new ConcurrentHashMap<Integer, IntegralImage>();

	public synchronized IntegralImage getIntegralImage(ImageProcessor ip, int pos) {
		IntegralImage map = integralmap.get(pos);

		if (map == null) {
			// A processor that is not a ByteProcessor fails here with a ClassCastException.
			IntegralImage intim = new IntegralImage((ByteProcessor) ip, 1);
			integralmap.put(pos, intim);
			return intim;
		}
		return map;

	}

	public synchronized IntegralImage getSquaredIntegralImage(ImageProcessor ip, int pos) {
		IntegralImage map = squaredintegralmap.get(pos);

		if (map == null) {
			IntegralImage intim = new IntegralImage((ByteProcessor) ip, 2);
			squaredintegralmap.put(pos, intim);
			return intim;
		}
		return map;

	}

	public  static void resetMaps() {
		integralmap =  new ConcurrentHashMap<Integer, IntegralImage>();
		squaredintegralmap = new ConcurrentHashMap<Integer, IntegralImage>();

	}
}
