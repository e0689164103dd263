package de.daldafen.ij.boxtools.boxlabler;

import com.opencsv.CSVReader;

import java.awt.Point;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the box centres of a .box file as BoxExporter_ writes it.
 */
public class BoxFileImporter_ {

	/**
	 * One centre per line of the tab-separated file (x, y, width, height; y measured from the
	 * bottom of the original image), scaled into the current image: cx = (x + w/2) * scale and
	 * cy = imageHeight - (y + h/2) * scale. A file that cannot be read gives the centres read so
	 * far.
	 */
	public ArrayList<Point> getBoxCentersFromBoxFile(String path, int imageHeight, double scale) {
		ArrayList<Point> centers = new ArrayList<Point>();
		try {
			// Fields are tab-separated, and any columns after the fourth are ignored.
			CSVReader reader = new CSVReader(new FileReader(path), '\t');
			String[] nextline;
			while ((nextline = reader.readNext()) != null) {
				double x = Double.parseDouble(nextline[0].trim());
				double y = Double.parseDouble(nextline[1].trim());
				double w = Double.parseDouble(nextline[2].trim());
				double h = Double.parseDouble(nextline[3].trim());
				int cx = (int) Math.round((x + w / 2) * scale);
				// For example, height 1000, y 100, h 150 and scale 1 give cy = 1000 - 175 = 825,
				// because ImageJ counts y from the top.
				int cy = (int) Math.round(imageHeight - (y + h / 2) * scale);
				centers.add(new Point(cx, cy));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return centers;
	}
}
