/*
 * Estimates the angle of a box's principal axis from its second-order central moments and returns
 * its magnitude as a single value.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.CentralMomentCalculator;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Calculates orientation based on the given moments
 *
 */
public class OrientationFeature implements IBoxFeature {

    @Override
    public double[] calculate(Roi r, ImageProcessor ip) {
       
        CentralMomentCalculator cmc = new CentralMomentCalculator();
        double mu20 = cmc.calculate(r, ip, 2,0);
        double mu00 = cmc.calculate(r, ip, 0,0);
        double mu02 = cmc.calculate(r, ip, 0,2);
        double mu11 = cmc.calculate(r, ip, 1,1);              
        
        // Dividing all three moments by mu00 scales numerator and denominator alike, so the ratio
        // in argument does not depend on mu00.
        double mu20_ = mu20 / mu00;
        double mu02_ = mu02 / mu00;
        double mu11_ = mu11 / mu00;
        
        // When mu20 equals mu02 and mu11 is nonzero, the division yields an infinite argument and
        // atan returns ±π/2, giving an orientation of π/4.
        double argument = (2*mu11_) / (mu20_ - mu02_);
        double orientation = 0.5 * Math.atan(argument);
        
        // atan lies in (-π/2, π/2), so the halved angle lies in (-π/4, π/4) and its absolute value
        // in [0, π/4], reaching π/4 only for an infinite argument.
        return new double[]{Math.abs(orientation)};
    }

    @Override
    public String getShortName() {
        return "Orientation";
    }

    @Override
    public int getResultSize() {
        return 1;
    }

}
