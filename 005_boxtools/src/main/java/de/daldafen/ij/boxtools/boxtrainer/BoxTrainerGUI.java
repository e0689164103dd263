/*
 * Runs a Swing training window for an ImageJ image whose overlay holds square particle and
 * background boxes, told apart only by stroke color. createAndShowGUI stores the image, builds
 * every widget and button handler in initComponents, lays them out on two tabs in
 * addComponentsToPane, then hooks a box-placing listener onto the image canvas, so the image must
 * already be shown. Training, error estimation, probability maps and automatic feature choice are
 * passed to the BoxTrainer_ singleton from SwingWorker threads. updateBoxSize keeps the box size
 * in step across the field, the label, the text field, both listeners and the overlay. Settings go
 * to an '='-separated text file, and checkbox states go to ImageJ Prefs.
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
import de.daldafen.ij.boxtools.preprocessing.ResizeEnhanceConstrastPreProcessor;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Holds the widgets and state of one training session. The protected constructor builds nothing,
 * so createAndShowGUI must run before any handler, updater or getter that touches the widgets or
 * the image.
 */
public class BoxTrainerGUI implements Runnable
{
	final static boolean shouldFill = true;
	final static boolean shouldWeightX = true;
	final static boolean RIGHT_TO_LEFT = false;

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static BoxTrainerGUI	instance				= null;

	private JFrame			guiFrame;

	private JLabel			labelSelectedWindow;
	private JLabel			labelWindowName;

	private JLabel			labelParticleBoxes;
	private JLabel			labelParticleBoxesNumber;

	private JLabel			labelBackgroundBoxes;
	private JLabel			labelBackgroundBoxesNumber;

	private JLabel			labelEstimatedError;
	private JLabel			labelParticleBoxSize;

	private JLabel			labelDefocusFile;
	private JLabel			labelDefocusFilename;

	/**
	 * Text such as "#Loc.: 2 #Glob.: 5" shown in the count labels; createAndShowGUI sets both
	 * strings before initComponents because the labels read them when they are built.
	 */
	protected String		particleBoxesNumberString;
	protected String		backgroundBoxesNumberString;

	private String			windowName;

	private JButton			buttonImportParticlesBoxes;
	private JButton			buttonAutoSelectFeatures;

	private JButton			buttonEstimateError;
	private JButton			buttonShowMap;
	private JButton			buttonSaveSelection;
	private JButton			buttonLoadSelection;
	private JButton			buttonCancel;
	private JButton			buttonTrainClassifier;

	// Box size
	private JButton			buttonUpdateBoxSize;

	// Autoplacer
	private JButton			buttonAutoPlace;

	private JButton			buttonSelectDefocusFile;

	private JButton			buttonOpenManuel;

	private JButton			buttonLoadSettings;
	private JButton			buttonSaveSettings;

	private JTextField		textfieldBoxSize;

	/**
	 * Last out-of-bag error taken from the trainer; it is 0.0 until the first training.
	 */
	private double			estimatedError;
	/**
	 * Side length in pixels of every square box. It is changed only through updateBoxSize, which
	 * also updates the text field and both listeners.
	 */
	private int 			boxSize = 60;
	private JTable			tableConfusionMatrix;
	/**
	 * One checkbox per feature result. Each checkbox text is the name sent to the trainer and the
	 * name used as the Prefs and settings key.
	 */
	private ArrayList<JCheckBox> checkboxesListFeatures;

	/**
	 * The two box colors are the only thing that marks a box's class: counting compares stroke
	 * colors with equals, and both resizing and saving copy the stroke color.
	 */
	private Color			colorBackgroundBox = Color.red;
	private Color			colorParticleBox = new Color(102, 204, 0);
	/**
	 * Hex forms of the two colors for the HTML labels; they stay null until initComponents
	 * computes them.
	 */
	private String			colorParticleBoxInHex;
	private String			colorBackgroundBoxInHex;
	/**
	 * Empty means no defocus file is loaded; it is saved as DEFOCUSPATH, and loading settings
	 * skips an empty value.
	 */
	private String			defocusPath = "";

	private BoxPlacingListener boxListener;
	private AutoPlaceListener autoPlaceListener;
	ImagePlus	imp;

	JPanel basicPane;
	JPanel advancedPane;

	final int offset = 5;
	
	/**
	 * Passed as the scales argument to every train, findFeatures and probability-map call, so all
	 * of them use the same value.
	 */
	int scales = 3;

	protected BoxTrainerGUI()
	{
		
	}

	/**
	 * Uses ImageJ's currently active image.
	 */
	public void createAndShowGUI()
	{
		createAndShowGUI(IJ.getImage());
	}

