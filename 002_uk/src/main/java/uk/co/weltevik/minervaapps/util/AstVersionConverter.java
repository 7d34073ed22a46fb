package uk.co.weltevik.minervaapps.util;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;

/**
 * Brief: Utility to enable AST pre-existing models to be converted from any version to version 999. 
 * The converter renames CMP files to AST, decompresses each AST (treated as ZIP), converts each file in the archive
 * by altering the relevant model version to 999, and then compresses the archive back into the AST.
 * 
 */
public class AstVersionConverter {
  /**
   * Run totals shared by both walks and printed by main. Each .ast found ends up counted once as
   * converted, failed or not required.
   */
  private static final AtomicInteger counter_all       = new AtomicInteger(0);
  private static final AtomicInteger counter_converted = new AtomicInteger(0);
  private static final AtomicInteger counter_failed    = new AtomicInteger(0);
  private static final AtomicInteger counter_nreq      = new AtomicInteger(0);

  /**
   * Call with argument to specify custom working path or leave blank to run with default path that is specific to development machine
   * 
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    uk.co.weltevik.minerva.util.Environment.initialize();
    
    // convert all files in the test path...
    String libPathStr = "d:\\svn-weltevik-full\\trunk\\agenarisk\\resources\\Model Library";
    // A bad path string only prints a stack trace. A path that is missing or is not a directory is
    // silently ignored. In both cases the default path is kept.
    if ( args.length > 0 )
      try {
        Path libPathTest = Paths.get(args[0]);
        if ( Files.exists(libPathTest) && Files.isDirectory(libPathTest) )
          libPathStr = libPathTest.toString();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    
    System.out.println("Running AST converter in path: " + libPathStr);
    
    System.out.println("# Renaming CMP -> AST");
    // Renaming must run first so the renamed .cmp files are picked up by the .ast walk that
    // follows.
    convert_cmp_to_ast_at_path(libPathStr);
    System.out.println("# Converting AST -> 999");
    convert_models_at_path(libPathStr);
    System.out.println("");
    
    System.out.println("Found ast models:\t" + counter_all.intValue());
    System.out.println("Converted to 999:\t" + counter_converted.intValue());
    System.out.println("Failed:\t" + counter_failed.intValue());
    System.out.println("Not required:\t" + counter_nreq.intValue());
    
    // Only failures give a non-zero exit code. Archives already at 999 do not.
    if ( counter_failed.intValue() > 0 )
      System.exit(1);
  }
  
  /**
   * Generates a suitable temp path that does not point to an
   * existing file/dir.
   * 
   * @return
   */
  public static String get_temp_path() {
    String temp_system_path = System.getProperty("java.io.tmpdir");
    String temp_path = temp_system_path;
    
    // The first candidate is the system temp dir itself, which exists, so at least one random
    // suffix is always tried.
    while (new File(temp_path).exists())
      temp_path = temp_system_path + "ValsaFen_" + (Math.random() + "").hashCode();
    
    return temp_path;
  }
  
  /**
   * Recursively changes the extension of all CMP files at the given path to AST
   * 
   * @param path
   *          Path to search
   * @throws Exception
   *           In case of failure
   */
  public static void convert_cmp_to_ast_at_path(String path) throws Exception {
    
    try (Stream<Path> paths = Files.walk(Paths.get(path))) {
      // The extension match ignores case, so .CMP is renamed too.
      paths.filter(f -> Files.isRegularFile(f)).filter(p -> p.toString().toLowerCase().endsWith(".cmp")).forEach((p) -> {
        File file = p.toFile();
        String baseName = FileHandler.removeFileExtension(p.toString());
        String newName = baseName + ".ast";
        
        System.out.println("Renaming: " + p.toString());
        System.out.println("-> " + newName);
        System.out.println("");
        
        // Any .ast with the same base name is removed first, so the .cmp replaces it.
        new File(newName).delete();
        file.renameTo(new File(newName));
      });
    }
  }
  
