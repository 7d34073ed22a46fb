package uk.co.weltevik.minervaapps.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;

/**
 * An utility converting model files to a newer version.
 * 
 */
public class AstVersionConverter {

	/**
	 * The counters are static and never reset, so they add up over every call to
	 * convert_models_at_path in the same JVM.
	 */
	private static final AtomicInteger counter_all = new AtomicInteger(0);
	private static final AtomicInteger counter_converted = new AtomicInteger(0);
	private static final AtomicInteger counter_failed = new AtomicInteger(0);
	private static final AtomicInteger counter_nreq = new AtomicInteger(0);

	/**
	 * Main entry point. Scans an entire directory tree for MINERVA models and converts them
	 * to version 999.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String path = "d:\\svn-weltevik-full\\trunk\\info\\project\\minerva\\master\\resources\\agenarisk\\Model Library\\";
		convert_models_at_path(path);
		System.out.println("");
		System.out.println("Found ast models:\t" + counter_all.intValue());
		System.out.println("Converted to 999:\t" + counter_converted.intValue());
		System.out.println("Failed:\t" + counter_failed.intValue());
		System.out.println("Not required:\t" + counter_nreq.intValue());
	}

	public static String get_temp_path() {
		String temp_system_path = System.getProperty("java.io.tmpdir");
		String temp_path = temp_system_path;
		while (new File(temp_path).exists()) temp_path = temp_system_path + "ValsaFen_" + ((Math.random() + "").hashCode()) ;
		return temp_path;
	}

	/**
	 * Recursively scans files in the passed path in the file system and converts
	 * models in files with ast extension to version 999.
	 * @param path
	 * @throws Exception 
	 */
	public static void convert_models_at_path(String path) throws Exception {
		// Sets the global model version before any file is handled.
		Model.version = 999;

		Files.walk(Paths.get(path))                                       // recurse in subdirectories
			.filter(entry -> Files.isRegularFile(entry))                  // files only
			.forEach(new Consumer<Path>() {
				@Override
				public void accept(Path t) {
					// Only names ending in ".ast" are handled, and the match is case-sensitive.
					if (!t.toString().endsWith(".ast")) return;
					System.out.println("Found model file: " + t.toString());
					counter_all.incrementAndGet();
					try {
						//create temporary environment
						String temporary_storage = FileHandler.generateRandomTempPath(true);                    //generate temp path

						//load the models and save them
						FileHandler.uncompress(t.toFile(), false, temporary_storage);                           //uncompress the model files
						// An empty list means both version tags already read 999.
						List filenames = convert_model_files_at_path(temporary_storage);	        			//convert the model in there to new model version

						if (filenames.isEmpty()) {
							System.out.println("Conversion not required");
							counter_nreq.incrementAndGet();
						} else { 
							// The compressed archive is written back to the original .ast path.
							FileHandler.compress(filenames, t.toString(), true);        //compress the models again
							System.out.println("Conversion successful");
							counter_converted.incrementAndGet();
						}

					} catch (Exception e) {
						System.out.println("Conversion failed");
						// A failure is counted and the walk continues with the next file.
						counter_failed.incrementAndGet();
						e.printStackTrace(Environment.err());
					}
					System.out.println("");
				}
			});
	}

	/**
	 * Converts the two model files in the passed path from current to newest version. This 
	 * updates the version tag or information.
	 * @param path
	 * @return a list with the path names of the converted files if a conversion was required,
	 * or an empty list otherwise.
	 * @throws Exception
	 */
	public static List convert_model_files_at_path(String path) throws Exception {
		final ArrayList<String> filenames = new ArrayList();
		// A one-element array is used because the anonymous Consumer can only capture effectively
		// final locals.
		final boolean[] converted = new boolean[] { false };		
		Files.walk(Paths.get(path))                                       // recurse in subdirectories
			.filter(entry -> Files.isRegularFile(entry))                  // files only
			.forEach(new Consumer<Path>() {
				@Override
				public void accept(Path t) {
					// Every extracted file is marked for deletion when the JVM exits.
					t.toFile().deleteOnExit();
					try {
						if (t.toString().endsWith("_model.xml")) {
							String content = new String(Files.readAllBytes(t));                         
							// (?s) lets . match line breaks, so the pattern tests the whole file.
							// The rewrite is skipped when the version is already 999.
							if (!content.matches("(?s).*<model id=\".*\" version=\"999\" class=\".*\">.*")) {
								// "$1999$2" means group 1, then the literal 999, then group 2.
								// With only two groups, $19 is not a valid reference, so the
								// reference stops after the 1.
								content = content.replaceFirst("(<model id=\".*\" version=\")[0-9\\.]+(\" class=\".*\">)", "$1999$2");
								Files.write(t, content.getBytes());
								converted[0] = true;
							}
						}	
						if (t.toString().endsWith(".mod")) {
							String content = new String(Files.readAllBytes(t));                         
							if (!content.matches("(?s)^uk\\.co\\.agena\\.minerva\\.model\\.Model~999~.*")) {
								// The backslash makes the 9 literal, so this gives group 1, then
								// 999, then group 2, the same result as the pattern above.
								content = content.replaceFirst("^(uk\\.co\\.agena\\.minerva\\.model\\.Model~)[0-9\\.]+(~.*)", "$1\\999$2");	
								Files.write(t, content.getBytes());	
								converted[0] = true;
							}
						}	
						// Every file is listed, changed or not, so the recompressed archive holds
						// the full set.
						filenames.add(t.toString());
					} catch (Exception e) {
						// Consumer.accept cannot throw checked exceptions. Wrapping ends the walk
						// and reaches the caller's catch.
						throw new RuntimeException(e);
					}		
				}
			});
		// Clearing the list tells the caller that no conversion was needed.
		if (converted[0] == false) filenames.clear();
		return filenames;
	}

}
