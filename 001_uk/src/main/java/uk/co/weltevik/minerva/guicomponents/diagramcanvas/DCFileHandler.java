package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.guicomponents.util.ImageHelper;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minerva.util.model.FamilyProcessor;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * A file processor for a DiagramCanvas object.
 */
public class DCFileHandler {

	public static final double VERSION = 1.0; // version of the file format written

	private static double lastLoadedVersion = 0; // the last version loaded from file

	public static final int DCO_FILE_EXTENSION = 0;

	public static final String[] EXTENSIONS = {"dco"
	};

	private static final String LINE_SEP = System.getProperty("line.separator");

	private static final String UNIX_LINE_SEP = "\n";

	private static final String WINDOWS_LINE_SEP = "\r\n";

	private final String COORD_TYPE_SEPARATOR	= "=";

	private final String TRUE = "1";

	public static final String[] CLASSES_HANDLED = {CanvassObjectGrouping.class.getName(),
		CanvassShape.class.getName(),
		CanvassLabel.class.getName(),
		CanvassLine.class.getName()};

	private static DCFileHandler instance = null;

	static final String APPLICATION_DIRECTORY =
			System.getProperty("user.home") + System.getProperty("file.separator") +
			"ValsaFen" + System.getProperty("file.separator");

	public static final String FIELD_SEPARATOR	= "~";

	public static final String FIELD_SEPARATOR_REPLACEMENT	= "$#$";

	public static final String NEW_LINE_INDICATOR = "$!$";

	public static final String EMPTY_STRING	= "$0$";

	/**
	 * Creates the single handler on the first call and returns it from then on.
	 */
	public static DCFileHandler getInstance(){
		if (instance == null)
			instance = new DCFileHandler();
		return instance;
	}

	/**
   * removes the file extension from a filename
   *
   * @param filename String to have its file extension removed
   * @return String filename with file extension removed i.e. everything before the last ".".
   */
  public String removeFileExtension(String filename) {
    // With no "." in the name, the whole name is returned. A dot in a directory part counts as
    // well.
    char[] charachters = filename.toCharArray();
    int minCell = charachters.length;
    for (int i = charachters.length - 1; i >= 0; i--) {
      if (charachters[i] == ".".charAt(0)) {
        minCell = i;
        break;
      }
    }
    return filename.substring(0, minCell);
  }

  /**
   * returns the file extension of a filename.
   *
   * @param filename The filename to return the file extension for. This should be the full filename as returned by File.getPath().
   * @return String representing the file extension of filename i.e. everything after the last ".".
   */
  public String getFileExtension(String filename) {
    // With no "." the result is empty, because minCell + 1 equals the length. For example, "a.dco"
    // gives "dco".
    char[] charachters = filename.toCharArray();
    int minCell = charachters.length - 1;
    for (int i = charachters.length - 1; i >= 0; i--) {
      if (charachters[i] == ".".charAt(0)) {
        minCell = i;
        break;
      }
    }
    return filename.substring(minCell + 1, charachters.length);
  }

  /**
   * returns the filename from a full path
   *
   * @param filename String the full path of the file to return the filename for
   * @return String the name of the file (minus the file extension).
   */
  public String getFileName(String filename) {
    filename = removeFileExtension(filename);
    // remove the path from the filename
    int index = filename.lastIndexOf('\\');
    int index2 = filename.lastIndexOf('/');
    if (index2 > index) {
      index = index2;
    }
    return filename.substring(index + 1, filename.length());
  }

  /**
   * Determines the type of a file.
   *
   * @param filename file name to be determined to be of a certain type
   * @return file type's numeric identifier
   * @throws IOException Thrown if not recognised as a valid file type.
   */
  public int getFileType(String filename) throws IOException {
    String extension = getFileExtension(filename);
    for (int i = 0; i < EXTENSIONS.length; i++) {
      String ext = EXTENSIONS[i];
      if (ext.equalsIgnoreCase(extension)) {
        return i;
      }
    }
    // Only extensions listed in EXTENSIONS are accepted, compared ignoring case. The returned
    // number is that extension's index.
    throw new IOException("File extension " + extension + " not handled.");
  }

  /**
   * Returns the file name with its extension replaced by the given extension.
   *
   * @param filename the file name
   * @param extension the new extension
   * @return the file name with the new extension
   */
  public String replaceFileExtension(String filename, String extension) {
    String noExtension = removeFileExtension(filename);
    return noExtension + "." + extension;
  }

  /**
   * Returns the file extensions handled by the DCFileHandler.
   *
   * @return The file extensions handled by the DCFileHandler.
   */
  public String[] getDCExtensions() {
    String[] modelExtensions = new String[1];
    modelExtensions[DCO_FILE_EXTENSION] = EXTENSIONS[DCO_FILE_EXTENSION];
    return modelExtensions;
  }

  /**
   * Returns a string of the diagramCanvas that can be saved to a DCO file.
   *
   * @param dc the diag canvas to transmit
   * @param transitiveObjectsToIgnore the transitive flags of objects that should be ignored
   * @param imageFiles receives the image files written for the pictures
   * @return String a representation of the diagramCanvas
   */

  public String saveDCOString(DiagramCanvas dc, int[] transitiveObjectsToIgnore,
                              List imageFiles) throws IOException {
    StringBuffer sb = new StringBuffer();
    // objects carrying transitive flag 1000 are always ignored
    transitiveObjectsToIgnore = GenericHelper.addIntToArray(1000,
        transitiveObjectsToIgnore);
    List dcoStringsAndFiles = getDiagramCanvasAsStringsAndFiles(dc,
        transitiveObjectsToIgnore);
    // An empty canvas yields an empty list and so an empty string. Image files are added only when
    // some record was produced.
    if (dcoStringsAndFiles.size()<1){
      return "";
    }
    List dcoStrings = (List) dcoStringsAndFiles.get(0);
    List imageFiles2 = (List) dcoStringsAndFiles.get(1);
    if (dcoStrings.size()>0) {
      imageFiles.addAll(imageFiles2);
      sb.append(dcoStrings.get(0));
      for (int i = 1; i < dcoStrings.size(); i++) {
        sb.append(LINE_SEP).append(dcoStrings.get(i));
      }
    }
    return sb.toString();
  }

