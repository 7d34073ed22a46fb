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
import java.io.OutputStreamWriter;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNLoader;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;

/**
 * The FileHandler is responsible for the loading and saving of Weltevik models.
 */
public class FileHandler {

	// properties================================================================================

	private static final int BUFFER = 2048;

	public static final String NET_FILE_EXTENSION = "net";
	public static final String MOD_FILE_EXTENSION = "mod";
	public static final String COR_FILE_EXTENSION = "cor";
	public static final String CMP_FILE_EXTENSION = "cmp";
	public static final String CMPX_FILE_EXTENSION = "cmpx";
	public static final String JSON_FILE_EXTENSION = "json";
	public static final String AST_FILE_EXTENSION = "ast";
	public static final String ASTX_FILE_EXTENSION = "astx";
	public static final String DGM_FILE_EXTENSION = "dgm";
	public static final String DEF_FILE_EXTENSION = "def";
	public static final String GPR_FILE_EXTENSION = "gpr";
	public static final String PAS_FILE_EXTENSION = "pas";
	public static final String VST_FILE_EXTENSION = "vst";
	public static final String CSV_FILE_EXTENSION = "csv";
	public static final String HTML_FILE_EXTENSION = "html";
	public static final String HTM_FILE_EXTENSION = "htm";
	public static final String SCN_FILE_EXTENSION = "scn";
	public static final String JPG_FILE_EXTENSION = "jpg";
	public static final String JPEG_FILE_EXTENSION = "jpeg";
	public static final String PNG_FILE_EXTENSION = "png";
	public static final String XML_FILE_EXTENSION = "xml";
	public static final String OAR_FILE_EXTENSION = "oar";
	public static final String DAT_FILE_EXTENSION = "dat";

	public static final String REPORT_IMAGES_DIR_NAME = "images";
	public static final String REPORT_CSS_DIR_NAME = "css";

	public static final char LEGAL_FILENAME_CHARACTER = '_'; // character to replace any characters in filenames which would not be legal

	private static final String REPORT_SUFFIX = "_report";
	private static final String TAXONOMY_SUFFIX = "_taxonomy";

	private static final List<String> CMPX_EXTS = Arrays.asList(new String[]{ASTX_FILE_EXTENSION, CMPX_FILE_EXTENSION, JSON_FILE_EXTENSION, XML_FILE_EXTENSION});

	private static Map archiveMap = new HashMap();

	private static String currentDir = System.getProperty("user.dir");

	public static String getCurrentDir() {
		return currentDir;
	}

	public static void setCurrentDir(String currentDir) {
		FileHandler.currentDir = currentDir;
	}

