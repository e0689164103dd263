/*
 * An ImageJ plugin that exports the overlay boxes of an image, one file per slice, in a
 * tab-separated EBox1 layout; it also offers a Pascal VOC XML writer. run reads the image, resize
 * factor, output folder and box size from a dialog. It then collects each slice's overlay boxes
 * and scales them by the inverse of the resize factor back to original pixel size. The writer
 * field is shared: the EBox1 overload that takes only boxes writes to whatever writer was last
 * opened or handed in through setWriter, so a writer must be set before calling it.
 */
package de.daldafen.ij.boxtools.importexport;

import com.opencsv.CSVWriter;

import de.daldafen.ij.boxtools.boxtrainer.BoxTrainer_;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BoxExporter_ implements PlugIn {
	ImagePlus imp;
	CSVWriter writer;
	public void run(String arg) {
		// The version comes from the jar manifest; when it is absent it is null and the title
		// shows no number.
		String version = this.getClass().getPackage().getImplementationVersion();
		if(version == null)version = "";
		GenericDialogPlus gd = new GenericDialogPlus("REAP V"+version+" - Box export");
		gd.addImageChoice("Image", "");
		// A factor of 0.25 means the shown image is a quarter of the original size, so coordinates
		// are multiplied by 4.
		gd.addNumericField("Resize factor", 0.25, 2);
		gd.addDirectoryField("Export path", "");
		// 0 means the width of the first box found is used.
		gd.addNumericField("Boxsize(optional)", 0, 0);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		
		imp = gd.getNextImage();
		double resizeFactor = gd.getNextNumber();
		String export_path = gd.getNextString();
		int boxsize = (int)gd.getNextNumber();
		
		if(imp.getOverlay() == null){
			IJ.showMessage("Image does not contain boxes.");
			return;
		}
		
	
		for(int i=1;i<=imp.getStackSize();i++){
			ArrayList<Roi> boxes = getBoxesFromStack(imp,i);	
			// boxsize is set once, from the first slice that has boxes, and then kept for all
			// later slices.
			if(boxsize==0 && !boxes.isEmpty())boxsize = boxes.get(0).getBounds().width;
			
			// Any slice without boxes stops the export with a message; files already written for
			// earlier slices stay.
			if(boxes.size()<=0){
				IJ.showMessage("Image does not contain boxes.");
				return;
			}
			
			String label = imp.getTitle();
			// For stacks the name is the slice label up to its first dot ("mic1.tif" gives
			// mic1.box), or the title and slice number for a slice without label; a single
			// image uses its full title.
			if(imp.getStack().size()>1)
				label = imp.getStack().getSliceLabel(i) == null ? label+"_"+i : imp.getStack().getSliceLabel(i).split("\\.")[0];
			
			// FileWriter overwrites an existing file of the same name.
			String path = export_path+"/"+label+".box";
			try {	
				writer = new CSVWriter(new FileWriter(path), '\t',CSVWriter.NO_QUOTE_CHARACTER);
				// The original height is the shown height divided by the factor, e.g. 500/0.25 =
				// 2000, and is used to measure y from the bottom.
				writeBoxFileInEBox1Format(boxes, boxsize, 1.0/resizeFactor, 1.0/resizeFactor,imp.getHeight()/resizeFactor);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();						
			}
		}
	}
	
	private ArrayList<Roi> getBoxesFromStack(ImagePlus imp, int slice) {
		Overlay ov = imp.getOverlay();
		ArrayList<Roi> boxes = new ArrayList<Roi>();
		for(int i=0;i<ov.size();i++){
			// Overlay rois are matched by position, so a roi with position 0 matches no slice,
			// since slices start at 1.
			if(ov.get(i).getPosition() == slice){
				boxes.add(ov.get(i));
			}
		}
		return boxes;
	}

	/**
	 * Opens a writer on path, fills it through the overload below and closes it; the field keeps
	 * pointing at the closed writer afterwards.
	 */
	public void writeBoxFileInEBox1Format(ArrayList<Roi> boxes, String path, int exportBoxsize, double factorWidth,double factorHeight, double originalImageHeight){
		try {
			writer = new CSVWriter(new FileWriter(path), '\t', CSVWriter.NO_QUOTE_CHARACTER);
			writeBoxFileInEBox1Format(boxes, exportBoxsize, factorWidth, factorHeight, originalImageHeight);
			writer.close();	
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes one line per box to the current writer; the y coordinate is
	 * measured from the bottom of the original image.
	 */
	public void writeBoxFileInEBox1Format(ArrayList<Roi> boxes, int exportBoxsize, double factorWidth,double factorHeight, double originalImageHeight){
		
		for(Roi roi:boxes){
			String[] values = new String[6];
			// Centre x 100, box size 20, scale 4 gives (100-10)*4=360; centre y 50 with original
			// height 2000 gives 2000-(50+10)*4=1760. exportBoxsize/2 is integer division, so 21
			// becomes 10.
			values[0] = ""+(int)((roi.getBounds().getCenterX()-exportBoxsize/2)*factorWidth);
			values[1] = ""+(int)(originalImageHeight-(roi.getBounds().getCenterY()+exportBoxsize/2)*factorHeight);
			// Width and height are the fixed export size scaled, not each roi's own size.
			values[2] = ""+(int)(exportBoxsize*factorWidth);
			values[3] = ""+(int)(exportBoxsize*factorHeight);
			writer.writeNext(values);
		}
	}
	
	/**
	 * Builds a VOC annotation with image size and one bndbox object named box per roi, then writes
	 * it to box_path. Unlike EBox1, coordinates keep ImageJ's top-left origin and each box's own
	 * bounds; e.g. bounds x 10 to 30 with factor 4 give xmin 40 and xmax 120.
	 */
	public void writeBoxFileInVOCFormat(ArrayList<Roi> boxes, String file_name, String folder_name, String image_path, String box_path,double factorWidth, double factorHeight, double originalImageHeight,double originalImageWidth) {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("annotation");
		doc.appendChild(rootElement);
		rootElement.setAttribute("verified", "no");

		Element folder = doc.createElement("folder");
		folder.appendChild(doc.createTextNode(folder_name));
		rootElement.appendChild(folder);

		Element filename = doc.createElement("filename");
		filename.appendChild(doc.createTextNode(file_name));
		rootElement.appendChild(filename);

		Element el_path = doc.createElement("path");
		el_path.appendChild(doc.createTextNode(image_path));
		rootElement.appendChild(el_path);

		Element el_source = doc.createElement("source");
		rootElement.appendChild(el_source);

		Element el_database = doc.createElement("database");
		el_database.appendChild(doc.createTextNode("unknown"));
		el_source.appendChild(el_database);

		Element el_size = doc.createElement("size");
		rootElement.appendChild(el_size);

		Element el_width = doc.createElement("width");
		el_width.appendChild(doc.createTextNode(""+(int)originalImageWidth));
		el_size.appendChild(el_width);

		Element el_height = doc.createElement("height");
		el_height.appendChild(doc.createTextNode(""+(int)originalImageHeight));
		el_size.appendChild(el_height);
		
		Element el_depth = doc.createElement("depth");
		// Depth is 3 for a 24-bit RGB trainer image and 1 otherwise, including when getting the
		// image throws IllegalStateException.
		int depth = 1;
		try{
			ImagePlus imp = BoxTrainer_.getInstance().getImage();
			if(imp.getBitDepth()==24)depth = 3;
		}catch(IllegalStateException e){}
		
		el_depth.appendChild(doc.createTextNode(""+depth));
		el_size.appendChild(el_depth);
		
		Element el_segmented = doc.createElement("segmented");
		el_segmented.appendChild(doc.createTextNode("0"));
		rootElement.appendChild(el_segmented);

		for(Roi roi : boxes){
			Element el_object = doc.createElement("object");
			
			Element el_name = doc.createElement("name");
			el_name.appendChild(doc.createTextNode("box"));
			el_object.appendChild(el_name);
			
			Element el_pose = doc.createElement("pose");
			el_pose.appendChild(doc.createTextNode("Unspecified"));
			el_object.appendChild(el_pose);
			
			Element el_truncated = doc.createElement("truncated");
			el_truncated.appendChild(doc.createTextNode("0"));
			el_object.appendChild(el_truncated);
			
			Element el_difficult = doc.createElement("difficult");
			el_difficult.appendChild(doc.createTextNode("0"));
			el_object.appendChild(el_difficult);
			
			Element el_bnbbox = doc.createElement("bndbox");
			Element el_xmin = doc.createElement("xmin");
			el_xmin.appendChild(doc.createTextNode(""+(int)(roi.getBounds().getMinX()*factorWidth)));
			
			el_bnbbox.appendChild(el_xmin);
			Element el_ymin = doc.createElement("ymin");
			el_ymin.appendChild(doc.createTextNode(""+(int)(roi.getBounds().getMinY()*factorHeight)));
			el_bnbbox.appendChild(el_ymin);
			Element el_xmax = doc.createElement("xmax");
			el_xmax.appendChild(doc.createTextNode(""+(int)(roi.getBounds().getMaxX()*factorWidth)));
			el_bnbbox.appendChild(el_xmax);
			Element el_ymax = doc.createElement("ymax");
			el_ymax.appendChild(doc.createTextNode(""+(int)(roi.getBounds().getMaxY()*factorHeight)));
			el_bnbbox.appendChild(el_ymax);
			el_object.appendChild(el_bnbbox);
			rootElement.appendChild(el_object);
		}

		// write the content into xml file
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The transformer writes the DOM straight to the file at box_path.
			StreamResult result = new StreamResult(new File(box_path));
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Supplies the writer used by the boxes-only EBox1 overload, which never closes it, so closing
	 * stays with the caller.
	 */
	public void setWriter(CSVWriter writer) {
		this.writer = writer;
	}

}
