/*
 * Builds and runs a Swing training window for one ImageJ image. Particle and background boxes are
 * drawn on the image as overlay ROIs and told apart only by their stroke colour. The window shows
 * how many boxes of each kind there are, lets the user pick features with checkboxes, and has
 * BoxTrainer_ train a model, report its error and confusion matrix, show a probability map, and
 * optimise the picking settings. The image, the box size (kept in a field, the text field and both
 * listeners) and the checkbox list are shared by all the button handlers. createAndShowGUI fixes
 * the order of work: it sets the image, builds the components, lays them out, and then attaches
 * the box listener to the canvas. Long steps run in SwingWorkers.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import de.daldafen.ij.boxtools.boxclassifier.ProbabilityMapCalculator;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.DefocusFeatures;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.IBoxFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.FeatureManager;
import de.daldafen.ij.boxtools.custom.ProgressBar;
import de.daldafen.ij.boxtools.custom.RoiFactory;
import de.daldafen.ij.boxtools.importexport.BoxExporter_;
import de.daldafen.ij.boxtools.preprocessing.ResizeEnhanceConstrastPreProcessor;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.io.SaveDialog;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * One object serves the window. getInstance creates it, and run opens it on the active image, so a
 * caller picks the thread it runs on.
 */
public class BoxTrainerGUI implements Runnable {

	/**
	 * Layout switches read by addComponentsToPane. With both set to true, every guarded branch
	 * sets horizontal fill and a column weight.
	 */
	static final boolean shouldFill = true;
	static final boolean shouldWeightX = true;
	static final boolean RIGHT_TO_LEFT = false;
	/**
	 * Shared instance, created on first use by getInstance.
	 */
	private static BoxTrainerGUI instance = null;

	private JFrame guiFrame;
	private JLabel labelSelectedWindow;
	private JLabel labelWindowName;
	private JLabel labelParticleBoxes;
	private JLabel labelParticleBoxesNumber;
	private JLabel labelBackgroundBoxes;
	private JLabel labelBackgroundBoxesNumber;
	private JLabel labelEstimatedError;
	private JLabel labelParticleBoxSize;
	private JLabel labelDefocusFile;
	private JLabel labelDefocusFilename;
	private JLabel labelNumDataAugmentations;

	/**
	 * Text of the two count labels, in the form "#Loc.: n #Glob.: m". updateBoxStatusString
	 * rebuilds them.
	 */
	protected String particleBoxesNumberString;
	protected String backgroundBoxesNumberString;

	private String windowName;
	private JButton buttonImportParticlesBoxes;
	private JButton buttonDefaultSelectionFeatures;
	private JButton buttonAutoSelectFeatures;
	private JButton buttonEstimateError;
	private JButton buttonShowMap;
	private JButton buttonSaveSelection;
	private JButton buttonLoadSelection;
	private JButton buttonCancel;
	private JButton buttonTrainClassifier;
	private JButton buttonUpdateBoxSize;
	private JButton buttonAutoPlace;
	private JButton buttonSelectDefocusFile;
	private JButton buttonOpenManuel;
	private JButton buttonLoadSettings;
	private JButton buttonSaveSettings;
	private JButton buttonSaveVOC;

	private JTextField textfieldBoxSize;
	private JTextField textfieldNumDataAugmentation;

	/**
	 * Last out-of-bag error reported by the trainer. Only its label shows it.
	 */
	private double estimatedError;
	/**
	 * Box side length in pixels. updateBoxSize keeps it in step with the text field and both
	 * listeners. getBoxSize reads the text field instead, so typing a new size without pressing
	 * Update changes only getBoxSize.
	 */
	private int boxSize = 60;

	private JTable tableConfusionMatrix;
	private ArrayList<JCheckBox> checkboxesListFeatures;
	/**
	 * updateBoxStatusString counts a ROI by comparing its stroke colour with these exact colours
	 * with equals. A box drawn in any other colour is counted in neither class.
	 */
	private Color colorBackgroundBox = Color.red;
	private Color colorParticleBox = new Color(102, 204, 0);
	/**
	 * Hex forms of the two colours, used in the HTML labels. They are null until initComponents
	 * sets them.
	 */
	private String colorParticleBoxInHex;
	private String colorBackgroundBoxInHex;
	/**
	 * An empty string means no defocus file. The value is written to the settings file, and an
	 * empty value read back skips loading.
	 */
	private String defocusPath = "";

	/**
	 * Places boxes on the image canvas. It is created and attached in createAndShowGUI and
	 * detached when the window closes.
	 */
	private BoxPlacingListener boxListener;
	private AutoPlaceListener autoPlaceListener;
	
	/**
	 * The image being trained on. It stays null until setImage, and every handler reads it.
	 */
	ImagePlus imp;
	JPanel basicPane;
	JPanel advancedPane;
	/**
	 * Horizontal inset in pixels on both sides of each grid cell.
	 */
	final int offset = 5;
	/**
	 * Scale count passed to every training call and every probability-map call.
	 */
	int scales = 3;

	/**
	 * Leaves the image null. createAndShowGUI or setImage must set it before any handler uses the
	 * image.
	 */
	protected BoxTrainerGUI() {
		this.imp = null;
	}

	/**
	 * Opens the window on the image that IJ.getImage reports as active.
	 */
	public void createAndShowGUI() {
		createAndShowGUI(IJ.getImage());
	}

