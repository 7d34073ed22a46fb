package uk.co.weltevik.minerva.model.corebn;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Loads a CoreBN from a binary or NET file.
 */
public class CoreBNLoader {

  /**
   * Loads a CoreBN from file.
   *
   * @param filename File containing serialised CoreBN.
   * @param positions List passed on to the NET file parser.
   * @return The loaded CoreBN.
   * @throws CoreBNException
   */
  public CoreBN loadCoreBN(String filename, List positions) throws CoreBNException {
    // Only a lowercase ".net" suffix selects the text parser. Every other name, whatever its
    // extension, is read as gzipped Java serialisation.
    if (filename.endsWith(".net")) {
      return loadFromNetFile(filename, positions);
    } else {
      return loadFromBinaryFile(filename);
    }
  }

  /**
   * Loads a CoreBN from a NET file.
   *
   * @param path File containing serialised CoreBN.
   * @param positions List passed on to the NET file parser.
   * @return The loaded CoreBN.
   * @throws CoreBNException
   */
  private CoreBN loadFromNetFile(String path, List positions) throws CoreBNException {
    CoreBN bbn = null;
    try {
      bbn = new NetFileParser().loadFromNETFile(path, positions);
    }
    catch (IOException ioe) {
      throw new CoreBNException(ioe);
    }
    catch (ParseException pe) {
      throw new CoreBNException(pe);
    }
    // Only NET loads record their source path. The binary path below never calls setNetFileName.
    bbn.setNetFileName(path);
    return bbn;
  }

  /**
   * Loads a CoreBN from a gzipped binary file.
   *
   * @param filename File containing serialised CoreBN.
   * @return The loaded CoreBN.
   * @throws CoreBNException
   */
  private CoreBN loadFromBinaryFile(String filename) throws CoreBNException {
    CoreBN corebn;
    try (FileInputStream istream = new FileInputStream(filename);
         BufferedInputStream bis = new BufferedInputStream(istream);
         GZIPInputStream gzis = new GZIPInputStream(bis);
         ObjectInputStream p = new ObjectInputStream(gzis)) {
      // Any failure while opening, unzipping, reading or casting the stream lands in the catch
      // below and is rethrown wrapped in CoreBNException.
      corebn = (CoreBN)p.readObject();
      // The event generator is created on every binary load, before the network is handed back.
      corebn.createEventGenerator();
      return corebn;
    }
    catch (Exception e) {
      corebn = new CoreBN(new CoreBNNodeList());
      throw new CoreBNException(e);
    }

  }


}
