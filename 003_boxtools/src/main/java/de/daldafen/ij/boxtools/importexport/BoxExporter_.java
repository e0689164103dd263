package de.daldafen.ij.boxtools.importexport;

import com.opencsv.CSVWriter;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BoxExporter_ implements PlugIn {

	ImagePlus imp;

	public BoxExporter_() {
	}

	@Override
	public void run(String arg) {
		imp = IJ.getImage();
		GenericDialogPlus gd = new GenericDialogPlus("Export box files");
		gd.addNumericField("Resize factor", 0.25, 2);
		gd.addDirectoryField("Export path", "");
		gd.showDialog();
		if (gd.wasCanceled())
			return;

		double resizeFactor = gd.getNextNumber();
		String export_path = gd.getNextString();

		if (imp.getOverlay() == null) {
			IJ.showMessage("Image does not contain boxes.");
			return;
		}

		for (int i = 1; i <= imp.getStackSize(); i++) {
			ArrayList<Roi> boxes = getBoxesFromStack(imp, i);
			// Keeps the label only up to its first dot, so "img01.mrc" is written as "img01.box"; a
			// single image uses its title, a stack slice without label the title and slice number.
			String label = imp.getTitle();
			if (imp.getStackSize() > 1)
				label = imp.getStack().getSliceLabel(i) == null ? label + "_" + i : imp.getStack().getSliceLabel(i).split("\\.")[0];
			String path = export_path + "/" + label + ".box";
			// The same factor scales both axes back up: with a 1024 pixel high image and factor
			// 0.25, 1024 / 0.25 gives 4096. A slice without boxes gets an empty file.
			writeBoxFileInEBox1Format(boxes, path, boxes.isEmpty() ? 0 : boxes.get(0).getBounds().width, 1.0 / resizeFactor, 1.0 / resizeFactor, imp.getHeight() / resizeFactor);

		}

	}

	private ArrayList<Roi> getBoxesFromStack(ImagePlus imp, int slice) {

		Overlay ov = imp.getOverlay();
		ArrayList<Roi> boxes = new ArrayList<Roi>();

		for (int i = 0; i < ov.size(); i++) {
			if (ov.get(i).getPosition() == slice) {
				boxes.add(ov.get(i));
			}
		}

		return boxes;

	}

	/**
	 * Writes one tab-separated, unquoted line per box. An empty list still creates an empty file
	 * at the path.
	 */
	public void writeBoxFileInEBox1Format(ArrayList<Roi> boxes, String path, int exportBoxsize, double factorWidth, double factorHeight,
			double originalImageHeight) {
		try {
			CSVWriter writer = new CSVWriter(new FileWriter(path), '\t', CSVWriter.NO_QUOTE_CHARACTER);
			for (Roi roi : boxes) {

				String[] values = new String[6];

				// The cast binds only to the center coordinate, so it is truncated before scaling.
				// A center at 100.5 with factor 4 gives 400.0.
				values[0] = "" + (int) roi.getBounds().getCenterX() * factorWidth;
				// Flips the y axis so it counts up from the bottom edge. A center at y 100, factor
				// 4 and height 4096 gives 4096 - 400 = 3696.
				values[1] = "" +(originalImageHeight - (int) roi.getBounds().getCenterY() * factorHeight);
				values[2] = "" + exportBoxsize * factorWidth;
				values[3] = "" + exportBoxsize * factorHeight;

				writer.writeNext(values);
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
