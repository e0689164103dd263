/*
 * Drives the box trainer window end to end in a live ImageJ session. openTrainer builds a stack of
 * four bright discs, shows it and runs BoxTrainer_; the tests then click the canvas, press the
 * window's buttons and read its count labels, table and check boxes through the BoxTrainerGUI
 * singleton and a recursive component search. Buttons run on separate threads carrying macro
 * options. Modal dialogs that take no options are answered by background threads that poll for a
 * dialog title. Every wait polls until a condition holds or a deadline fails the test. user.home
 * points at a temporary folder for the whole class.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daldafen.ij.boxtools.importexport.BoxExporter_;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trainer window as Plugins › BoxTrainer and BoxTrainerGUI.main open it, driven through its
 * buttons and clicks on the image canvas.
 */
public class BoxTrainerGUITest {

	/**
	 * Colour strings that count() looks for in the window's labels; a matching label reads "#Loc.:
	 * n #Glob.: m", where the assertions show Loc counting the current slice and Glob the whole
	 * stack.
	 */
	static final String PARTICLE = "#66cc00", BACKGROUND = "#ff0000";
	/**
	 * The 16 names expected after "Select default features", checked both by count and by
	 * containsAll.
	 */
	static final List<String> DEFAULTS = Arrays.asList("HIST_0", "HIST_1", "HIST_2", "KURTOSIS", "MEAN",
			"SKEWNESS", "SD", "gMEAN", "gSD", "HaarLike_0", "HaarLike_1", "HaarLike_2", "HaarLike_3",
			"HaarLike_4", "HaarLike_5", "HaarLike_6");
	/**
	 * Disc centres in the 200 × 200 image; 40 and 160 keep a 40-pixel box around each inside the
	 * image (20..60, 140..180), and writeBoxFiles reuses them.
	 */
	static final int[][] CENTRES = { { 40, 40 }, { 160, 40 }, { 40, 160 }, { 160, 160 } };
	static String home;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ImagePlus imp;
	JFrame frame;

