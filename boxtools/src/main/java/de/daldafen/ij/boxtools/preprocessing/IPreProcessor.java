/*
 * Defines one step that alters a given ImageJ image before later use.
 */
package de.daldafen.ij.boxtools.preprocessing;

import ij.ImagePlus;

public interface IPreProcessor {
	public void applyPreprocessing(ImagePlus imp);
}
