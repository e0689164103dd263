/*
 * Reads and writes box selections as comma-separated lines of x, y, width, height, slice position,
 * type and slice label, using the colours and image held by BoxTrainerGUI. On saving, type 1 marks
 * boxes drawn in the particle colour and 0 marks all others. On loading, the type sets the stroke
 * colour back and filters boxes by the SELECTION_ constants. Loading also moves each box to the
 * slice whose label matches the stored one, ignoring extensions, so a file still fits a stack
 * whose slice order differs.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import de.daldafen.ij.boxtools.custom.RoiFactory;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.OpenDialog;
import ij.io.SaveDialog;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SelectionIO {

	/**
	 * Values of the selection argument of loadFromCSV: all boxes, type 0 only, or type 1 only.
	 */
	public static final int SELECTION_BOTH = 0;
	public static final int SELECTION_BACKGROUND = 1;
	public static final int SELECTION_PARTICEL = 2;
	
	public void saveAsCSV(ArrayList<Roi> boxes){
		
		SaveDialog save = new SaveDialog("Select path","selection.box",".box");
		// A cancelled dialog leaves the directory null, and nothing is written.
		if(save.getDirectory() == null){
			return;
		}
		saveAsCSV(save.getDirectory(), save.getFileName(),boxes);
	}
	


	public void saveAsCSV(String path,String filename, ArrayList<Roi> boxes) {
		try (CSVWriter writer = new CSVWriter(new FileWriter(path+filename), ',', CSVWriter.NO_QUOTE_CHARACTER)) {
			
			for(Roi roi:boxes){
				String[] values = new String[7];
				// Bounds are cast to int, dropping any fractional part.
				values[0] = ""+(int)(roi.getBounds().getX());
				values[1] = ""+(int)(roi.getBounds().getY());
				values[2] = ""+(int)(roi.getBounds().getWidth());
				values[3] = ""+(int)(roi.getBounds().getHeight());
				values[4] = ""+roi.getPosition();
				// Type is 1 when the stroke colour equals the particle colour; otherwise it is 0.
				values[5] = ""+(BoxTrainerGUI.getInstance().getParticleColor().equals(roi.getStrokeColor())?1:0);
				values[6] = ""+BoxTrainerGUI.getInstance().getImage().getImageStack().getSliceLabel(roi.getPosition());
				writer.writeNext(values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<Roi> loadFromCSV(int selection) {
		
		OpenDialog choose = new OpenDialog("Choose import file");
		String importFilePath = choose.getPath();
		if(importFilePath == null){
			// Callers get null on a cancelled dialog, but an empty list when a chosen file has no
			// rows.
			return null;
		}
		
		return loadFromCSV(importFilePath,selection);
	}
	
	/**
	 * 
	 * @param path
	 * @param selection
	 * 
	 * ROITypes:
	 * 	0: background
	 * 	1: particle
	 * ROISelection:
	 * 	0: both
	 *		1: background
	 *		2: particle
	 * @return
	 */
	public ArrayList<Roi> loadFromCSV(String path, int selection) {
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		try (CSVReader reader = new CSVReader(new FileReader(path))) {
			
			String[] nextline;
			while ((nextline = reader.readNext()) != null) {
				int x = Integer.parseInt(nextline[0]);
				int y = Integer.parseInt(nextline[1]);
				int width = Integer.parseInt(nextline[2]);
				int height = Integer.parseInt(nextline[3]);
				int pos = Integer.parseInt(nextline[4]);
				int boxType = Integer.parseInt(nextline[5]);
				String label = null;
				
				
				try{
					// Rows with only six fields throw ArrayIndexOutOfBoundsException here, which
					// is caught so the stored position is kept.
					label = nextline[6];
					ImagePlus imp = BoxTrainerGUI.getInstance().getImage();
					// Falls back to ImageJ's current image when the trainer has none.
					if(imp == null)imp = IJ.getImage();
					pos = getPositionByLabel(imp.getStack(),label,pos);
				}catch(ArrayIndexOutOfBoundsException e){
					IJ.log("Old box file. Ignore labels");
				}
				
				ImagePlus imp = BoxTrainerGUI.getInstance().getImage();
				if(imp == null)imp = IJ.getImage();
				// Boxes whose position exceeds the slice count of the image are dropped.
				if(pos>imp.getNSlices())continue;
				
				Roi r = RoiFactory.createRoi(x, y, width, height);
				r.setPosition(pos);
				// Any type other than 1 gets the background colour.
				Color c = (boxType == 1)?BoxTrainerGUI.getInstance().getParticleColor():BoxTrainerGUI.getInstance().getBackgroundColor();				
				r.setStrokeColor(c);
				// An unknown selection value adds nothing, so the list comes back empty.
				switch (selection) {
				case SELECTION_BOTH:
					//0 = both
					boxes.add(r);	
					break;
				case SELECTION_BACKGROUND:
					//1 = background
					if(boxType == 0)boxes.add(r);	
					break;
				case SELECTION_PARTICEL:
					//2 = particle
					if(boxType == 1)boxes.add(r);	
					break;
				default:
					break;
				}
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// A bad number ends reading at that row; boxes read before it are still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return boxes;
	}
	
	public int getPositionByLabel(ImageStack is, String target_label,int defaultPosition){
		// Drops the text from the last dot on, so mic1.tif is compared as mic1 and matches a slice
		// labelled mic1.mrc.
		int pointIndex = target_label.lastIndexOf(".");
		if(pointIndex != -1)target_label = target_label.substring(0, pointIndex);
		// Slices are 1-based; the first match wins and unlabelled slices are skipped.
		for(int i=1;i<=is.getSize();i++){
			String slice_label = is.getSliceLabel(i);
			if(slice_label == null)continue;
			pointIndex = slice_label.lastIndexOf(".");
			if(pointIndex != -1)slice_label = slice_label.substring(0, pointIndex);
			if(target_label.equals(slice_label))return i;
		}
		return defaultPosition;
	}
}