	public void createAndShowGUI(ImagePlus imp)
	{
		setImage(imp);

		// The version comes from the jar manifest; it is null when the manifest has none, and the
		// title then shows only "V".
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null)
		{
			version = "";
		}

		// Create and set up the window.
		guiFrame = new JFrame("CREST V" + version + " - Training");
		guiFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Must be set before initComponents, because the window-name label is built from it.
		windowName = imp.getTitle();
		
		particleBoxesNumberString = "#Loc.: 0 #Glob.: 0";
		backgroundBoxesNumberString = "#Loc.: 0 #Glob.: 0";

		// Add content to the window.
		initComponents();

		// Tabbed pane

		JTabbedPane tabbedPane = new JTabbedPane();
		addComponentsToPane(tabbedPane);

		guiFrame.setContentPane(tabbedPane);

		// Display the window.
		guiFrame.pack();
		guiFrame.setLocationRelativeTo(imp.getWindow());
		guiFrame.setVisible(true);

		// Add mouse listener for box placing
		boxListener = new BoxPlacingListener(imp, getBoxSize());
		// The listener is created after initComponents because getBoxSize parses the text field
		// made there; at this point the field holds the initial boxSize of 60.
		this.imp.getCanvas().addMouseListener(boxListener);
		this.imp.getCanvas().addKeyListener(boxListener);
		this.imp.getCanvas().addMouseMotionListener(boxListener);

		
		// The dialog blocks until it is answered. Preprocessing changes the image only on Yes; No
		// and Cancel leave it as it is.
		YesNoCancelDialog doPreProc = new YesNoCancelDialog(null,"Preprocessing","Should the recommended preprocessing be applied?");
		if(doPreProc.yesPressed()){
			ResizeEnhanceConstrastPreProcessor preproc = new ResizeEnhanceConstrastPreProcessor();
			preproc.applyPreprocessing(imp);
		}
	}

	public ImagePlus getImage(){
		return imp;
	}

	/**
	 * Counts overlay boxes by stroke color and ignores any other color. "Local" counts boxes on
	 * the current slice plus boxes at position 0, which belong to no single slice. For example, on
	 * slice 2 with green boxes at positions 1, 2 and 0, the result is Glob 3 and Loc 2. The method
	 * expects the image to have an overlay.
	 */
	public void updateBoxStatusString()
	{
		int localParticleNumber = 0;
		int globalParticleNumber = 0;
		int localBackgroundNumber = 0;
		int globalBackgroundNumer = 0;


		Overlay ov = imp.getOverlay();
		for (int iRoi = 0; iRoi < ov.size(); iRoi++)
		{
			Roi r = ov.get(iRoi);
			int pos = r.getPosition();

			if (r.getStrokeColor().equals(colorParticleBox))
			{
				globalParticleNumber++;
				if(imp.getSlice() == pos || pos == 0){
					localParticleNumber++;
				}
			}
			else if (r.getStrokeColor().equals(colorBackgroundBox))
			{
				globalBackgroundNumer++;
				if(imp.getSlice() == pos || pos == 0){
					localBackgroundNumber++;
				}
			}
		}

		// Update particles label
		particleBoxesNumberString = "#Loc.: " + localParticleNumber + " #Glob.: " + globalParticleNumber;
		// Uses the hex color computed in initComponents, so it must not run before that method.
		labelParticleBoxesNumber.setText("<html><font color=\"" + colorParticleBoxInHex + "\"> "+particleBoxesNumberString+"</font><html><b>");

		// Update background label
		backgroundBoxesNumberString = "#Loc.: " + localBackgroundNumber + " #Glob.: " + globalBackgroundNumer;
		labelBackgroundBoxesNumber.setText("<html><font color=\"" + colorBackgroundBoxInHex + "\"> "+backgroundBoxesNumberString+"</font><html><b>");
	}

	/**
	 * Creates every widget, attaches all button handlers, fills the feature checkboxes and sets up
	 * the confusion table. addComponentsToPane depends on all of these fields being non-null.
	 */
	protected void initComponents()
	{
		basicPane = new JPanel();
		advancedPane = new JPanel();

		// Labels
		labelSelectedWindow = new JLabel("<html><b>Selected window:</b></html>");
		labelWindowName = new JLabel(windowName);

		labelParticleBoxes = new JLabel("<html><b>Particle boxes: </b></html>");
		labelBackgroundBoxes = new JLabel("<html><b>Background boxes: </b></html>");

		// Formats each channel as two hex digits; for example, red (255,0,0) gives "#ff0000" and
		// the particle color (102,204,0) gives "#66cc00".
		colorBackgroundBoxInHex = String.format("#%02x%02x%02x",colorBackgroundBox.getRed(),colorBackgroundBox.getGreen(),colorBackgroundBox.getBlue());
		labelBackgroundBoxesNumber = new JLabel("<html><font color=\"" + colorBackgroundBoxInHex + "\"> "+backgroundBoxesNumberString+"</font></html>");
		labelEstimatedError = new JLabel("<html><b>Estimated error:</b> "+estimatedError+"</html>");

		colorParticleBoxInHex = String.format("#%02x%02x%02x", colorParticleBox.getRed(),colorParticleBox.getGreen(),colorParticleBox.getBlue());
		labelParticleBoxesNumber= new JLabel("<html><font color=\"" + colorParticleBoxInHex + "\"> "+particleBoxesNumberString+"</font><html><b>");

		labelParticleBoxSize = new JLabel("<html><b>Box size ("+boxSize+"):</b></html>");

		labelDefocusFile = new JLabel("Defocus file:");
		labelDefocusFilename = new JLabel("");

		// JTextfields
		textfieldBoxSize = new JTextField(""+boxSize,3);

		// Buttons
		buttonImportParticlesBoxes = new JButton("Import .box");
		buttonImportParticlesBoxes.setForeground(colorParticleBox);
		buttonAutoSelectFeatures = new JButton("Select features automatically");
		
		buttonEstimateError = new JButton("Estimate error");
		buttonShowMap = new JButton("Show map");
		// Stays disabled until an error estimate finishes without an exception.
		buttonShowMap.setEnabled(false);
		buttonLoadSelection = new JButton("Load selection");
		buttonSaveSelection = new JButton("Save selection");
		
		buttonCancel = new JButton("Cancel");
		buttonTrainClassifier = new JButton("Train & save classifier");

		buttonUpdateBoxSize = new JButton("Update");
		
		buttonAutoPlace = new JButton("Auto placement");
		buttonAutoPlace.setForeground(colorBackgroundBox);

		buttonSelectDefocusFile = new JButton("...");

		buttonOpenManuel = new JButton("Open manuel");
		
		buttonLoadSettings = new JButton("Load settings");
		buttonSaveSettings = new JButton("Save settings");

		buttonCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Cancel clears the overlay and detaches the box listener, so no box is placed later.
				imp.setOverlay(null);
				imp.repaintWindow();
				imp.getCanvas().removeMouseListener(boxListener);
				imp.getCanvas().removeKeyListener(boxListener);
				imp.getCanvas().removeMouseMotionListener(boxListener);
				// The trainer singleton is reset before the frame is disposed, so a later session
				// starts fresh.
				BoxTrainer_.resetInstance();
				guiFrame.dispose();
			}
		});
		
		buttonUpdateBoxSize.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try {
					// Input that is not an integer shows an error and leaves the current box size
					// unchanged.
					updateBoxSize(Integer.parseInt(textfieldBoxSize.getText()));
				} catch (NumberFormatException ex) {
					IJ.error("Box size", "Not a whole number: " + textfieldBoxSize.getText());
				}
			}
		});

		buttonImportParticlesBoxes.addActionListener(new ImportActionListener2());

		buttonEstimateError.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Trains on the current boxes with the checked features, saves the model as
				// model.RData in ImageJ's temp directory (the file Show map reuses), then shows
				// the error and matrix and stores the checkbox states in Prefs.
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>()
				{
					@Override
					protected Boolean doInBackground() throws Exception
					{
						BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(), BoxTrainer_.getInstance().getBoxes(imp),imp,scales);

						String path = IJ.getDir("temp");
						BoxTrainer_.getInstance().saveModel(path,"model.RData");

						// Update GUI
						updateOOBError(BoxTrainer_.getInstance().getOOBError());
						updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());
						saveSelectedFeatures();

						guiFrame.repaint();
						// The returned value is not used; done calls get() only so that an
						// exception is reported.
						return false;
					}

					@Override
					protected void done(){
						ProgressBar.getInstance().setVisible(false);

						// get() rethrows an exception of the training to be shown; only a success
						// enables Show map.
						try {
							get();
							buttonShowMap.setEnabled(true);
						} catch (Exception ex) {
							IJ.error("Estimate error", ex.getMessage());
						}
						super.done();
					}
				};
				worker.execute();
			}
		});

		// Runs the full pipeline in order: train, update the error labels, save the model, compute
		// a probability map over the whole stack, then optimize picking parameters on that map.
		// The progress bar moves through 10, 20, 30, 70 and 100.
		buttonTrainClassifier.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final ProgressBar progress = ProgressBar.getInstance();
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>()
				{
					@Override
					protected Boolean doInBackground() throws Exception
					{
						progress.updateProgress(10, "Training");
						
						BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(), BoxTrainer_.getInstance().getBoxes(imp),imp,scales);

						progress.updateProgress(20, "Training");
						
						// Update GUI
						updateOOBError(BoxTrainer_.getInstance().getOOBError());
						updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());
						saveSelectedFeatures();

						guiFrame.repaint();

						String modelPath = BoxTrainer_.getInstance().saveModel();

						progress.updateProgress(30, "Calculate probability map");
						
						ProbabilityMapCalculator mapCalc = new ProbabilityMapCalculator();
						// Uses the boxSize field and the model path returned by saveModel, not the
						// temp-directory model that Estimate error writes.
						ImagePlus probMap = mapCalc.getProbablityMap(modelPath, 5, boxSize, imp.getStack(), scales);

						progress.updateProgress(70, "Optimize picking parameters");
						BoxTrainer_.getInstance().optimizePickingAndSave(probMap.getStack());
						
						progress.updateProgress(100, "Optimize picking parameters");
						return false;
					}

					@Override
					protected void done(){
						progress.setVisible(false);
						try {
							get();
						} catch (Exception ex) {
							IJ.error("Train & save classifier", ex.getMessage());
						}
						super.done();
					}
				};
				worker.execute();
			}

		});

		// The listener starts with the box size of the moment it is built; updateBoxSize passes it
		// every later size.
		autoPlaceListener = new AutoPlaceListener(boxSize);
		buttonAutoPlace.addActionListener(autoPlaceListener);

		// Yes maps the whole stack, No maps only the current slice, and Cancel stops. The
		// AtomicBoolean carries the answer into the anonymous worker.
		buttonShowMap.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(BoxTrainer_.getInstance().getBoxes(imp) == null){
					IJ.showMessage("Please pick some training boxes first!");
					return;
				}

				AtomicBoolean processStack = new AtomicBoolean(false);

				YesNoCancelDialog processStackDiag = new YesNoCancelDialog(IJ.getInstance(),"Process stack","Would like to process the whole stack?");

				processStack.set(processStackDiag.yesPressed());

				if(processStackDiag.cancelPressed()){
					return;
				}
				SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>()
				{
					@Override
					protected Boolean doInBackground() throws Exception
					{
						String modelpath = IJ.getDir("temp")+"model.RData";
						File f = new File(modelpath);

						String path = IJ.getDir("temp");

						// Trains only when no model.RData exists in the temp directory; otherwise
						// an existing file is used as it is, even if the boxes have changed since
						// it was written.
						if(!f.exists()){
							ArrayList<Roi> boxes = BoxTrainer_.getInstance().getBoxes(imp);
							BoxTrainer_.getInstance().train(getSelectedFeaturesAsString(), boxes,imp,scales);

							// Update GUI
							updateOOBError(BoxTrainer_.getInstance().getOOBError());
							updateConfusionMatrix(BoxTrainer_.getInstance().getConfusionMatrix());

							BoxTrainer_.getInstance().saveModel(path,"model.RData");
						}

						ProbabilityMapCalculator probCalc = new ProbabilityMapCalculator();

						ImagePlus probmap = null;

						// Either the whole stack or only the current slice
						if(processStack.get()){
							// This branch uses getBoxSize, the text-field value, so a size typed
							// but not yet applied with Update still takes effect here.
							probmap = probCalc.getProbablityMap(path+"model.RData", 5, getBoxSize(), imp.getStack(),scales);
						}
						else{
							// Passing the current slice as both start and end limits the map to
							// that single slice.
							probmap = probCalc.getProbablityMap(path+"model.RData", 5, getBoxSize(),imp.getStack(),imp.getCurrentSlice(),imp.getCurrentSlice(),scales);
						}

						probmap.show();

						return null;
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

		// Saves every overlay box of both colors; the dialog suggests the name "boxes.box".
		buttonSaveSelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Get current box selection
				Overlay ov = imp.getOverlay();

				if(ov == null){
					IJ.showMessage("No boxes selected");
					return;
				}

				ArrayList<Roi> list = new ArrayList<Roi>();

				for(int i = 0 ; i < ov.size(); i++){
					list.add(ov.get(i));
				}

				SaveDialog save = new SaveDialog("Save box selection","boxes",".box");

				String filename = save.getFileName();
				String dirPath = save.getDirectory();

				// A cancelled dialog gives a null directory, and nothing is written.
				if(dirPath == null){
					return;
				}

				SelectionIO sel = new SelectionIO();
				sel.saveAsCSV(dirPath,filename,list);
			}
		});

		buttonLoadSelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SelectionIO sel = new SelectionIO();
				
				// A null result ends the handler without changing the overlay.
				ArrayList<Roi> boxes = sel.loadFromCSV();
				
				if(boxes == null){
					return;
				}
				
				// add these boxes to the image
				BoxTrainer_.getInstance().addBoxesToOverlay(boxes);
				updateBoxStatusString();
				
				// The box size follows the first loaded box's width; for example, an 80-pixel-wide
				// box sets the size to 80 and resizes every overlay box to 80.
				updateBoxSize(boxes.get(0).getBounds().width);
			}
		});
		
		buttonAutoSelectFeatures.addActionListener(new ActionListener(){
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
						// Checks exactly the features the trainer returns and unchecks all the
						// others.
						String[] selectedFeatures = BoxTrainer_.getInstance().findFeatures(scales);
						Set<String> mySet = new HashSet<String>(Arrays.asList(selectedFeatures));

						for(JCheckBox box:checkboxesListFeatures){
							String boxText = box.getText();

							// Feature names without an index are matched with the suffix "_0"
							if(!boxText.contains("_")){
								boxText += "_0";
							}

							// A checkbox named "F" is looked up as "F_0", while "F_2" is looked up
							// unchanged.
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

		buttonSelectDefocusFile.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				
				OpenDialog opDiag = new OpenDialog("Select defocus file");
				
				if(opDiag.getFileName() == null || opDiag.getFileName().equals(""))
					return;
				
				// The label shows the dialog's file name here; loadDefocusFile then sets it again
				// from the full path.
				labelDefocusFilename.setText(opDiag.getFileName());
				
				defocusPath = opDiag.getPath();
				
				loadDefocusFile(defocusPath);

				advancedPane.repaint();
			}
		});
		
		buttonOpenManuel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				URI url = null;
				try
				{
					// A failure to build the URI or to open the browser is only printed to the
					// error stream.
					url = new URI("http://docs.example/crest/wikis/home");
				} catch (URISyntaxException e1)
				{
					e1.printStackTrace();
				}
				
				try
				{
					Desktop.getDesktop().browse(url);
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
				
			}
		});
		
		buttonSaveSettings.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SaveDialog save = new SaveDialog("Save settings","crest_settings",".txt");

				String filename = save.getFileName();
				String dirPath = save.getDirectory();

				if(dirPath == null){
					return;
				}
				
				// The directory string from the save dialog ends with a separator, so plain
				// concatenation gives the full path.
				saveSettingsAsTextfile(dirPath+filename);
			}
		});

		
		buttonLoadSettings.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OpenDialog opDiag = new OpenDialog("Select defocus file");
				
				// An empty or null path means the dialog was cancelled.
				if(opDiag.getPath() == null || opDiag.getPath().equals(""))
					return;
				
				String path = opDiag.getPath();
				
				loadSettingsFromTextFile(path);
			}
		});
		
		checkboxesListFeatures = new ArrayList<JCheckBox>();
		fillCheckboxList();

		// The defocus feature stays disabled until a defocus file is loaded
		getCheckBoxByName("DEFOCUS").setSelected(false);
		getCheckBoxByName("DEFOCUS").setEnabled(false);

		// Three rows (header, particle, background) by four columns: class name, particle count,
		// background count and class error. updateConfusionMatrix fills rows 1 and 2.
		tableConfusionMatrix = new JTable(3, 4);
		tableConfusionMatrix.setShowGrid(true);

		DefaultTableModel model = (DefaultTableModel)tableConfusionMatrix.getModel();

		model.setValueAt("Classes",0,0);
		model.setValueAt("Particle",0,1);
		model.setValueAt("Background",0,2);
		model.setValueAt("Class error",0,3);

		model.setValueAt("Particle",1,0);

		model.setValueAt("Background",2,0);
	}

	/**
	 * Reads defocus values for the image, hands them to DefocusFeatures and enables the DEFOCUS
	 * checkbox without selecting it. The label shows the text after the last '/', so
	 * "/data/run/ctf.txt" shows "ctf.txt".
	 */
	private void loadDefocusFile(String path){
		DefocusFileReaderCTER readCTER = new DefocusFileReaderCTER();
		double[] defocusValues = readCTER.getDefocusValues(path, imp);

		DefocusFeatures.setDefocusValues(defocusValues);

		getCheckBoxByName("DEFOCUS").setEnabled(true);

		String[] splittedPath = path.split("/"); 
		labelDefocusFilename.setText(splittedPath[splittedPath.length-1]);
	}

	/**
	 * Row 0 of the input holds particle results and row 1 holds background results. Input column 1
	 * goes to the table's Particle column and input column 0 goes to its Background column. Counts
	 * are truncated to int, and the class error is rounded to three decimals: 0.123456 becomes
	 * 123.456, rounds to 123 and ends as 0.123.
	 */
	private void updateConfusionMatrix(double[][] newConfusionMatrix)
	{
		// Particle boxes
		tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[0][1], 1, 1);
		tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[0][0], 1, 2);
		tableConfusionMatrix.getModel().setValueAt(Math.round(newConfusionMatrix[0][2]*1000.0)/1000.0, 1, 3);

		// Background boxes
		tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[1][1], 2, 1);
		tableConfusionMatrix.getModel().setValueAt((int) newConfusionMatrix[1][0], 2, 2);
		tableConfusionMatrix.getModel().setValueAt(Math.round(newConfusionMatrix[1][2]*1000.0)/1000.0, 2, 3);

		tableConfusionMatrix.repaint();
	}

	/**
	 * Updates every holder of the size before resizing, so the listeners use the new size even
	 * when the user then keeps the old overlay.
	 */
	private void updateBoxSize(int boxsize){
		boxSize = boxsize;
		labelParticleBoxSize.setText("<html><b>Box size ("+boxSize+"):</b></html>");
		textfieldBoxSize.setText(""+boxSize);

		boxListener.setBoxsize(boxSize);
		autoPlaceListener.setBoxsize(boxSize);
		resizeBoxes(boxSize);
	}

	private void updateOOBError(double newError)
	{
		estimatedError = newError;
		// Shows three decimals, so 0.08765 appears as "0.088"; String.format uses the default
		// locale for the decimal mark.
		labelEstimatedError.setText("<html><b>Estimated error:</b> "+String.format("%.3f", estimatedError)+"</html>");
	}

	/**
	 * Rebuilds each box at the new size around the same center, then drops the boxes that would
	 * leave the image, after the user confirms. Without an overlay there is nothing to resize.
	 */
	private void resizeBoxes(int newBoxSize){
		int numberOfBoxesOutOfField = 0;
		final Overlay ov = imp.getOverlay();

		if(ov == null){
			return;
		}

		Overlay newOv = new Overlay();

		for(int iRoi = 0 ; iRoi < ov.size(); iRoi++){
			// d is the shift that keeps the center fixed. For example, resizing a 60-wide box at
			// x=100 to 80 gives d=10, a new x of 90, and a center that stays at 130.
			double d =  newBoxSize/2.0-ov.get(iRoi).getBounds().getWidth()/2;
			Roi r = RoiFactory.createRoi(ov.get(iRoi).getBounds().x-d,ov.get(iRoi).getBounds().y-d, newBoxSize, newBoxSize);

			int x = (int) r.getBounds().getCenterX();
			int y = (int) r.getBounds().getCenterY();

			// Uses the integer center and half size; for example, a center at x=30 with a new size
			// of 80 gives 30-40 < 0, so the box counts as outside.
			if(x - newBoxSize/2 < 0 || y - newBoxSize/2 < 0 || x + newBoxSize/2 > imp.getWidth() || y+newBoxSize/2 > imp.getHeight()){
				//Roi is partially outside the image
				numberOfBoxesOutOfField++;
			}else{
				r.setStrokeColor(ov.get(iRoi).getStrokeColor());
				// Keeps the slice position so that local counts and slice-specific boxes are kept
				// after resizing.
				r.setPosition(ov.get(iRoi).getPosition());

				newOv.add(r);
			}
		}

		// If the user declines, the old overlay stays. The box listeners already use the new size,
		// because updateBoxSize set it first.
		if(numberOfBoxesOutOfField > 0){
			YesNoCancelDialog diag = new YesNoCancelDialog(null, "Do size update?",numberOfBoxesOutOfField+" boxes dont fit in the image anymore. Remove them and proceed?");

			if(diag.yesPressed()){
				imp.setOverlay(newOv);
			}
		}else{
			imp.setOverlay(newOv);
		}
	}


	/**
	 * Makes one checkbox per result of every feature. The "_i" suffix is added only when a feature
	 * has 2 to 7 results: 3 results give "N_0", "N_1" and "N_2", while 1 result or 8 or more give
	 * plain "N" for every checkbox. The initial state comes from the Prefs key
	 * "boxtrainer.features.<name>" and defaults to unchecked.
	 */
	private void fillCheckboxList()
	{
		ArrayList<IBoxFeature> features = FeatureManager.getAllFeatures();

		for(IBoxFeature feature : features){
			for(int iResult = 0 ; iResult < feature.getResultSize();iResult++){
				String name = feature.getShortName();
				if(feature.getResultSize() > 1 && feature.getResultSize() < 8){
					name += "_"+iResult;
				}
				
				JCheckBox cb = new JCheckBox(name);
				boolean selected = Prefs.get("boxtrainer.features."+name, false);
				cb.setSelected(selected);
				checkboxesListFeatures.add(cb);
			}
		}
	}

	/**
	 * Returns the first checkbox with that exact text, or null when there is none; with repeated
	 * names only the first one is found.
	 */
	public JCheckBox getCheckBoxByName(String name){
		for(JCheckBox jCheckBox:checkboxesListFeatures){
			if(jCheckBox.getText().equals(name)){
				return jCheckBox;
			}
		}
		return null;
	}


	/**
	 * Lays both tabs out with GridBagLayout, using rowNumber to track the next free grid row.
	 */
	public void addComponentsToPane(JTabbedPane tabs)
	{
		int rowNumber = 0;
		/*******************************************************************************************************************************************************
		 * /BASIC
		 *******************************************************************************************************************************************************/

		basicPane.setLayout(new GridBagLayout());
		// A single constraints object is reused, so each field keeps its last value for later adds
		// unless it is reset; for example, the weightx of 0.5 set for Load settings still applies
		// to the buttons added after it.
		GridBagConstraints c = new GridBagConstraints();

		// Window selection
		c.fill = GridBagConstraints.HORIZONTAL;

		//Set left, right, top, bottom padding
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,5);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(labelSelectedWindow,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,5);

		c.weightx = 0;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(labelWindowName,c);

		rowNumber ++;

		// Particle box size
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(labelParticleBoxSize,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(textfieldBoxSize,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(buttonUpdateBoxSize,c);

		rowNumber ++;

		// Particle boxes
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(labelParticleBoxes,c);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(labelParticleBoxesNumber,c);

		c.weightx = 0;
		c.gridwidth = 2;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(buttonImportParticlesBoxes,c);

		rowNumber++;



		// Background boxes
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(labelBackgroundBoxes,c);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(labelBackgroundBoxesNumber,c);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(buttonAutoPlace,c);

		rowNumber++;

		c.weightx = 0;
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(SwingConstants.HORIZONTAL), c);
		rowNumber++;

		// Checkbox list

		c.gridwidth = 1;
		// Checkboxes fill three columns top to bottom. With 10 boxes there are 4 per column:
		// indices 0-3 in column 0, 4-7 in column 1 and 8-9 in column 2.
		int nElementsPerColum = (int) Math.ceil(checkboxesListFeatures.size() / 3.0);

		for(int i = 0 ; i < checkboxesListFeatures.size(); i++){
			c.gridx = i/nElementsPerColum;
			c.gridy = rowNumber+i%nElementsPerColum;

			basicPane.add(checkboxesListFeatures.get(i),c);
		}

		// Skips n/3+1 rows, which for 10 boxes is 4 and matches the column height; for 9 boxes it
		// is 4 where 3 are used, leaving one empty row.
		rowNumber = rowNumber+checkboxesListFeatures.size()/3+1;

		c.weightx = 0;
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(buttonAutoSelectFeatures,c);

		rowNumber++;

		c.weightx = 0;
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(SwingConstants.HORIZONTAL), c);
		rowNumber++;

		// Error estimation and confusion matrix
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(buttonEstimateError,c);

		c.gridy = rowNumber+1;
		basicPane.add(buttonShowMap,c);

		c.weightx = 0;
		c.gridwidth = 2;
		// The table spans two rows beside the Estimate and Show map buttons; gridheight is set
		// back to 1 right after so the later widgets are not stretched.
		c.gridheight = 2;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(tableConfusionMatrix,c);

		c.gridwidth = 2;
		c.gridheight = 1;
		c.gridx = 1;
		// The error label sits three rows down, and rowNumber then advances by 4 to pass it.
		c.gridy = rowNumber+3;
		basicPane.add(labelEstimatedError,c);

		rowNumber = rowNumber+3+1;

		c.weightx = 0;
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(new JSeparator(SwingConstants.HORIZONTAL), c);
		rowNumber++;

		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(buttonSaveSettings,c);		
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(buttonLoadSettings,c);
		rowNumber++;
		
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(buttonSaveSelection,c);		
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(buttonLoadSelection,c);
		rowNumber++;

		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = rowNumber;
		basicPane.add(buttonOpenManuel,c);
		
		
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = rowNumber;
		basicPane.add(buttonCancel,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 2;
		c.gridy = rowNumber;
		basicPane.add(buttonTrainClassifier,c);
		
		rowNumber++;
		

		// Add tabs
		tabs.addTab("Basic", basicPane);
		tabs.addTab("Advanced", advancedPane);

		/*******************************************************************************************************************************************************
		 * /ADVANCED
		 *******************************************************************************************************************************************************/

		rowNumber = 0;
		
		advancedPane.setLayout(new GridBagLayout());
		// The advanced tab starts with fresh constraints, so no values carry over from the basic
		// tab.
		c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,5);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = rowNumber;
		advancedPane.add(labelDefocusFile,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,5);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = rowNumber;
		advancedPane.add(labelDefocusFilename,c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,5);

		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = rowNumber;
		advancedPane.add(buttonSelectDefocusFile,c);
		rowNumber++;
	}

	public Color getParticleColor()
	{
		return colorParticleBox;
	}

	public String getParticleColorInHex()
	{
		return colorParticleBoxInHex;
	}

	public Color getBackgroundColor()
	{
		return colorBackgroundBox;
	}

	public String getBackgroundColorInHex()
	{
		return colorBackgroundBoxInHex;
	}

	/**
	 * Returns the checked feature names in checkbox order; the list is empty when nothing is
	 * checked.
	 */
	public ArrayList<String> getSelectedFeaturesAsString(){
		ArrayList<String> selectedFeatures = new ArrayList<String>();
		for(int i = 0 ; i < checkboxesListFeatures.size(); i++){
			if(checkboxesListFeatures.get(i).isSelected()){
				selectedFeatures.add(checkboxesListFeatures.get(i).getText());
			}
		}
		return selectedFeatures;
	}

	private void saveSettingsAsTextfile(String path){
		// The separator is '=' and the quote char is 0, so lines are written unquoted, for example
		// "BOXSIZE=60", "DEFOCUSPATH=" and "FEATURES=A,B_1". The commas inside the feature value
		// are safe because only '=' separates fields.
		try (CSVWriter writer = new CSVWriter(new FileWriter(path),'=',(char) 0))
		{
			// Reusing one array is possible because writeNext writes each line before the array is
			// changed.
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
			if(!features.isEmpty()){
				features = features.substring(0,features.length()-1);
			}
			values[1] = features;
			
			writer.writeNext(values);
		} catch (IOException e)
		{
			e.printStackTrace();
			IJ.error("Save settings", e.getMessage());
		}
	}

	private void loadSettingsFromTextFile(String path){
		// Reads "name=value" lines written by saveSettingsAsTextfile and ignores any other names.
		// The line order matters: BOXSIZE resizes the overlay at the point where it is read.
		try (CSVReader reader = new CSVReader(new FileReader(path),'='))
		{
			String[] nextline;
			while ((nextline = reader.readNext()) != null)
			{
				String settingsName = nextline[0];
				String values = nextline[1];

				if(settingsName.equals("BOXSIZE")){
					int size = Integer.parseInt(values);
					updateBoxSize(size);
				}
				else if(settingsName.equals("FEATURES")){
					// Checkboxes whose names are not in the list are unchecked; for example,
					// "A,B_1" leaves only those two checked.
					String[] selected = values.split(",");
					HashSet<String> selF = new HashSet<String>();
					
					selF.addAll(Arrays.asList(selected));
					
					for(JCheckBox cbox : checkboxesListFeatures){
						if(selF.contains(cbox.getText())){
							cbox.setSelected(true);
						}
						else{
							cbox.setSelected(false);
						}
					}
				}
				else if(settingsName.equals("DEFOCUSPATH")){
					// An empty path means no defocus file was saved, so DEFOCUS stays as it is.
					if(!values.equals("")){
						defocusPath = values;
						loadDefocusFile(defocusPath);
					}
				}
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Parses the text field rather than returning boxSize. If 80 is typed but Update is not
	 * pressed, this returns 80 while boxSize is still 60.
	 */
	public int getBoxSize()
	{
		return Integer.parseInt(textfieldBoxSize.getText());
	}
	
	/**
	 * Writes one Prefs key per checkbox, matching the keys fillCheckboxList reads, then saves the
	 * preferences file; checkboxes sharing a name write the same key, and the last one wins.
	 */
	public void saveSelectedFeatures(){
		// store selected features
		for(int i = 0 ; i < checkboxesListFeatures.size(); i++){
			String name = checkboxesListFeatures.get(i).getText();
			Prefs.set("boxtrainer.features."+name, checkboxesListFeatures.get(i).isSelected());
		}
		Prefs.savePreferences();
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one object.
	 */
	public static synchronized BoxTrainerGUI getInstance(){
		if(instance == null){

			instance = new BoxTrainerGUI();
		}

		return instance;
	}

	public void setImage(ImagePlus imp){
		this.imp = imp;
	}

	/**
	 * Starts a session on a blank 100x100 8-bit image for testing outside a normal plugin launch.
	 */
	public static void main(final String[] args){
		final BoxTrainerGUI bgui = BoxTrainerGUI.getInstance();
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final ImageProcessor ip = new ByteProcessor(100,100);
				// Shown first, because the box listener needs its canvas.
				final ImagePlus imp = new ImagePlus("My little image",ip);
				imp.show();
				bgui.createAndShowGUI(imp);
			}
		});
	}

	@Override
	public void run()
	{
		// Opens the window on whichever image is active when the runnable executes.
		createAndShowGUI();
	}
}
