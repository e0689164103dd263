package de.daldafen.ij.boxtools.boxlabler;

import java.awt.Point;
import java.util.ArrayList;

public class BoxFileImporter_ {

	public ArrayList<Point> getBoxCentersFromBoxFile(String path, int imageHeight, double scale) {
		throw new UnsupportedOperationException("skeleton");
	}
}
