/*
 * Stand-in for ImageJ2's net.imagej.ImageJ gateway, which no registry serves. The BoxTools
 * plug-ins are ImageJ 1 plug-ins; showing the user interface opens ImageJ 1's main window.
 */
package net.imagej;

public class ImageJ {

	private final UI ui = new UI();

	public UI ui() {
		return ui;
	}

	public static class UI {

		public void showUI() {
			if (ij.IJ.getInstance() == null) {
				new ij.ImageJ();
			}
		}
	}
}