  /**
   * Returns a two-element list: element 0 holds the record strings, starting with the version and
   * the canvas metadata, and element 1 holds the image file paths written.
   */
  public List getDiagramCanvasAsStringsAndFiles(DiagramCanvas dc,
      int[] transitiveObjectsToIgnore) throws IOException {
    List stringsAndImageFiles = new ArrayList();
    List bodyStrings = new ArrayList();
    List imageFiles = new ArrayList();
    stringsAndImageFiles.add(bodyStrings);
    stringsAndImageFiles.add(imageFiles);
    List allCanvassObjects = dc.getAllCanvassObjects(true);
    // An empty canvas returns before ids are reassigned, so nothing on it is changed.
    if (allCanvassObjects.size()==0){
      return stringsAndImageFiles;
    }
    // Ids are made unique before parent ids are generated, because the parent ids written for each
    // object refer to these ids; swapping the two calls would record parent ids that no longer
    // match.
    dc.configureIDsToBeUniquie();
    FamilyProcessor.generateParentIds(dc.getCanvassObjectGroupings());
    bodyStrings.add(String.valueOf(VERSION));
    bodyStrings.add(TextHelper.writeMap(dc.getUserDefinedMetaData()));
    // -1 among the ignored flags means every transitive object is left out
    boolean removeAllTransitiveObjects = GenericHelper.alreadyContains(-1, transitiveObjectsToIgnore);
    // Empty groupings are removed from the canvas itself before saving, not only from the written
    // output.
    dc.removeAllEmptyCanvassObjectGroupings();
    List canvassObjects = dc.getAllCanvassObjects(true);
    List transitiveItemsToNotSave = new ArrayList();
    for (int i = 0; i < canvassObjects.size(); i++) {
      CanvassObject co = (CanvassObject) canvassObjects.get(i);
      int[] flags = DiagramCanvas.getTransitiveFlags(dc.getCanvassObjectGroupings(), co);
      if (GenericHelper.getIntersection(flags, transitiveObjectsToIgnore).length >
          0 || (removeAllTransitiveObjects && flags.length > 0)) {
        transitiveItemsToNotSave.add(co);
      }
    }
    canvassObjects.removeAll(transitiveItemsToNotSave);
    this.writeCanvasObjects(canvassObjects, bodyStrings, imageFiles);
    return stringsAndImageFiles;
  }

  /**
   * Loads the DCO from a list of strings into a diagram canvas.
   *
   * @param dcoStrings the string representation of the dco, one record per entry
   * @param loadToThisCanvass an existing diagram canvas, null if you just want one returned
   * @param imageFiles the image files available for pictures
   * @return the diagram canvas representation of the dcoStrings
   * @throws FamilyMemberException
   */
  public DiagramCanvas getDiagramCanvasFromStrings(List dcoStrings,
                                                   DiagramCanvas
                                                   loadToThisCanvass, List
                                                   imageFiles) throws
      FamilyMemberException {
    DiagramCanvas
        dc;
    if (loadToThisCanvass != null) {
      dc = loadToThisCanvass;
    }
    else {
      dc = new DiagramCanvas();
    }
    List canvasObjects = new ArrayList();
    StringTokenizer st = null;
    Map canvasLinesAndConnections = new HashMap(); // used for linking canvas lines to canvas objects in memory later

    int i = 0;
    if (dcoStrings.size() == 0) {
      return dc;
    }
    // The first entry is the version only if it parses as a number. Otherwise the version is taken
    // as 0 and that entry is read as the metadata.
    String firstString = (String) dcoStrings.get(i);
    try {
      lastLoadedVersion = Double.parseDouble(firstString);
      i++; // advance to the next string
    }
    catch (NumberFormatException nfe) {
      lastLoadedVersion = 0; // this string was not a number so no version number avaiable
    }

    String dcString;
    dcString = (String) dcoStrings.get(i);
    dc.setUserDefinedMetaData(TextHelper.readMap(dcString));


    // combine all of the lines which have been split up due to embedded new lines.
    List<String> dco_strings = dcoStrings;
    int l = 0;
    // The header lines (version and canvas metadata) do not start with the prefix, so they also
    // collapse into entry 0. With a version present, i is 1 and object records start at index 1.
    // Without a version, i is 0 and the loop below starts on the merged header entry.
    while (l < dco_strings.size()) {
      if (l == 0) {
        l++;
        continue; // don't need to merge the first line
      }
      String s = dco_strings.get(l);
      if (!s.startsWith("uk.co.weltevik.")) {
        String merged_line = dco_strings.get(l - 1) + s;
        dco_strings.set(l - 1, merged_line);
        dco_strings.remove(l);
      }
      else {
        l++;
      }
    }
    // Each record is "className~field~field...". StringTokenizer drops empty fields, which is why
    // empty text is stored as $0$. Records whose class name matches no branch are skipped
    // silently.
    for (int j = i; j < dcoStrings.size(); j++) {
      String dcoString = (String) dcoStrings.get(j);
      st = new StringTokenizer(dcoString, FIELD_SEPARATOR);
      String className = st.nextToken();
      // Old style labels were stored in the shape layout, which embeds a java.awt.geom class name.
      // New style labels use the polygon layout, which has none.
      if (className.equals(CanvassLabel.class.getName())) {
        // need to check to see if this is an old style label file
        // old style labels will have "java.awt.geom" in their string somewhere
        boolean oldLabel = false;
        if (dcoString.indexOf("java.awt.geom") != -1) {
          oldLabel = true;
        }
        CanvassLabel cl = readCanvasLabel(st, oldLabel);
        canvasObjects.add(cl);
      }
      else if (className.equals(CanvassShape.class.getName())) {
        CanvassShape cs = new CanvassShape(new Rectangle2D.Double(0, 0, 0, 0));
        readCanvasShape(st, cs);
        canvasObjects.add(cs);
      }
      else if (className.equals(CanvassPolygon.class.getName())) {
        CanvassPolygon cp = new CanvassPolygon();
        readCanvasPolygon(st, cp);
        canvasObjects.add(cp);
      }
      else if (className.equals(CanvassLine.class.getName())) {
        CanvassLine cl = new CanvassLine(new Line2D.Double(0, 0, 0, 0));
        int[] connections = new int[4];
        readCanvasLine(st, cl, connections);
        canvasLinesAndConnections.put(cl, connections);
        canvasObjects.add(cl);
      }
      else if (className.equals(CanvassArrowHead.class.getName())) {
        CanvassArrowHead cah = new CanvassArrowHead();
        readCanvasArrowHead(st, cah);
        canvasObjects.add(cah);
      }
      else if (className.equals(CanvassObjectGrouping.class.getName())) {
        CanvassObjectGrouping cog = new CanvassObjectGrouping();
        readCanvasObjectGrouping(st, cog);
        canvasObjects.add(cog);
      }
      else if (className.equals(CanvassPicture.class.getName())) {
        CanvassPicture cp = new CanvassPicture();
        readCanvasPicture(st, cp, imageFiles);
        canvasObjects.add(cp);
      }
    }

    // Links run in a fixed order. Parents come first and give the top level groupings to add.
    // Relative objects and line anchors then need the whole list, because a record may refer to an
    // object stored after it.
    if (canvasObjects.size() > 0) {
      List cogs = this.linkChildrenToParents(canvasObjects);
      processRelativeCanvassObjects(canvasObjects);
      processCanvasLineConnections(canvasObjects, canvasLinesAndConnections);
      dc.addCanvassObjects(cogs);
    }
    return dc;
  }

