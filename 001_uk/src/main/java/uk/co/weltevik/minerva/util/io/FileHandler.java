package uk.co.weltevik.minerva.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;

/**
 * Class to handle all tasks involving files (openning, loading, saving etc.)
 */
public class FileHandler {
	private static final int BUFFER = 2048;
	public static final String NET_FILE_EXTENSION = "net";
	public static final String MOD_FILE_EXTENSION = "mod";
	public static final String COR_FILE_EXTENSION = "cor";
	public static final String CMP_FILE_EXTENSION = "cmp";
	public static final String CMPX_FILE_EXTENSION= "cmpx";
	public static final String JSON_FILE_EXTENSION= "json";
	public static final String AST_FILE_EXTENSION = "ast";
	public static final String ASTX_FILE_EXTENSION = "astx";
	public static final String DGM_FILE_EXTENSION = "dgm";
	public static final String DEF_FILE_EXTENSION = "def";
	public static final String GPR_FILE_EXTENSION = "gpr";
    public static final String PAS_FILE_EXTENSION = "pas";
    public static final String VST_FILE_EXTENSION = "vst";    
	public static final String CSV_FILE_EXTENSION = "csv";
	public final static String HTML_FILE_EXTENSION = "html";
	public final static String HTM_FILE_EXTENSION = "htm";
	public static final String SCN_FILE_EXTENSION = "scn";
	public static final String JPG_FILE_EXTENSION = "jpg";
	public static final String JPEG_FILE_EXTENSION = "jpeg";
	public static final String XML_FILE_EXTENSION = "xml";
public static final String OAR_FILE_EXTENSION = "oar";
public static final String DAT_FILE_EXTENSION = "dat";
	
	public static final String REPORT_IMAGES_DIR_NAME = "images";
	public static final String REPORT_CSS_DIR_NAME = "css";
	public static final char LEGAL_FILENAME_CHARACTER = '_';

	private static final String REPORT_SUFFIX= "_report";
	private static final String TAXONOMY_SUFFIX= "_taxonomy";
    /**
     * The extensions of model files which are opened in cmpx mode.
     */
    private static final List<String> CMPX_EXTS = Arrays.asList(ASTX_FILE_EXTENSION,
                                                                CMPX_FILE_EXTENSION,
                                                                JSON_FILE_EXTENSION,
                                                                XML_FILE_EXTENSION);

	/** Map from names of archive files to names of their unpacked member files; currently unused. */
private static Map archiveMap = new HashMap();

/** Current working directory on the local file system.
*
* Remains static and remembered between calls.
*/
private static String currentDir = System.getProperty("user.dir");

public static String getCurrentDir() {
	return currentDir;
}

public static void setCurrentDir(String currentDir) {
	FileHandler.currentDir = currentDir;
}

/**
 * Loads a model from the given file. A .net file is imported directly, any other file
 * is treated as an archive containing exactly one model file.
 * @param archive The file to load, optionally enclosed in double quotes.
 * @return The loaded model, or null if the file could not be read.
 */
public static Model loadModelFromFile(String archive) throws FileHandlingException {
	if (archive.matches("^\".*\"$")) {
		archive = archive.substring(1, archive.length() - 1);
	}
	Function.resetParserCache();
	try {
		String modelVersion = "";
		Model model2return = null;
		String ext = getFileExtension(archive);
		if (ext.equalsIgnoreCase(NET_FILE_EXTENSION)) {
			return Model.createModelFromNetFile(archive);
		}
		List filenames = extractFilesWithExtension(archive, MOD_FILE_EXTENSION);
		if (filenames == null) {
			// The archive could not be read
			JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
			jOptionHandler.showMessageDialog(null, "The file no longer exists in that location",
					"File does not exist in location", 0);
			return null;
		}
		if (filenames.size() != 1) {
			throw new FileHandlingException("Exactly 1 model file is expected, not " + filenames.size());
		}
		String modelFilename = (String) filenames.get(0);
		model2return = loadModel(archive, modelFilename);
		deleteFiles(filenames);
		return model2return;
	} catch (ModelException e) {
		throw new FileHandlingException(e);
	}
}

/**
 * Loads a model from the given file and sets the message suppression flag of Model.
 * @param archive The file to load, optionally enclosed in double quotes.
 * @param supress The value for Model.suppressMessages.
 * @return The loaded model.
 */
public static Model loadModelFromFile(String archive, String supress) throws FileHandlingException {
	if (archive.matches("^\".*\"$")) {
		archive = archive.substring(1, archive.length() - 1);
	}
	Function.resetParserCache();
	try {
		String modelVersion = "";
		Model model2return = null;
		String ext = getFileExtension(archive);
		if (ext.equalsIgnoreCase(NET_FILE_EXTENSION)) {
			return Model.createModelFromNetFile(archive);
		}
		List filenames = extractFilesWithExtension(archive, MOD_FILE_EXTENSION);
		if (filenames == null) {
			throw new FileHandlingException("The archive could not be read: " + archive);
		}
		if (filenames.size() != 1) {
			throw new FileHandlingException("Exactly 1 model file is expected, not " + filenames.size());
		}
		String modelFilename = (String) filenames.get(0);
		model2return = loadModel(archive, modelFilename);
		Model model = model2return;
		Model.suppressMessages = supress;
		deleteFiles(filenames);
		return model2return;
	} catch (ModelException e) {
		throw new FileHandlingException(e);
	}
}

/** Reads the model file extracted from the archive and attaches the core BNs stored in the archive. */
private static Model loadModel(String archive, String modelFilename) throws FileHandlingException {
	if (archive.matches("^\".*\"$")) {
		archive = archive.substring(1, archive.length() - 1);
	}
	try {
		Model model = (Model) read(modelFilename);
		List ebns = model.getExtendedBNList().getExtendedBNs();
		loadCoreBNs(ebns, archive);
		model.regenerateProblemNPTs();
		File dir = new File(new File(modelFilename).getAbsoluteFile().getParent());
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (children[i].endsWith(COR_FILE_EXTENSION) || children[i].endsWith(MOD_FILE_EXTENSION)) {
					new File(dir, children[i]).deleteOnExit();
				}
			}
		}
		return model;
	} catch (InconsistentEvidenceException e) {
		throw new FileHandlingException(e);
	} catch (ExtendedBNException e) {
		throw new FileHandlingException(e);
	} catch (NPTGeneratorException e) {
		throw new FileHandlingException(e);
	} catch (PropagationException e) {
		throw new FileHandlingException(e);
	}
}