	/**
	 * The order matters: the image, title and count strings must exist before initComponents
	 * builds labels from them. The layout needs the components first, and the listener needs the
	 * text field for its size.
	 */
	public void createAndShowGUI(ImagePlus imp) {
		setImage(imp);
		// Comes from the package manifest's implementation version. It is empty when no manifest
		// gives one, so the title then reads "REAP V - Training".
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}
		guiFrame = new JFrame("REAP V" + version+ " - Training");

		guiFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing from the title bar or by Cancel clears the overlay and detaches the box listener
		// from the canvas before the trainer instance is reset.
		guiFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (imp != null) {
					imp.setOverlay(null);
					imp.repaintWindow();
					imp.getCanvas().removeMouseListener(boxListener);
					imp.getCanvas().removeKeyListener(boxListener);
					imp.getCanvas().removeMouseMotionListener(boxListener);
				}
				BoxTrainer_.resetInstance();
				guiFrame.dispose();
			}
		});

		// Must be set before initComponents, because labelWindowName is built from it.
		windowName = imp.getTitle();

		// Both count strings start at zero before the labels that show them are built.
		particleBoxesNumberString = ("#Loc.: 0 #Glob.: 0");
		backgroundBoxesNumberString = ("#Loc.: 0 #Glob.: 0");


		initComponents();

		JTabbedPane tabbedPane = new JTabbedPane();
		addComponentsToPane(tabbedPane);
		guiFrame.setContentPane(tabbedPane);
		guiFrame.pack();
		guiFrame.setLocationRelativeTo(imp.getWindow());
		guiFrame.setVisible(true);
		// getBoxSize reads the text field that initComponents created. The canvas listeners are
		// added only after the frame is shown.
		boxListener = new BoxPlacingListener(imp, getBoxSize());
		BoxTrainerGUI.this.imp.getCanvas().addMouseListener(boxListener);
		BoxTrainerGUI.this.imp.getCanvas().addKeyListener(boxListener);
		BoxTrainerGUI.this.imp.getCanvas().addMouseMotionListener(boxListener);

		// Only Yes applies the preprocessing. No and Cancel leave the image as it is. This dialog
		// comes after the listener is attached.
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null,"Preprocessing","Should the recommended preprocessing be applied?");
		if(doPreProc.yesPressed()){
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(imp);
		}
	}

	public ImagePlus getImage() {
		return imp;
	}

	/**
	 * Counts every box in the overlay for the global number. The local number covers boxes on the
	 * current slice and boxes with position 0, which belong to no single slice. Example: on slice
	 * 3, particle boxes at positions 3, 3, 0 and 5 give local 3 and global 4. The image must have
	 * an overlay, since size() is called on it directly.
	 */
	public void updateBoxStatusString() {
		int localParticleNumber = 0;
		int globalParticleNumber = 0;
		int localBackgroundNumber = 0;
		int globalBackgroundNumer = 0;
		Overlay ov = imp.getOverlay();
		for (int iRoi = 0; iRoi < ov.size(); iRoi++) {
			Roi r = ov.get(iRoi);
			int pos = r.getPosition();
			if (r.getStrokeColor().equals(this.colorParticleBox)) {
				globalParticleNumber++;
				// Slice positions start at 1, so a position of 0 always counts as local.
				if (this.imp.getSlice() == pos || pos == 0) {
					localParticleNumber++;
				}
			} else if (r.getStrokeColor().equals(this.colorBackgroundBox)) {
				globalBackgroundNumer++;
				if (this.imp.getSlice() == pos || pos == 0) {
					localBackgroundNumber++;
				}
			}
		}

		particleBoxesNumberString = ("#Loc.: " + localParticleNumber + " #Glob.: " + globalParticleNumber);
		labelParticleBoxesNumber.setText(
				"<html><font color=\"" + colorParticleBoxInHex + "\"> " + particleBoxesNumberString + "</font><html><b>");

		backgroundBoxesNumberString = ("#Loc.: " + localBackgroundNumber + " #Glob.: " + globalBackgroundNumer);
		labelBackgroundBoxesNumber.setText("<html><font color=\"" + colorBackgroundBoxInHex + "\"> " + backgroundBoxesNumberString + "</font><html><b>");

	}

	/**
	 * Creates every label, field and button and wires their handlers. Handlers read the checkbox
	 * list only when clicked, so the list can be filled near the end of this method.
	 */
	protected void initComponents() {
		basicPane = new JPanel();
		advancedPane = new JPanel();

		this.labelSelectedWindow = new JLabel("<html><b>Selected window:</b></html>");
		this.labelWindowName = new JLabel(windowName);
		this.labelParticleBoxes = new JLabel("<html><b>Particle boxes: </b></html>");
		this.labelBackgroundBoxes = new JLabel("<html><b>Background boxes: </b></html>");
		// Formats each channel as two hex digits. Red (255,0,0) gives "#ff0000", and the particle
		// colour (102,204,0) gives "#66cc00".
		this.colorBackgroundBoxInHex = String.format("#%02x%02x%02x", colorBackgroundBox.getRed(), colorBackgroundBox.getGreen(), colorBackgroundBox.getBlue());
		this.labelBackgroundBoxesNumber = new JLabel("<html><font color=\"" + colorBackgroundBoxInHex + "\"> " + backgroundBoxesNumberString + "</font></html>");
		this.labelEstimatedError = new JLabel("<html><b>Estimated error:</b> " + estimatedError + "</html>");
		
		this.colorParticleBoxInHex = String.format("#%02x%02x%02x", colorParticleBox.getRed(), colorParticleBox.getGreen(), colorParticleBox.getBlue());
		this.labelParticleBoxesNumber = new JLabel("<html><font color=\"" + colorParticleBoxInHex + "\"> " + particleBoxesNumberString + "</font><html><b>");
		this.labelParticleBoxSize = new JLabel("<html><b>Box size (" + boxSize + "):</b></html>");
		this.labelDefocusFile = new JLabel("Defocus file:");
		this.labelDefocusFilename = new JLabel("");
		this.labelNumDataAugmentations = new JLabel("Number of data augmentations:");


		this.textfieldBoxSize = new JTextField("" + boxSize, 3);
		// Default of two data augmentations. The training handlers parse this text each time they
		// run.
		this.textfieldNumDataAugmentation = new JTextField("2", 3);

		this.buttonImportParticlesBoxes = new JButton("Import .box");
		this.buttonImportParticlesBoxes.setForeground(this.colorParticleBox);
		this.buttonDefaultSelectionFeatures = new JButton("Select default features");
		this.buttonAutoSelectFeatures = new JButton("Select features automatically");
		this.buttonEstimateError = new JButton("Estimate error");
		this.buttonShowMap = new JButton("Show map");
		// Stays disabled until Estimate error has succeeded once; that worker's done() enables it.
		this.buttonShowMap.setEnabled(false);
		this.buttonLoadSelection = new JButton("Load selection");
		this.buttonSaveSelection = new JButton("Save selection");
		this.buttonCancel = new JButton("Cancel");
		this.buttonTrainClassifier = new JButton("Train & save classifier");
		this.buttonUpdateBoxSize = new JButton("Update");
		this.buttonAutoPlace = new JButton("Auto placement");
		this.buttonAutoPlace.setForeground(this.colorBackgroundBox);
		this.buttonSelectDefocusFile = new JButton("...");
		this.buttonOpenManuel = new JButton("Open manuel");
		this.buttonLoadSettings = new JButton("Load settings");
		this.buttonSaveSettings = new JButton("Save settings");
		this.buttonSaveVOC = new JButton("Save VOC");

		// Sends a WINDOW_CLOSING event, so Cancel runs the same overlay and listener cleanup as
		// closing from the title bar.
		this.buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				guiFrame.dispatchEvent(new WindowEvent(guiFrame, WindowEvent.WINDOW_CLOSING));
			}
		});
		this.buttonUpdateBoxSize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A non-numeric entry leaves the size unchanged and is reported.
				try {
					updateBoxSize(Integer.parseInt(textfieldBoxSize.getText()));
				} catch (NumberFormatException ex) {
					IJ.error("Box size", "Not a whole number: " + textfieldBoxSize.getText());
				}
			}
		});

		this.buttonImportParticlesBoxes.addActionListener(new ImportActionListener2());

		this.buttonEstimateError.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Trains on the current boxes with the checked features and writes the model to
				// ImageJ's temp folder as model.RData, where Show map looks for it.
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>() {
					@Override
					protected Boolean doInBackground() throws Exception {
						// Non-numeric text throws NumberFormatException here. done() reports it
						// through get().
						int numAugmentation = Integer.parseInt(textfieldNumDataAugmentation.getText());
						
						BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(),
								BoxTrainer_.getInstance().getBoxes(imp), imp, scales, numAugmentation);
						String path = IJ.getDir("temp");
						// Same folder and file name that Show map builds its model path from.
						BoxTrainer_.getInstance().saveModel(path, "model.RData");
						updateOOBError(BoxTrainer_.getInstance().getOOBError());
						updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());
						// Stores the checked features in the preferences, so the next window opens
						// with the same checkboxes.
						saveSelectedFeatures();
						guiFrame.repaint();

						return false;
					}

					// done() runs after doInBackground ends, whether normally or by an exception;
					// get() rethrows that exception to be shown, and only a success enables Show map.
					protected void done() {
						ProgressBar.getInstance().setVisible(false);
						try {
							get();
							buttonShowMap.setEnabled(true);
						} catch (Exception ex) {
							IJ.error("Estimate error", ex.getMessage());
						}
						super.done();
					};
				};
				worker.execute();

			}
		});

		// Runs training, saves the model, computes a probability map over the whole stack from it,
		// and then has the trainer optimise the picking settings on that map. The progress bar is
		// advanced to 10, 20, 30, 70 and 100 along the way.
		this.buttonTrainClassifier.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ProgressBar progress = ProgressBar.getInstance();
				
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>() {
					@Override
					protected Boolean doInBackground() throws Exception {
						progress.updateProgress(10, "Training");
						int numAugmentation = Integer.parseInt(textfieldNumDataAugmentation.getText());
						
						BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(),
								BoxTrainer_.getInstance().getBoxes(imp), imp, scales, numAugmentation);
						progress.updateProgress(20, "Training");
						updateOOBError(BoxTrainer_.getInstance().getOOBError());
						updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());
						saveSelectedFeatures();
						guiFrame.repaint();
						// Unlike Estimate error, this save takes no arguments and returns the
						// model's path, which the next step reads.
						String modelPath = BoxTrainer_.getInstance().saveModel();

						progress.updateProgress(30, "Calculate probability map");
						
						ProbabilityMapCalculator mapCalc = new ProbabilityMapCalculator();
						// The map covers every slice of the stack and uses the boxSize field, not
						// the text field.
						ImagePlus probMap = mapCalc.getProbablityMap(modelPath, 5, boxSize, imp.getStack(), scales);

						progress.updateProgress(70, "Optimize picking parameters");
						// The map's stack is the input for the picking optimisation.
						BoxTrainer_.getInstance().optimizePickingAndSave(probMap.getStack());
						
						progress.updateProgress(100, "Optimize picking parameters");
						return false;
					}
					
					protected void done() {
						progress.setVisible(false);
						try {
							get();
						} catch (Exception ex) {
							IJ.error("Train & save classifier", ex.getMessage());
						}
						super.done();
					};
				};
				worker.execute();
			}
		});

		// The listener starts with the box size as it stands when initComponents runs;
		// updateBoxSize passes it every later size.
		autoPlaceListener = new AutoPlaceListener(boxSize);
		this.buttonAutoPlace.addActionListener(autoPlaceListener);

		this.buttonShowMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(BoxTrainer_.getInstance().getBoxes(imp) == null){
					IJ.showMessage("Please pick some training boxes first!");
					return;
				}
				// Holds the dialog's answer for the worker's inner class. Yes processes the whole
				// stack, and No only the current slice.
				AtomicBoolean processStack = new AtomicBoolean(false);
				YesNoCancelDialog processStackDiag = new YesNoCancelDialog(IJ.getInstance(), "Process stack", "Would like to process the whole stack?");
				processStack.set(processStackDiag.yesPressed());
				// Cancel ends the action before any work starts.
				if(processStackDiag.cancelPressed() == true){
					return;
				}
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>() {
					@Override
					protected Boolean doInBackground() throws Exception {
						// A model file already in the temp folder is used as found. Otherwise one
						// is trained from the current boxes and saved there first.
						String modelpath = IJ.getDir("temp") + "model.RData";
						File f = new File(modelpath);
						String path = IJ.getDir("temp");
						// Train a temporary model only if none exists yet
						if(!f.exists()){
							ArrayList<Roi> boxes = BoxTrainer_.getInstance().getBoxes(imp);
							int numAugmentation = Integer.parseInt(textfieldNumDataAugmentation.getText());
							
							BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(),
									boxes, imp, scales, numAugmentation);
							updateOOBError(BoxTrainer_.getInstance().getOOBError());
							updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());
							BoxTrainer_.getInstance().saveModel(path, "model.RData");
						}
						ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();
						ImagePlus probmap =  null;
						// The seven-argument call passes the current slice as both the first and
						// last slice, so only that slice is mapped.
						if(processStack.get()){
							probmap = probCalc.getProbablityMap(path + "model.RData", 5, getBoxSize(), imp.getStack(), scales);
						}
						else{
							probmap = probCalc.getProbablityMap(path +"model.RData", 5, getBoxSize(), imp.getStack(), imp.getCurrentSlice(), imp.getCurrentSlice(), scales);
						}
						probmap.show();
						return null;
					}
					
					protected void done() {
						ProgressBar.getInstance().setVisible(false);
						super.done();
					};
				};
				worker.execute();
			}
		});

		this.buttonSaveSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Saves every overlay ROI of both classes. Their colours are what tell the classes
				// apart.
				Overlay ov = imp.getOverlay();
				if (ov == null) {
					IJ.showMessage("No boxes selected");
					return;
				}
				ArrayList<Roi> list = new ArrayList<Roi>();
				for (int i = 0; i < ov.size(); i++) {
					list.add(ov.get(i));
				}
				SaveDialog save = new SaveDialog("Save box selection", "boxes", ".box");
				String filename = save.getFileName();
				String dirPath = save.getDirectory();
				// A null directory means the save dialog was cancelled.
				if (dirPath == null) {
					return;
				}
				SelectionIO sel = new SelectionIO();
				sel.saveAsCSV(dirPath, filename, list);
			}
		});

		this.buttonLoadSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SelectionIO sel = new SelectionIO();
				// Stays BOTH unless the dialog returns a choice.
				int selection = SelectionIO.SELECTION_BOTH;
				
				GenericDialog selgd = new GenericDialog("Select box type");
				// The chosen index is 0 for BOTH, 1 for BACKGROUND and 2 for PARTICLE. It replaces
				// the default selection.
				selgd.addChoice("Import box type", new String[]{"BOTH","BACKGROUND","PARTICLE"}, "BOTH");
				selgd.showDialog();
				if(selgd.wasCanceled())
					return;
				if(selgd.wasOKed())
					selection = selgd.getNextChoiceIndex();
				ArrayList<Roi> boxes = sel.loadFromCSV(selection);
				
				// A null list means nothing was loaded, and the overlay stays unchanged.
				if(boxes == null){
					return;
				}
				BoxTrainer_.getInstance().addBoxesToOverlay(boxes);
				updateBoxStatusString();
				// The box size is taken from the first loaded box. A 64-pixel-wide box makes the
				// size 64 and resizes every overlay box to it.
				updateBoxSize(boxes.get(0).getBounds().width);
			}
		});

		this.buttonDefaultSelectionFeatures.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>() {

					@Override
					protected Boolean doInBackground() throws Exception {
						// Clears every checkbox first, so only the names below end up selected.
						for (JCheckBox jCheckBox : checkboxesListFeatures) {
							jCheckBox.setSelected(false);
						}
						// Each name must match a checkbox text exactly, because getCheckBoxByName
						// returns null for an unknown name.
						getCheckBoxByName("HIST_0").setSelected(true);
						getCheckBoxByName("HIST_1").setSelected(true);
						getCheckBoxByName("HIST_2").setSelected(true);
						getCheckBoxByName("KURTOSIS").setSelected(true);
						getCheckBoxByName("MEAN").setSelected(true);
						getCheckBoxByName("SKEWNESS").setSelected(true);
						getCheckBoxByName("SD").setSelected(true);
						getCheckBoxByName("gSD").setSelected(true);
						getCheckBoxByName("gMEAN").setSelected(true);
						getCheckBoxByName("HaarLike_0").setSelected(true);
						getCheckBoxByName("HaarLike_1").setSelected(true);
						getCheckBoxByName("HaarLike_2").setSelected(true);
						getCheckBoxByName("HaarLike_3").setSelected(true);
						getCheckBoxByName("HaarLike_4").setSelected(true);
						getCheckBoxByName("HaarLike_5").setSelected(true);
						getCheckBoxByName("HaarLike_6").setSelected(true);
						return false;
					}

					protected void done() {
						ProgressBar.getInstance().setVisible(false);
						super.done();
					};
				};
				worker.execute();
			}
		});
		
		this.buttonAutoSelectFeatures.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(BoxTrainer_.getInstance().getBoxes(imp) == null){
					IJ.showMessage("Please pick some training boxes first!");
					return;
				}
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>()
				{
					@Override
					protected Boolean doInBackground() throws Exception
					{
						// Asks the trainer which features to use at the current scale count. The
						// set makes each checkbox lookup a hash test.
						String[] selectedFeatures = BoxTrainer_.getInstance().findFeatures(scales);
						Set<String> mySet = new HashSet<String>(Arrays.asList(selectedFeatures));

						// Every checkbox is either set or cleared, so no earlier selection
						// survives. With the suffix rule, "MEAN" is looked up as "MEAN_0" and
						// "HIST_1" is looked up unchanged.
						for(JCheckBox box:checkboxesListFeatures){
							String boxText = box.getText();

							// Feature names without an index are matched with the suffix "_0"
							if(!boxText.contains("_")){
								boxText += "_0";
							}

							if(mySet.contains(boxText)){
								box.setSelected(true);
							}
							else{
								box.setSelected(false);
							}
						}

						return false;
					}

					@Override
					protected void done(){
						ProgressBar.getInstance().setVisible(false);
						super.done();
					}
				};
				worker.execute();
			}
		});

		this.buttonSelectDefocusFile.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				OpenDialog opDiag = new OpenDialog("Select defocus file");
				if(opDiag.getFileName() == null || opDiag.getFileName().equals("")){
					return;
				}
				// loadDefocusFile replaces this text with the part of the path after the last '/'.
				labelDefocusFilename.setText(opDiag.getFileName());
				defocusPath = opDiag.getPath();
				// Loading the file also enables the DEFOCUS checkbox.
				loadDefocusFile(defocusPath);
				advancedPane.repaint();
			}
		});
		this.buttonOpenManuel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// If building the address or opening the browser fails, the error is printed and
				// the click does nothing more.
				URI url = null;
				try {
					url = new URI("http://wiki.example/boxtools/wikis/home");
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				try {
					Desktop.getDesktop().browse(url);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}
		});
		this.buttonSaveSettings.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				SaveDialog save = new SaveDialog("Save settings", "reap_settings", ".txt");
				String filename = save.getFileName();
				String dirPath = save.getDirectory();
				if (dirPath == null) {
					return;
				}
				// The file name from the dialog is appended directly to its directory.
				saveSettingsAsTextfile(dirPath + filename);
			}
		});
		this.buttonLoadSettings.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				OpenDialog opDiag = new OpenDialog("Select defocus file");
				if(opDiag.getPath() == null || opDiag.getPath().equals("")){
					return;
				}
				// The chosen file is read as key=value lines by loadSettingsFromTextFile.
				String path = opDiag.getPath();
				loadSettingsFromTextFile(path);
			}
		});
		this.buttonSaveVOC.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GenericDialogPlus gd = new GenericDialogPlus("VOC Exporter");
				gd.addNumericField("Original width", 4096, 4);
				gd.addNumericField("Original height", 4096, 4);
				gd.addDirectoryField("Export VOC files path", "");
				gd.addDirectoryField("Image path", "");
				gd.showDialog();
				if (gd.wasCanceled())
					return;
				
				int orig_width = (int) gd.getNextNumber();
				int orig_height = (int) gd.getNextNumber();
				String path = gd.getNextString();
				String image_path_base = gd.getNextString();
				String folder_name = "boxes";
				
				// Scale factors from this image to the original size. An original width of 4096
				// and an image 1024 wide give 4.0.
				double factorWidth = (double)orig_width/imp.getWidth();
				double factorHeight = (double) orig_height/imp.getHeight();
				
				// Writes one XML file per slice, for slices 1 to getNSlices, each holding only
				// that slice's particle boxes.
				for(int i = 1; i <= imp.getNSlices(); i++){
					// A single image uses its title as the file name, and a stack uses each
					// slice's label.
					String file_name = imp.getStackSize() == 1 ? imp.getTitle() : imp.getStack().getSliceLabel(i);
					// Drops the last four characters of the slice label, so "img_01.mrc" becomes
					// "img_01" and the box file "<path>/img_01.xml"; a single image uses its title.
					// Every slice needs a label at least four characters long.
					String box_path = file_name.substring(0, file_name.length() - 4);
					box_path = path + "/" + box_path + ".xml";
					// The image path written into each file joins the chosen image folder with the
					// full file name.
					String image_path = image_path_base + "/" + file_name;
					ArrayList<Roi> boxes_slice_i = BoxTrainer_.getInstance().getParticleBoxesOfSlice(i);
					BoxExporter_ export = new BoxExporter_();
					export.writeBoxFileInVOCFormat(boxes_slice_i, file_name, folder_name, image_path, box_path, factorWidth, factorHeight, orig_height, orig_width);
				}
			}
		});

		// Filled from the feature manager, so the names and their order come from the registered
		// features.
		checkboxesListFeatures = new ArrayList<JCheckBox>();
		fillCheckboxList();

		// DEFOCUS stays off and disabled until a defocus file is loaded. This needs a feature with
		// that exact short name.
		getCheckBoxByName("DEFOCUS").setSelected(false);
		getCheckBoxByName("DEFOCUS").setEnabled(false);

		// Three rows by four columns. Row 0 and column 0 hold the headings. Rows 1 and 2 hold the
		// particle and background counts, and column 3 holds each class error.
		tableConfusionMatrix = new JTable(3, 4);
		tableConfusionMatrix.setShowGrid(true);
		DefaultTableModel model = (DefaultTableModel) tableConfusionMatrix.getModel();
		model.setValueAt("Classes", 0, 0);
		model.setValueAt("Particle", 0, 1);
		model.setValueAt("Background", 0, 2);
		model.setValueAt("Class error", 0, 3);
		model.setValueAt("Particle", 1, 0);
		model.setValueAt("Background", 2, 0);
	}

	/**
	 * Reads defocus values for the image's slices, hands them to DefocusFeatures, and then enables
	 * the DEFOCUS checkbox.
	 */
	private void loadDefocusFile(String path) {
		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		double[] defocusValues = readCTER.getDefocusValues(path, imp);
		DefocusFeatures.setDefocusValues(defocusValues);
		getCheckBoxByName("DEFOCUS").setEnabled(true);
		// Keeps the part after the last '/'. "/data/run/defocus.txt" shows "defocus.txt", and a
		// path without '/' shows whole.
		String[] splittedPath = path.split("/");
		labelDefocusFilename.setText(splittedPath[splittedPath.length - 1]);
	}

	/**
	 * Source row 0 fills table row 1 (Particle) and source row 1 fills table row 2. Source column
	 * 1 goes to the Particle column, source column 0 to Background, and source column 2 to Class
	 * error. The error is rounded to three decimals: 0.12345 becomes 123.45, rounds to 123, and
	 * ends as 0.123.
	 */
	private void updateConfusionMatrix(double[][] newConfusionMatrix) {
		this.tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[0][1], 1, 1);
		this.tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[0][0], 1, 2);
		this.tableConfusionMatrix.getModel().setValueAt(Math.round(newConfusionMatrix[0][2] * 1000.0) / 1000.0, 1, 3);
		this.tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[1][1], 2, 1);
		this.tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[1][0], 2, 2);
		this.tableConfusionMatrix.getModel().setValueAt(Math.round(newConfusionMatrix[1][2] * 1000.0) / 1000.0, 2, 3);
		this.tableConfusionMatrix.repaint();
	}

	/**
	 * The text field is rewritten too, since getBoxSize reads it. The listeners get the new size
	 * before existing boxes are resized.
	 */
	private void updateBoxSize(int boxsize) {
		this.boxSize = boxsize;
		labelParticleBoxSize.setText("<html><b>Box size (" + boxSize + "):</b></html>");
		this.textfieldBoxSize.setText("" + boxSize);
		this.boxListener.setBoxsize(boxSize);
		this.autoPlaceListener.setBoxsize(boxSize);
		resizeBoxes(this.boxSize);
	}

	private void updateOOBError(double newError) {
		estimatedError = newError;
		// Shows three decimals in the default locale, so 0.08765 appears as 0.088.
		labelEstimatedError.setText(
				"<html><b>Estimated error:</b> " + String.format("%.3f", estimatedError) + "</html>");
	}

	/**
	 * Rebuilds each box at the new size around its old centre, and keeps only the boxes that still
	 * fit inside the image. With no overlay there is nothing to do.
	 */
	private void resizeBoxes(int newBoxSize) {
		int numberOfBoxesOutOfField = 0;
		Overlay ov = imp.getOverlay();
		if (ov == null) {
			return;
		}
		Overlay newOv = new Overlay();
		for (int iRoi = 0; iRoi < ov.size(); iRoi++) {
			// Shift that keeps the centre fixed. Going from 40 to 60 pixels gives d = 30 - 20 =
			// 10, so the corner moves 10 pixels up and left.
			double d = newBoxSize / 2.0 - ov.get(iRoi).getBounds().getWidth() / 2;
			Roi r = RoiFactory.createRoi(ov.get(iRoi).getBounds().x - d, ov.get(iRoi).getBounds().y - d, newBoxSize,
					newBoxSize);
			// The centre is truncated to an integer, and the half size uses integer division, so a
			// size of 61 is tested with a half of 30.
			int x = (int) r.getBounds().getCenterX();
			int y = (int) r.getBounds().getCenterY();

			// A box touching the image edge still fits. Only a box that reaches past it is
			// dropped.
			if (x - newBoxSize / 2 < 0 || y - newBoxSize / 2 < 0 || x + newBoxSize / 2 > imp.getWidth()
					|| y + newBoxSize / 2 > imp.getHeight()) {
				numberOfBoxesOutOfField++;
			} else {
				// Copying the colour and slice position keeps each box's class and slice.
				r.setStrokeColor(ov.get(iRoi).getStrokeColor());
				r.setPosition(ov.get(iRoi).getPosition());
				newOv.add(r);
			}
		}
		// When boxes no longer fit, Yes drops them. No or Cancel keeps the old overlay at its old
		// sizes, even though the listeners already have the new size.
		if (numberOfBoxesOutOfField > 0) {
			YesNoCancelDialog diag = new YesNoCancelDialog(null, "Do size update?",
					numberOfBoxesOutOfField + " boxes dont fit in the image anymore. Remove them and proceed?");
			if (diag.yesPressed()) {
				imp.setOverlay(newOv);
			}
		} else {
			imp.setOverlay(newOv);
		}
	}

	/**
	 * A feature with fewer than 8 results gets one checkbox per result. The name carries a suffix
	 * when there is more than one result, so a 3-result HIST gives HIST_0 to HIST_2, and a
	 * 1-result MEAN stays MEAN. A feature with 8 or more results gets a single checkbox with its
	 * short name.
	 */
	private void fillCheckboxList() {
		ArrayList<IBoxFeature> features = FeatureManager.getAllFeatures();
		for (IBoxFeature feature : features) {
			if(feature.getResultSize() < 8){
				for (int iResult = 0; iResult < feature.getResultSize(); iResult++) {
					String name = feature.getShortName();
					if (feature.getResultSize() > 1 && feature.getResultSize() < 8){
						name += "_" + iResult;
					}
					JCheckBox cb = new JCheckBox(name);
					// Each checkbox's starting state comes from the preference
					// boxtrainer.features.<name>, or false when the preference is missing.
					// saveSelectedFeatures writes the same keys.
					boolean selected = Prefs.get("boxtrainer.features." + name, false);
					cb.setSelected(selected);
					checkboxesListFeatures.add(cb);
				}
				continue;
			}
			String name = feature.getShortName();
			JCheckBox cb = new JCheckBox(name);
			boolean selected = Prefs.get("boxtrainer.features." + name, false);
			cb.setSelected(selected);
			checkboxesListFeatures.add(cb);
		}
	}

	/**
	 * Returns the first checkbox whose text equals the name exactly, or null when none does.
	 */
	public JCheckBox getCheckBoxByName(String name) {
		for (JCheckBox jCheckBox : checkboxesListFeatures) {
			if (jCheckBox.getText().equals(name)) {
				return jCheckBox;
			}
		}
		return null;
	}

	/**
	 * Lays out the Basic tab, then the Advanced tab, each on its own grid.
	 */
	public void addComponentsToPane(JTabbedPane tabs) {
		int rowNumber = 0;

		basicPane.setLayout(new GridBagLayout());
		// One constraints object is reused for every cell, so each setting carries over to later
		// cells until it is changed again.
		GridBagConstraints c = new GridBagConstraints();
		
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}

		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.labelSelectedWindow, c);

		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.labelWindowName, c);

		
		rowNumber++;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.labelParticleBoxSize, c);

		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.textfieldBoxSize, c);

		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(this.buttonUpdateBoxSize, c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.labelParticleBoxes, c);

		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.labelParticleBoxesNumber, c);

		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 2;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(this.buttonImportParticlesBoxes, c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.labelBackgroundBoxes, c);

		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.labelBackgroundBoxesNumber, c);

		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(this.buttonAutoPlace, c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(JSeparator.HORIZONTAL), c);

		rowNumber++;
		c.gridwidth = 1;
		// Feature checkboxes are laid out in three columns
		int nElementsPerColum = (int) Math.ceil(checkboxesListFeatures.size() / 3.0);
		for (int i = 0; i < checkboxesListFeatures.size(); i++) {
			c.gridx = i / nElementsPerColum;
			c.gridy = rowNumber + (i % nElementsPerColum);
			basicPane.add(checkboxesListFeatures.get(i), c);
		}

		// Advances past the checkbox block. For 20 checkboxes that is 20/3 + 1 = 7 rows.
		rowNumber += checkboxesListFeatures.size() / 3 + 1;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonDefaultSelectionFeatures, c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonAutoSelectFeatures, c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(JSeparator.HORIZONTAL), c);

		rowNumber++;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonEstimateError, c);
		// Show map sits under Estimate error, and the table spans both of those rows in the two
		// columns beside them.
		c.gridy = rowNumber + 1;
		basicPane.add(this.buttonShowMap, c);

		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 2;
		// This two-row height is reset to one for the error label and for every cell after it.
		c.gridheight = 2;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.tableConfusionMatrix, c);

		c.gridwidth = 2;
		c.gridheight = 1;
		c.gridx = 1;
		// The label goes in the third row below the buttons, and rowNumber then moves 4 rows past
		// the block.
		c.gridy = rowNumber + 3;
		basicPane.add(this.labelEstimatedError, c);

		rowNumber += 4;
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(JSeparator.HORIZONTAL), c);

		rowNumber++;
		c.gridwidth = 1;
		c.gridheight = 1;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonSaveSettings, c);
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			// This weight carries over to every later Basic-tab cell that does not reset it.
			c.weightx = 0.5;
		}
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.buttonLoadSettings, c);

		rowNumber++;
		c.gridwidth = 1;
		c.gridheight = 1;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonSaveSelection, c);
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			c.weightx = 0.5;
		}
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.buttonLoadSelection, c);

		rowNumber++;
		c.gridwidth = 1;
		c.gridheight = 1;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(this.buttonOpenManuel, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(this.buttonCancel, c);
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		if (shouldWeightX) {
			c.weightx = 0.5;
		}
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(this.buttonTrainClassifier, c);

		rowNumber++;
		
		
		
		
		
		tabs.addTab("Basic", basicPane);
		tabs.addTab("Advanced", advancedPane);
		
		
		rowNumber = 0;
		advancedPane.setLayout(new GridBagLayout());
		// A fresh constraints object, so none of the Basic tab's settings reach the Advanced tab.
		c = new GridBagConstraints();
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		advancedPane.add(this.labelDefocusFile, c);
		
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		advancedPane.add(this.labelDefocusFilename, c);
		
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		advancedPane.add(this.buttonSelectDefocusFile, c);
		
		rowNumber++;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		advancedPane.add(this.labelNumDataAugmentations, c);
		
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		advancedPane.add(this.textfieldNumDataAugmentation, c);
		
		rowNumber++;
		if (shouldFill) {
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.insets = new Insets(0, offset, 0, offset);
		if (shouldWeightX) {
			c.weightx = 0;
		}
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		advancedPane.add(this.buttonSaveVOC, c);
	}

	public Color getParticleColor() {
		return colorParticleBox;
	}

	public String getParticleColorInHex() {
		return colorParticleBoxInHex;
	}

	public Color getBackgroundColor() {
		return colorBackgroundBox;
	}

	public String getBackgroundColorInHex() {
		return colorBackgroundBoxInHex;
	}

	/**
	 * Returns the texts of the checked boxes in list order. The training calls use these as
	 * feature names.
	 */
	public ArrayList<String> getSelectedFeaturesAsString() {
		ArrayList<String> selectedFeatures = new ArrayList<String>();
		for (int i = 0; i < this.checkboxesListFeatures.size(); i++) {
			if (this.checkboxesListFeatures.get(i).isSelected()) {
				selectedFeatures.add(this.checkboxesListFeatures.get(i).getText());
			}
		}
		return selectedFeatures;
	}
	
	/**
	 * Writes three key=value lines, with '=' as separator and no quote character: BOXSIZE,
	 * DEFOCUSPATH and FEATURES as a comma list, e.g. FEATURES=MEAN,SD. With no feature selected
	 * the list stays empty.
	 */
	private void saveSettingsAsTextfile(String path) {
		try (CSVWriter writer = new CSVWriter(new FileWriter(path), '=', (char) 0)) {
			String[] values = new String[2];
			values[0] = "BOXSIZE";
			values[1] = ""+boxSize;
			writer.writeNext(values);
			
			values[0] = "DEFOCUSPATH";
			values[1] = defocusPath;
			writer.writeNext(values);
			
			values[0] = "FEATURES";
			String features = "";
			for(JCheckBox feature: checkboxesListFeatures){
				if(feature.isSelected()){
					features += feature.getText()+",";
				}
			}
			// Drops the trailing comma, so "MEAN,SD," becomes "MEAN,SD".
			if(!features.isEmpty()){
				features = features.substring(0, features.length()-1);
			}
			values[1] = features;
			writer.writeNext(values);
		} catch (IOException e) {
			e.printStackTrace();
			IJ.error("Save settings", e.getMessage());
		}
		
	}

	/**
	 * Reads lines split at '=' and applies each known key in file order. Unknown keys are ignored,
	 * and read errors are only printed.
	 */
	private void loadSettingsFromTextFile(String path) {
		try (CSVReader reader = new CSVReader(new FileReader(path), '=')) {
			String[] nextline;
			while((nextline = reader.readNext()) != null){
				// Each line must hold a name and a value.
				String settingsName = nextline[0];
				String values = nextline[1];
				if(settingsName.equals("BOXSIZE")){
					int size = Integer.parseInt(values);
					this.updateBoxSize(size);
				}
				else if(settingsName.equals("FEATURES")){
					// Sets exactly the listed features and clears all the others. An empty list
					// splits into a single empty name, which clears every checkbox.
					String[] selected = values.split(",");
					HashSet<String> selF = new HashSet<String>();
					selF.addAll(Arrays.asList(selected));
					for(JCheckBox cbox: this.checkboxesListFeatures){
						if(selF.contains(cbox.getText())){
							cbox.setSelected(true);
						}
						else{
							cbox.setSelected(false);
						}
					}
				}else if(settingsName.equals("DEFOCUSPATH")){
					// An empty path keeps the current defocus setting.
					if(!values.equals("")){
						this.defocusPath = values;
						loadDefocusFile(this.defocusPath);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the text field as it stands, so a typed but not yet applied size is returned.
	 * Non-numeric text throws NumberFormatException.
	 */
	public int getBoxSize() {
		return Integer.parseInt(textfieldBoxSize.getText());
	}
	
	/**
	 * Writes one preference per checkbox, under the keys that fillCheckboxList reads, and then
	 * saves the preferences file.
	 */
	public void saveSelectedFeatures() {
		for (int i = 0; i < this.checkboxesListFeatures.size(); i++) {
			String name = this.checkboxesListFeatures.get(i).getText();
			Prefs.set("boxtrainer.features." + name, this.checkboxesListFeatures.get(i).isSelected());
		}
		Prefs.savePreferences();
	}

	/**
	 * Lazily created shared instance, synchronized so two threads cannot each create one. main
	 * uses it too, since the listeners and BoxTrainer_ reach the window through it.
	 */
	public synchronized static BoxTrainerGUI getInstance(){
		if(instance == null){
			instance = new BoxTrainerGUI();
		}
		return instance;
	}
	
	/**
	 * Only stores the image. The listeners and labels are built from it later, in
	 * createAndShowGUI.
	 */
	public void setImage(ImagePlus imp){
		this.imp = imp;
	}
	
	/**
	 * Opens the window on the event thread with a blank 100 × 100 8-bit image, shown first because
	 * the box listener needs its canvas.
	 */
	public static void main(String[] args) {
		final BoxTrainerGUI bgui = BoxTrainerGUI.getInstance();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ImageProcessor ip = new ByteProcessor(100, 100);
				ImagePlus imp = new ImagePlus("My little image", ip);
				imp.show();
				bgui.createAndShowGUI(imp);
			}
		});
	}

	@Override
	public void run() {
		this.createAndShowGUI();
	}
	
}
