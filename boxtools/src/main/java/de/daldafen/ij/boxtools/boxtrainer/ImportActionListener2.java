/*
 * Handles an import action. It asks for a folder of box files, a scale, and whether to load boxes
 * for the current slice or the whole stack, then matches files to slice labels by name. Each box
 * center read from a matched file becomes a square ROI of the trainer's box size. That ROI is
 * tagged with its slice, coloured and added to the image overlay, after which the window and box
 * status are refreshed.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import de.daldafen.ij.boxtools.boxlabler.BoxFileImporter_;
import de.daldafen.ij.boxtools.custom.RoiFactory;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

public class ImportActionListener2 implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		GenericDialogPlus gdp = new GenericDialogPlus("Global or local?");
		gdp.addDirectoryField("Box files directroy", "");
		gdp.addChoice("Load box file(s) for:", new String[] { "Current image", "Stack" }, "Current image");
		gdp.addNumericField("Scale", 0.25, 3);
		gdp.showDialog();

		if (gdp.wasCanceled())
			return;

		String path = gdp.getNextString();
		String selection = gdp.getNextChoice();

		double scale = gdp.getNextNumber();

		ImagePlus imp = BoxTrainer_.getInstance().getImage();

		// A single image has no slice label: its title stands in, as in BoxExporter_.
		String[] labels = imp.getStackSize() == 1 ? new String[] { imp.getTitle() } : imp.getStack().getSliceLabels();

		File folder = new File(path);
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) {
			IJ.error("Import .box", "Not a directory: " + path);
			return;
		}

		int size = BoxTrainerGUI.getInstance().getBoxSize();

		Overlay ov = BoxTrainerGUI.getInstance().getImage().getOverlay();
		if (ov == null) {
			ov = new Overlay();
			BoxTrainerGUI.getInstance().getImage().setOverlay(ov);
		}

		Roi r;
		BoxFileImporter_ importer = new BoxFileImporter_();
		ArrayList<Point> listOfPoints;
		// In stack mode, slices with no matching file are skipped.
		if (selection.equals("Stack")) {
			for (int i = 0; i < imp.getStackSize(); i++) {
				String pathToBoxFile = getPath(labels[i], listOfFiles);
				if (!pathToBoxFile.equals("")) {
					listOfPoints = importer.getBoxCentersFromBoxFile(pathToBoxFile,
							BoxTrainerGUI.getInstance().getImage().getHeight(), scale);
					for (Point point : listOfPoints) {
						// Centers the square on the point; size / 2 is integer division, so a size
						// of 61 shifts by 30.
						r = RoiFactory.createRoi(point.x - size / 2, point.y - size / 2, size, size);
						r.setPosition(i + 1);
						r.setStrokeColor(BoxTrainerGUI.getInstance().getParticleColor());
						ov.add(r);
					}
				}
			}

		} else {

			String pathToBoxFile = getPath(labels[imp.getCurrentSlice() - 1], listOfFiles);
			listOfPoints = importer.getBoxCentersFromBoxFile(pathToBoxFile,
					BoxTrainerGUI.getInstance().getImage().getHeight(), scale);
			for (Point point : listOfPoints) {
				r = RoiFactory.createRoi(point.x - size / 2, point.y - size / 2, size, size);
				r.setPosition(imp.getCurrentSlice());
				r.setStrokeColor(BoxTrainerGUI.getInstance().getParticleColor());
				ov.add(r);
			}

		}
		BoxTrainerGUI.getInstance().getImage().repaintWindow();
		BoxTrainerGUI.getInstance().updateBoxStatusString();

	}

	/**
	 * Strips the last four characters of the label, as in "mic01.mrc" to "mic01", and returns the
	 * path of the first listed file whose name contains the rest, or "" when none does; a label
	 * "mic1.mrc" also matches "mic10.box".
	 */
	public String getPath(String label, File[] files) {
		String path = "";
		for (File file : files) {
			if (file.getName().contains(label.substring(0, label.length() - 4))) {
				return file.getPath();
			}
		}
		return path;
	}

}