  /**
   * Recurses the given path converting any individual model file within an AST (fed in as a ZIP) to the version 999
   * 
   * @param path
   *          The path to search
   * @throws Exception
   *           In case anything happens
   */
  public static void convert_models_at_path(String path) throws Exception {
    Model.version = 999.0;
    
    try (Stream<Path> paths = Files.walk(Paths.get(path))) {
      paths.filter(f -> Files.isRegularFile(f)).forEach(t -> {
        // This match is case sensitive. Files renamed above always get a lower-case ".ast".
        if ( !t.toString().endsWith(".ast") )
          return;
        
        counter_all.incrementAndGet();
        boolean conversionAttempted = false;
        
        try {
          // extract archive to temporary location
          // ***********************************************
          String temporary_storage = FileHandler.generateRandomTempPath(true);
          
          // Logger output is sent to a file inside the temp folder while the archive is extracted,
          // then restored and the file deleted.
          PrintStream outOriginal = Logger.out();
          File outFile = new File(temporary_storage + Environment.FILE_SEPARATOR + "out");
          outFile.deleteOnExit();
          Logger.setOut(new PrintStream(outFile));
          
          FileHandler.uncompress(t.toFile(), false, temporary_storage);
          
          Logger.setOut(outOriginal);
          outFile.delete();
          
          // convert files
          // ***********************************************
          List filenames = convert_model_files_at_path(temporary_storage);
          
          // An empty list means every model file was already at 999, so the archive is left as it
          // is.
          if ( filenames.isEmpty() )
            counter_nreq.incrementAndGet();
          else {
            conversionAttempted = true;
            System.out.println("Converting " + t.toString());
            // zip everything back to the original place of the AST
            // ***********************************************
            FileHandler.compress(filenames, t.toString(), true);
            System.out.println("-> OK");
            System.out.println("");
            
            counter_converted.incrementAndGet();
          }
        } catch (Exception ex) {
          // Prints the archive name here only if it was not already printed before compressing.
          if ( !conversionAttempted )
            System.out.println("Converting " + t.toString());
          
          System.out.println("-> Fail (" + ex.getMessage() + ")");
          System.out.println("");
          counter_failed.incrementAndGet();
          ex.printStackTrace();
        }
      });
    }
  }
  
  /**
   * Converts all MOD/XML files at the given path to version 999
   * 
   * @param path
   * @return list of paths to the source files, empty if nothing needed converting
   * @throws Exception
   */
  public static List convert_model_files_at_path(String path) throws Exception {
    ArrayList<String> filenames = new ArrayList<String>();
    
    // A one-element array, because the lambda cannot assign a captured local.
    final boolean[] converted = { false };
    
    try (Stream<Path> paths = Files.walk(Paths.get(path))) {
      paths.filter(f -> Files.isRegularFile(f)).forEach(t -> {
        // Every extracted file is queued for deletion when the JVM exits.
        t.toFile().deleteOnExit();
        
        try {
          // check if it's one of the files to convert...
          if ( t.toString().endsWith("_model.xml") ) {
            String content = new String(Files.readAllBytes(t));
            // (?s) lets "." span newlines so the pattern can match the whole file.
            if ( !content.matches("(?s).*<model id=\".*\" version=\"999\" class=\".*\">.*") ) {
              // The replacement reads as group 1, then "999", then group 2. For example,
              // version="3.5" becomes version="999".
              content = content.replaceFirst("(<model id=\".*\" version=\")[0-9\\.]+(\" class=\".*\">)", "$1999$2"); // replace version
              Files.write(t, content.getBytes());
              converted[0] = true;
            }
          }
          
          if ( t.toString().endsWith(".mod") ) {
            String content = new String(Files.readAllBytes(t));
            if ( !content.matches("(?s)^uk\\.co\\.weltevik\\.minerva\\.model\\.Model~999~.*") ) {
              // "\\9" is a literal 9, so "Model~2.1~" becomes "Model~999~".
              content = content.replaceFirst("^(uk\\.co\\.weltevik\\.minerva\\.model\\.Model~)[0-9\\.]+(~.*)", "$1\\999$2");
              Files.write(t, content.getBytes());
              converted[0] = true;
            }
          }
          
          // Every file is listed, changed or not, so the archive can be rebuilt whole.
          filenames.add(t.toString());
        } catch (Exception e) {
          // Wrapped because the lambda cannot throw checked exceptions. The caller counts the
          // archive as failed.
          throw new RuntimeException(e);
        }
      });
    }
    
    // If no file changed, the list is emptied to tell the caller no rewrite is needed. An archive
    // with no files also yields an empty list.
    if ( !converted[0] )
      filenames.clear();
    
    return filenames;
  }
}