/** Loads the XML model stored in the archive; returns null on failure. */
private static Model loadXMLModel(String archive) {
	try {
		List<String> filenames = extractFilesWithExtension(archive, XML_FILE_EXTENSION);
		String fileName = "";
		for (int i = 0; i < filenames.size(); i++) {
			if (filenames.get(i).endsWith("model.xml")) {
				fileName = filenames.get(i);
				break;
			}
		}
		Model modelToReturn = readXMLModel(fileName);
		List ebns = modelToReturn.getExtendedBNList().getExtendedBNs();
		loadCoreBNs(ebns, archive);
		modelToReturn.regenerateProblemNPTs();
		deleteFiles(filenames);
		return modelToReturn;
	} catch (FileHandlingException ex) {
		Logger.getLogger(FileHandler.class.getName()).log(Level.SEVERE, null, ex);
		return null;
	} catch (Exception ex) {
		Logger.getLogger(FileHandler.class.getName()).log(Level.SEVERE, null, ex);
		return null;
	}
}

/** Extracts the core BN of each extended BN from the archive and connects it. */
private static void loadCoreBNs(List ebns, String archive) throws FileHandlingException {
	try {
		for (int i = 0; i < ebns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) ebns.get(i);
			String coreFilename = extractFile(archive, ebn.getConnCoreFileName());
			CoreBN connBN = CoreBN.loadCoreBN(coreFilename, new ArrayList());
			ebn.setConnBN(connBN);
			new File(coreFilename).delete();
		}
	} catch (CoreBNException e) {
		throw new FileHandlingException(e);
	}
}

/** Extracts the core BN of each extended BN from the archive and stores it under its extracted file name. */
private static void loadCoreBNs(Map filenamesToCores, List ebns, String archive) throws FileHandlingException {
	try {
		for (int i = 0; i < ebns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) ebns.get(i);
			String coreFilename = extractFile(archive, ebn.getConnCoreFileName());
			CoreBN connBN = CoreBN.loadCoreBN(coreFilename, new ArrayList());
			filenamesToCores.put(coreFilename, connBN);
			new File(coreFilename).delete();
		}
	} catch (CoreBNException e) {
		throw new FileHandlingException(e);
	}
}

/**
 * Saves the model together with its diagrams, settings, taxonomy and report document into one archive.
 * @param diagStringsAndImages A list whose first element is the list of diagram strings and whose
 * second element is the list of image file names.
 */
public static void saveModelToFile(Model model, String filename, List diagStringsAndImages, List defaults,
		List guiProperties, List viewSettings, List paneSettings) throws FileHandlingException {
	if (filename.matches("^\".*\"$")) {
		filename = filename.substring(1, filename.length() - 1);
	}
	String filenameRoot = removeFileExtension(filename);
	List files = createModelAndCoreFiles(model, filename);
	files.addAll(createDiagFiles(filenameRoot, (List) diagStringsAndImages.get(0)));
	files.add(createDefaultsFile(filenameRoot, defaults));
	files.add(createGUIPropertiesFile(filenameRoot, guiProperties));
	files.add(createViewSettingsFile(filenameRoot, viewSettings));
	files.add(createPaneSettingsFile(filenameRoot, paneSettings));
	files.add(createTaxonomyFile(filenameRoot, model));
	files.add(createReportDocumentFile(filenameRoot, model));
	files.addAll((List) diagStringsAndImages.get(1));
	compress(files, filename, true);
	deleteFiles(files);
}

/** Saves the model and its core BNs into one archive. */
public static void saveModelToFile(Model model, String filename) throws FileHandlingException {
	if (filename.matches("^\".*\"$")) {
		filename = filename.substring(1, filename.length() - 1);
	}
	List files = createModelAndCoreFiles(model, filename);
	compress(files, filename, true);
	deleteFiles(files);
}

/** Writes the core BN files, the model file and the XML model file; returns their names. */
private static List createModelAndCoreFiles(Model model, String filename) throws FileHandlingException {
	String fileNameRoot = removeFileExtension(filename);
	String modelFilename = appendFileExtension(fileNameRoot, MOD_FILE_EXTENSION);
	String xmlModelFilename = fileNameRoot + "_model";
	xmlModelFilename = appendFileExtension(xmlModelFilename, XML_FILE_EXTENSION);
	if (getFileExtension(filename).equals(CMP_FILE_EXTENSION) || getFileExtension(filename).equals(CMPX_FILE_EXTENSION)) {}
	String coreFilename = appendFileExtension(fileNameRoot, COR_FILE_EXTENSION);
	coreFilename = replaceIinvalidFilenameChars(coreFilename);
	List filenames = writeCoreBns(model, coreFilename);
	write(modelFilename, model);
	writeXML(xmlModelFilename, model);
	filenames.add(modelFilename);
	filenames.add(xmlModelFilename);
	return filenames;
}

