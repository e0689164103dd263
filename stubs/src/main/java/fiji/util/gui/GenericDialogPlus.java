/*
 * Stand-in for fiji-lib's GenericDialogPlus, which no registry serves. It is an ImageJ 1
 * GenericDialog with the few extra fields the BoxTools plug-ins call: directory and file fields
 * are plain string fields, and the image choice lists the titles of the open images. Macro
 * options keep working through GenericDialog.
 */
package fiji.util.gui;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;

public class GenericDialogPlus extends GenericDialog {

	private static final long serialVersionUID = 1L;

	public GenericDialogPlus(String title) {
		super(title);
	}

	public void addDirectoryField(String label, String defaultPath) {
		addStringField(label, defaultPath, 30);
	}

	public void addFileField(String label, String defaultPath) {
		addStringField(label, defaultPath, 30);
	}

	public void addImageChoice(String label, String defaultImage) {
		String[] titles = WindowManager.getImageTitles();
		if (titles.length == 0) {
			titles = new String[] { "" };
		}
		addChoice(label, titles, defaultImage);
	}

	/**
	 * The open image chosen in the next image choice, or null when none is open under that title.
	 */
	public ImagePlus getNextImage() {
		return WindowManager.getImage(getNextChoice());
	}
}
