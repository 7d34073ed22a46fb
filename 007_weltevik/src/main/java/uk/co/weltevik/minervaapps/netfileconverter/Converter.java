package uk.co.weltevik.minervaapps.netfileconverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNLoader;
import uk.co.weltevik.minerva.util.Environment;

/**
  * <p><b>Title:</b><br /> Converter
  * <p><b>Description:<br /></b> Converts Hugin-format .net files to Minerva format network files.</p>
  */

class Converter {
  /** Directory of the .net files. */
  private String path;
  /** Names of the files in the directory. */
  private String[] files;

  boolean compiled = false;
  private static String COMPILED_FILE_EXTENSION = "ibn";
  private static String UNCOMPILED_FILE_EXTENSION = "iuc";
  /**
   * Creates a new Converter object and converts all .net files in the given
   * directory.
   *
   *@param  path                 Directory containing the .net files
   *@param  compiled             Whether the networks are compiled before saving
   *@exception  IOException      Path is not a directory
   *@exception  CoreBNException  Exception loading, compiling or saving a network
   *@exception  CoreBNInconsistentEvidenceException Exception compiling a network
   */
  public Converter (String path, boolean compiled) 
    throws CoreBNException, IOException, CoreBNInconsistentEvidenceException {
    // The constructor does all the work. The path and flag must be set before the two calls, and
    // the file names must be read before converting, or files is still null.
    this.path = path;
    this.compiled = compiled;
    setFileNames();
    convertFiles();
  }

    /**
     * Checks the path and pulls out the filenames.
     * @throws IOException
     */
   private void setFileNames () throws IOException {
    File f = new File(path);
    if (!f.isDirectory()) {
      throw new IOException ("Needs to be a directory.");
    }
    // Only bare names are kept, not full paths; each is joined onto path again when loaded and
    // saved.
    files = f.list();     
  }

  /**
   * Goes through the files and converts the net files into iuc/ibn files.
   * @throws CoreBNException
   * @throws CoreBNInconsistentEvidenceException
   */
  private void convertFiles () 
    throws CoreBNException, CoreBNInconsistentEvidenceException {
    int size = files.length;
    for (int i=0; i<size; i++) {
      String filename = files[i];
      String netExtension = getFileExtension(filename);
      // The match ignores case, so "ASIA.NET" is converted as well as "asia.net".
      if (netExtension.equalsIgnoreCase("net")) {
        convertFile(filename);
        Environment.out().println ("File " + path + "/" + filename + "" 
          + " has been converted. " 
          + "  Compiled = " + compiled);

      }
    }
  }

  /**
   * Converts the file that is specified by the filename argument.
   * @param filename
   * @throws CoreBNException
   * @throws CoreBNInconsistentEvidenceException
   */
  private void convertFile (String filename) 
    throws CoreBNException, CoreBNInconsistentEvidenceException {
    // Path and name are joined with no separator, so path must already end with one;
    // ConvertorFrame appends the file separator for this.
    CoreBN bbn = new CoreBNLoader().loadCoreBN(path + filename, new ArrayList());
    // Compiling happens before saving, and saveToFile uncompiles only when not compiled, so the
    // saved file holds the compiled network.
    if (compiled) bbn.compile();
    String newName = "";
    if (compiled) {
      newName = replaceFileExtension(filename, COMPILED_FILE_EXTENSION);
    } else {
      newName = replaceFileExtension(filename, UNCOMPILED_FILE_EXTENSION);
    }
    bbn.saveToFile(path + newName, !compiled);
  }

  /**
   * Returns the file extension for the filename.
   *
   *@param  filename  Filename of which to return file extension
   *@return  File extension
   */
  private static String getFileExtension (String filename) {
    char[] charachters = filename.toCharArray();
    // Starting at the last index means a name with no dot gives "", since substring(length,
    // length) is empty. Scanning from the end takes only the last part: "a.b.net" gives "net".
    int minCell = charachters.length- 1;
    for (int i = charachters.length - 1; i >= 0; i--) {
      if (charachters[i] == ".".charAt(0)) {
        minCell = i;
        break;
      }
    }
    return filename.substring(minCell + 1, charachters.length);
  }


  /**
   * Replaces the current file extension with the given extension.
   *
   *@param  filename  Filename with extension to be replaced
   *@param  extension New file extension
   *@return  Filename with the new extension
   */
  private static String replaceFileExtension (String filename, String extension) {
    String noExtension = removeFileExtension(filename);
    // "asia.net" with "ibn" gives "asia.ibn".
    return noExtension + "." + extension;
  }


  /**
   * Remove the file extension.
   *
   *@param  filename  Filename with file extension
   *@return  Filename without file extension
   */
  private static String removeFileExtension (String filename) {
    char[] charachters = filename.toCharArray();
    // Starting at length keeps the whole name when there is no dot. "a.b.net" gives "a.b", because
    // only the last dot is cut.
    int minCell = charachters.length;
    for (int i = charachters.length - 1; i >= 0; i--) {
      if (charachters[i] == ".".charAt(0)) {
        minCell = i;
        break;
      }
    }
    return filename.substring(0, minCell);
  }
}
