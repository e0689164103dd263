package de.daldafen.ij.boxtools.boxlabler;

import static org.junit.Assert.assertEquals;

import de.daldafen.ij.boxtools.importexport.BoxExporter_;

import ij.gui.Roi;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoxFileImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Boxes written at resize factor 0.25 (x scaled by 4, y from the bottom of the 800 px original)
	 * come back at their centres in the 200 px image.
	 */
	@Test
	public void centresOfExportedBoxesComeBackInTheImage() throws Exception {
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		boxes.add(new Roi(20, 40, 20, 20));
		boxes.add(new Roi(110, 160, 20, 20));
		String path = new File(tmp.getRoot(), "mic1.box").getPath();
		// Box size 20, so the centres are the corners plus 10.
		new BoxExporter_().writeBoxFileInEBox1Format(boxes, path, 20, 4.0, 4.0, 800.0);

		// 200 px is the 800 px original at factor 0.25.
		ArrayList<Point> centres = new BoxFileImporter_().getBoxCentersFromBoxFile(path, 200, 0.25);

		// (20 + 10, 40 + 10) and (110 + 10, 160 + 10).
		assertEquals(Arrays.asList(new Point(30, 50), new Point(120, 170)), centres);
	}
}
