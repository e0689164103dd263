package de.daldafen.ij.boxtools.picking;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.YesNoCancelDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a plug-in as an ImageJ macro would: on a thread named "Run$_..." whose macro options
 * answer the plug-in's dialogs.
 */
public class JobRunner {

	/**
	 * Runs job with the options and imp as the current image, rethrows what it throws and
	 * returns what it printed (IJ.log and IJ.showMessage print when ImageJ has no window).
	 */
	public static String run(final String options, final ImagePlus imp, final Runnable job) throws Throwable {
		final Throwable[] thrown = new Throwable[1];
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output from every thread goes into the log while the job runs.
		System.setOut(new PrintStream(printed, true));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The options are bound to this thread only, so dialogs opened by this thread read
				// them.
				Macro.setOptions(Thread.currentThread(), options);
				WindowManager.setTempCurrentImage(imp);
				try {
					job.run();
				} catch (Throwable e) {
					// The exception is caught in the job's thread, so System.out is always
					// restored before it is rethrown.
					thrown[0] = e;
				}
			}
		}, "Run$_job");
		thread.start();
		// Waits at most 300000 ms, which is 5 minutes. After that, the output so far is returned
		// while the job may still run.
		thread.join(300000);
		System.setOut(out);
		if (thrown[0] != null) {
			throw thrown[0];
		}
		return printed.toString();
	}

	/**
	 * Presses "No" in the next question (YesNoCancelDialog) that shows.
	 */
	public static void answerNo() {
		press(YesNoCancelDialog.class, "No");
	}

	/**
	 * Presses the button with that label in the next dialog of that kind that shows.
	 */
	public static void press(final Class<? extends Dialog> kind, final String label) {
		Thread presser = new Thread(new Runnable() {
			@Override
			public void run() {
				// 1200 tries of 50 ms make about 60 s. If no dialog shows, the thread ends without
				// pressing anything.
				for (int i = 0; i < 1200; i++) {
					for (Window w : Window.getWindows()) {
						if (kind.isInstance(w) && w.isShowing()) {
							final Dialog d = (Dialog) w;
							final Button button = findButton(d, label);
							// The press runs on the event thread, like a real click. The dialog
							// must itself be an ActionListener.
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									((ActionListener) d).actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		// A daemon thread, so a presser still waiting does not keep the JVM alive.
		presser.setDaemon(true);
		presser.start();
	}

	private static Button findButton(Container c, String label) {
		for (Component child : c.getComponents()) {
			// Labels are compared trimmed, so spaces around the text do not matter.
			if (child instanceof Button && ((Button) child).getLabel().trim().equals(label)) {
				return (Button) child;
			}
			if (child instanceof Container) {
				Button b = findButton((Container) child, label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