private static String createViewSettingsFile(String filename, List viewSettings) throws FileHandlingException {
	filename = appendFileExtension(filename, VST_FILE_EXTENSION);
	writeStrings(viewSettings, new File(filename));
	return filename;
}

private static String createGUIPropertiesFile(String filename, List guiProperties) throws FileHandlingException {
	filename = appendFileExtension(filename, GPR_FILE_EXTENSION);
	writeStrings(guiProperties, new File(filename));
	return filename;
}

private static String createPaneSettingsFile(String filename, List paneSettings) throws FileHandlingException {
	filename = appendFileExtension(filename, PAS_FILE_EXTENSION);
	writeStrings(paneSettings, new File(filename));
	return filename;
}

private static String createDefaultsFile(String filename, List defaults) throws FileHandlingException {
	filename = appendFileExtension(filename, DEF_FILE_EXTENSION);
	writeStrings(defaults, new File(filename));
	return filename;
}

private static String createTaxonomyFile(String filename, Model model) {
	filename = filename + TAXONOMY_SUFFIX;
	filename = appendFileExtension(filename, XML_FILE_EXTENSION);
	File taxonomyFile = new File(filename);
	model.getTaxonomyParser().writeToFile(taxonomyFile.getAbsolutePath());
	return taxonomyFile.getAbsolutePath();
}

private static String createReportDocumentFile(String fileName, Model model) {
	fileName = fileName + REPORT_SUFFIX;
	fileName = appendFileExtension(fileName, XML_FILE_EXTENSION);
	File reportDocument = new File(fileName);
	model.getReportDocument().writeToFile(reportDocument);
	return reportDocument.getAbsolutePath();
}

/** Loads the report document stored in the archive; returns an empty report document on failure. */
public static ReportDocument loadReportDocumentFromFile(String archive) {
	try {
		List<String> xmlFiles = extractFilesWithExtension(archive, XML_FILE_EXTENSION);
		String reportFileName = null;
		Iterator<String> itr = xmlFiles.iterator();
		while (itr.hasNext()) {
			String file = itr.next();
			if (file.endsWith(REPORT_SUFFIX + ".xml")) {
				reportFileName = file;
				break;
			}
		}
		File reportFile;
		if (reportFileName == null) {
			reportFile = new File(archive + REPORT_SUFFIX + "." + XML_FILE_EXTENSION);
		} else {
			reportFile = new File(reportFileName);
		}
		return new ReportDocument(reportFile.getAbsolutePath());
	} catch (Exception ex) {
		Logger.getLogger(FileHandler.class.getName()).log(Level.SEVERE, null, ex);
		return new ReportDocument();
	}
}

/** Loads the taxonomy document stored in the archive; returns an empty taxonomy on failure. */
public static TaxonomyDocument loadTaxonomyDocumentFromFile(String archive) {
	try {
		List<String> taxonomyFiles = extractFilesWithExtension(archive, XML_FILE_EXTENSION);
		String fileName = null;
		Iterator<String> itr = taxonomyFiles.iterator();
		while (itr.hasNext()) {
			String file = itr.next();
			if (file.endsWith(TAXONOMY_SUFFIX + ".xml")) {
				fileName = file;
				break;
			}
		}
		File taxonomyFile;
		if (fileName == null) {
			taxonomyFile = new File(archive + TAXONOMY_SUFFIX + "." + XML_FILE_EXTENSION);
		} else {
			taxonomyFile = new File(fileName);
		}
		return new TaxonomyDocument(taxonomyFile.getAbsolutePath());
	} catch (Exception ex) {
		Logger.getLogger(FileHandler.class.getName()).log(Level.SEVERE, null, ex);
		return TaxonomyDocument.createEmptyTaxonomy();
	}
}

/** Writes each diagram string to its own numbered .dgm file; returns the file names. */
private static List createDiagFiles(String filename, List diags) throws FileHandlingException {
	filename = appendFileExtension(filename, DGM_FILE_EXTENSION);
	List files = new ArrayList();
	String currentFilename = "";
	for (int i = 0; i < diags.size(); i++) {
		String diag = (String) diags.get(i);
		currentFilename = filename;
		String ext = getFileExtension(currentFilename);
		currentFilename = removeFileExtension(currentFilename);
		currentFilename = currentFilename + "_" + i + "." + ext;
		write(currentFilename, diag, true);
		files.add(currentFilename);
	}
	return files;
}

