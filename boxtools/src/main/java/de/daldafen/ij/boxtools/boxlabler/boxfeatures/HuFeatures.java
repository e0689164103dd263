/*
 * Computes the first N Hu invariants of a box from its central moments. calculate gets mu00 once,
 * normalizes each needed central moment by a power of mu00 through getScaleInvariantMoment, and
 * combines the normalized values into the invariants. Each switch case computes only the moments
 * its invariants read. For N from 1 to 7 the result has N entries, matching getResultSize.
 */
package de.daldafen.ij.boxtools.boxlabler.boxfeatures;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.CentralMomentCalculator;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Hu features are scale and rotation invariant transformations of the image
 * of the box based on their defined central and scale invariant moments
 * The generated feature vector is real-valued
 *
 */

public class HuFeatures implements IBoxFeature {
    
    /**
     * Number of invariants returned; both constructors keep it at most 7.
     */
    int N;
    boolean translationInvariant = true;
    
    public HuFeatures() {
        this.N = 7;
    }
    
    public HuFeatures(int N) {
        // Values above 7 are reduced to 7; values below 1 are kept as given, and calculate then
        // matches no case and returns null.
        this.N = (N > 7) ? 7 : N;
    }
    
    /* (non-Javadoc)
     * @see de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature#calculate(ij.gui.Roi, ij.process.ImageProcessor)
     */
    @Override
    public double[] calculate(Roi r, ImageProcessor ip) {
        CentralMomentCalculator cmc = new CentralMomentCalculator();
        // mu00 is computed once and passed to every normalization, so each moment shares the same
        // divisor base.
        double mu00 = cmc.calculate(r, ip, 0, 0);
        
        // calculate N scale invariant moments
        double[][] etas = new double[4][4];
        // Remains null if N matches none of the cases below.
        double[] humoments = null;
        
        // etas[i][j] holds the normalized moment of order (i, j), and indices reach only 3 because
        // the invariants use orders 2 and 3; case 1 sets eta20 and eta02, case 2 adds eta11, and
        // cases 3 to 7 also set the four third-order moments.
        switch(N) {
            case 1: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                
                // hu1 depends on second-order moments only, as the sum of eta20 and eta02.
                double hu1 = etas[2][0] + etas[0][2];
                humoments = new double[]{hu1};
                break;
            }
            case 2: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                
                double hu1 = etas[2][0] + etas[0][2];
                // hu2 adds the squared difference of eta20 and eta02 to the square of 2·eta11.
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
    
                humoments = new double[]{hu1, hu2};
                break;
            }
            case 3: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                etas[3][0] = getScaleInvariantMoment(r, ip, 3, 0, mu00);
                etas[1][2] = getScaleInvariantMoment(r, ip, 1, 2, mu00);
                etas[2][1] = getScaleInvariantMoment(r, ip, 2, 1, mu00);
                etas[0][3] = getScaleInvariantMoment(r, ip, 0, 3, mu00);
    
                double hu1 = etas[2][0] + etas[0][2];
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
                // hu3 depends only on third-order moments.
                double hu3 = (Math.pow(etas[3][0] - 3 * etas[1][2], 2) + Math.pow(3 * etas[2][1] - etas[0][3], 2));

