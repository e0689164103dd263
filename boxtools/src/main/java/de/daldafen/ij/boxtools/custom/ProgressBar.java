package de.daldafen.ij.boxtools.custom;

public class ProgressBar {

	public static ProgressBar getInstance() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void updateProgress(int percent, String text) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setVisible(boolean visible) {
		throw new UnsupportedOperationException("skeleton");
	}
}