  /**
	 * Loads the DCO from a string into a diagram canvas.
	 *
	 * @param dcoString the string representation of the dco
	 * @param loadToThisCanvass an existing diagram canvas, null if you just want one returned
	 * @return the diagram canvas representation of the dcoString
	 */
	public DiagramCanvas loadDCOString(String dcoString, DiagramCanvas loadToThisCanvass, List imageFiles) throws FamilyMemberException {
		List dcoStrings = new ArrayList();

		dcoString = TextHelper.removeInvertedCommas(dcoString);
		// LINE_SEP is used as a set of delimiter characters, so each "\r" or "\n" splits the text
		// on its own, and empty lines are dropped.
		StringTokenizer st = new StringTokenizer(dcoString, LINE_SEP);
		while (st.hasMoreTokens()){
			dcoStrings.add(st.nextToken());
		}
		return this.getDiagramCanvasFromStrings(dcoStrings, loadToThisCanvass, imageFiles);
	}

	/**
	 * Loads a DCO file into a diagram canvas.
	 *
	 * @param filename the DCO file to load
	 * @param imageFiles the image files available for pictures
	 * @return populated DiagramCanvas object
	 */
	public DiagramCanvas loadDCOFile(final String filename, List imageFiles)
			throws IOException, FamilyMemberException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		List dcoStrings = new ArrayList();
		String record = "";
		while((record = br.readLine()) != null){
			dcoStrings.add(record);
		}
		br.close();
		DiagramCanvas newDC = this.getDiagramCanvasFromStrings(dcoStrings, null, imageFiles);
		// Connection objects are restored only here, after the canvas is fully built, since they
		// are looked up by id among all objects. loadDCOString does not do this step.
		linkConnObjects(newDC);
		return newDC;
	}

	public void linkConnObjects(DiagramCanvas dc) {
	  List cos = dc.getAllCanvassObjects();
	  for (int i = 0; i < cos.size(); i++) {
	    CanvassObject co = (CanvassObject) cos.get(i);
	    Map metadata = co.getUserDefinedMetaData();
	    if (metadata == null || metadata.size() == 0){
	      continue;
	    }
	    int nodeid = -1;
	    Iterator iter = metadata.keySet().iterator();
	    while (iter.hasNext()){
	      String className = (String) iter.next();
	      // Only keys that contain "Canvass" after their first character are treated as a class
	      // name pointing to a connected object, and only their values are parsed as an int.
	      if (className.indexOf("Canvass")>0){
	        int id = Integer.parseInt((String) metadata.get(className));
	        // When several objects share the id, the first one found becomes the connection.
	        List possibleItems = dc.getCanvassObjectsWithID(id);
	        if (possibleItems.size()>0){
	          CanvassObject connObject = (CanvassObject)possibleItems.get(0);
	          co.setConnObject(connObject);
	        }
	      }
	    }

    }
  }

	/**
	 * CanvassObjects may need their relative objects linked to them. This
	 * method attempts to do just that
	 * @param canvassObjects all the canvass objects in memory
	 */
	public void processRelativeCanvassObjects(List canvassObjects) {
		for (int i = 0; i < canvassObjects.size(); i++) {
			CanvassObject source = (CanvassObject) canvassObjects.get(i);
			int relativeId = source.getRelativeCanvassObjectId();
			if (relativeId == -1){
				continue;
			}
			// The whole list is scanned with no break, so if ids repeat, the last match becomes
			// the relative object.
			for (int j = 0; j < canvassObjects.size(); j++) {
				CanvassObject potentialTarget = (CanvassObject) canvassObjects.get(j);
				if (source.getRelativeCanvassObjectId() == potentialTarget.getId()){
					source.setRelativeCanvassObject(potentialTarget);
				}
			}
		}
	}


	public void processCanvasLineConnections(List canvasObjects, Map canvasLinesAndConnections) {
		List canvasLines = new ArrayList();
		for (int i = 0; i < canvasObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvasObjects.get(i);
			if (co instanceof CanvassLine){
				canvasLines.add(co);
			}
		}
		// connections hold the ids of start anchour, end anchour, start arrow head and end arrow head
		for (int i = 0; i < canvasLines.size(); i++) {
			CanvassLine canvassLine = (CanvassLine) canvasLines.get(i);
			// Every line in canvasObjects must have an entry here; readCanvasLine fills one for
			// each line record.
			int[] connections = (int[]) canvasLinesAndConnections.get(canvassLine);
			if (connections[0] != -1){
				canvassLine.setStartOfLineAnchourObject(findCOWithID(canvasObjects, connections[0]));
			}
			if (connections[1] != -1){
				canvassLine.setEndOfLineAnchourObject(findCOWithID(canvasObjects, connections[1]));
			}
			if (connections[2] != -1){
				canvassLine.setStartOfLineArrowHead((CanvassArrowHead)findCOWithID(canvasObjects, connections[2]));
			}
			if (connections[3] != -1){
				canvassLine.setEndOfLineArrowHead((CanvassArrowHead)findCOWithID(canvasObjects, connections[3]));
			}
		}
	}

	/**
	 * Returns the first object with the id, or null when none has it.
	 */
	private CanvassObject findCOWithID(List canvassObjects, int id) {
		for (int i = 0; i < canvassObjects.size(); i++) {
			CanvassObject co2 = (CanvassObject) canvassObjects.get(i);
			if (co2.getId() == id){
				return co2;
			}
		}
		return null;
	}

	/**
	 * Links the canvas objects to their parents using their parent ids.
	 */
	public List linkChildrenToParents(List canvasObjects) throws FamilyMemberException {
		// parentIds is kept parallel to canvasObjects, one entry per object in the same order.
		List parentIds = new ArrayList();
		for (int i = 0; i < canvasObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvasObjects.get(i);
			parentIds.add(new Integer(co.getParentId()));
		}
		return FamilyProcessor.linkFamilyMembers(canvasObjects, parentIds);
	}

	/**
	 * Writes a collection of CanvassObjects to a List of strings
	 * @param canvasObjects List of CanvassObjects to write
	 * @param bodyStrings receives the Strings that represent the CanvassObjects
	 * @param imageFiles receives the image files written for the pictures
	 */
	public void writeCanvasObjects(List canvasObjects, List bodyStrings, List imageFiles)throws IOException{
    StringBuffer s = new StringBuffer();
		for (int i = 0; i < canvasObjects.size() ; i++) {
      s.setLength(0);
			CanvassObject co = (CanvassObject) canvasObjects.get(i);
			s.append(co.getClass().getName()).append(FIELD_SEPARATOR);
			// The connected object is saved as a metadata entry (its class name mapped to its id),
			// so it is written with the rest of the metadata. This is the entry linkConnObjects
			// reads back.
			if (co.getConnObject() instanceof CanvassObject){
			  CanvassObject conobject = (CanvassObject)co.getConnObject();
			  co.putUserDefinedMetaData(conobject.getClass().getName(), Integer.toString(conobject.getId()));
			}
			// Subtypes are tested before the types they extend: picture and label before polygon,
			// which the picture and label readers build on. Objects matching no branch are not
			// written.
			if (co instanceof CanvassPicture){
			  s.append(writeCanvasPicture((CanvassPicture)co, imageFiles));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassLabel){
			  s.append(writeCanvasLabel((CanvassLabel)co));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassPolygon){
			  s.append(writeCanvasPolygon((CanvassPolygon)co));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassShape){
			  s.append(writeCanvasShape(co));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassLine){
			  s.append(writeCanvasLine((CanvassLine)co));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassArrowHead){
			  s.append(writeCanvasArrowHead((CanvassArrowHead)co));
				bodyStrings.add(s.toString());
			}else if (co instanceof CanvassObjectGrouping){
			  s.append(writeCanvasObjectGrouping((CanvassObjectGrouping)co));
				bodyStrings.add(s.toString());
			}
		}
	}

	// These methods write Shapes to a String and are called by the canvas object
	// writing methods
	public String writeRoundRectangle2D(RoundRectangle2D.Double rr2d){

		StringBuffer s = new StringBuffer();
		s.append(rr2d.x).append(FIELD_SEPARATOR);
		s.append(rr2d.y).append(FIELD_SEPARATOR);
		s.append(rr2d.width).append(FIELD_SEPARATOR);
		s.append(rr2d.height).append(FIELD_SEPARATOR);
		s.append(rr2d.arcwidth).append(FIELD_SEPARATOR);
		s.append(rr2d.archeight);
		return s.toString();
	}
	public RoundRectangle2D.Double readRoundRectangle2D(StringTokenizer st){
		return new  RoundRectangle2D.Double
				(Double.parseDouble(st.nextToken()),
				Double.parseDouble(st.nextToken()),
				Double.parseDouble(st.nextToken()),
				Double.parseDouble(st.nextToken()),
				Double.parseDouble(st.nextToken()),
				Double.parseDouble(st.nextToken()));
	}
	public String writeRectangle2D(Rectangle2D.Double r2d){
		StringBuffer s = new StringBuffer();
		s.append(r2d.x).append(FIELD_SEPARATOR);
		s.append(r2d.y).append(FIELD_SEPARATOR);
		s.append(r2d.width).append(FIELD_SEPARATOR);
		s.append(r2d.height);
		return s.toString();
	}
	public Rectangle2D.Double readRectangle2D(StringTokenizer st){
		return new Rectangle2D.Double
			(Double.parseDouble(st.nextToken()),
			 Double.parseDouble(st.nextToken()),
			 Double.parseDouble(st.nextToken()),
			 Double.parseDouble(st.nextToken())
			 );
	}
	public String writeLine2D(Line2D.Double l2d){
		StringBuffer s = new StringBuffer();
		s.append(l2d.x1).append(FIELD_SEPARATOR);
		s.append(l2d.y1).append(FIELD_SEPARATOR);
		s.append(l2d.x2).append(FIELD_SEPARATOR);
		s.append(l2d.y2);
		return s.toString();
	}
	public Line2D.Double readLine2D(StringTokenizer st){
		return new Line2D.Double
			(Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken())
			);
	}

	public String writeEllipse2D(Ellipse2D.Double e2d){
		StringBuffer s = new StringBuffer();
		s.append(e2d.x).append(FIELD_SEPARATOR);
		s.append(e2d.y).append(FIELD_SEPARATOR);
		s.append(e2d.width).append(FIELD_SEPARATOR);
		s.append(e2d.height);
		return s.toString();
	}

	public Ellipse2D.Double readEllipse2D(StringTokenizer st){
		return new Ellipse2D.Double(
			Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken()),
			Double.parseDouble(st.nextToken()));
	}
	/**
	 * Returns null for a shape type it does not recognise.
	 */
	public Shape readShape(StringTokenizer st){
		String shapeType = st.nextToken();
		Shape shape = null;
		if (shapeType.equals(RoundRectangle2D.Double.class.getName())){
			shape = readRoundRectangle2D(st);
		}else if (shapeType.equals(Rectangle2D.Double.class.getName())){
			shape = readRectangle2D(st);
		}else if (shapeType.equals(Ellipse2D.Double.class.getName())){
			shape = readEllipse2D(st);
		}else if (shapeType.equals(Line2D.Double.class.getName())){
			shape = readLine2D(st);
		}
		return shape;
	}
	public String writeShape(Shape shape){
		StringBuffer s = new StringBuffer();
		s.append(shape.getClass().getName()).append(FIELD_SEPARATOR);
		if (shape instanceof RoundRectangle2D.Double){
			s.append(writeRoundRectangle2D((RoundRectangle2D.Double)shape));
		}else if (shape instanceof Rectangle2D.Double){
			s.append(writeRectangle2D((Rectangle2D.Double)shape));
		}else if (shape instanceof Ellipse2D){
			s.append(writeEllipse2D((Ellipse2D.Double)shape));
		}else if (shape instanceof Line2D.Double){
			s.append(writeLine2D((Line2D.Double)shape));
		}
		return s.toString();
	}

	public String writeCanvasPolygon(CanvassPolygon cp){
		// add all the curves of the polygon
		StringBuffer s = new StringBuffer();
		// write all the upper level fields of this CanvassObject
		s.append(writeCanvasObject(cp)).append(FIELD_SEPARATOR);
		// GeneralPath specific fields
		GeneralPath gp = new GeneralPath(cp.getShape());
		PathIterator pi = gp.getPathIterator(new AffineTransform());
		while (!pi.isDone()){
			float[] f = new float[6];
			int type = pi.currentSegment(f);
			// Every segment is followed by a separator, so the polygon text always ends in "~".
			// Callers that append more fields, such as the picture writer, rely on this and add no
			// separator of their own.
			s.append(type).append(COORD_TYPE_SEPARATOR).append(TextHelper.writeFloats(f)).append(FIELD_SEPARATOR);
			pi.next();
		}
		return s.toString();
	}
	/**
	 * Fills cp from the common object fields followed by the path segments written by
	 * writeCanvasPolygon.
	 */
	public void readCanvasPolygon(StringTokenizer st, CanvassPolygon cp){
		readCanvasObject(st, cp);
		GeneralPath gp = new GeneralPath();
		boolean hasMoreTokens = true;
		// Segments are read until a token of length 1 or less, a SEG_CLOSE, or the end of tokens.
		// A path with no SEG_CLOSE never has its shape set, so cp keeps the shape it had.
		while (hasMoreTokens && st.hasMoreTokens()){
			String next = st.nextToken();
			// Segment tokens look like "type=floats". A token this short cannot be one, so it ends
			// the path and is consumed.
			if (next.length() <= 1){
				hasMoreTokens = false;
				continue;
			}
			int type = Integer.parseInt(next.substring(0,next.indexOf(COORD_TYPE_SEPARATOR)));
			String floatString = next.substring(next.indexOf(COORD_TYPE_SEPARATOR)+1);
			float[] f = TextHelper.readFloats(floatString);
			switch(type){
			case PathIterator.SEG_MOVETO:{
				gp.moveTo(f[0],f[1]);
				break;
			}

			case PathIterator.SEG_LINETO:{
				gp.lineTo(f[0],f[1]);
				break;
			}
			case PathIterator.SEG_CLOSE:{
				gp.closePath();
				// close the loop
				hasMoreTokens = false;
				cp.setShape(gp);
				break;
			}
			// Any type other than move, line or close is read as a cubic curve and needs six
			// floats. A quadratic segment would also land here.
			default:{
				// curve shape segment
				gp.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);

			}
		}

		}
	}

	public String writeCanvasShape(CanvassObject cs){
		StringBuffer s = new StringBuffer();
		s.append(writeCanvasObject(cs)).append(FIELD_SEPARATOR);
		s.append(writeShape(cs.getShape()));
		return s.toString();
	}

	public void readCanvasShape(StringTokenizer st, CanvassObject cs){
		readCanvasObject(st, cs);
		cs.setShape(readShape(st));

	}
	public String writeCanvasArrowHead(CanvassArrowHead cah){
		StringBuffer s = new StringBuffer();
		s.append(writeCanvasObject(cah)).append(FIELD_SEPARATOR);
		s.append(cah.getArrowHeight()).append(FIELD_SEPARATOR);
		s.append(cah.getArrowWidth());
		return s.toString();
	}
	public void readCanvasArrowHead(StringTokenizer st, CanvassArrowHead cah){
		readCanvasObject(st, cah);
		cah.setArrowHeight(Double.parseDouble(st.nextToken()));
		cah.setArrowWidth(Double.parseDouble(st.nextToken()));
	}

	public String writeCanvasLine(CanvassLine cl){
		StringBuffer s = new StringBuffer();
		s.append(writeCanvasShape(cl)).append(FIELD_SEPARATOR);
		int startLineID = -1;
		int endLineID = -1;
		int startArrowID = -1;
		int endArrowID = -1;
		// need to record the IDs of the items have a connection with the CanvassLine
		CanvassObject startLine = cl.getStartOfLineAnchourObject();
		if (startLine != null){
			startLineID = startLine.getId();
		}
		CanvassObject endLine = cl.getEndOfLineAnchourObject();
		if (endLine != null){
			endLineID = endLine.getId();
		}
		CanvassObject startArrow = cl.getStartOfLineArrowHead();
		if (startArrow != null){
			startArrowID = startArrow.getId();
		}
		CanvassObject endArrow = cl.getEndOfLineArrowHead();
		if (endArrow != null){
			endArrowID = endArrow.getId();
		}

		// These four ids must stay in the order readCanvasLine stores them into the connection
		// array.
		s.append(startLineID).append(FIELD_SEPARATOR);
		s.append(endLineID).append(FIELD_SEPARATOR);
		s.append(startArrowID).append(FIELD_SEPARATOR);
		// this field might be the last of the object so don't add a field separator
		s.append(endArrowID);
		return s.toString();
	}

	public void readCanvasLine(StringTokenizer st, CanvassLine cl, int[] canvasLineConnections){
		readCanvasShape(st, cl);
		/// set up the lines to be connected up later once all nodes have been loaded
		for (int i = 0; i < 4; i++) {
			canvasLineConnections[i] = Integer.parseInt(st.nextToken());
		}
	}

	public String writeCanvasLabel(CanvassLabel cl){
		StringBuffer s = new StringBuffer();
		int clipTextOutside = 0;
		if (cl.isClipTextOutsideOfBoundingRectangle()){
			clipTextOutside = 1;
		}
		s.append(writeCanvasPolygon(cl)).append(FIELD_SEPARATOR);
		String temp_string = convertEmptiesAndNewLines(cl.getLabelText());
		s.append(temp_string).append(FIELD_SEPARATOR);
		s.append(cl.getFontSize()).append(FIELD_SEPARATOR);
		s.append(cl.getLabelFont().getFontName()).append(FIELD_SEPARATOR);
		s.append(cl.getLabelFont().getStyle()).append(FIELD_SEPARATOR);
		s.append(writeColour(cl.getFontColor())).append(FIELD_SEPARATOR);
		s.append(clipTextOutside).append(FIELD_SEPARATOR);
		s.append(cl.getBufferBetweenTextAndBorder()).append(FIELD_SEPARATOR);
		s.append(cl.getHorizontialJustification()).append(FIELD_SEPARATOR);
		s.append(cl.getVerticalJustification());
		return s.toString();
	}

	public void readCanvasPicture(final StringTokenizer st, final CanvassPicture cp, List imageFiles){
		readCanvasPolygon(st, cp);
		// Boolean parsing gives false for any text other than "true", ignoring case.
		cp.setSretchToFitShape(new Boolean(st.nextToken()).booleanValue());
		// Only the bare file name is kept from the stored path.
		final String shortImageFilename =  new File(st.nextToken()).getName();
		for (int i = 0; i < imageFiles.size(); i++) {
			String fullImageFilename = (String) imageFiles.get(i);		
			File f = new File(fullImageFilename);
			// The stored name is matched case-insensitively against the names of the supplied
			// image files. If none matches, the picture is left without an image.
			if (f.getName().equalsIgnoreCase(shortImageFilename)){
				cp.getImageFromFile(fullImageFilename, false);
				return;
			}
		}
	}

	public String writeCanvasPicture(CanvassPicture cp, List imageFiles)throws IOException{
		String filename = "";
		String temp_path = "";
		try {
			temp_path = FileHandler.generateRandomTempPath(true);

			// The image name comes from the object's hash code, for example "12345.jpg", placed in
			// a freshly generated temp directory.
			filename =  Integer.toString((cp.hashCode())) + "." + "jpg";
		}
		catch (FileHandlingException e) {
			throw new IOException(e);
		}
		// The full path is reported to the caller, but only the short name is written into the
		// record. This is the name readCanvasPicture matches.
		imageFiles.add(temp_path + filename);
		ImageHelper.saveAsJpeg(cp.getImage(),
				temp_path + filename);

		// The written image is removed when the JVM exits, so callers must copy it out before
		// then.
		new File(temp_path + filename).deleteOnExit();
		StringBuffer s = new StringBuffer();
		s.append(writeCanvasPolygon(cp));
		// No separator is needed before this field because the polygon text already ends in one.
		s.append(cp.isSretchToFitShape()).append(FIELD_SEPARATOR);
		s.append(filename);
		return s.toString();
	}

	/**
	 * The old flag selects which layout the geometry fields use; both layouts are followed by the
	 * same label fields.
	 */
	public CanvassLabel readCanvasLabel(StringTokenizer st, boolean oldLabel){
		CanvassLabel cl = new CanvassLabel("Default", new Rectangle2D.Double(0,0,0,0));
		if (oldLabel){
			CanvassShape cs = new CanvassShape(new Rectangle2D.Double(0,0,0,0));
			this.readCanvasShape(st, cs);
			this.copyAttributes(cs, cl);
			cl.setShape(cs.getShape());
		}else{ // it was a CanvassPolygon label
			this.readCanvasPolygon(st, cl);
		}
		// After the shape or polygon fields, the label's text comes first. It is decoded back from
		// its stored form.
		cl.setLabelText(convertEmptiesAndNewLines(st.nextToken()), false);
		// there is the possibility the file is corrupted if the last following token
		// does not exist
		if (!st.hasMoreTokens()){
			JOptionPane.showMessageDialog(null, "An object on the Risk Graph," +
																		"\"" + cl.getLabelText() +
																		"\"" + " ," +
																		"\n" +
																		"has become corrupted and has been repaired " +
																		"and colored red. " +
																		"Please check and make corrections if necessary.",
																		"File corruption detected",
																		JOptionPane.ERROR_MESSAGE);
			int fontSize = 10;
			cl.setFontSize(fontSize);
			String fontName = "Dialog";
			int fontStyle = Font.ITALIC;
			Font f = new Font(fontName, fontStyle, fontSize);
			cl.setLabelFont(f);
			cl.setFontColor(Color.RED);
			cl.setClipTextOutsideOfBoundingRectangle(true);
			cl.setBufferBetweenTextAndBorder(Integer.parseInt("0"));
			cl.setHorizontialJustification(Integer.parseInt("1"));
			cl.setVerticalJustification(Integer.parseInt("1"));
		}else{
			int fontSize = Integer.parseInt(st.nextToken());
			cl.setFontSize(fontSize);
			String fontName = st.nextToken();
			int fontStyle = Integer.parseInt(st.nextToken());
			Font f = new Font(fontName, fontStyle, fontSize);
			cl.setLabelFont(f);
			cl.setFontColor(readColour(st));
			String clipTextOutside = st.nextToken();
			if (clipTextOutside.equals("1")){
				cl.setClipTextOutsideOfBoundingRectangle(true);
			}else{
				cl.setClipTextOutsideOfBoundingRectangle(false);
			}
			cl.setBufferBetweenTextAndBorder(Integer.parseInt(st.nextToken()));
			cl.setHorizontialJustification(Integer.parseInt(st.nextToken()));
			cl.setVerticalJustification(Integer.parseInt(st.nextToken()));
		}
		return cl;
	}

	public String writeCanvasObject(CanvassObject co){
		StringBuffer s = new StringBuffer();
		int visibleBorder = 0;
		int filled = 0;
		if (co.getVisibleBorder()){
			visibleBorder = 1; // 1 will mean true
		}
		if (co.isFilled()){
			filled = 1; // 1 will mean true
		}
		CanvassObject relative = co.getRelativeCanvassObject();
		if (relative != null){
			// The relative id is refreshed from the linked object before writing, so the saved id
			// follows that object's current id.
			co.setRelativeCanvassObjectId(relative.getId());
		}
		// The field order here must match readCanvasObject exactly, since fields are read back by
		// position.
		s.append(co.isAtomicCanvassObject()).append(FIELD_SEPARATOR);
		s.append(co.getId()).append(FIELD_SEPARATOR);
		s.append(co.getParentId()).append(FIELD_SEPARATOR);
		s.append(co.getRelativeCanvassObjectId()).append(FIELD_SEPARATOR);
		s.append(writeNameDescription(co.getName())).append(FIELD_SEPARATOR);
		s.append(writeGridLine(co.getBorderStyle())).append(FIELD_SEPARATOR);
		s.append(co.getTransparancy()).append(FIELD_SEPARATOR);
		s.append(visibleBorder).append(FIELD_SEPARATOR);;
		s.append(filled).append(FIELD_SEPARATOR);
		s.append(writeColour(co.getFillColour())).append(FIELD_SEPARATOR);
		// The metadata map is the last field, so it must stay a single token.
		s.append(TextHelper.writeMap(co.getUserDefinedMetaData()));
		return s.toString();
	}

	 /**
   * Fill the fields of a CanvassObject with values read from a StringTokenizer
   *
   * @param st the StringTokenizer to read the fields from
   * @param co the CanvassObject to fill with the details read from the StringTokenizer
   */
	public void readCanvasObject(StringTokenizer st, CanvassObject co){
		// The first field is either the id (an older layout) or the atomic flag (a "true"/"false"
		// text). A failed int parse is taken to mean the flag is present, and the id follows in
		// the next field.
		String s = st.nextToken();
		try {
      int id = Integer.parseInt(s);
      co.setId(id);
		}
		catch (NumberFormatException nfe) {
			co.setAtomicCanvassObject(new Boolean(s).booleanValue());
      co.setId(Integer.parseInt(st.nextToken()));
    }
    co.setParentId(Integer.parseInt(st.nextToken()));
    // The relative object id is read only for files of version 1.0 or later. This depends on the
    // static lastLoadedVersion set by the most recent load, so reading objects outside such a load
    // uses whatever version was loaded last.
    if (lastLoadedVersion >= 1.0){
	    co.setRelativeCanvassObjectId(Integer.parseInt(st.nextToken()));
    }
	  co.setName(readNameDescription(st.nextToken(), st.nextToken()));
	  co.setBorderStyle(this.readGridLine(st));
	  co.setTransparancy(Float.parseFloat(st.nextToken()));
	  String visibleBorder = st.nextToken();
	  if (visibleBorder.equals("1")){
	  	co.setVisibleBorder(true);
	  }else{
	  	co.setVisibleBorder(false);
	  }
	  String filled = st.nextToken();
	  if (filled.equals("1")){
	  	co.setFilled(true);
	  }else{
	  	co.setFilled(false);
	  }
	  co.setFillColour(readColour(st));
	  co.setUserDefinedMetaData(TextHelper.readMap(st.nextToken()));
	}

	public String writeGridLine(GridLine gridLine){
		StringBuffer s = new StringBuffer();
		s.append(writeColour(gridLine.getColor())).append(FIELD_SEPARATOR);
		s.append(gridLine.getLineThickness()).append(FIELD_SEPARATOR);
		s.append(gridLine.getTransparancy()).append(FIELD_SEPARATOR);
		s.append(gridLine.getLineStyle());
		return s.toString();
	}

	public GridLine readGridLine(StringTokenizer st){
		Color c = readColour(st);
  	int lt = Integer.parseInt(st.nextToken());
	  GridLine gl = new GridLine(c, lt);
	  gl.setTransparancy(Float.parseFloat(st.nextToken()));
	  gl.setLineStyle(Integer.parseInt(st.nextToken()));
	  return gl;
	}

	/**
	 * Three integer fields for red, green and blue. java.awt.Color rejects values outside 0 to
	 * 255.
	 */
	public Color readColour(StringTokenizer st){
		int red = Integer.parseInt(st.nextToken());
		int green = Integer.parseInt(st.nextToken());
		int blue = Integer.parseInt(st.nextToken());
		return new Color(red, green, blue);
	}

	public String writeColour(Color c){
		StringBuffer s = new StringBuffer();
		s.append(c.getRed()).append(FIELD_SEPARATOR);
		s.append(c.getGreen()).append(FIELD_SEPARATOR);
		s.append(c.getBlue());
		return s.toString();
	}

	public String writeCanvasObjectGrouping(CanvassObjectGrouping cog){
		StringBuffer s = new StringBuffer();
		s.append(writeCanvasObject(cog));
		return s.toString();
	}

	public void readCanvasObjectGrouping(StringTokenizer st, CanvassObjectGrouping cog){
	  readCanvasObject(st, cog);
	}

	/**
	 * writes the specified strings onto a file, one per line.
	 *
	 * @param strings
	 * @param file
	 */
	private void writeStrings(List strings, File file) throws IOException{
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		for (int i = 0; i < strings.size(); i++) {
			out.println(strings.get(i));
		}
		out.flush();
		out.close();
	}

	protected DCFileHandler() {
	}


	/**
	 * Converts text to and from its stored form. Empty or null text becomes
	 * $0$ so that it is still a single token, and $0$ becomes "". Tildes are
	 * swapped with $#$ (or $#$ back to tildes), and new line sequences like
	 * "\r\n" or "\n" are replaced with $!$ (or $!$ with the line separator).
	 * @param s String - the text to convert
	 * @return String - the converted text
	 */
	private String convertEmptiesAndNewLines(String s) {

		if (s == null || s.equals("")){
			return DCFileHandler.EMPTY_STRING;
		}else if (s.equals(DCFileHandler.EMPTY_STRING)){
			return "";
		}else{
			// replace any tildes with the field separator replacement to prevent them from
			// being used as part of the actual data and not the field separators
			if (s.indexOf(FIELD_SEPARATOR) != -1){
				s = TextHelper.replace(s, FIELD_SEPARATOR, FIELD_SEPARATOR_REPLACEMENT);
			}else if (s.indexOf(FIELD_SEPARATOR_REPLACEMENT) != -1){
				s = TextHelper.replace(s, FIELD_SEPARATOR_REPLACEMENT, FIELD_SEPARATOR);
			}
			// make sure there are no carriage return new lines that will not be recognised by a text file
			// as being carriage returns if saved in UNIX format
			if (s.indexOf(DCFileHandler.WINDOWS_LINE_SEP) != -1){
				return replace(s, DCFileHandler.WINDOWS_LINE_SEP, NEW_LINE_INDICATOR);
			}else if (s.indexOf(DCFileHandler.UNIX_LINE_SEP) != -1){
				return replace(s, DCFileHandler.UNIX_LINE_SEP, NEW_LINE_INDICATOR);
			}else if (s.indexOf(NEW_LINE_INDICATOR) != -1){
				// On reading, $!$ becomes this platform's line separator, not the separator that
				// was originally in the text.
				return replace(s, NEW_LINE_INDICATOR, LINE_SEP);
			}else{
				return s;
			}
		}
	}

	/**
	 * Replaces every occurrence of find. A null or empty find returns s unchanged, and a null
	 * replace deletes the matches.
	 */
	public static String replace(String s, String find, String replace) {
		int stringLength = s.length();
		// Simple null sanity checks
		if (find == null || (find.length() == 0)) {
			return s;
		}
		if (replace == null) {
			replace = "";
		}
		int findLength = find.length();
		int replaceLength = replace.length();
		int length;
		// When find and replace are the same length, the result length equals the input length, so
		// no counting pass is needed.
		if (findLength == replaceLength) {
			length = stringLength;
		} else {
			int count = 0;
			int start = 0;
			int end;
			while ((end = s.indexOf(find, start)) != -1) {
				count++;
				start = end + findLength;
			}
			if (count == 0) {
				return s;
			}
			// This presizes the buffer to the exact result length. For "a\r\nb", with find of
			// length 2, replace of length 3 and one match, the length is 4 - 1*(2-3) = 5, which is
			// the length of "a$!$b".
			length = stringLength - (count * (findLength - replaceLength));
		}
		int start = 0;
		int end = s.indexOf(find, start);
		if (end == -1) {
			return s;
		}
		// use a StringBuffer for dynamic expansion
		StringBuffer sb = new StringBuffer(length);
		while (end != -1) {
			sb.append(s.substring(start, end));
			sb.append(replace);
			start = end + findLength;
			end = s.indexOf(find, start);
		}
		end = stringLength;
		sb.append(s.substring(start, end));
		return sb.toString();
	}

	/**
	 * Gets a string representation of a NameDescription.
	 * Writes "$0$" if a long or short description is empty or not defined.
	 *
	 * @param nd the NameDescription to write
	 * @return Strings representation of the NameDescription
	 */
	public String writeNameDescription(NameDescription nd) {
		StringBuffer s = new StringBuffer();
		String shortDescription = convertEmptiesAndNewLines(nd.getShortDescription());
		String longDescription = convertEmptiesAndNewLines(nd.getLongDescription());
		s.append(shortDescription).append(FIELD_SEPARATOR).append(longDescription);
		return s.toString();
	}

	/**
	 * creates a NameDescription from the stored short and long descriptions
	 */
	public NameDescription readNameDescription(String shortDescription, String longDescription){
		NameDescription nd = new NameDescription();
		nd.setShortDescription(convertEmptiesAndNewLines(shortDescription));
		nd.setLongDescription(convertEmptiesAndNewLines(longDescription));
		return nd;
	}

	private void copyAttributes(CanvassObject source, CanvassObject target){
		target.setVisibleBorder(source.getVisibleBorder());
		target.setFilled(source.isFilled());
		target.setId(source.getId());
		target.setParentId(source.getParentId());
		target.setName(source.getName());
		target.setBorderStyle(source.getBorderStyle());
		target.setTransparancy( source.getTransparancy());
		target.setVisibleBorder(source.getVisibleBorder());
		target.setFilled(source.isFilled());
		target.setFillColour(source.getFillColour());
		target.setUserDefinedMetaData(source.getUserDefinedMetaData());
	}

	public static void setLastLoadedVersion(double lastLoadedVersion) {
		DCFileHandler.lastLoadedVersion = lastLoadedVersion;
	}

}