                humoments = new double[]{hu1, hu2, hu3};
                break;
            }
            case 4: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                etas[3][0] = getScaleInvariantMoment(r, ip, 3, 0, mu00);
                etas[1][2] = getScaleInvariantMoment(r, ip, 1, 2, mu00);
                etas[2][1] = getScaleInvariantMoment(r, ip, 2, 1, mu00);
                etas[0][3] = getScaleInvariantMoment(r, ip, 0, 3, mu00);
                
                double hu1 = etas[2][0] + etas[0][2];
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
                double hu3 = Math.pow(etas[3][0] - 3 * etas[1][2], 2) + Math.pow(3 * etas[2][1] - etas[0][3], 2);
                // hu4 sums the squares of the two third-order pairs eta30+eta12 and eta21+eta03,
                // which hu5 to hu7 reuse.
                double hu4 = Math.pow(etas[3][0] + etas[1][2], 2) + Math.pow(etas[2][1] + etas[0][3], 2);
    
                humoments = new double[]{hu1, hu2, hu3, hu4};
                break;
            }
            case 5: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                etas[3][0] = getScaleInvariantMoment(r, ip, 3, 0, mu00);
                etas[1][2] = getScaleInvariantMoment(r, ip, 1, 2, mu00);
                etas[2][1] = getScaleInvariantMoment(r, ip, 2, 1, mu00);
                etas[0][3] = getScaleInvariantMoment(r, ip, 0, 3, mu00);
    
                double hu1 = etas[2][0] + etas[0][2];
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
                double hu3 = Math.pow(etas[3][0] - 3 * etas[1][2], 2) + Math.pow(3 * etas[2][1] - etas[0][3], 2);
                double hu4 = Math.pow(etas[3][0] + etas[1][2], 2) + Math.pow(etas[2][1] + etas[0][3], 2);
                // hu5 weights the hu3 terms by the hu4 pairs and mixes squared pair sums with
                // factors 1 and 3.
                double hu5 = (etas[3][0] - 3 * etas[1][2]) * (etas[3][0] + etas[1][2]) *
                        (Math.pow(etas[3][0] + etas[1][2], 2) - 3 * Math.pow(etas[2][1] + etas[0][3], 2)) + (3 * etas[2][1] - etas[0][3]) * (etas[2][1] + etas[0][3]) * (3 * Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2));

                humoments = new double[]{hu1, hu2, hu3, hu4, hu5};
                break;
            }
            case 6: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                etas[3][0] = getScaleInvariantMoment(r, ip, 3, 0, mu00);
                etas[1][2] = getScaleInvariantMoment(r, ip, 1, 2, mu00);
                etas[2][1] = getScaleInvariantMoment(r, ip, 2, 1, mu00);
                etas[0][3] = getScaleInvariantMoment(r, ip, 0, 3, mu00);
    
                double hu1 = etas[2][0] + etas[0][2];
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
                double hu3 = Math.pow(etas[3][0] - 3 * etas[1][2], 2) + Math.pow(3 * etas[2][1] - etas[0][3], 2);
                double hu4 = Math.pow(etas[3][0] + etas[1][2], 2) + Math.pow(etas[2][1] + etas[0][3], 2);
                double hu5 = (etas[3][0] - 3 * etas[1][2]) * (etas[3][0] + etas[1][2]) *
                        (Math.pow(etas[3][0] + etas[1][2], 2) - 3 * Math.pow(etas[2][1] + etas[0][3], 2)) + (3 * etas[2][1] - etas[0][3]) * (etas[2][1] + etas[0][3]) * (3 * Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2));
                // hu6 is the first invariant here that mixes second- and third-order moments,
                // combining eta20-eta02 and eta11 with the hu4 pairs.
                double hu6 = (etas[2][0] - etas[0][2]) * (Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2)) + 4 * etas[1][1] * (etas[3][0] + etas[1][2]) * (etas[2][1] + etas[0][3]);

                humoments = new double[]{hu1, hu2, hu3, hu4, hu5, hu6};
                break;
            }
            case 7: {
                etas[2][0] = getScaleInvariantMoment(r, ip, 2, 0, mu00);
                etas[0][2] = getScaleInvariantMoment(r, ip, 0, 2, mu00);
                etas[1][1] = getScaleInvariantMoment(r, ip, 1, 1, mu00);
                etas[3][0] = getScaleInvariantMoment(r, ip, 3, 0, mu00);
                etas[1][2] = getScaleInvariantMoment(r, ip, 1, 2, mu00);
                etas[2][1] = getScaleInvariantMoment(r, ip, 2, 1, mu00);
                etas[0][3] = getScaleInvariantMoment(r, ip, 0, 3, mu00);
    
                double hu1 = etas[2][0] + etas[0][2];
                double hu2 = Math.pow(etas[2][0] - etas[0][2], 2) + Math.pow(2 * etas[1][1], 2);
                double hu3 = (Math.pow(etas[3][0] - 3 * etas[1][2], 2) + Math.pow(3 * etas[2][1] - etas[0][3], 2));
                double hu4 = (Math.pow(etas[3][0] + etas[1][2], 2) + Math.pow(etas[2][1] + etas[0][3], 2));
                double hu5 = ((etas[3][0] - 3 * etas[1][2]) * (etas[3][0] + etas[1][2]) *
                        (Math.pow(etas[3][0] + etas[1][2], 2) - 3 * Math.pow(etas[2][1] + etas[0][3], 2)) +
                        (3 * etas[2][1] - etas[0][3]) * (etas[2][1] + etas[0][3]) *
                                (3 * Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2)));
                double hu6 = ((etas[2][0] - etas[0][2]) * (Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2)) + 4 * etas[1][1] * (etas[3][0] + etas[1][2]) * (etas[2][1] + etas[0][3]));
                // hu7 has the same building blocks as hu5 with the leading factors swapped and the
                // two products subtracted; its sign flips under reflection of the box content.
                double hu7 = (3 * etas[2][1] - etas[0][3]) * (etas[3][0] + etas[1][2]) *
                        (Math.pow(etas[3][0] + etas[1][2], 2) - 3 * Math.pow(etas[2][1] + etas[0][3], 2)) -
                        (etas[3][0] - 3 * etas[1][2]) * (etas[2][1] + etas[0][3]) *
                                (3 * Math.pow(etas[3][0] + etas[1][2], 2) - Math.pow(etas[2][1] + etas[0][3], 2));
    
                humoments = new double[]{hu1, hu2, hu3, hu4, hu5, hu6, hu7};
                break;
            }
        }
        
        // Array length equals N for N from 1 to 7.
        return humoments;
    }
    
    /**
     * Divides mu_ij by mu00 raised to 1 + (i+j)/2, with 2.0 keeping the half for odd orders: order
     * 2 gives exponent 2 and order 3 gives 2.5, so mu00 = 4 and mu20 = 32 give eta20 = 32/16 = 2.
     */
    private double getScaleInvariantMoment(Roi r, ImageProcessor ip, int i, int j, double mu00) {
        CentralMomentCalculator cmc = new CentralMomentCalculator();
        return cmc.calculate(r, ip, i, j) / Math.pow(mu00, 1 + (i + j) / 2.0);
    }
    
    /* (non-Javadoc)
     * @see de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature#getShortName()
     */
    @Override
    public String getShortName() {
        // The same name is returned regardless of N.
        return "HuMoment";
    }
    
    @Override
    public int getResultSize() {
        // Matches the length of the array calculate returns when N lies between 1 and 7.
        return N;
    }
    
}
