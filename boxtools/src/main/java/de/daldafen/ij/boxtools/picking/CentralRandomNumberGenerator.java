package de.daldafen.ij.boxtools.picking;

import java.util.Random;

public class CentralRandomNumberGenerator {

	private static Random instance;
	public static int seed = 12;

	/**
	 * Returns the Random object. If the object is null it will be initialized
	 * with the current seed (default 12).
	 * 
	 * @return
	 */
	public static Random getInstance() {
		// The generator is created on first use, so a seed set after that first call has no
		// effect.
		if (instance == null) {
			instance = new Random(seed);
		}
		return instance;
	}
}
