/*
 * Round-trip tests for the diagram canvas file handler. Each of the first four tests builds an
 * object with known values, writes it with the handler to a string, reads that string back with a
 * StringTokenizer split on '~', and compares field by field. The shape test reuses one target
 * object across four geometry kinds. The last two tests build a canvas of two groupings holding
 * shapes and a label, then exercise loading from a file, and saving and loading through a string;
 * having no assertions, they pass whenever no exception escapes. Every test prints the stack trace
 * of any exception and turns it into a failure.
 */
package unittests.uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassShape;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DCFileHandler;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.GridLine;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class TestDCFileHandler extends TestCase  {
	String sep;
	String path;
	/**
	 * Single handler, taken from getInstance, that every test uses for both writing and reading.
	 */
	DCFileHandler dcfh = DCFileHandler.getInstance();

	public TestDCFileHandler(String aName){	
		super(aName);
  
		// With the platform separator the relative path becomes, for example, output/util on
		// Unix-like systems, resolved against the working directory.
		sep = System.getProperty("file.separator");
		path = "output" + sep + "util";	

		// mkdirs also creates missing parents and just returns false if the directory already
		// exists, so running the constructor once per test method does not throw.
		new File(path).mkdirs();
		
	}

	/**
	 * Empty fixture hooks; each test builds all of its own objects.
	 */
	protected void setUp() {		
 	
    }
  
    protected void tearDown() {
   
    }  
    
    /**
     * Checks that the colour, transparency and line style of a grid line come back unchanged after
     * a write followed by a read.
     */
    public void testWriteReadGridLine(){
    	try{
    		GridLine gl = new GridLine(Color.pink,2);
    		gl.setTransparancy((float)0.5);
    		gl.setLineStyle(1);
    		String glString = dcfh.writeGridLine(gl);
    		GridLine gl2 = dcfh.readGridLine(new StringTokenizer(glString,"~"));
    		assertEquals(gl.getColor(),gl2.getColor());
    		// A delta of 0.0 demands exact float equality; 0.5 is exactly representable in binary,
    		// so any drift in the text form would show.
    		assertEquals(gl.getTransparancy(),gl2.getTransparancy(),0.0);
    		assertEquals(gl.getLineStyle(),gl2.getLineStyle());
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}
    }
    
    /**
     * Writes the fields shared by all canvas objects, using a CanvassShape held as a
     * CanvassObject, and reads them into a blank shape passed in, so the reader fills an existing
     * object instead of returning one.
     */
    public void testWriteReadCanvasObject(){
    	try{
    		CanvassObject co = new CanvassShape();
    		co.setId(1);
    		co.setParentId(3);
    		NameDescription nd = new NameDescription("Stuff","More stuff");
    		co.setName(nd);
    		GridLine gl = new GridLine(Color.pink,2);
    		gl.setTransparancy((float)0.5);
    		gl.setLineStyle(1);
    		co.setBorderStyle(gl);
    		co.setVisibleBorder(true);
    		// Fill is off while a fill colour is still set, so the assertions below show the
    		// colour round-trips independently of the flag.
    		co.setFilled(false);
    		co.setFillColour(Color.gray);
    		String coString = dcfh.writeCanvasObject(co);
    		CanvassObject co2 = new CanvassShape();
    		dcfh.readCanvasObject(new StringTokenizer(coString,"~"),co2);
    		assertEquals(co.getId(),co2.getId());
    		assertEquals(co.getParentId(),co2.getParentId());
    		assertEquals(co.getName().getShortDescription(),co2.getName().getShortDescription());
    		assertEquals(co.getName().getLongDescription(),co2.getName().getLongDescription());
    		assertEquals(co.getBorderStyle().getColor(),co2.getBorderStyle().getColor());
    		assertEquals(co.getBorderStyle().getLineThickness(),co2.getBorderStyle().getLineThickness());
    		assertEquals(co.getBorderStyle().getTransparancy(),co2.getBorderStyle().getTransparancy(),0.0);
    		assertEquals(co.getBorderStyle().getLineStyle(),co2.getBorderStyle().getLineStyle());
    		assertEquals(co.getVisibleBorder(),co2.getVisibleBorder());
    		assertEquals(co.isFilled(),co2.isFilled());
    		assertEquals(co.getFillColour(),co2.getFillColour());    		
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}
    	
    }
    
    /**
     * Repeats the base-field checks for a shape and then adds its geometry, writing the same
     * source object four times with a different shape each time.
     */
    public void testWriteReadCanvasShape(){
    	try{
    		CanvassShape cs = new CanvassShape();
    		cs.setId(1);
    		cs.setParentId(3);
    		NameDescription nd = new NameDescription("Stuff","More stuff");
    		cs.setName(nd);
    		GridLine gl = new GridLine(Color.pink,2);
    		gl.setTransparancy((float)0.5);
    		gl.setLineStyle(1);
    		cs.setBorderStyle(gl);
    		cs.setVisibleBorder(true);
    		cs.setFilled(false);
    		cs.setFillColour(Color.gray);
    		// Arguments are x, y, width, height, arcwidth and archeight; all six values differ, so
    		// fields swapped by the writer or reader would fail an assertion.
    		cs.setShape(new RoundRectangle2D.Double(1,2,3,4,5,6));
    		String csString = dcfh.writeCanvasShape(cs);
    		CanvassShape cs2 = new CanvassShape();
    		dcfh.readCanvasShape(new StringTokenizer(csString,"~"),cs2);
    		assertEquals(cs.getId(),cs2.getId());
    		assertEquals(cs.getParentId(),cs2.getParentId());
    		assertEquals(cs.getName().getShortDescription(),cs2.getName().getShortDescription());
    		assertEquals(cs.getName().getLongDescription(),cs2.getName().getLongDescription());
    		assertEquals(cs.getBorderStyle().getColor(),cs2.getBorderStyle().getColor());
    		assertEquals(cs.getBorderStyle().getLineThickness(),cs2.getBorderStyle().getLineThickness());
    		assertEquals(cs.getBorderStyle().getTransparancy(),cs2.getBorderStyle().getTransparancy(),0.0);
    		assertEquals(cs.getBorderStyle().getLineStyle(),cs2.getBorderStyle().getLineStyle());
    		assertEquals(cs.getVisibleBorder(),cs2.getVisibleBorder());
    		assertEquals(cs.isFilled(),cs2.isFilled());
    		assertEquals(cs.getFillColour(),cs2.getFillColour());    
    		// The casts require the reader to produce the same concrete shape class; any other
    		// class throws ClassCastException, which the catch turns into a failure.
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).height,((RoundRectangle2D.Double)cs2.getShape()).height,0.0);
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).width,((RoundRectangle2D.Double)cs2.getShape()).width,0.0);
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).x,((RoundRectangle2D.Double)cs2.getShape()).x,0.0);
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).y,((RoundRectangle2D.Double)cs2.getShape()).y,0.0);
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).arcwidth,((RoundRectangle2D.Double)cs2.getShape()).arcwidth,0.0);
    		assertEquals(((RoundRectangle2D.Double)cs.getShape()).archeight,((RoundRectangle2D.Double)cs2.getShape()).archeight,0.0);
    		
    		// cs2 still holds the round rectangle read above; RoundRectangle2D.Double is not a
    		// Rectangle2D.Double, so the cast only succeeds if the reader replaced the shape with
    		// the written kind.
    		cs.setShape(new Rectangle2D.Double(10,20,30,40));
    		csString = dcfh.writeCanvasShape(cs);
    		dcfh.readCanvasShape(new StringTokenizer(csString,"~"),cs2);
    		assertEquals(((Rectangle2D.Double)cs.getShape()).height,((Rectangle2D.Double)cs2.getShape()).height,0.0);
    		assertEquals(((Rectangle2D.Double)cs.getShape()).width,((Rectangle2D.Double)cs2.getShape()).width,0.0);
    		assertEquals(((Rectangle2D.Double)cs.getShape()).x,((Rectangle2D.Double)cs2.getShape()).x,0.0);
    		assertEquals(((Rectangle2D.Double)cs.getShape()).y,((Rectangle2D.Double)cs2.getShape()).y,0.0);
    		
    		cs.setShape(new Ellipse2D.Double(15,25,35,45));
    		csString = dcfh.writeCanvasShape(cs);
    		dcfh.readCanvasShape(new StringTokenizer(csString,"~"),cs2);
    		assertEquals(((Ellipse2D.Double)cs.getShape()).height,((Ellipse2D.Double)cs2.getShape()).height,0.0);
    		assertEquals(((Ellipse2D.Double)cs.getShape()).width,((Ellipse2D.Double)cs2.getShape()).width,0.0);
    		assertEquals(((Ellipse2D.Double)cs.getShape()).x,((Ellipse2D.Double)cs2.getShape()).x,0.0);
    		assertEquals(((Ellipse2D.Double)cs.getShape()).y,((Ellipse2D.Double)cs2.getShape()).y,0.0);
    		
    		// A line has endpoints rather than a bounding box, so it is compared as (x1,y1) =
    		// (12,15) and (x2,y2) = (18,21).
    		cs.setShape(new Line2D.Double(12,15,18,21));    		
    		csString = dcfh.writeCanvasShape(cs);
    		dcfh.readCanvasShape(new StringTokenizer(csString,"~"),cs2);
    		assertEquals(((Line2D.Double)cs.getShape()).x1,((Line2D.Double)cs2.getShape()).x1,0.0);
    		assertEquals(((Line2D.Double)cs.getShape()).y1,((Line2D.Double)cs2.getShape()).y1,0.0);
    		assertEquals(((Line2D.Double)cs.getShape()).x2,((Line2D.Double)cs2.getShape()).x2,0.0);
    		assertEquals(((Line2D.Double)cs.getShape()).y2,((Line2D.Double)cs2.getShape()).y2,0.0);
    		
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}    	
    }
    
    /**
     * Covers the base fields, the bounding rectangle and every text setting of a label; here the
     * reader builds and returns a new label instead of filling one passed in.
     */
    public void testWriteReadCanvasLabel(){
    	try{
    		CanvassLabel cl = new CanvassLabel("Hello",new Rectangle2D.Double(0,0,4,4));
    		cl.setId(1);
    		cl.setParentId(3);
    		NameDescription nd = new NameDescription("Stuff","More stuff");
    		cl.setName(nd);
    		GridLine gl = new GridLine(Color.pink,2);
    		gl.setTransparancy((float)0.5);
    		gl.setLineStyle(1);
    		cl.setBorderStyle(gl);
    		cl.setVisibleBorder(true);
    		cl.setFilled(false);
    		cl.setFillColour(Color.gray);
    		cl.setLabelText("Hello",false);
    		cl.setFontSize(10);
    		cl.setLabelFont(new Font("Arial",Font.PLAIN,10));
    		cl.setFontColor(Color.orange);
    		cl.setClipTextOutsideOfBoundingRectangle(true);
    		cl.setBufferBetweenTextAndBorder(1);
    		cl.setHorizontialJustification(0);
    		cl.setVerticalJustification(1);
    		
    		String clString = dcfh.writeCanvasLabel(cl);
    		CanvassLabel cl2 = new CanvassLabel("Hello",new Rectangle2D.Double(0,0,4,4));
    		// The label built just before is discarded; cl2 becomes the object the reader returns.
    		cl2 = dcfh.readCanvasLabel(new StringTokenizer(clString,"~"),true);
    		assertEquals(cl.getId(),cl2.getId());
    		assertEquals(cl.getParentId(),cl2.getParentId());
    		assertEquals(cl.getName().getShortDescription(),cl2.getName().getShortDescription());
    		assertEquals(cl.getName().getLongDescription(),cl2.getName().getLongDescription());
    		assertEquals(cl.getBorderStyle().getColor(),cl2.getBorderStyle().getColor());
    		assertEquals(cl.getBorderStyle().getLineThickness(),cl2.getBorderStyle().getLineThickness());
    		assertEquals(cl.getBorderStyle().getTransparancy(),cl2.getBorderStyle().getTransparancy(),0.0);
    		assertEquals(cl.getBorderStyle().getLineStyle(),cl2.getBorderStyle().getLineStyle());
    		assertEquals(cl.getVisibleBorder(),cl2.getVisibleBorder());
    		assertEquals(cl.isFilled(),cl2.isFilled());
    		assertEquals(cl.getFillColour(),cl2.getFillColour());    
    		// The label's shape is the bounding rectangle given to its constructor, (0,0) with
    		// width and height 4.
    		assertEquals(((Rectangle2D.Double)cl.getShape()).height,((Rectangle2D.Double)cl2.getShape()).height,0.0);
    		assertEquals(((Rectangle2D.Double)cl.getShape()).width,((Rectangle2D.Double)cl2.getShape()).width,0.0);
    		assertEquals(((Rectangle2D.Double)cl.getShape()).x,((Rectangle2D.Double)cl2.getShape()).x,0.0);
    		assertEquals(((Rectangle2D.Double)cl.getShape()).y,((Rectangle2D.Double)cl2.getShape()).y,0.0);    		
    		assertEquals(cl.getLabelText(),cl2.getLabelText());
    		assertEquals(cl.getFontSize(),cl2.getFontSize());
    		// Font.equals compares name, style, size and transform, so this checks the whole font
    		// survives, not only its name.
    		assertEquals(cl.getLabelFont(),cl2.getLabelFont());
    		assertEquals(cl.getFontColor(),cl2.getFontColor());
    		assertEquals(cl.isClipTextOutsideOfBoundingRectangle(),cl2.isClipTextOutsideOfBoundingRectangle());
    		assertEquals(cl.getBufferBetweenTextAndBorder(),cl2.getBufferBetweenTextAndBorder());
    		assertEquals(cl.getHorizontialJustification(),cl2.getHorizontialJustification());
    		assertEquals(cl.getVerticalJustification(),cl2.getVerticalJustification());    		
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}    	
    }
    
    /**
     * Builds a canvas with user-defined metadata on the canvas, on one shape and on the label,
     * then loads test.dco from the working directory into an empty list; the load is not given
     * that canvas.
     */
    public void testSaveLoadDC(){
    	try{
    		DiagramCanvas dc = new DiagramCanvas();
    		dc.putUserDefinedMetaData("You","Shit");
    		dc.putUserDefinedMetaData("Me","Great");
    		CanvassObjectGrouping cog = new CanvassObjectGrouping();
    		CanvassObjectGrouping cog1 = new CanvassObjectGrouping();
    		CanvassShape shape1 = new CanvassShape(new Ellipse2D.Double(10,10,10,10));
    		shape1.putUserDefinedMetaData("2+2","4");
    		shape1.putUserDefinedMetaData("3+3","6");
    		CanvassShape shape2 = new CanvassShape(new Ellipse2D.Double(20,20,20,20));
    		CanvassShape shape3 = new CanvassShape(new Rectangle2D.Double(30,30,30,30));
    		CanvassLabel label1=  new CanvassLabel("Hello",40,40);
    		label1.putUserDefinedMetaData("Yes","No");
    		label1.putUserDefinedMetaData("Oui","Non");
    		cog.addNewCanvassObject(shape1);
    		cog.addNewCanvassObject(shape2);
    		cog1.addNewCanvassObject(shape3);
    		cog1.addNewCanvassObject(label1);
    		// The canvas holds two groupings: two ellipses in the first, a rectangle and the label
    		// in the second.
    		dc.addCanvassObject(cog);
    		dc.addCanvassObject(cog1);
    		dcfh.loadDCOFile("test.dco", new ArrayList<>());
    		System.out.println("blah");
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}    	
    }

    /**
     * Saves a canvas of the same two groupings, without metadata, to a string, then passes that
     * string straight to loadDCOString with null as its second argument and a fresh list.
     */
    public void testSaveLoadDCString(){
    	try{
    		DiagramCanvas dc = new DiagramCanvas();
    		CanvassObjectGrouping cog = new CanvassObjectGrouping();
    		CanvassObjectGrouping cog1 = new CanvassObjectGrouping();
    		CanvassShape shape1 = new CanvassShape(new Ellipse2D.Double(10,10,10,10));
    		CanvassShape shape2 = new CanvassShape(new Ellipse2D.Double(20,20,20,20));
    		CanvassShape shape3 = new CanvassShape(new Rectangle2D.Double(30,30,30,30));
    		CanvassLabel label1=  new CanvassLabel("Hello",40,40);
    		cog.addNewCanvassObject(shape1);
    		cog.addNewCanvassObject(shape2);
    		cog1.addNewCanvassObject(shape3);
    		cog1.addNewCanvassObject(label1);
    		dc.addCanvassObject(cog);
    		dc.addCanvassObject(cog1);
    		// An empty array ignores no transitive flags beyond the save's own default.
    		String saved = dcfh.saveDCOString(dc, new int[] {}, new ArrayList<>());
    		dcfh.loadDCOString(saved, null, new ArrayList<>());
    		System.out.println("blah");
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		fail();
    	}    	
    }
    
   /**
	 * Builds a test suite for this JUnit test
	 */
	public static Test suite()
	{
		// TestSuite reflects over the class and adds one instance, built through the String
		// constructor, for each public no-argument method whose name starts with test.
		return new TestSuite(TestDCFileHandler.class);
	}
}