/** Saves the core BN of each extended BN to its own numbered file; returns the file names. */
private static List writeCoreBns(Model model, String basicCoreFilename) throws FileHandlingException {
	try {
		List coreFilenames = new ArrayList();
		List extendedBns = model.getExtendedBNList().getExtendedBNs();
		for (int j = 0; j < extendedBns.size(); j++) {
			String currentCoreFilename = basicCoreFilename;
			String ext = getFileExtension(currentCoreFilename);
			currentCoreFilename = removeFileExtension(currentCoreFilename);
			currentCoreFilename = currentCoreFilename + "_" + j + "." + ext;
			coreFilenames.add(currentCoreFilename);
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(j);
			CoreBN bn = ebn.getConnBN();
			if (bn == null) {
				ebn.fireExtendedBNConnBNNotFound(false);
			}
			ebn.getConnBN().saveToFile(currentCoreFilename, false);
			ebn.setConnCoreFileName(new File(currentCoreFilename).getName());
		}
		return coreFilenames;
	} catch (ExtendedBNException ebne) {
		throw new FileHandlingException(ebne);
	} catch (CoreBNException cbne) {
		throw new FileHandlingException(cbne);
	}
}

/**
 * Get the file extension from a string. 
 * @param filePath The file to get the extension from.
 * @return The extension of <tt>filePath</tt> or an empty string if none was found. 
*/
public static String getFileExtension (String filePath) {
	String filename = new File(filePath).getName(); // get just the file name, not the complete path
	if (!filename.contains(".")) { // got no "."
		return ""; // no extension
	}
	return filename.replaceFirst(".*\\.([^.]+)$", "$1"); // the part after the last '.'
}	

/** Appends the extension to the file name unless the file name already has it (case-insensitive). */
public static String appendFileExtension(String filename, String extension) {
	String currentExtension = getFileExtension(filename);
	if (currentExtension.equalsIgnoreCase(extension)) {
		return filename;
	}
	return filename + (filename.endsWith(".") ? "" : ".") + extension;
}

/** Replaces each '~' in the file name with the legal file name character. */
public static String replaceIinvalidFilenameChars(String filename) {
	return filename.replace('~', LEGAL_FILENAME_CHARACTER);
}

	/**
	Stores the specified object graph under the specified filename.
	<P>
	It remains valid to adorn the name with an arbitrary extension.
        
        @param	w	The top-level Writable object to be stored to the file.
	**/
	public static void write (String filename, Writable w)
			throws FileHandlingException {
		try {
			List strings = w.write();
			writeStrings(strings, new File(filename));
		} catch (Exception e) {
			throw new FileHandlingException(e);
		}
	}
        
	/**
     * Stores the specified object graph under the specified filename. Uses XMLUtilities to
	 * create a DOM Document, prior to writing that to an XML-formatted file.
	 * <P>
	 *
	 * @param	fileName	The name of the file to be created
     * @param w	The top-level Writable object to be stored to the file.
	 */
	public static void writeXML (String fileName, Writable w) throws FileHandlingException {
		// Create a DOM Document representing the Writable object.
		Document doc = XMLUtilities.writeXML(w);
		
		// Then write the Document out to XML-formatted file.
		if (!XMLUtilities.writeDocumentToFile(doc, fileName))
			throw new FileHandlingException("The file could not be written: " + fileName);
	}

	/** Retrieves the object graph contained in the specified file.
	    @param	filename	The name of the file containing the graph. */
	public static Writable read (String filename)
			throws FileHandlingException {
		try {
			List strings = readStrings(new File(filename));
			String firstLine = (String) strings.get(0);
			// The first line starts with the class name, terminated by '~'
			String className = firstLine.substring(0, firstLine.indexOf("~"));
			Writable w = (Writable) Class.forName(className).newInstance();
			w.read(strings, 0);
			return w;
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			throw new FileHandlingException(e);
		}
	}

    /** 
     * XML parsing utilities, using the DOM model to read an XML-formatted file,
     * as stored by the writeXML method, from the specified filename.
     * The data within this file, can then be used to restore the state of the Model object graph.
     * @param	filename The name of the Model file containing the graph. 
     * @return Model The model object which is restored from the XML file.
    */
    public static Model readXMLModel (String filename)
			throws FileHandlingException {

		try {
		    // Create an object to hold the result of the parsing.
		    // This will be the root of a tree structure, representing the root element
            // of the XML document.
		    Document doc = XMLUtilities.readXMLFromFile(filename);
			Model model = new Model();
			model.readXML(XMLUtilities.getRootElement(doc));
			return model;
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			throw new FileHandlingException(e);
		}
	}
	

        /**
         * Removes the file extension.
         *
         * @param filePath - The path of the file to remove the extension for.
         * @return The file path without the extension.
         */
    public static String removeFileExtension(String filePath) {
        String directory = new File(filePath).getParent(); // to append later
        String filename = new File(filePath).getName(); // to use a regex to remove the extension from it
        String path = filename.replaceFirst("(.*)\\.[^.]+$", "$1"); // everything but the extension
        if (directory != null) {
            path = directory + ((directory.isEmpty()) ? "" : Environment.FILE_SEPARATOR) + path; // prepend the parent directory if not null
        }
        return path;
    }

        public static String getFileName (String filename)
        {
            File file = new File(filename);
            return removeFileExtension(file.getName());
        }

        public static void writeStrings(List strings, File file) throws FileHandlingException {
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, Charset.forName("windows-1252"))));
                for (int i = 0; i < strings.size(); i++) {
                    out.println(strings.get(i));
                }
                out.flush();
                out.close();
            } catch(IOException ioe) {
                throw new FileHandlingException(ioe);
            }
        }

        public static List readStrings(File file) throws FileHandlingException {
		try {
                	List strings = new ArrayList();
                	// The file is read as windows-1252
                	FileInputStream fileInputStream = new FileInputStream(file);
                	InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "windows-1252");
    	        	BufferedReader br = new BufferedReader(inputStreamReader);
                	String currentLine = null;
                	while ((currentLine = br.readLine()) != null) {
                    		strings.add(currentLine);
                	}
                	br.close();
            		return strings;
	            } catch(IOException ioe) {
	                throw new FileHandlingException(ioe);
		}
        }

