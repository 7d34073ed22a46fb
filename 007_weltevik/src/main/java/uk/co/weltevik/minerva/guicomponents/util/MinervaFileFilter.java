package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/*******************************************************************************
 * Obtains the name of a file to save or open.
 ******************************************************************************/
public class MinervaFileFilter extends FileFilter {

	private Hashtable extensions = null;
	private String description = null;
	private String fullDescription = null;
	private String currentDir = "";
	private boolean useExtensionsInDescription = true;

	// constants for the methods that show open/save dialogs
	private static final int SAVE = 0;
	private static final int OPEN = 1;

	public MinervaFileFilter() {
		extensions = new Hashtable();
	}

	public MinervaFileFilter(String extension, String currentDir) {
		this(extension, null, currentDir);
	}

	public MinervaFileFilter(String extension, String description, String currentDir) {
		this();
		if(extension!=null) addExtension(extension);
		if(description!=null) setDescription(description);
		if (currentDir != null) this.currentDir = currentDir;
	}

	public MinervaFileFilter(String[] extensions, String currentDir) {
		this(extensions, null, currentDir);
	}

	public MinervaFileFilter(String[] extensions, String description, String currentDir) {
		this();
		for (int i = 0; i < extensions.length; i++) {
			addExtension(extensions[i]);
		}
		if(description!=null) setDescription(description);
		if (currentDir != null) this.currentDir = currentDir;
	}

