package de.daldafen.ij.boxtools.custom;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window with one progress bar, shared by the long-running steps.
 */
public class ProgressBar {

	private static ProgressBar instance = null;

	private JFrame frame;
	private JProgressBar bar;

	private ProgressBar() {
		frame = new JFrame("Progress");
		bar = new JProgressBar(0, 100);
		bar.setStringPainted(true);
		frame.add(bar);
		frame.setSize(350, 70);
		frame.setLocationRelativeTo(null);
	}

	/**
	 * Synchronized so that concurrent callers get one shared window.
	 */
	public static synchronized ProgressBar getInstance() {
		if (instance == null) {
			instance = new ProgressBar();
		}
		return instance;
	}

	/**
	 * Shows the window with the bar at percent and the text on it.
	 */
	public void updateProgress(final int percent, final String text) {
		// The update runs later on the Swing event thread. This call returns before the bar
		// changes and may be made from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				bar.setValue(percent);
				bar.setString(text + " (" + percent + "%)");
				frame.setVisible(true);
			}
		});
	}

	public void setVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.setVisible(visible);
			}
		});
	}
}
