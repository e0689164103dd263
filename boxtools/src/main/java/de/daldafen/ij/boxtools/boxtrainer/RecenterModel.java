/*
 * Builds a training table for box recentring and hands it to an embedded R engine.
 * calculateDataMap pairs each training box with every picked box on the same slice whose IOU
 * exceeds 0.6. For each pair it stores pooled intensity features, a global mean and the
 * picked-minus-training offset of the top-left corner, as one row across named columns. trainModel
 * calls calculateDataMap, then start, which creates a fresh Renjin engine with the randomForest
 * library loaded. It then binds each column as an R variable, builds a data frame from them and
 * saves it to an RData file in the user's home directory.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import de.daldafen.ij.boxtools.boxlabler.boxfeatures.MeanValueGlobalFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.PoolingFeature;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.PoolingFeature.PoolMode;
import de.daldafen.ij.boxtools.boxlabler.boxfeatures.helper.IntegralImageProvider;
import de.daldafen.ij.boxtools.custom.IOU;
import de.daldafen.ij.boxtools.custom.Logging;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.script.ScriptException;

import org.renjin.script.RenjinScriptEngine;
import org.renjin.script.RenjinScriptEngineFactory;

public class RecenterModel {
	
	/**
	 * Set by start; trainModel calls start itself, so each training run gets a new engine.
	 */
	RenjinScriptEngine engine;
	
	public void start(){
		RenjinScriptEngineFactory factory = new RenjinScriptEngineFactory();
		engine = factory.getScriptEngine();
		try {
			// Loads the R package inside the engine; a ScriptException here is only printed, and
			// the later evals still run.
			engine.eval("library(randomForest)");
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		if(engine == null){
			Logging.getInstance().severe( Thread.currentThread().getId()+": Renjin Script Engine not found on the classpath.");
			throw new RuntimeException("Renjin Script Engine not found on the classpath.");
		}
		
		
	}
	
	public void trainModel(ArrayList<Roi> training, ArrayList<Roi> picked,ImagePlus imp){
	
		/**
		 * calculate mean value feature
		 * calculate diff between box position of groundtruth and predicted box
		 */
		
		HashMap<String,double[]> dataset = calculateDataMap(training,picked,imp);
		
		
		// start replaces any earlier engine, so R variables from a previous call are not carried
		// over.
		start();
		
		/**
		 * pass dataset via renjin to DataFrame
		 */
		
		ArrayList<String> varNames = new ArrayList<String>();
	    Iterator<String> itFeatureName = dataset.keySet().iterator();
	    // Names come in HashMap key order, so the data frame's column order follows the hash
	    // order, not the order the features were built in.
	    varNames.addAll(dataset.keySet());
		while(itFeatureName.hasNext()) {
			String var_name = itFeatureName.next();
			// Each column array becomes an R numeric vector with the key as its variable name; all
			// vectors have one entry per box pair, which data.frame needs.
			engine.put(var_name, dataset.get(var_name));
		}
		String varNameString = "";
		Iterator<String> varit = varNames.iterator();
		// The dataset always holds MEAN, SHIFT_X and SHIFT_Y, so there is at least one name to
		// take here.
		String varname = varit.next();
		varNameString = varNameString+varname;
		// Joins the names with commas, e.g. MEAN,SHIFT_X,SHIFT_Y, to form the data.frame argument
		// list.
		while(varit.hasNext()){
			varname = varit.next();
			varNameString = varNameString +","+varname;
			
		}
		try {
			engine.eval("data<-data.frame("+varNameString+")");
			// Backslashes in the home path become slashes because R would read them as escapes
			// inside the string literal; the thread id in the name keeps concurrent threads from
			// writing the same file.
			engine.eval("save(data,file=\""+System.getProperty("user.home").replace("\\", "/")+"/data_recenter-"+Thread.currentThread().getId()+".RData\")");
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		Logging.getInstance().info(Thread.currentThread().getId()+": Renjin start prediction");
	
	
	}
	
	public HashMap<String, double[]> calculateDataMap(ArrayList<Roi> training, ArrayList<Roi> picked,ImagePlus imp){
		ArrayList<BoxPair> pairs = new ArrayList<BoxPair>();
		// The integral images are cached by slice number alone; drop those of an earlier image.
		IntegralImageProvider.resetMaps();
		
		// Every training box is tested against every picked box with no break, so one training box
		// can yield several pairs and a picked box can appear in several pairs.
		for(Roi box_train : training){
			for(Roi box_picked : picked){
				/**
				 * if same slice
				 * if iou(boxt,boxp) > 0.6
				 */
				if(box_train.getPosition() == box_picked.getPosition()
						&& IOU.getIOU(box_train, box_picked)>0.6){
					BoxPair pair = new BoxPair(box_train,box_picked);
					pairs.add(pair);
				}
			}
			
		}
		
		PoolingFeature pooling_feature = new PoolingFeature(20,PoolMode.MAX);
		MeanValueGlobalFeature mean_glob_feature = new MeanValueGlobalFeature();
		//row->position,column->feature
		PoolMode[] modes = new PoolMode[]{PoolMode.MAX,PoolMode.MIN,PoolMode.AVERAGE};
		// Columns hold one block of getResultSize values per pool mode, then the mean, then the x
		// and y shifts. With result size R, mode i entry j sits at i*R+j, the mean at 3R and the
		// shifts at 3R+1 and 3R+2. With no pairs every column has length zero.
		double[][] columns = new double[modes.length*pooling_feature.getResultSize()+3][pairs.size()];
		int iPair = 0;
		for(BoxPair pair : pairs){
			Roi pickedBox = pair.getPickedBox();
			
			
			for(int i=0;i<modes.length;i++){
				// The same PoolingFeature object is reused and switched to each mode in turn
				// before calculate.
				pooling_feature.setPoolMode(modes[i]);
				// Pixels come from the stack slice given by the picked box's position.
				double[] result = pooling_feature.calculate(pickedBox, imp.getStack().getProcessor(pickedBox.getPosition()));
				int offset = i*pooling_feature.getResultSize();
				for(int iResult=0;iResult<result.length;iResult++){
					columns[offset+iResult][iPair] = result[iResult];	
				}	
			}
			double mean = mean_glob_feature.calculate(pickedBox, imp.getStack().getProcessor(pickedBox.getPosition()))[0];
			columns[modes.length*pooling_feature.getResultSize()][iPair] = mean;
			
			// The shift is picked minus training, so a picked box at x 105 and a training box at x
			// 100 give SHIFT_X 5.
			Point box_shift = boxShift(pair.getPickedBox(),pair.getTrainingBox());
			columns[modes.length*pooling_feature.getResultSize()+1][iPair] = box_shift.getX();
			columns[modes.length*pooling_feature.getResultSize()+2][iPair] = box_shift.getY();
			iPair++;
		}
		
		IJ.log("Pairs written: "+iPair);
		HashMap<String, double[]> dataset = new HashMap<String, double[]>();
		
		// Every pooled column, whatever its mode, is keyed MAXPOOL_ followed by its index, 0 to
		// 3R-1.
		for(int iResult = 0;iResult<modes.length*pooling_feature.getResultSize();iResult++){
			String featureString = "MAXPOOL_"+iResult;
			dataset.put(featureString, columns[iResult]);
		}
		
		String featureString = "MEAN";
		dataset.put(featureString, columns[modes.length*pooling_feature.getResultSize()]);
		featureString = "SHIFT_X";
		dataset.put(featureString, columns[modes.length*pooling_feature.getResultSize()+1]);
		featureString = "SHIFT_Y";
		dataset.put(featureString, columns[modes.length*pooling_feature.getResultSize()+2]);
		
		return dataset;
	}
	
	/**
	 * Compares only the top-left corners of the bounding rectangles; width and height do not
	 * enter.
	 */
	public Point boxShift(Roi r1, Roi r2){
		
		int dx = r1.getBounds().x-r2.getBounds().x;
		int dy = r1.getBounds().y-r2.getBounds().y;
		IJ.log("DX: "+dx+" x1: "+r1.getBounds().x+" x2: "+r2.getBounds().x);
		Point shift = new Point(dx,dy);
		return shift;
	}

	
	/**
	 * Holds one matched training box and picked box, stored as given.
	 */
	class BoxPair{
		Roi training_box;
		Roi picked_box;
		
		public BoxPair(Roi training_box, Roi picked_box) {
			this.training_box = training_box;
			this.picked_box = picked_box;
		}
		
		public Roi getPickedBox(){
			return picked_box;
		}
		
		public Roi getTrainingBox(){
			return training_box;
		}
	}
}