	public boolean accept(File f) {
		if(f != null) {
			if(f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			// Keys are stored lower-cased and getExtension lower-cases too, so matching ignores
			// case; directories always pass so the user can navigate.
			if(extension != null && extensions.get(getExtension(f)) != null) {
				return true;
			};
		}
		return false;
	}

	public String getExtension(File f) {
		if(f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// A leading dot (i == 0, as in ".profile") or a trailing dot gives no extension, so
			// such files are rejected unless they are directories.
			if(i>0 && i<filename.length()-1) {
				return filename.substring(i+1).toLowerCase();
			};
		}
		return null;
	}

	public void addExtension(String extension) {
		if(extensions == null) {
			extensions = new Hashtable(5);
		}
		// The value is only a presence marker; adding the same extension twice keeps one entry.
		// The cached description is cleared so it is rebuilt.
		extensions.put(extension.toLowerCase(), this);
		fullDescription = null;
	}

	public void addExtensions(String[] extensions) {
		for (int i = 0; i < extensions.length; i++) {
			addExtension(extensions[i]);
		}
	}

	public String getDescription() {
		if(fullDescription == null) {
			// Builds e.g. "Models (.cmp)"; with several extensions the order follows Hashtable
			// enumeration, not insertion order.
			if(description == null || isExtensionListInDescription()) {
				fullDescription = description==null ? "(" : description + " (";
				// build the description from the extension list
				Enumeration keys = extensions.keys();
				if(keys.hasMoreElements()) {
					fullDescription += "." + (String) keys.nextElement();
					while(keys.hasMoreElements()) {
						fullDescription +=  ",  ." + (String) keys.nextElement();
					}
				}
				fullDescription += ")";
			}
			else {
				fullDescription = description;
			}
		}
		return fullDescription;
	}

	public void setDescription(String description) {
		this.description = description;
		fullDescription = null;
	}

	
	public void setExtensionListInDescription(boolean b) {
		useExtensionsInDescription = b;
		fullDescription = null;
	}

	public boolean isExtensionListInDescription() {
		return useExtensionsInDescription;
	}

	public String getFileToOpen(Component componentWithIcon) {
		return getFileName(OPEN, componentWithIcon);
	}
	
	/**
	 * Shows an open dialog starting in the given directory
	 * (or the current directory if none is given).
	 * 
	 * @param componentWithIcon parent component of the dialog
	 * @param directory directory to start in
	 * @return the canonical path of the chosen file, or null if none was chosen
	 */
	public String getFileToOpen(Component componentWithIcon, String directory) {
		return getFileName(OPEN, componentWithIcon, directory);
	}

	public String getFileToSave(Component componentWithIcon) {
		return getFileName(SAVE, componentWithIcon, null);
	}
	
	public String getFileToSave(Component componentWithIcon, String directory) {
		return getFileName(SAVE, componentWithIcon, directory);
	}	

	private String getFileName(int operation, Component componentWithIcon) {
		return getFileName(operation, componentWithIcon, null);
	}
	
	
	private String getFileName(int operation, Component componentWithIcon, String directory) {
		try {
			// An empty or null directory falls back to the directory given at construction, which
			// defaults to "".
			if((directory == null) || ("".equals(directory))) {
				directory = currentDir;
			}
		}
		catch(Exception ex) {
			directory = currentDir;
		};

		JFileChooser chooser = createJFileChooser(new File(directory));
		
		int returnVal = 0;
		// Use this filter in the chooser
		chooser.setFileFilter(this);

		if(operation == OPEN) {
			returnVal = chooser.showOpenDialog(componentWithIcon);
		}
		else if(operation == SAVE) {
			returnVal = chooser.showSaveDialog(componentWithIcon);
		};

		// Cancel, close or error all return null.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String path = chooser.getSelectedFile().getAbsolutePath();
			String path_to_return = chooser.getSelectedFile().getAbsolutePath();
			//Hack to take volume name into account in Windows systems :
			// looks like the JFileChooser does not always interpret
			// the full string and only reads whatever is between
			// the second pair of quotes
			// The file name does not always exist :
			//    C:\"(C:)\dir\filename.bn  
			// Solution 1 :     "C:)\dir\filename.bn"
			// Solution 2 :     C:\filename.bn
			// We use re to compare strings.
			if(path.matches(".*\"(.*)\"$")) {
				// extract the string between the quotes at the end
				path = path.replaceFirst(".*\"(.*)\"$","$1");
				// if the file is not valid, it will complain on open/save
				// simplest fix : remove the starting string
				File file = new File(path);
				if(!file.exists()) {
					file = new File(chooser.getCurrentDirectory().getAbsolutePath()+Environment.FILE_SEPARATOR+file.getName());
				}
				path_to_return = file.getAbsolutePath();
			}

			// Check the extension of the file
			if(operation == SAVE) {
				// Falls back to "cmp" only if the active filter's description does not match the
				// regex below, and then no extension is appended.
				String extensionToUse = "cmp";
				String current_filter_extension = chooser.getFileFilter().getDescription();
				// Extract the extension from the file description
				// Does not work if extension contains *, +, /, |, ?, etc...
				String regex = ".*\\(\\.([aA-zZ0-9]+)\\)";
				if(current_filter_extension.matches(regex)) {
					extensionToUse = current_filter_extension.replaceAll(regex,"$1");
					// Add extension if file does not already contain it
					if(!path_to_return.endsWith(extensionToUse)) {
						// remove the trailing dot
						path_to_return = path_to_return.replaceAll("(.*)\\.$","$1") + "."+extensionToUse;
					};
				};
			};
			
			try {
				// path can contain unnormalised components such as . and ..
				// this step removes it
				File f = new File(path_to_return);
				// Only the final name component is checked; separators in directory parts are
				// allowed.
				if(f.getName().matches(".*[\\\\/:\\*\\?\"<>|].*")) {
					throw new IOException("Invalid characters in file name");
				};
				// getCanonicalPath resolves . and .. components; an IOException here shows the
				// same error dialog and returns null.
				path_to_return = f.getCanonicalPath();
				return path_to_return;
			}
			catch (IOException e) {
				// Display a user friendly warning
				// path may contain characters that are invalid in filenames.
				// Known characters that are invalid in filenames :
				//   /\:*?"<>|
				JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(),
								"<html><body><p style='max-width:200px'>Invalid file path:"
								+"<br/>"+path_to_return+"</p></body></html>", "Invalid file path",
								JOptionPane.ERROR_MESSAGE
								);
				return null;
			}
		}
		else {
			return null;
		}
	}


	private static JFileChooser createJFileChooser(File f) {


		JFileChooser fileChooser = null;

		final int MAX_JFILECHOOSER_ATTEMPTS = 5;
		int attempts = 0;
		// Constructing the chooser is retried after a NullPointerException with a 200 ms pause
		// between attempts.
		while (fileChooser == null)
			try
		{
			fileChooser = new JFileChooser(f);
		}
		catch (NullPointerException e)
		{
			if (attempts < MAX_JFILECHOOSER_ATTEMPTS)
			{
				attempts ++;
				Environment.out().println("NullPointerException instantiating JFileChooser. Attempt number "+attempts);
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					//do nothing
				}
			}
			else
			{
				// Past five attempts the loop gives up and rethrows the exception.
				Environment.out().println("Too many NullPointerExceptions instantiating JFileChooser. Given up...");
				throw e;
			}
		}

		return fileChooser;

	}


}
