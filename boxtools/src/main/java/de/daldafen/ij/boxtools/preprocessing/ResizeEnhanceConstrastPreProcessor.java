/*
 * Runs three ImageJ commands in order on the passed image: resize, contrast enhancement, then
 * 8-bit conversion.
 */
package de.daldafen.ij.boxtools.preprocessing;

import ij.IJ;
import ij.ImagePlus;

public class ResizeEnhanceConstrastPreProcessor implements IPreProcessor{
	
	@Override
	public void applyPreprocessing(ImagePlus imp) {		
		// Depth is set to the current slice count, so the number of slices stays the same while
		// each slice is resized.
		IJ.run(imp, "Size...", "width=1024 height=1024 depth=" + imp.getStack().getSize() + " constrain average interpolation=Bilinear");
		IJ.run(imp, "Enhance Contrast...", "saturated=0.3 process_all");
		IJ.run(imp, "8-bit", "");	
	}	
}