	/**
	 * Loads an ValsaFen model from a .net or .cmp/.cmpx file and returns it.  Expects the file
	 * to be either a .net file, or a .cmp/.cmpx file compressed using zip.
	 *
	 * @param archive file name of the compressed Weltevik model file/.net file
	 * @return an uncompressed Weltevik model, or null if the file could not be read as an archive
	 * @throws FileHandlingException if there was a problem reading the model from the file
	 */
	public static Model loadModelFromFile(String archive)
	throws FileHandlingException {
		if (archive.matches("^\".*\"$")) {
			archive = archive.substring(1, archive.length() - 1);
		}
		Function.resetParserCache();
		try {
			String modelVersion = "";
			Model model2return = null;
			String ext = FileHandler.getFileExtension(archive);
			if (ext.equalsIgnoreCase(FileHandler.NET_FILE_EXTENSION)) {
				return Model.createModelFromNetFile(archive);
			}
			List filenames = FileHandler.extractFilesWithExtension(archive, MOD_FILE_EXTENSION);
			if (filenames == null) {
				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(),
						"The file no longer exists in that location",
						"File does not exist in location",
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if (filenames.size() != 1) {
				throw new FileHandlingException("Exactly 1 model file is expected, not " + filenames.size());
			} else {
				String modelFilename = (String) filenames.get(0);
				model2return = loadModel(archive, modelFilename);
			}
			deleteFiles(filenames);
			return model2return;
		} catch (ModelException e) {
			throw new FileHandlingException(e);
		}
	}

	/**
	 * Loads an ValsaFen model from a .net or .cmp/.cmpx file and returns it.  Expects the file
	 * to be either a .net file, or a .cmp/.cmpx file compressed using zip.
	 * The supress argument is stored in Model.suppressMessages after a .cmp/.cmpx model is loaded.
	 *
	 * @param archive file name of the compressed Weltevik model file/.net file
	 * @return an uncompressed Weltevik model
	 * @throws FileHandlingException if the file does not exist, or there was a problem reading the file (for any reason)
	 */
	public static Model loadModelFromFile(String archive, String supress)
	throws FileHandlingException {
		if (archive.matches("^\".*\"$")) {
			archive = archive.substring(1, archive.length() - 1);
		}
		Function.resetParserCache();
		try {
			String modelVersion = "";
			Model model2return = null;
			String ext = FileHandler.getFileExtension(archive);
			if (ext.equalsIgnoreCase(FileHandler.NET_FILE_EXTENSION)) {
				return Model.createModelFromNetFile(archive);
			}
			List filenames = FileHandler.extractFilesWithExtension(archive, MOD_FILE_EXTENSION);
			if (filenames == null) {
				throw new FileHandlingException("The file could not be read: " + archive);
			}
			if (filenames.size() != 1) {
				throw new FileHandlingException("Exactly 1 model file is expected, not " + filenames.size());
			} else {
				String modelFilename = (String) filenames.get(0);
				model2return = loadModel(archive, modelFilename);
			}
			Model.suppressMessages = supress;
			deleteFiles(filenames);
			return model2return;
		} catch (ModelException e) {
			throw new FileHandlingException(e);
		}
	}

	private static Model loadModel(String archive, String modelFilename)
	throws FileHandlingException {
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
					if (children[i].endsWith("cor") || children[i].endsWith("mod")) {
						// delete any temporary files we might leave around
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

	private static Model loadXMLModel(String archive) {
		try {
			List<String> filenames = FileHandler.extractFilesWithExtension(archive, "xml");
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
			Logger.printThrowableIfDebug(ex);
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex);
		}
		return null;
	}

	private static void loadCoreBNs(List ebns, String archive)
	throws FileHandlingException {
		try {
			for (int i = 0; i < ebns.size(); i++) {
				ExtendedBN ebn = (ExtendedBN) ebns.get(i);
				String coreFilename = FileHandler.extractFile(archive, ebn.getConnCoreFileName());
				CoreBN connBN = new CoreBNLoader().loadCoreBN(coreFilename, new ArrayList());
				ebn.setConnBN(connBN);
				new File(coreFilename).delete();
			}
		} catch (CoreBNException e) {
			throw new FileHandlingException(e);
		}
	}

	private static void loadCoreBNs(Map filenamesToCores, List ebns, String archive)
	throws FileHandlingException {
		try {
			for (int i = 0; i < ebns.size(); i++) {
				ExtendedBN ebn = (ExtendedBN) ebns.get(i);
				String coreFilename = FileHandler.extractFile(archive, ebn.getConnCoreFileName());
				CoreBN connBN = new CoreBNLoader().loadCoreBN(coreFilename, new ArrayList());
				filenamesToCores.put(coreFilename, connBN);
				new File(coreFilename).delete();
			}
		} catch (CoreBNException e) {
			throw new FileHandlingException(e);
		}
	}

	/**
	 * Saves an ValsaFen model to the specified compressed Weltevik model .cmp/.cmpx file.
	 * The method also requires supplying the 'String' representation of the diagrams in
	 * the .cmp/.cmpx file (strings[0]), and the images (strings[1]).
	 *
	 * @param model
	 * @param filename
	 * @param diagStringsAndImages
	 * @throws FileHandlingException
	 */
	public static void saveModelToFile(Model model, String filename, List diagStringsAndImages, List defaults, List guiProperties, List viewSettings, List paneSettings)
	throws FileHandlingException {

		if (filename.matches("^\".*\"$")) {
			filename = filename.substring(1, filename.length() - 1);
		}
		String filenameRoot = FileHandler.removeFileExtension(filename);

		List files = createModelAndCoreFiles(model, filename);
		files.addAll(createDiagFiles(filenameRoot, (List) diagStringsAndImages.get(0)));
		files.add(createDefaultsFile(filenameRoot, defaults));
		files.add(createGUIPropertiesFile(filenameRoot, guiProperties));
		files.add(createViewSettingsFile(filenameRoot, viewSettings));
		files.add(createPaneSettingsFile(filenameRoot, paneSettings));

		files.addAll((List) diagStringsAndImages.get(1));

		FileHandler.compress(files, filename, true);
		FileHandler.deleteFiles(files);
	}


	/**
	 * Saves an ValsaFen model to the specified compressed Weltevik model file.
	 *
	 * @param model    ValsaFen model to be saved
	 * @param filename filename of the compressed Weltevik model file
	 * @throws FileHandlingException if there was a problem (for any reason) writing to the file
	 */
	public static void saveModelToFile(Model model, String filename)
	throws FileHandlingException {

		if (filename.matches("^\".*\"$")) {
			filename = filename.substring(1, filename.length() - 1);
		}

		List files = createModelAndCoreFiles(model, filename);
		FileHandler.compress(files, filename, true);
		FileHandler.deleteFiles(files);
	}

	private static List createModelAndCoreFiles(Model model, String filename)
	throws FileHandlingException {

		String fileNameRoot = FileHandler.removeFileExtension(filename);

		String modelFilename = FileHandler.appendFileExtension(fileNameRoot, MOD_FILE_EXTENSION);

		String xmlModelFilename = fileNameRoot + "_model";
		xmlModelFilename = FileHandler.appendFileExtension(xmlModelFilename, XML_FILE_EXTENSION);

		if (FileHandler.getFileExtension(filename).equals(CMP_FILE_EXTENSION) || FileHandler.getFileExtension(filename).equals(CMPX_FILE_EXTENSION)) {
		}


		String coreFilename = FileHandler.appendFileExtension(fileNameRoot, COR_FILE_EXTENSION);
		coreFilename = FileHandler.replaceIinvalidFilenameChars(coreFilename);
		List filenames = writeCoreBns(model, coreFilename);

		write(modelFilename, model);
		writeXML(xmlModelFilename, model);
		filenames.add(modelFilename);
		filenames.add(xmlModelFilename);
		return filenames;

	}

	/**
	 * Saves the view settings (objects in view and their positions).
	 *
	 * @param filename
	 * @param viewSettings
	 * @return
	 * @throws FileHandlingException
	 */
	private static String createViewSettingsFile(String filename, List viewSettings)
	throws FileHandlingException {

		filename = FileHandler.appendFileExtension(filename, VST_FILE_EXTENSION);
		writeStrings(viewSettings, new File(filename));
		return filename;
	}

	private static String createGUIPropertiesFile(String filename, List guiProperties)
	throws FileHandlingException {

		filename = FileHandler.appendFileExtension(filename, GPR_FILE_EXTENSION);
		writeStrings(guiProperties, new File(filename));
		return filename;
	}

	private static String createPaneSettingsFile(String filename, List paneSettings)
	throws FileHandlingException {

		filename = FileHandler.appendFileExtension(filename, PAS_FILE_EXTENSION);
		writeStrings(paneSettings, new File(filename));
		return filename;
	}

	private static String createDefaultsFile(String filename, List defaults)
	throws FileHandlingException {

		filename = FileHandler.appendFileExtension(filename, DEF_FILE_EXTENSION);
		writeStrings(defaults, new File(filename));
		return filename;
	}


	private static List createDiagFiles(String filename, List diags)
	throws FileHandlingException {

		filename = FileHandler.appendFileExtension(filename, DGM_FILE_EXTENSION);
		List files = new ArrayList();
		String currentFilename = "";
		for (int i = 0; i < diags.size(); i++) {
			String diag = (String) diags.get(i);
			currentFilename = filename;
			String ext = FileHandler.getFileExtension(currentFilename);
			currentFilename = removeFileExtension(currentFilename);
			currentFilename = currentFilename + "_" + i + "." + ext;
			write(currentFilename, diag, true); //force overwrite
			files.add(currentFilename);
		}
		return files;
	}


	private static List writeCoreBns(Model model, String basicCoreFilename)
	throws FileHandlingException {
		try {
			List coreFilenames = new ArrayList();
			// save the associated coreBNs and write out the saved filenames
			List extendedBns = model.getExtendedBNList().getExtendedBNs();
			for (int j = 0; j < extendedBns.size(); j++) {
				String currentCoreFilename = basicCoreFilename;
				String ext = FileHandler.getFileExtension(currentCoreFilename);
				currentCoreFilename = removeFileExtension(currentCoreFilename);
				currentCoreFilename = currentCoreFilename + "_" + j + "." + ext;
				coreFilenames.add(currentCoreFilename);
				// report a missing connBN before saving it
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
	 * Writes the Writable to the given filename.
	 */
	public static void write(String filename, Writable w) throws FileHandlingException {
		try {
			List strings = w.write();
			FileHandler.writeStrings(strings, new File(filename));
		} catch (Exception e) {
			throw new FileHandlingException(e);
		}
	}

	public static void writeXML(String fileName, Writable w) throws FileHandlingException {
		if (!XMLUtilities.writeDocumentToFile(XMLUtilities.writeXML(w), fileName))
			throw new FileHandlingException("The file could not be written: " + fileName);
	}

	/**
	 * Reads the Writable from the given filename.
	 */
	public static Writable read(String filename) throws FileHandlingException {
		try {
			List strings = readStrings(new File(filename));
			String firstLine = (String) strings.get(0);
			String className = firstLine.substring(0, firstLine.indexOf("~"));
			Writable w = (Writable) Class.forName(className).newInstance();
			w.read(strings, 0);
			return w;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new FileHandlingException(e);
		}
	}


	/**
	 * Reads a Model from the given XML file.
	 */
	public static Model readXMLModel(String filename) throws FileHandlingException {
		try {
			Document doc = XMLUtilities.readXMLFromFile(filename);
			Model model = new Model();
			model.readXML(XMLUtilities.getRootElement(doc));
			return model;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new FileHandlingException(e);
		}
	}


	/**
	 * Returns the extension of the given file.
	 *
	 * @param filePath String containing the path of which to retrive the extension
	 * @return the extension of the given file.
	 */
	public static String getFileExtension(String filePath) {
		String filename = new File(filePath).getName();
		if (!filename.contains(".")) {
			return "";
		}
		return filename.replaceFirst(".*\\.([^.]+)$", "$1");
	}

	/**
	 * Appends the specified extension to the filename if the extension
	 * does not already exist in the filename.
	 *
	 * @param filename  String containing a filename
	 * @param extension String containing the extension to append to the filename
	 * @return filename with the specified extension appended if not already present
	 */
	public static String appendFileExtension(String filename, String extension) {
		String currentExtension = FileHandler.getFileExtension(filename);
		if (currentExtension.equalsIgnoreCase(extension)) {
			return filename;
		} else {
			return filename + (filename.endsWith(".") ? "" : ".") + extension;
		}
	}

	/**
	 * Returns the filename with characters unsuitable for the filesystem replaced.
	 *
	 * @param filename
	 * @return
	 */
	public static String replaceIinvalidFilenameChars(String filename) {
		return filename.replace("~".charAt(0), LEGAL_FILENAME_CHARACTER);
	}

	/**
	 * Returns a String which is the same as the supplied String, except excluding the last .xxx extension (e.g. it will remove the .net from 'this.is.a.test.net')
	 *
	 * @param filePath
	 * @return a String which is the same as the supplied String, except excluding the last .xxx extension (e.g. it will remove the .net from 'this.is.a.test.net')
	 */
	public static String removeFileExtension(String filePath) {
		String directory = new File(filePath).getParent();
		String filename = new File(filePath).getName();
		String path = filename.replaceFirst("(.*)\\.[^.]+$", "$1");
		if (directory != null) {
			path = directory + (directory.isEmpty() ? "" : Environment.FILE_SEPARATOR) + path;
		}
		return path;
	}

	/**
	 * Returns the filename of the specified filepath without
	 * its extension and path.
	 *
	 * @param filename filename from which to extract the shortened filename
	 * @return the shortened filename of the specified filename
	 */
	public static String getFileName(String filename) {
		File file = new File(filename);
		return FileHandler.removeFileExtension(file.getName());
	}

	/**
	 * Writes the List of Strings to the specified File.
	 *
	 * @param strings List of Strings to be written
	 * @param file    file to where the Strings should be written
	 * @throws FileHandlingException if there was a problem (for any reason) writing to the file
	 */
	public static void writeStrings(List strings, File file)
	throws FileHandlingException {
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1252")));
			for (int i = 0; i < strings.size(); i++) {
				out.println(strings.get(i));
			}
			out.flush();
			out.close();
		} catch (IOException ioe) {
			throw new FileHandlingException(ioe);
		}

	}

	/**
	 * Reads a List of Strings from the specified File.
	 *
	 * @param file file from where to read the List of Strings
	 * @return a List of Strings read from the specified file
	 * @throws FileHandlingException if there was a problem (for any reason) reading from the file
	 */
	public static List readStrings(File file)
	throws FileHandlingException {
		List strings = new ArrayList();
		try {
			try (FileInputStream fileInputStream = new FileInputStream(file);
				 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "windows-1252");
				 BufferedReader br = new BufferedReader(inputStreamReader)) {

				String currentLine = null;

				while ((currentLine = br.readLine()) != null) {
					strings.add(currentLine);
				}
				return strings;
			}
		} catch (IOException ioe) {
			throw new FileHandlingException(ioe);
		}
	}

	/**
	 * Returns a List of Strings representing the absolute filenames of files within a compressed Weltevik model .cmp/.cmpx file which have the specified extension.
	 * The uncompressed file will be kept in the position that it was initially seen (so that file-specific information may be obtained on that file
	 * before loading it into the JVM).
	 *
	 * @param archive   filename of the compressed Weltevik model .cmp/.cmpx file
	 * @param extension String containing the three-letter extension minus the period separator (e.g. ".gif" is just "gif")
	 * @return a List of Strings representing the absolute filenames of files within a compressed Weltevik model file which have the specified extension,
	 *         or null if the archive could not be read
	 * @see extractFile(String, String)
	 * @throws FileHandlingException if a temporary path could not be generated
	 */
	public static List extractFilesWithExtension(String archive, String extension)
	throws FileHandlingException {
		return extractFilesWithExtension(archive, extension, true);
	}

	/**
	 * Returns a List of Strings representing the absolute filenames of files within a compressed Weltevik model file which have the specified extension.
	 * The uncompressed file will be kept in the position that it was initially seen (so that file-specific information may be obtained on that file
	 * before loading it into the JVM).
	 *
	 * @param archive     filename of the compressed Weltevik model file
	 * @param extension   String containing the three-letter extension minus the period separator (e.g. ".gif" is just "gif")
	 * @param deleteOnExit whether to force deletion of the extracted file on exit
	 * @return a List of Strings representing the absolute filenames of files within a compressed Weltevik model file which have the specified extension,
	 *         or null if the archive could not be read
	 * @see extractFile(String, String)
	 * @throws FileHandlingException if a temporary path could not be generated
	 */
	public static List extractFilesWithExtension(String archive, String extension, boolean deleteOnExit)
	throws FileHandlingException {
		List filenames = new ArrayList();
		try {

			BufferedOutputStream dest = null;
			BufferedInputStream is = null;
			// use try-with-resource to make sure zipfile is always closed
			try (ZipFile zipfile = new ZipFile(archive)) {
				Enumeration e = zipfile.entries();
				while (e.hasMoreElements()) {
					ZipEntry zipEntry = (ZipEntry) e.nextElement();
					String entry = zipEntry.getName();
					if (entry.toLowerCase().endsWith(extension.toLowerCase())) {
						try {
							String filename = resolveEntryPath(generateRandomTempPath(true), entry);
							if (deleteOnExit) {
								new File(filename).deleteOnExit();
							}
							filenames.add(filename);
							is = new BufferedInputStream(zipfile.getInputStream(zipEntry));
							int count;
							byte[] data = new byte[BUFFER];
							// write the files to the disk
							FileOutputStream fos = new FileOutputStream(filename);
							dest = new BufferedOutputStream(fos, BUFFER);
							while ((count = is.read(data, 0, BUFFER))
									!= -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
						} finally {
							if (dest != null) {
								dest.close();
							}
							if (is != null) {
								is.close();
							}
						}
					}
				}
			}
		} catch (IOException ioe) {
			return null;
		}

		return filenames;
	}

	/**
	 * Returns a String representing the absolute filename of the specified entry within a compressed Weltevik model file.
	 * The uncompressed file will be kept in the position that it was initially seen (so that file-specific information may be obtained on that file
	 * before loading it into the JVM).
	 *
	 * @param archive filename of the compressed Weltevik model file
	 * @param entry   name of the entry within the archive to be read
	 * @return a String representing the absolute filename of the specified entry within the compressed Weltevik model file
	 * @see extractFilesWithExtension(String, String)
	 * @see extractFile(String, String, boolean)
	 * @throws FileHandlingException
	 */
	private static String extractFile(String archive, String entry)
	throws FileHandlingException {
		return extractFile(archive, entry, true);
	}

	/**
	 * Returns a String representing the absolute filename of the specified entry within a compressed Weltevik model file.
	 * The uncompressed file will be kept in the position that it was initially seen (so that file-specific information may be obtained on that file
	 * before loading it into the JVM).
	 *
	 * @param archive     filename of the compressed Weltevik model file
	 * @param entry       name of the entry within the archive to be read
	 * @param deleteOnExit whether to force deletion of the extracted file on exit
	 * @return a String representing the absolute filename of the specified entry within the compressed Weltevik model file
	 * @see extractFilesWithExtension(String, String)
	 * @see extractFile(String, String, boolean)
	 * @throws FileHandlingException
	 */
	private static String extractFile(String archive, String entry, boolean deleteOnExit)
	throws FileHandlingException {

		try {

			String filename = "";
			ZipEntry zipEntry;
			BufferedOutputStream dest = null;
			BufferedInputStream is = null;
			try (ZipFile zipfile = new ZipFile(archive)) {
				Enumeration e = zipfile.entries();

				String tempDir = generateRandomTempPath(true);
				List<ZipEntry> recoveryCandidates = new ArrayList<ZipEntry>();

				zipEntry = null;

				while (e.hasMoreElements())   //cycle through files
				{
					ZipEntry zEntry = (ZipEntry) e.nextElement();
					if (entry.equals(zEntry.getName())) {
						zipEntry = zEntry;
						break;
					} else if (entry.contains(FileHandler.LEGAL_FILENAME_CHARACTER + "") && zEntry.getName().contains(FileHandler.LEGAL_FILENAME_CHARACTER + "")) {
						String[] split1 = entry.split(FileHandler.LEGAL_FILENAME_CHARACTER + "");
						String[] split2 = zEntry.getName().split(FileHandler.LEGAL_FILENAME_CHARACTER + "");
						if (split1.length == split2.length && split1[split1.length - 1].equals(split2[split2.length - 1])) {
							recoveryCandidates.add(zEntry);
						}
					} else {
						if (Objects.equals(getFileExtension(entry), getFileExtension(zEntry.getName()))) {
							recoveryCandidates.add(zEntry);
						}
					}

				}

				if (zipEntry == null) {

					if (!recoveryCandidates.isEmpty()) {
						Logger.logIfDebug("File names possibly corrupted, trying to recover");
						recoveryCandidates.sort((a, b) -> {
							if (a.getName().contains(FileHandler.LEGAL_FILENAME_CHARACTER + "") && !b.getName().contains(FileHandler.LEGAL_FILENAME_CHARACTER + "")) {
								return -1;
							} else if (!a.getName().contains(FileHandler.LEGAL_FILENAME_CHARACTER + "") && b.getName().contains(FileHandler.LEGAL_FILENAME_CHARACTER + "")) {
								return 1;
							} else {
								return a.getName().compareTo(b.getName());
							}
						});
						zipEntry = recoveryCandidates.get(0);
					}

				}

				if (zipEntry != null) {
					try {
						is = new BufferedInputStream(zipfile.getInputStream(zipEntry));
						int count = 0;
						byte[] data = new byte[BUFFER];
						// write the files to the disk
						filename = resolveEntryPath(tempDir, entry);
						if (deleteOnExit) {
							new File(filename).deleteOnExit();
						}
						FileOutputStream fos = new FileOutputStream(filename);

						dest = new BufferedOutputStream(fos, BUFFER);
						while ((count = is.read(data, 0, BUFFER))
								!= -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						if (dest != null) {
							dest.close();
						}
						if (is != null) {
							is.close();
						}
					}
				}

				if (zipEntry == null) {
					throw new FileHandlingException("File is corrupted");
				}

				return filename;
			}
		} catch (IOException ioe) {
			throw new FileHandlingException(ioe);
		}

	}

	/**
	 * Compresses all of the specified files into one file of the specified filename, and deletes those uncompressed files if indicated to do so.
	 *
	 * @param filenames                  a List of Strings containing the filenames to be compressed into the one file
	 * @param compFilename               filename of the compressed file
	 * @param deleteUncompressedVersions flag indicating whether the uncompressed versions of the files included in the compressed file should be deleted (true) or not (false)
	 * @throws FileHandlingException
	 */
	public static void compress(List filenames, String compFilename, boolean deleteUncompressedVersions)
	throws FileHandlingException {

		try {
			try (FileOutputStream dest = new FileOutputStream(compFilename);
				 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
				BufferedInputStream origin = null;
				int count;
				byte[] data = new byte[BUFFER];
				for (int i = 0; i < filenames.size(); i++) {
					try {
						String filename = (String) filenames.get(i);
						String shortFilename = new File(filename).getName();
						FileInputStream fi = new FileInputStream(filename);
						origin = new BufferedInputStream(fi, BUFFER);
						ZipEntry entry = new ZipEntry(shortFilename);
						out.putNextEntry(entry);
						while ((count = origin.read(data, 0, BUFFER))
								!= -1) {
							out.write(data, 0, count);
						}
						if (deleteUncompressedVersions) {
							new File(filename).delete();
						}
					} finally {
						if (origin != null) {
							origin.close();
						}
					}
				}
				out.flush();
			}

		} catch (IOException ioe) {
			throw new FileHandlingException(ioe);
		}
	}

	/**
	 * Uncompresses the File into the specified target directory, deletes it if so indicated to do,
	 * and returns a List of Strings representing the filenames of the files found within the compressed file.
	 *
	 * @param compFile                   File object linking to a compressed file
	 * @param deleteCompressedVersion    flag indicating whether the compressed File should be deleted (true) or not (false)
	 * @param targetPath                 target directory to where the compressed files should be uncompressed
	 * @return a List of Strings representing the filenames of the files found within the compressed file
	 * @see compress(List, String, boolean)
	 * @throws FileHandlingException if the compressed File does not exist, or there was a problem (for any reason) uncompressing the contents of the File
	 */
	public static List uncompress(File compFile, boolean deleteCompressedVersion, String targetPath)
	throws FileHandlingException {

		ZipEntry entry;
		try {
			if (Logger.isDebugMode()) {
				Logger.out().println("Going to uncompress " + compFile.getPath() + "            " + compFile.getName());
			}

			ZipFile zipfile = null;
			List filenames = new ArrayList();
			try (ZipFile zip = new ZipFile(compFile)) {
				zipfile = zip;

				Enumeration e = zipfile.entries();
				while (e.hasMoreElements()) {
					entry = (ZipEntry) e.nextElement();
					try (BufferedInputStream is = new BufferedInputStream(zipfile.getInputStream(entry));
						 FileOutputStream fos = new FileOutputStream(resolveEntryPath(targetPath + System.getProperty("file.separator"), entry.getName()));
						 BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {
						filenames.add(entry.getName());
						int count;
						byte[] data = new byte[BUFFER];

						while ((count = is.read(data, 0, BUFFER))
								!= -1) {
							dest.write(data, 0, count);
						}

						dest.flush();
					} catch (Exception fosError) {
						Logger.out().println("Error unpacking file " + entry.getName());
					}
				}
			}

			if (deleteCompressedVersion) {
				compFile.delete();
			}

			return filenames;
		} catch (Exception ex) {
			throw new FileHandlingException(ex);
		}
	}

	/**
	 * Returns the path of an archive entry below the given directory, or fails if the entry
	 * name would place it outside that directory.
	 */
	private static String resolveEntryPath(String baseDir, String entryName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + entryName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Archive entry is outside of the target directory: " + entryName);
		}
		return baseDir + entryName;
	}

	/**
	 * Writes a string out to a file.  This method is used instead of a simple FileWriter since it can
	 * force an overwrite of the file if the overwrite flag is set to true.
	 *
	 * @param fileName  the name of the file to write
	 * @param content   the file content as a string
	 * @param overwrite flag set to true if the file is to be overwritten
	 * @throws FileHandlingException if the file already exists by that name, and overwrite has been disabled
	 */
	public static void write(String fileName, String content, boolean overwrite)
	throws FileHandlingException {

		try {
			File f = new File(fileName);
			if (f.exists() && !overwrite) {
				throw new FileHandlingException("File " + fileName + " already exists. Not permitted to overwrite.");
			} else {
				try (Reader in = new StringReader(content);
					 Writer out = new FileWriter(fileName)) {
					copy(in, out);
				}
			}
			return;
		} catch (IOException e) {
			throw new FileHandlingException(e);
		}
	}

	public static void copyFile(File in, File out) throws Exception {
		try (FileInputStream fis = new FileInputStream(in);
			 FileOutputStream fos = new FileOutputStream(out)) {
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private static void copy(Reader in, Writer out) throws FileHandlingException {

		try {
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
		} catch (IOException ioe) {
			throw new FileHandlingException(ioe);
		}
	}

	/**
	 * Creates the report (_files) directory where all the report information will be stored, as well as the
	 * Directory for images and Directory for Cascade Style Sheets (CSS).
	 *
	 * @param resourcefile unused
	 * @param filename     the file name used to append the _files name space to it.
	 * @return the absolute path of the created directory, ending with a file separator
	 */
	public static String createReportDirStructure(File resourcefile, String filename) {

		filename = FileHandler.removeFileExtension(filename);
		File f = new File(filename + "_files");
		f.mkdir();
		File imageF = new File(f.getAbsolutePath() + System.getProperty("file.separator") + REPORT_IMAGES_DIR_NAME);
		imageF.mkdir();

		File cssF = new File(f.getAbsolutePath() + File.separator + REPORT_CSS_DIR_NAME);
		cssF.mkdir();

		return f.getAbsolutePath() + File.separator;
	}

	public static List getFilesWithGivenNameInDir(File directory, String filename)
	throws FileHandlingException {

		List files2return = new ArrayList();
		if (!directory.isDirectory()) {
			throw new FileHandlingException("The specified file is not a directory.");
		}
		File[] filenames = directory.listFiles();
		for (int i = 0; i < filenames.length; i++) {
			File aFile = filenames[i];
			if (aFile.isFile()) {
				String aFileName = aFile.getName();
				if (aFileName.equalsIgnoreCase(filename)) {
					files2return.add(aFile);
				}
			}

		}

		return files2return;
	}

	/**
	 * Acceptable extensions for ValsaFen Models.
	 */
	public static String[] getModelExtensionsToOpen() {
		String[] modelExtensions = new String[]{CMP_FILE_EXTENSION, AST_FILE_EXTENSION, NET_FILE_EXTENSION, CMPX_FILE_EXTENSION, ASTX_FILE_EXTENSION, XML_FILE_EXTENSION};
		return modelExtensions;
	}

	public static String[] getCMPExtensionsToSave() {
		String[] modelExtensions = new String[1];
		modelExtensions[0] = CMP_FILE_EXTENSION;
		return modelExtensions;
	}

	public static String[] getCMPXExtensionsToSave() {
		String[] modelExtensions = new String[1];
		modelExtensions[0] = CMPX_FILE_EXTENSION;
		return modelExtensions;
	}

	/**
	 * Acceptable extensions for HTML files.
	 */
	public static String[] getHTMLExtensions() {
		String[] htmlExtensions = new String[2];
		htmlExtensions[0] = HTML_FILE_EXTENSION;
		htmlExtensions[1] = HTM_FILE_EXTENSION;
		return htmlExtensions;
	}

	/**
	 * Acceptable extensions for JPEG files.
	 */
	public static String[] getJPEGExtensionsToOpen() {
		String[] jpegExtensions = new String[2];
		jpegExtensions[0] = JPG_FILE_EXTENSION;
		jpegExtensions[1] = JPEG_FILE_EXTENSION;
		return jpegExtensions;
	}

	public static String[] getJPEGExtensionsToSave() {
		String[] jpegExtensions = new String[1];
		jpegExtensions[0] = JPG_FILE_EXTENSION;
		return jpegExtensions;
	}

	/**
	 * Acceptable extensions for scenario files.
	 */
	public static String[] getScenarioExtensions() {
		String[] scenarioExtensions = new String[1];
		scenarioExtensions[0] = SCN_FILE_EXTENSION;
		return scenarioExtensions;
	}

	public static String[] getCSVExtensions() {
		String[] propertiesExtensions = new String[1];
		propertiesExtensions[0] = CSV_FILE_EXTENSION;
		return propertiesExtensions;
	}

	public static String[] getOfflineActivationExtensions() {
		return new String[]{OAR_FILE_EXTENSION, DAT_FILE_EXTENSION};
	}


	/**
	 * Deletes all the specified files in the given filename list.
	 *
	 * @param filenames List of the filenames of the files to be deleted
	 */
	public static void deleteFiles(List filenames) {
		for (int i = 0; i < filenames.size(); i++) {
			String filename = (String) filenames.get(i);
			new File(filename).delete();
		}
	}


	public static boolean doesFileHaveValidExtension(String filename, String[] validExtensions) {
		for (int i = 0; i < validExtensions.length; i++) {
			String currentExt = validExtensions[i];
			int extLength = currentExt.length() + 1;
			if (filename.length() >= extLength && filename.substring(filename.length() - extLength).equalsIgnoreCase("." + currentExt)) {
				return true;
			}
		}
		return false;

	}


	public static ScenarioList loadScenariosFromFile(String scenarioFile)
	throws FileHandlingException {
		return (ScenarioList) FileHandler.read(scenarioFile);
	}

	public static void saveScenariosToFile(ScenarioList scenarios, String scenarioFile)
	throws FileHandlingException {
		FileHandler.write(scenarioFile, scenarios);
	}

	/**
	 * Generates a random filename.
	 *
	 * @param path path where the random filename should be generated
	 * @param namePrefix prefix of the random name
	 * @param extension file extension
	 * @param unique     whether the file should be unique or not
	 * @param deleteOnExit whether to force deletion of the file on exit
	 * @return a random filename
	 * @throws FileHandlingException
	 */
	public static String generateRandomFileName(String path, String namePrefix, String extension, boolean unique, boolean deleteOnExit)
	throws FileHandlingException {

		try {
			path = path.trim();
			if (!path.isEmpty() && !path.endsWith(Environment.FILE_SEPARATOR)) {
				path = path + Environment.FILE_SEPARATOR;
			}

			String randomised_part = "";
			File file = null;

			int i = 0;
			while (true) {
				if (i++ > 10000) {
					throw new FileHandlingException("Failed to generate a unique file name for prefix `" + path + namePrefix + "` and extension `" + extension + "`");
				}
				Instant now = Instant.now();
				randomised_part = "_" + ("" + now.getEpochSecond() + now.getNano()).replaceAll("0+$", "") + "." + extension;
				file = new File(path + namePrefix + randomised_part);
				Path pathnio = Paths.get(file.getCanonicalPath());
				if (unique && file.exists()) {
					continue;
				}
				boolean suitable = Files.isWritable(pathnio) || (!file.exists() && Files.isWritable(pathnio.getParent()));
				if (suitable) {
					if (deleteOnExit) {
						file.deleteOnExit();
					}
					break;
				}
			}

			return file.getName();
		} catch (IOException e) {
			throw new FileHandlingException(e.getMessage(), e);
		}

	}

	/**
	 * Generates a random filename.
	 *
	 * @param  directory    target directory base for the new filename
	 * @param  prefix   prefix of the generated filename
	 * @param  extension    the file extension to use; no extension if null
	 * @param  deleteOnExit whether to mark the file for deletion on exit before returning
	 * @return a random file name that may be used for the callee to create a new file
	 * @see    java.io.File#createTempFile(java.lang.String, java.lang.String)
	 */
	public static File generateRandomFileName(Path directory, String prefix, String extension, boolean deleteOnExit)
	throws FileHandlingException {
		if (directory == null) {
			directory = Paths.get("");
		}
		try {
			directory.toFile().mkdirs();
		} catch (Exception ex) {
			throw new FileHandlingException("Exception when trying to create parent directory", ex);
		}
		if (prefix == null) {
			prefix = "";
		}
		if (extension == null) {
			extension = "";
		} else {
			extension = "." + extension.replaceFirst("^\\.", "");
		}
		Random random = new Random();
		for (int i = 0; i < 10000; i++) {
			// prefix plus random number
			try {
				String fileName = prefix + random.nextLong() + extension;
				Path candidateFullPath = directory.resolve(fileName);
				File candidateFile = candidateFullPath.toAbsolutePath().toFile();
				// ensure it does not exist
				if (candidateFile.exists()) {
					continue;
				}
				boolean suitable = Files.isWritable(candidateFullPath) || (!candidateFile.exists() && Files.isWritable(candidateFullPath.getParent()));
				if (!suitable) {
					continue;
				}
				if (deleteOnExit) {
					candidateFile.deleteOnExit();
				}
				return candidateFile;
			} catch (Exception ex) {
				throw new FileHandlingException("Failed while generating a unique file name in " + directory, ex);
			}
		}
		throw new FileHandlingException("Failed to generate a unique file name in " + directory);
	}

	/**
	 * Generates a random temporary path.
	 *
	 * @param deleteOnExit whether to force deletion of the temp path on exit
	 * @return a random temporary path
	 * @throws FileHandlingException if failed to generate a temporary path
	 */
	public static String generateRandomTempPath(boolean deleteOnExit)
	throws FileHandlingException {

		int attempt = 0;
		try {
			String temp_path = "";
			File tmpdir = new File(temp_path);

			do {
				if (attempt++ > 10000) {
					throw new FileHandlingException("Failed to generate a temporary path in parent: " + Config.getDirectoryTempValsaFen() + "");
				}
				temp_path = Config.getDirectoryTempValsaFen() + Environment.PID + "_" + Config.getRandom().nextInt(100000);
				tmpdir = new File(temp_path);
			} while (!tmpdir.mkdir());
			if (deleteOnExit) {
				tmpdir.deleteOnExit();
			}

			return (tmpdir.getCanonicalPath() + Environment.FILE_SEPARATOR);
		} catch (IOException e) {
			throw new FileHandlingException(e.getMessage(), e);
		}

	}


	/**
	 * Copies supplied files into a given ZIP file (if path provided is not an ZIP file it will return false).
	 *
	 * @param files
	 * @return whether files copying was successful
	 */
	public static boolean copyFilesIntoZip(List<File> files, String zip_path) throws IOException, FileHandlingException {

		File zf = new File(zip_path);

		if (zf.exists() && !zf.isDirectory()) {
			String ztp = FileHandler.generateRandomTempPath(true);
			FileHandler.uncompress(zf, false, ztp);
			for (File f : files) {
				if (f.exists() && !f.isDirectory()) {
					File fpf2 = new File(ztp + File.separator + f.getName());
					fpf2.deleteOnExit();

					Files.copy(
							f.toPath(),
							fpf2.toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES,
							LinkOption.NOFOLLOW_LINKS
					);
				} else {
					return false;
				}
			}

			FileHandler.compress(Arrays.asList(new File(ztp).listFiles()).stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList()), zip_path, true);

			return true;
		}

		return false;

	}


	/**
	 * Checks if path contains a file from a given set of extensions.
	 *
	 * @param path
	 * @param extensions
	 * @return
	 */
	public static boolean pathContainsFilesOfExtensions(String path, String[] extensions) {

		if (path == null || path.trim().isEmpty()) {
			path = ".";
		}
		String[] names = new File(path).list();
		if (names == null) {
			return false;
		}
		HashSet<String> validExts = new HashSet<>(Arrays.asList(extensions));
		HashSet<String> fileExts = new HashSet<>(Arrays.asList(names).stream().map(t -> FileHandler.getFileExtension(t).toLowerCase()).collect(Collectors.toSet()));
		return !Collections.disjoint(fileExts, validExts);

	}

	public static String readFileAsString(String filePath, Charset charset) throws FileHandlingException {

		String fileContent = "";

		try {

			fileContent = Files.readAllLines(Paths.get(filePath), charset).stream().collect(Collectors.joining());

		} catch (IOException ex) {
			throw new FileHandlingException(ex.getMessage(), ex);
		}

		return fileContent;

	}

	public static String readFileAsString(String filePath) throws FileHandlingException {
		return readFileAsString(filePath, Charset.defaultCharset());
	}

	public static boolean isCmpxMode(String file2open) {

		String extension = FileHandler.getFileExtension(file2open);
		boolean cmpxMode = CMPX_EXTS.stream().anyMatch(ext -> ext.equalsIgnoreCase(extension));
		return cmpxMode;

	}


}
