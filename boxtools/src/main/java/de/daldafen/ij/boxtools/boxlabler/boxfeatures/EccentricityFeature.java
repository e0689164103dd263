/*
 * Computes one eccentricity value for a box from the second-order central moments of its
 * intensities, each divided by the zeroth moment. It takes the eigenvalues of the resulting
 * covariance matrix and returns sqrt(1 − smaller/larger).
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.CentralMomentCalculator;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class EccentricityFeature implements IBoxFeature {

	@Override
	public double[] calculate(Roi r, ImageProcessor ip) {

		CentralMomentCalculator cmc = new CentralMomentCalculator();
		double mu20 = cmc.calculate(r, ip, 2, 0);
		double mu00 = cmc.calculate(r, ip, 0, 0);
		double mu02 = cmc.calculate(r, ip, 0, 2);
		double mu11 = cmc.calculate(r, ip, 1, 1);
		
		double mu20_ = mu20 / mu00;
		double mu02_ = mu02 / mu00;
		double mu11_ = mu11 / mu00;
		
		// Eigenvalues of the covariance matrix of the intensity distribution
		double term0 = (mu20_+mu02_)/2;
		// Half the gap between the eigenvalues; mu20_=4, mu02_=1, mu11_=0 give term0 2.5 and term1
		// 1.5, so eigenvalues 4 and 1 and eccentricity sqrt(0.75) ≈ 0.866.
		double term1 = Math.sqrt(Math.pow(mu20_+mu02_,2)/4 - (mu20_*mu02_ - mu11_*mu11_));
		
		double eigenv1 = term0+term1;
		double eigenv2 = term0-term1;
		
		return new double[]{Math.sqrt(1-(eigenv2/eigenv1))};
	}

	@Override
	public String getShortName() {
		return "Eccentricity";
	}

	@Override
	public int getResultSize() {
		return 1;
	}

}