/**
 * Detect whether the given model file is to be opened in cmpx mode.
 * 
 * @param file2open The name of the model file to examine.
 * @return True if the file extension is one of the cmpx mode extensions.
 */
public static boolean isCmpxMode(String file2open) {
  String extension = FileHandler.getFileExtension(file2open);
  // Test for compressed mode. The "stream" call implements "some" exists
  // sort of test! 
  boolean cmpxMode= CMPX_EXTS.stream().anyMatch(ext -> ext.equalsIgnoreCase(extension));
  return cmpxMode;
}

/** 
* Extracts the files from an archive file (which includes ALL files) which have the given extension.
* Deletes the extracted files on exit.
*
* @param archive The file to be unpacked.
* @param extension The filter, only files matching the extension to unpack.
* @return A list of the names of unpacked files, or null if the archive could not be read.
*/
public static List extractFilesWithExtension(String archive, String extension)
	throws FileHandlingException {
    return extractFilesWithExtension(archive, extension, true);
}

/** 
* Extracts the files from an archive file (which includes ALL files) which have the given extension.
* Each file is extracted into its own new temporary directory.
* @param archive The file to be unpacked.
* @param extension The filter, only files matching the extension to unpack.
* @param deleteOnExit Whether to delete the extracted files on exit.
* @return A list of the names of unpacked files, or null if the archive could not be read.
*/
public static List extractFilesWithExtension (String archive, String extension, boolean deleteOnExit)
		        throws FileHandlingException {
	try {
            List filenames = new ArrayList();
		int count;
		BufferedOutputStream dest = null;
		BufferedInputStream  is = null;
		ZipEntry zipEntry;
		ZipFile zipfile = new ZipFile(archive);
		Enumeration e = zipfile.entries();
		while(e.hasMoreElements()) {
           zipEntry = (ZipEntry) e.nextElement(); 
		   // Extract every entry. ('entry' now means 'file', not 'filter'.)
           String entry = zipEntry.getName();
           if (entry.toLowerCase().endsWith(extension.toLowerCase())) // this entry matches the filter
           {
             String tempDir = generateRandomTempPath(true);
             String filename = tempDir + entry;
             checkEntryInsideDir(tempDir, filename);
             if(deleteOnExit){new File(filename).deleteOnExit();}
             filenames.add(filename);
             is = new BufferedInputStream(zipfile.getInputStream(zipEntry));
           
             byte data[] = new byte[BUFFER];
             FileOutputStream fos = new FileOutputStream(filename);
             dest = new BufferedOutputStream(fos, BUFFER);
           
             while ((count = is.read(data, 0, BUFFER)) != -1)
                dest.write(data, 0, count);
             dest.flush();
             dest.close();
             is.close();
           }
		}
          zipfile.close();
		  
        return filenames;
	} catch(IOException ioe) {
            return null;
	}
}

/** Extracts the given file from an archive.
    @param	archive	The file to be unpacked.
    @param	entry	The name of the file to unpack.
    @return The name of the extracted file. */
private static String extractFile (String archive, String entry)
		        throws FileHandlingException {
    return extractFile(archive, entry, true);
}

/** 
* Extracts the given file from an archive.
* @param	archive	The file to be unpacked.
* @param	entry	The name of the file to unpack.
* @param deleteOnExit Whether the extracted file will have "delete-on-exit" or not.
* @return The name of the extracted file, or an empty string if the archive has no such entry. 
*/

private static String extractFile (String archive, String entry, boolean deleteOnExit)
		        throws FileHandlingException {
	try {
            String filename = "";
		int count;
		BufferedOutputStream dest = null;
		BufferedInputStream  is = null;
		ZipEntry zipEntry;
		ZipFile zipfile = new ZipFile(archive);
		Enumeration e = zipfile.entries();
                String tempDir = generateRandomTempPath(true);
		while(e.hasMoreElements()) {
                	zipEntry = (ZipEntry) e.nextElement(); 
		   		// Extract the corresponding entry.
                	if(entry.equals(zipEntry.getName())) {
	                    is = new BufferedInputStream(zipfile.getInputStream(zipEntry));
 		            count = 0;
		            byte data[] = new byte[BUFFER];
                            filename = tempDir + entry;
		            checkEntryInsideDir(tempDir, filename);
		            if(deleteOnExit){new File(filename).deleteOnExit();}
		            FileOutputStream fos = new FileOutputStream(filename);
		            dest = new BufferedOutputStream(fos, BUFFER);
		            while ((count = is.read(data, 0, BUFFER)) != -1)
		                dest.write(data, 0, count);
                    dest.flush();
                    dest.close();
                    is.close();
		            break;
		    }
		}
		zipfile.close();
		return filename;
	} catch(IOException ioe) {
		throw new FileHandlingException(ioe);
	}
}

/** Ensures that the file an archive entry is extracted to lies inside the extraction directory. */
private static void checkEntryInsideDir(String baseDir, String filename) throws IOException {
	Path base = new File(baseDir).getCanonicalFile().toPath();
	Path target = new File(filename).getCanonicalFile().toPath();
	if (!target.startsWith(base)) {
		throw new IOException("Archive entry is outside of the target directory: " + filename);
	}
}