	@BeforeClass
	public static void prefsToTemp() throws Exception {
		// Training saves the feature choice through Prefs.savePreferences into the home folder.
		home = System.getProperty("user.home");
		// Set before any test opens the trainer, so nothing it saves reaches the real home folder;
		// restoreHome puts the old value back.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	@After
	public void closeAll() {
		if (frame != null) {
			frame.dispose();
		}
		if (imp != null) {
			// Clearing changes lets close() go ahead without a save prompt that would block the
			// test thread.
			imp.changes = false;
			imp.close();
		}
	}

	/** Place, import, auto-place, resize, default features, selection files, VOC, closing. */
	@Test
	public void trainerWindowJob() throws Exception {
		openTrainer(2);
		// A plain click places a particle box and a shift click a background box; clicking again
		// inside an existing box removes it, as the zero counts after the second pair of clicks
		// show.
		click(100, 100, false);
		assertTrue(count(PARTICLE).contains("#Loc.: 1 #Glob.: 1"));
		click(100, 30, true);
		assertTrue(count(BACKGROUND).contains("#Loc.: 1 #Glob.: 1"));
		click(100, 100, false);
		click(100, 30, false);
		assertTrue(count(PARTICLE).contains("#Loc.: 0 #Glob.: 0"));
		assertTrue(count(BACKGROUND).contains("#Loc.: 0 #Glob.: 0"));

		// The file coordinates are four times the image's, measured from the bottom of an
		// 800-pixel-high original, so scale=0.25 maps them back onto 40-pixel boxes in the 200 ×
		// 200 stack.
		setBoxSize("40");
		File boxDir = writeBoxFiles();
		press("Import .box", "box=" + boxDir + " load=Stack scale=0.25");
		// 4 boxes on the current slice and 8 in all: one box per centre on each of the 2 slices.
		assertTrue(count(PARTICLE).contains("#Loc.: 4 #Glob.: 8"));
		for (int[] c : CENTRES) {
			assertTrue(hasBox(c[0], c[1], 1) && hasBox(c[0], c[1], 2));
		}

		// Auto placement fills only the current slice, so it runs once on slice 1 and once more
		// after switching to slice 2, giving 4 background boxes per slice.
		press("Auto placement", null);
		imp.setSlice(2);
		press("Auto placement", null);
		assertTrue(count(BACKGROUND).contains("#Loc.: 4 #Glob.: 8"));
		for (int slice = 1; slice <= 2; slice++) {
			List<Rectangle> onSlice = new ArrayList<Rectangle>();
			for (Roi r : imp.getOverlay().toArray()) {
				if (r.getPosition() == slice) {
					onSlice.add(r.getBounds());
				}
			}
			// Each slice holds its 4 imported particle boxes and 4 placed background boxes; all
			// must be 40 wide, lie inside the image and overlap no other box (a == b skips
			// comparing a box with itself).
			assertEquals(8, onSlice.size());
			for (Rectangle a : onSlice) {
				assertTrue(new Rectangle(0, 0, 200, 200).contains(a));
				assertEquals(40, a.width);
				for (Rectangle b : onSlice) {
					assertTrue(a == b || !a.intersects(b));
				}
			}
		}

		press("Select default features", null);
		// press can return before the selection shows, so poll until 16 features are selected.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().size() == DEFAULTS.size();
			}
		});
		assertTrue(BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().containsAll(DEFAULTS));

		// equal colours in other objects, as in an overlay read back from a saved image
		for (Roi r : imp.getOverlay().toArray()) {
			r.setStrokeColor(new Color(r.getStrokeColor().getRGB()));
		}
		File selection = new File(tmp.getRoot(), "boxes.box");
		// Save, clear the overlay, then load with import=BOTH; 8 boxes of each colour coming back
		// shows both classes were written and read.
		press("Save selection", "save=" + selection);
		imp.setOverlay(null);
		press("Load selection", "import=BOTH choose=" + selection);
		assertTrue(count(PARTICLE).contains("#Glob.: 8"));
		assertTrue(count(BACKGROUND).contains("#Glob.: 8"));

		File voc = tmp.newFolder("voc");
		// original=800 is the height before resizing (200 × 4); mic1.xml is named after the first
		// slice's label.
		press("Save VOC", "original=800 export=" + voc + " image=/data");
		String xml = new String(Files.readAllBytes(new File(voc, "mic1.xml").toPath()), "UTF-8");
		// Splitting on "<object>" yields one more piece than there are objects, so 4 objects, the
		// number of particle boxes on slice 1.
		assertEquals(4, xml.split("<object>").length - 1);

		// A WINDOW_CLOSING event takes the same path as the title bar's close button, which must
		// also remove the boxes from the image.
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertNull(imp.getOverlay());
	}

	/**
	 * Defocus file, estimate error, map, automatic features, train & save. Waits for
	 * BoxTrainer_'s model side, ProbabilityMapCalculator, DefocusFileReaderCTER and the features.
	 */
	@Test
	public void trainerTrainingJob() throws Exception {
		openTrainer(2);
		setBoxSize("40");
		press("Import .box", "box=" + writeBoxFiles() + " load=Stack scale=0.25");
		press("Auto placement", null);

		File cter = tmp.newFile("partres.txt");
		// Two CTER lines with defocus first and the micrograph path last, one for each slice
		// label's base name.
		Files.write(cter.toPath(), "1.5 300 2.7 10 /data/mic1.mrc\n2.5 300 2.7 10 /data/mic2.mrc\n".getBytes());
		// The "..." button reads the file through its dialog's select option; a successful read
		// enables the DEFOCUS feature.
		press("...", "select=" + cter);
		assertTrue(checkBox("DEFOCUS").isEnabled());

		press("Select default features", null);
		press("Estimate error", null);
		final JTable table = find(frame, JTable.class).get(0);
		// Estimate error fills the table in the background; cell (2, 3) is read as the sign that
		// it has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return table.getValueAt(2, 3) != null;
			}
		});
		// 8 particle boxes, each with 2 shifted copies
		assertEquals(24, ((Integer) table.getValueAt(1, 1)) + ((Integer) table.getValueAt(1, 2)));

		// Counted before Show map so that its result can be seen as one more open image.
		final int images = WindowManager.getImageCount();
		// Started before the press because the question blocks the thread that pressed the button
		// until it is answered.
		answer("Process stack", "No");
		press("Show map", null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WindowManager.getImageCount() > images;
			}
		});

		// With every box cleared, a non-empty selection afterwards can only come from the
		// automatic selection.
		for (JCheckBox box : find(frame, JCheckBox.class)) {
			box.setSelected(false);
		}
		press("Select features automatically", null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().isEmpty();
			}
		});

		final File models = tmp.newFolder("models");
		// The chooser thread must be waiting before the press, since training opens the save
		// dialog itself; the press carries no options, so the dialog actually shows.
		saveInFileChooser(new File(models, "model.RData"));
		press("Train & save classifier", null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Training writes two files, the model and its _config.txt, both starting with the
				// chosen base name.
				return models.list().length == 2;
			}
		});
		for (String name : models.list()) {
			File f = new File(models, name);
			assertTrue(name.startsWith("model") && f.length() > 0);
			if (name.endsWith("_config.txt")) {
				assertTrue(new String(Files.readAllBytes(f.toPath())).startsWith("version=1.0"));
			}
		}
	}

	/** A single image imports its box file and writes its VOC file under its title. */
	@Test
	public void singleImageImportAndVOC() throws Exception {
		openTrainer(1);
		setBoxSize("40");
		// With load=[Current image] the single image's title, mic1.tif, picks mic1.box, so both
		// counts are 4.
		press("Import .box", "box=" + writeBoxFiles() + " load=[Current image] scale=0.25");
		assertTrue(count(PARTICLE).contains("#Loc.: 4 #Glob.: 4"));
		File voc = tmp.newFolder("voc");
		press("Save VOC", "original=800 export=" + voc + " image=/data");
		String xml = new String(Files.readAllBytes(new File(voc, "mic1.xml").toPath()), "UTF-8");
		assertEquals(4, xml.split("<object>").length - 1);
	}

	/** Settings written and read back: box size and features, also with no feature selected. */
	@Test
	public void settingsRoundTrip() throws Exception {
		openTrainer(2);
		press("Select default features", null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().isEmpty();
			}
		});
		// Changing the size after choosing features puts both into the first settings file.
		setBoxSize("50");
		File withFeatures = new File(tmp.getRoot(), "a.txt");
		press("Save settings", "save=" + withFeatures);
		for (JCheckBox box : find(frame, JCheckBox.class)) {
			box.setSelected(false);
		}
		File without = new File(tmp.getRoot(), "b.txt");
		press("Save settings", "save=" + without);
		// 70 differs from both saved states, so loading must restore 50.
		setBoxSize("70");

		press("Load settings", "select=" + withFeatures);
		assertEquals(50, BoxTrainerGUI.getInstance().getBoxSize());
		assertTrue(BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().containsAll(DEFAULTS));
		press("Load settings", "select=" + without);
		assertTrue(BoxTrainerGUI.getInstance().getSelectedFeaturesAsString().isEmpty());
	}

	/** Update keeps the centres; a box that would leave the image is dropped when the user agrees. */
	@Test
	public void updateDropsBoxesLeavingTheImage() throws Exception {
		openTrainer(2);
		click(100, 100, false);
		click(30, 30, false);
		// Answered ahead of time because the size update asks before dropping boxes.
		answer("Do size update?", "Yes");
		setBoxSize("80");
		Roi[] boxes = imp.getOverlay().toArray();
		assertEquals(1, boxes.length);
		// Centres stay put: the box at (100, 100) becomes 60..140, while the one at (30, 30) would
		// span -10..70 and is dropped.
		assertEquals(new Rectangle(60, 60, 80, 80), boxes[0].getBounds());
	}

	/** main opens a window whose clicks place boxes; Cancel closes it like the title bar. */
	@Test
	public void mainOpensWorkingWindow() throws Exception {
		// main asks the same preprocessing question as the plugin; the answering thread is joined
		// for at most 20 s.
		Thread no = answer("Preprocessing", "No");
		BoxTrainerGUI.main(new String[0]);
		no.join(20000);
		frame = trainerFrame();
		imp = BoxTrainerGUI.getInstance().getImage();
		assertNotNull(imp.getCanvas());
		click(50, 50, false);
		assertTrue(count(PARTICLE).contains("#Loc.: 1 #Glob.: 1"));
		press("Cancel", null);
		assertNull(imp.getOverlay());
		assertFalse(frame.isShowing());
	}

	/** A missing box folder and failed training are reported; a cancelled VOC dialog writes nothing. */
	@Test
	public void failuresShownAndCancelHonoured() throws Exception {
		openTrainer(1);
		// Read once first, so that a message left over from earlier is not taken as the import's.
		IJ.getErrorMessage();
		press("Import .box", "box=" + new File(tmp.getRoot(), "none") + " load=Stack scale=0.25");
		assertNotNull(IJ.getErrorMessage());
		for (JTextField field : find(frame, JTextField.class)) {
			// Whatever field shows 2 gets a non-number, so both runs fail while reading it and
			// report an error.
			if (field.getText().equals("2")) {
				field.setText("x");
			}
		}
		for (String button : new String[] { "Estimate error", "Train & save classifier" }) {
			press(button, null);
			waitFor(() -> IJ.getErrorMessage() != null);
		}
		for (AbstractButton b : find(frame, AbstractButton.class)) {
			// After a failed estimate, Show map must not be enabled.
			assertFalse(b.getText().equals("Show map") && b.isEnabled());
		}
		answer("VOC Exporter", "Cancel");
		// No options here, so the VOC dialog actually shows and the answering thread cancels it.
		press("Save VOC", null);
		// delete() returns false when no such file exists, so nothing was written at the file
		// system root.
		assertFalse(new File("/mic1.xml").delete());
	}

	/**
	 * A 200 × 200 8-bit stack with bright discs at CENTRES, opened in the trainer; one slice gives
	 * a single image titled mic1.tif, without a slice label.
	 */
	void openTrainer(int slices) throws Exception {
		ImageStack stack = new ImageStack(200, 200);
		Random random = new Random(1);
		for (int s = 1; s <= slices; s++) {
			ByteProcessor ip = new ByteProcessor(200, 200);
			for (int y = 0; y < 200; y++) {
				for (int x = 0; x < 200; x++) {
					// Background noise is 80..119; inside the radius-12 disc (12² = 144) it gains
					// 120, giving 200..239, still within 8 bits.
					int v = 80 + random.nextInt(40);
					for (int[] c : CENTRES) {
						if ((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) < 144) {
							v += 120;
						}
					}
					ip.set(x, y, v);
				}
			}
			stack.addSlice("mic" + s + ".tif", ip);
		}
		// One slice gives a plain image titled like its slice; more slices give a stack titled
		// "stack" whose slice labels carry the names.
		imp = slices == 1 ? new ImagePlus("mic1.tif", stack.getProcessor(1)) : new ImagePlus("stack", stack);
		imp.show();
		// Makes this the image BoxTrainer_.run picks up as the current one.
		WindowManager.setTempCurrentImage(imp);
		// Started before run because the preprocessing question blocks run until it is answered.
		Thread no = answer("Preprocessing", "No");
		new BoxTrainer_().run("");
		no.join(20000);
		frame = trainerFrame();
	}

	/** Box files as BoxExporter_ writes them at resize factor 0.25, particles at CENTRES on both slices. */
	File writeBoxFiles() throws Exception {
		File dir = tmp.newFolder("boxfiles");
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for (int[] c : CENTRES) {
			boxes.add(new Roi(c[0] - 20, c[1] - 20, 40, 40));
		}
		for (int s = 1; s <= 2; s++) {
			// Box size 40, both resize factors 4 and an original height of 800 (200 × 4), matching
			// the import's scale=0.25.
			new BoxExporter_().writeBoxFileInEBox1Format(boxes, new File(dir, "mic" + s + ".box").getPath(), 40,
					4.0, 4.0, 800.0);
		}
		return dir;
	}

	boolean hasBox(int cx, int cy, int slice) {
		for (Roi r : imp.getOverlay().toArray()) {
			Rectangle b = r.getBounds();
			// A tolerance of one pixel allows for rounding when scaled coordinates are turned back
			// into centres.
			if (r.getPosition() == slice && Math.abs(b.getCenterX() - cx) <= 1 && Math.abs(b.getCenterY() - cy) <= 1) {
				return true;
			}
		}
		return false;
	}

	void click(final int x, final int y, final boolean shift) throws Exception {
		final ImageCanvas canvas = imp.getCanvas();
		// Waits on the event thread so the canvas has handled the click before the caller checks
		// the counts.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// screenX and screenY turn image into canvas coordinates, so the click hits the
				// right pixel at any zoom.
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						shift ? InputEvent.SHIFT_DOWN_MASK : 0, canvas.screenX(x), canvas.screenY(y), 1, false));
			}
		});
	}

	void setBoxSize(String size) throws Exception {
		for (JTextField field : find(frame, JTextField.class)) {
			// The box size field is found as the first text field showing the current size; the
			// new value takes effect only through Update.
			if (field.getText().equals("" + BoxTrainerGUI.getInstance().getBoxSize())) {
				field.setText(size);
				break;
			}
		}
		press("Update", null);
	}

	/**
	 * Clicks the button, once enabled (Show map waits for Estimate error to finish), on a macro
	 * thread, so ImageJ's dialogs read the options instead of showing.
	 */
	void press(String text, String options) throws Exception {
		AbstractButton button = null;
		for (AbstractButton b : find(frame, AbstractButton.class)) {
			// The last button with this text wins; the search also covers check boxes, which are
			// AbstractButtons too.
			if (b.getText().equals(text)) {
				button = b;
			}
		}
		final AbstractButton pressed = button;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pressed.isEnabled();
			}
		});
		// ImageJ hands macro options only to threads whose names start with "Run$_".
		Thread t = new Thread("Run$_" + text) {
			public void run() {
				pressed.doClick(0);
			}
		};
		Macro.setOptions(t, options);
		t.start();
		// After 60 s the test goes on even if the click is still running; the callers' waits and
		// asserts then decide.
		t.join(60000);
	}

	/**
	 * Returns the first label whose text holds the colour, or null when none does.
	 */
	String count(String colour) {
		for (JLabel label : find(frame, JLabel.class)) {
			if (label.getText().contains(colour)) {
				return label.getText();
			}
		}
		return null;
	}

	JCheckBox checkBox(String name) {
		for (JCheckBox box : find(frame, JCheckBox.class)) {
			if (box.getText().equals(name)) {
				return box;
			}
		}
		return null;
	}

	/**
	 * Depth-first search through the whole component tree, returning matches in the order they are
	 * found.
	 */
	static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	static JFrame trainerFrame() throws Exception {
		final JFrame[] found = new JFrame[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Frame f : Frame.getFrames()) {
					// Polls until a shown frame titled "... - Training" exists; with several, the
					// last one listed wins.
					if (f.isShowing() && f.getTitle().endsWith(" - Training")) {
						found[0] = (JFrame) f;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms and fails with "timed out" once 180 s have passed.
		long end = System.currentTimeMillis() + 180000;
		while (!condition.call()) {
			assertFalse("timed out", System.currentTimeMillis() > end);
			Thread.sleep(100);
		}
	}

	/** Presses the button labelled answer in the next dialog with this title. */
	static Thread answer(final String title, final String answer) {
		Thread t = new Thread() {
			public void run() {
				// Looks for up to 20 s (400 × 50 ms) among shown AWT dialogs and then quits
				// silently.
				for (int i = 0; i < 400; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title)) {
							for (final Button b : find(w, Button.class)) {
								if (b.getLabel().trim().equals(answer)) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// Calls the listeners on the event thread with the
											// answer as the action command, then stops after the
											// first match.
											for (ActionListener l : b.getActionListeners()) {
												l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, answer));
											}
										}
									});
									return;
								}
							}
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.start();
		return t;
	}

	/** Chooses file in the next Swing file chooser that ImageJ's SaveDialog shows. */
	static void saveInFileChooser(final File file) {
		// Makes ImageJ's SaveDialog use a JFileChooser, which this thread can fill in.
		Prefs.useJFileChooser = true;
		new Thread() {
			public void run() {
				// Polls up to 300 s (6000 × 50 ms), longer than answer, because training may take
				// a while before the dialog shows.
				for (int i = 0; i < 6000; i++) {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && !find(w, JFileChooser.class).isEmpty()) {
							final JFileChooser chooser = find(w, JFileChooser.class).get(0);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									chooser.setSelectedFile(file);
									chooser.approveSelection();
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
		}.start();
	}
}