/** Compresses the specified files into the specified file.
    @param	filenames	The list of names of files to be included in <tt>compFilename</tt>.
    @param	compFilename	The name of the file to contain the compressed files.
	@param deleteUncompressedVersions	Whether uncompressed versions should be deleted.
    */
public static void compress (List filenames, String compFilename, boolean deleteUncompressedVersions)
		              throws FileHandlingException {
	try {
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(compFilename);
		ZipOutputStream out = new ZipOutputStream(new 
                                               BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		for(int i = 0; i < filenames.size(); i++) {
                    String filename = (String) filenames.get(i);
                    String shortFilename = new File(filename).getName();
                    FileInputStream fi = new FileInputStream(filename);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(shortFilename);
                    out.putNextEntry(entry);
                    int count;

                    while((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);	
                    }
                    origin.close();
                    // Delete uncompressed version, unless instructed otherwise.
                    if(deleteUncompressedVersions) {
                        new File(filename).delete();
                    }
		}
		out.flush();
		out.close();
	} catch(IOException ioe) {
	 throw new FileHandlingException(ioe);
	}
}

/**
    Extracts the file list carried by the specified compressed file into the target path.
	Removes <tt>compFile</tt> on completion if requested.
	@param	compFile	The file to be uncompressed.
	@param	deleteCompressedVersion	Whether <tt>compFile</tt> is deleted afterwards.
	@param	targetPath	The directory to extract into.
	@return	The list of names of files extracted from <tt>compFile</tt>.
**/
public static List uncompress (File compFile, boolean deleteCompressedVersion, String targetPath)
			throws FileHandlingException {
	try {
		if (Environment.DEBUG) {
			Environment.out().println("Going to uncompress " + compFile.getPath() + "            " + compFile.getName());
		}
		List filenames = new ArrayList();
		int count;
		BufferedOutputStream dest = null;
		BufferedInputStream  is = null;
		ZipEntry entry;
		ZipFile zipfile = new ZipFile(compFile);
                Enumeration e = zipfile.entries();
		while(e.hasMoreElements()) {
                	entry = (ZipEntry) e.nextElement();
	                filenames.add(entry.getName());
	                is = new BufferedInputStream(zipfile.getInputStream(entry));
		        byte data[] = new byte[BUFFER];
		        try {
			String outName = targetPath + System.getProperty("file.separator") + entry.getName();
			checkEntryInsideDir(targetPath + System.getProperty("file.separator"), outName);
			FileOutputStream fos = new FileOutputStream(outName);
			dest = new BufferedOutputStream(fos, BUFFER);
			while ((count = is.read(data, 0, BUFFER)) != -1) {
		                dest.write(data, 0, count);
			}
		}catch (Exception fosError){
			Environment.out().println("Error unpacking file " + entry.getName());
		
		}
			if(dest!=null){
	           	dest.flush();
		        dest.close();
			}
	        	is.close();
		}
                zipfile.close();
		if(deleteCompressedVersion) {
                    compFile.delete();
		}
                return filenames;
	} catch(IOException ioe) {
            throw new FileHandlingException(ioe);
	}
}

/** Saves the specified contents to the specified file.
    * @param fileName The file name to save to.
    * @param content The file contents to store in <tt>fileName</tt>.
    * @param canOverwrite Whether <tt>fileName</tt> can be overwritten. */
    public static void write (String fileName, String content, boolean canOverwrite)
            throws FileHandlingException {
        try {
            File f = new File(fileName);
            if (f.exists() && !canOverwrite) { // no overwrite && target file exists
                    throw new FileHandlingException (
                                    "File " + fileName + " already exists. Not permitted to overwrite.");
            }
			
            Reader in = new StringReader(content);
            Writer out = new FileWriter(fileName);

            copy(in, out);
    
            in.close();
            out.close();
        } catch (IOException e) {
            throw new FileHandlingException(e);
    }
}
  public static void copyFile(File in, File out) throws Exception {
    FileInputStream fis  = new FileInputStream(in);
    FileOutputStream fos = new FileOutputStream(out);
    byte[] buf = new byte[1024];
    int i = 0;
    while ((i = fis.read(buf)) != -1) {
      fos.write(buf, 0, i);}
    fis.close();
    fos.close(); }

        private static void copy (Reader in, Writer out)
			        throws FileHandlingException {
		try {
	       int c;

    	   while ((c = in.read()) != -1) {
        		out.write(c);
		    }

	        in.close();
    	    out.close();
	} catch (IOException ioe) {
            throw new FileHandlingException(ioe);
        }
}

public static String createReportDirStructure(File resourcefile, String filename){
    File f;
    filename = removeFileExtension(filename);
    f = new File (filename+"_files");
    f.mkdir();

    File imageF = new File (f.getAbsolutePath()+System.getProperty("file.separator")+ REPORT_IMAGES_DIR_NAME);
    imageF.mkdir();
    File cssF = new File (f.getAbsolutePath()+File.separator+ REPORT_CSS_DIR_NAME);
    cssF.mkdir();
    
    return f.getAbsolutePath()+ File.separator;
    
}


/** Retrieve all files from a directory which have a given name. */
public static List getFilesWithGivenNameInDir (File directory, String filename)
		        throws FileHandlingException {
	List filesToReturn = new ArrayList();
	if (!directory.isDirectory()) {
		throw new FileHandlingException ("The specified file is not a directory."); 
	}
	
	File[] filenames = directory.listFiles();
	for (int i = 0; i < filenames.length; i++) {
		File aFile = filenames[i];
		if (aFile.isFile()) {
			String aFileName = aFile.getName();
			if (aFileName.equalsIgnoreCase(filename)) {
				filesToReturn.add(aFile);
			}
		}
	}
	return filesToReturn;
}

/** Valid extensions of files which can be opened, without the leading '.'. */
public static String[] getModelExtensionsToOpen() {
    String[] modelExtensions;
    modelExtensions = new String[6];
    modelExtensions[0] = CMP_FILE_EXTENSION;  //.cmp
    modelExtensions[1] = AST_FILE_EXTENSION;  //.ast
    modelExtensions[2] = NET_FILE_EXTENSION;  //.net
    modelExtensions[3] = CMPX_FILE_EXTENSION; //.cmpx
    modelExtensions[4] = ASTX_FILE_EXTENSION; //.astx
    modelExtensions[5] = XML_FILE_EXTENSION;  //.xml

	return modelExtensions;
}

/** The extensions which can be used for saving .cmp model files. */
public static String[] getCMPExtensionsToSave() {
    String[] modelExtensions;
    modelExtensions = new String[1];
    modelExtensions[0] = CMP_FILE_EXTENSION;  //.cmp
	return modelExtensions;
}

/** The extensions which can be used for saving .cmpx model files. */
public static String[] getCMPXExtensionsToSave() {
    String[] modelExtensions;
    modelExtensions = new String[1];
    modelExtensions[0] = CMPX_FILE_EXTENSION;  //.cmpx
	return modelExtensions;
}

/** The HTML file extensions. */
public static String[] getHTMLExtensions () {
        String[] htmlExtensions = new String[2];
        htmlExtensions[0] = HTML_FILE_EXTENSION;
        htmlExtensions[1] = HTM_FILE_EXTENSION;
return htmlExtensions;
}

/** The JPEG file extensions to open. */
public static String[] getJPEGExtensionsToOpen () {
        String[] jpegExtensions = new String[2];
        jpegExtensions[0] = JPG_FILE_EXTENSION;
        jpegExtensions[1] = JPEG_FILE_EXTENSION;

        return jpegExtensions;
}

/** The JPEG file extensions to save. */
public static String[] getJPEGExtensionsToSave () {
        String[] jpegExtensions = new String[1];
        jpegExtensions[0] = JPG_FILE_EXTENSION;

        return jpegExtensions;
}

/** The scenario extensions to save. */
public static String[] getScenarioExtensions () {
        String[] scenarioExtensions = new String[1];
        scenarioExtensions[0] = SCN_FILE_EXTENSION;

        return scenarioExtensions;
}

public static String[] getCSVExtensions () {
        String[] propertiesExtensions = new String[1];
        propertiesExtensions[0] = CSV_FILE_EXTENSION;

        return propertiesExtensions;
}


public static String[] getOfflineActivationExtensions () {
        String[] extensions = new String[2];
        extensions[0] = OAR_FILE_EXTENSION;
        extensions[1] = DAT_FILE_EXTENSION;
        return extensions;
}




/** Deletes all files in the supplied List of filenames. */
public static void deleteFiles(List filenames){
    for (int i=0; i<filenames.size(); i++){
        String filename = (String)filenames.get(i);
        File f = new File (filename);
        f.delete();
    }
}

public static boolean doesFileHaveValidExtension(String filename, String[] validExtensions){
    boolean toReturn = false;
    for (int i=0; i<validExtensions.length; i++){
        String currentExt = validExtensions[i];
         int extLength = currentExt.length()+1;
        if (filename.length() >= extLength && (filename.substring(filename.length()-extLength)).equalsIgnoreCase("."+currentExt)){
            toReturn = true;
            break;
        }
    }
    return toReturn;

}

/** Loads scenarios from the specified file.
@param	scenarioFile	The file from which to load the set of scenarios.
@return ScenarioList  An object representing all of the scenarios (which could be a single 
scenario). **/
public static ScenarioList loadScenariosFromFile (String scenarioFile) throws FileHandlingException {
	// Pass the specified file to the 'read' method. The returned object should be cast to
        // a 'ScenarioList' object.
        ScenarioList scenarios = (ScenarioList) read(scenarioFile);
        return scenarios;
}


/**
Saves scenarios to the specified file.

@param	scenarios	The scenarios to save
@param	scenarioFile	File to save to
**/
public static void saveScenariosToFile (final ScenarioList scenarios, String scenarioFile)
		      throws FileHandlingException {
            FileHandler.write(scenarioFile, scenarios);
}


/** Generates a unique unexisting file name on a path. Failure to match the maximum retries throws an error exception.
 *
 * This does NOT create a file with the name, just returns the name.
 * 
 * @param path The existing writable path to where the file must be created, empty for the current directory.
 * @param namePrefix Optional name to be used as prefix.
 * @param extension The extension to be used for the file name.
 * @param unique Whether names of already existing files are skipped.
 * @param deleteOnExit Schedule this file for deletion on JVM exit.
 * @return A unique unexisting file name.
 */
public static String generateRandomFileName(String path, String namePrefix, String extension, boolean unique, boolean deleteOnExit) throws FileHandlingException 
{
  try {
	path= path.trim();
	if (!path.isEmpty() && !path.endsWith(Environment.FILE_SEPARATOR)) { path += Environment.FILE_SEPARATOR; }
	String randomised_part= "";
	File file= null;
	for (int i=0; ; )
	{
	  if (i++ > 10000) { throw new FileHandlingException("Failed to generate a unique file name for prefix `"+ path + namePrefix +"` and extension `"+ extension +"`"); }
	  Instant now= Instant.now();
	  randomised_part= "_"+ (now.getEpochSecond() + "" + now.getNano()) .replaceAll("0+$", "") +"."+ extension;
	  file= new File(path + namePrefix + randomised_part);
	  Path pathnio= Paths.get(file.getCanonicalPath());
	  if (unique && file.exists()) { continue; }
	  boolean suitable= Files.isWritable(pathnio) || (!file.exists() && Files.isWritable(pathnio.getParent()));
	  if (suitable) {
		if (deleteOnExit) { file.deleteOnExit(); }
		return file.getName();
	  }
	}
  }
  catch (IOException e) { throw new FileHandlingException(e.getMessage(), e); }
}

/** Generates a unique unexisting temporary path inside uk.co.weltevik.minerva.util.Environment.TEMPORARY_DIRECTORY_AR
* and creates it.

* @param deleteOnExit Schedule this directory for deletion on JVM exit.
* @return A unique path, ending with the file separator.
*/
public static String generateRandomTempPath(boolean deleteOnExit) throws FileHandlingException 
{
  int att= 0;
	try {
	  String temp_path= "";
	  File tmpdir= new File(temp_path);
	  do {
		if (att++ > 10000) { throw new FileHandlingException("Failed to generate a temporary path in parent: "+ Environment.TEMPORARY_DIRECTORY_AR); }
		temp_path= Environment.TEMPORARY_DIRECTORY_AR + Environment.PID + "_" + Environment.RANDOM.nextInt(100000);
		tmpdir= new File(temp_path);
	  } while (!tmpdir.mkdir());

	  // mkdir() creates an unique dir so, if successful, nothing else
	  //  to be checked.
	  if (deleteOnExit) { tmpdir.deleteOnExit(); }
      return  tmpdir.getCanonicalPath() + Environment.FILE_SEPARATOR;

	} catch (IOException e) { throw new FileHandlingException(e.getMessage(), e); }
}

/** Copies a list of given files into an existing ZIP file.
* @param files A list of absolute path, existing, files.
* @param zip_path The absolute ZIP file path, must exist and be a file.
* @return true if success, false if failure.
*/
public static boolean copyFilesIntoZip(List<File> files, String zip_path) throws IOException, FileHandlingException
{
  // Must be an existing file.
  File zf= new File(zip_path);
  if (!zf.exists() || zf.isDirectory()) { return false; }

  // Creates a temp dir deleted on exit.
  String ztp= generateRandomTempPath(true);
  // Uncompress ZIP into temp dir.
  uncompress(zf, false, ztp);

  // Copy list of files into ZIP temp dir.
  for (File f: files) {
	if (!f.exists() || f.isDirectory()) { return false; }
	// Delete on JVM exit
	File fpf2= new File(ztp + File.separator + f.getName());
	fpf2.deleteOnExit();
    Files.copy(f.toPath(), fpf2.toPath(),
			   StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
               LinkOption.NOFOLLOW_LINKS);
  }

  // Compress through a list of absolute paths from the ZIP temp dir, ZIP deleting uncompressed files
  //  inside the temp dir automatically (third parameter).
  compress	(Arrays.asList(new File(ztp).listFiles())
			 .stream()
			 .map(f -> f.getAbsolutePath())
			 .collect(Collectors.toList()),
		   zip_path,
		   true);

  return true;
}

/** Check if a directory contains significant files, based on file extension.
* @param dir a valid, absolute or local, disk path; null or empty for the current directory.
* @param extensions the extensions considered significant. An empty extension ('') matches files without one.
* @return true if the path contains file(s) which extension matches a provided extension, false otherwise.
*/
public static boolean pathContainsFilesOfExtensions(String dir, String[] extensions) {
  if (dir == null || dir.trim().isEmpty()) { dir= "."; }
  HashSet<String> validExts= new HashSet<String>(Arrays.asList(extensions));
  HashSet<String> fileExts= new HashSet<String>(Arrays.asList(new File(dir).list())
										  .stream()
										  .map(t -> getFileExtension(t).toLowerCase()) // Basically gets the extension after the last '.'
										  .collect(Collectors.toSet()));
  return !Collections.disjoint(fileExts, validExts);
}

/** Create a new String from a file.
 * @param filePath Absolute file path to read from.
 * @param charset Character set to use.
 * @return A new String representing the file content, with the lines joined without separators.
 * @throws FileHandlingException if an I/O error occurs reading from the file
 */
public static String readFileAsString(String filePath, Charset charset) throws FileHandlingException
{
  String fileContent= "";
  try { fileContent= Files.readAllLines(Paths.get(filePath) , charset) .stream() .collect(Collectors.joining()); }
  catch (IOException ex) { throw new FileHandlingException(ex.getMessage(), ex); }
  return fileContent;
}

/** Create a new String from a file, using the default character set.
 * @param filePath Absolute file path to read from.
 * @return A new String representing the file content, with the lines joined without separators.
 * @throws FileHandlingException if an I/O error occurs reading from the file
 */
public static String readFileAsString(String filePath) throws FileHandlingException
{
  return readFileAsString(filePath, Charset.defaultCharset());
}

}
