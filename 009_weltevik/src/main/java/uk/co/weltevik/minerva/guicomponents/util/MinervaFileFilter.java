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

/** <p>
 * An extension of FileFilter, through which folders are navigated to, and files of a selected type are saved/opened.
 * </p>
 * 
 */
public class MinervaFileFilter extends FileFilter {

    /**
     * Keys are lower-cased extensions without the dot, and only the keys are ever read. The value
     * stored is this filter itself, as a non-null marker.
     */
    private Hashtable extensions = null;

    private String description = null;

    private String fullDescription = null;

    private String currentDir = "";

    private boolean useExtensionsInDescription = true;

    private static final int SAVE = 0;

    private static final int OPEN = 1;

    ///////////////
    // Constructors
    ///////////////

    /** Creates a blank file filter without a description of file types. */
    public MinervaFileFilter() {

        this.extensions = new Hashtable();

    }

    /**
     * Creates a file filter that accepts the given file type. Example: new
     * ExampleFileFilter("jpg");
     *
     * @param extension
     *            a single file extension to allow
     * @param currentDirectory
     *            the directory the file chooser starts in
     */
    public MinervaFileFilter(String extension, String currentDirectory) {

        this(extension, null, currentDirectory);

    }

    /**
     * Creates a file filter from the given string, which is assumed to be a
     * file extension. Example: new ExampleFileFilter("jpg", "JPEG Image
     * Images");
     *
     * @param extension
     *            a single file type to allow
     * @param description
     *            description of the file extension(s) that can be opened
     * @param currentDirectory
     *            the directory the file chooser starts in
     */
    public MinervaFileFilter(String extension, String description, String currentDirectory) {

        this();

        if (extension != null) {

            this.addExtension(extension);

        }

        if (description != null) {

            this.setDescription(description);

        }

        if (currentDirectory != null) {

            this.currentDir = currentDirectory;

        }

    }

    /**
     * Creates a file filter from the given set of extensions. Example: new
     * ExampleFileFilter(new String{"jpg", "tif"});
     * 
     * @param extensions
     *            the file extensions to allow
     * @param currentDirectory
     *            the directory the file chooser starts in
     */
    public MinervaFileFilter(String[] extensions, String currentDirectory) {

        this(extensions, null, currentDirectory);

    }

    /**
     * Creates a file filter that accepts the file type given in the array of
     * Strings types. Example: new ExampleFileFilter(new String{"jpg", "tif"},
     * "JPEG and TIFF Images");
     * 
     * @param extensions
     *            the file extensions to allow
     * @param description
     *            description of the file extension(s) that can be opened
     * @param currentDirectory
     *            the directory the file chooser starts in
     */
    public MinervaFileFilter(String[] extensions, String description, String currentDirectory) {

        this();

        for (int i = 0; i < extensions.length; i++) {

            this.addExtension(extensions[i]);

        }

        if (description != null) {

            this.setDescription(description);

        }

        if (currentDirectory != null) {

            this.currentDir = currentDirectory;

        }

    }

    /////////////////////////////
    // Return if the file is valid
    ////////////////////////////

    public boolean accept(File f) {

        if (f != null) {

            // Directories are always accepted so the chooser can still navigate into them.
            if (f.isDirectory()) { return true; }

            String extension = this.getExtension(f);

            // A file is accepted only when its lower-cased extension is a key. A name with no
            // usable extension, such as "readme" or "notes.", gives null and is rejected.
            if (extension != null && this.extensions.get(this.getExtension(f)) != null) { return true; }

        }

        return false;
    }

    public String getExtension(File f) {

        if (f != null) {

            String filename = f.getName();

            int i = filename.lastIndexOf('.');

            // A dot at index 0 is ignored, so ".profile" has no extension, and so is a trailing
            // dot. For example "Model.CMP" gives "cmp".
            if (i > 0 && i < filename.length() - 1) { return filename.substring(i + 1).toLowerCase(); }

        }

        return null;
    }

    ////////////////////
    // Add an extension
    ////////////////////

    /**
     * Adds a file type "dot" extension to filter against.
     *
     * For example: the following code will create a filter that filters out all
     * files except those that end in ".jpg" and ".tif":
     *
     * ExampleFileFilter filter = new ExampleFileFilter(); filter.addExtension(
     * "jpg"); filter.addExtension("tif");
     */
    public void addExtension(String extension) {

        if (this.extensions == null) {

            this.extensions = new Hashtable(5);

        }

        // Keys are stored lower-cased to match getExtension, which also lower-cases. Adding the
        // same extension twice leaves a single key.
        this.extensions.put(extension.toLowerCase(), this);

        // The cached description is cleared so that it is rebuilt with the new extension.
        this.fullDescription = null;

    }

    /** Adds a the extensions of an array of String types to the filter. */
    public void addExtensions(String[] extensions) {

        for (int i = 0; i < extensions.length; i++) {

            this.addExtension(extensions[i]);

        }

    }

    ///////////////////////
    // Create the Descrption
    ///////////////////////

    /**
     * Returns the human readable description of this filter. For example: "JPEG
     * and GIF Image Files (*.jpg, *.gif)"
     */
    public String getDescription() {

        if (this.fullDescription == null) {

            if (this.description == null || this.isExtensionListInDescription()) {

                // With no description, the result is just the extension list, such as "(.cmp)".
                // The save path relies on this "(.ext)" ending to find the extension to append.
                this.fullDescription = this.description == null ? "(" : this.description + " (";

                // build the description from the extension list
                Enumeration keys = this.extensions.keys();

                // keys() never returns null, so this check always passes. An empty extension table
                // makes nextElement throw NoSuchElementException, so at least one extension must
                // be added before the description is asked for.
                if (keys != null) {

                    this.fullDescription += "." + (String) keys.nextElement();

                    while (keys.hasMoreElements()) {

                        // Hashtable order is not insertion order, so with several extensions the
                        // listed order, and which one comes last, can vary.
                        this.fullDescription += ",  ." + (String) keys.nextElement();

                    }
                }

                this.fullDescription += ")";

            } else {

                this.fullDescription = this.description;

            }
        }

        return this.fullDescription;
    }

    /**
     * Sets the human readable description of this filter. For example: filter.setDescription("Gif and JPG Images");
     * @param description
     */
    public void setDescription(String description) {

        this.description = description;

        this.fullDescription = null;

    }

    /**
     * Determines whether the extension list (.jpg, .gif, etc) should show up in
     * the human readable description.
     *
     * Only relevent if a description was provided in the constructor or using
     * setDescription();
     * @param b
     */
    public void setExtensionListInDescription(boolean b) {

        this.useExtensionsInDescription = b;

        this.fullDescription = null;

    }

    /** Returns whether the extension list (.jpg, .gif, etc) should show up in
     * the human readable description.
     */
    public boolean isExtensionListInDescription() {

        return this.useExtensionsInDescription;

    }

    ////////////
    // Open the file
    ///////////

    private static final int MAX_JFILECHOOSER_ATTEMPTS = 5;

    /**
     * Gets a filename to open.
     * 
     * @param componentWithIcon
     * @return The filename, or null if user pressed cancel
     */
    public String getFileToOpen(Component componentWithIcon) {

        return this.getFileName(MinervaFileFilter.OPEN, componentWithIcon);

    }

    public String getFileToOpen(Component componentWithIcon, String startDir) {

        return this.getFileName(MinervaFileFilter.OPEN, componentWithIcon, startDir);

    }

    /**
     * Gets a filename for saving. May also add a .cmp extension to the file if
     * not part of the filter, but added in by the user. Does this by reading
     * the description of the filter, which has been parsed earlier to the form
     * "(.cmp)". This can be used to gain the extension name e.g. ".cmp".
     * 
     * @param componentWithIcon
     * @return The file name of the file to save, or null if user pressed cancel
     */
    public String getFileToSave(Component componentWithIcon) {

        return this.getFileName(MinervaFileFilter.SAVE, componentWithIcon, null);

    }

    public String getFileToSave(Component componentWithIcon, String startDir) {

        return this.getFileName(MinervaFileFilter.SAVE, componentWithIcon, startDir);

    }

    private String getFileName(int operation, Component componentWithIcon) {

        return this.getFileName(operation, componentWithIcon, null);

    }

    private String getFileName(int operation, Component componentWithIcon, String startDir) {

        JFileChooser chooser;

        try {

            // An empty or null start directory falls back to the directory given at construction,
            // which defaults to "".
            if (startDir == null || "".equals(startDir)) {

                startDir = this.currentDir;

            }

        } catch (Exception ex) {

            startDir = this.currentDir;

        }

        // new File("") gives an empty path, which JFileChooser treats as its default directory.
        chooser = createJFileChooser(new File(startDir));
        int returnVal = 0;

        chooser.setFileFilter(this);

        if (operation == MinervaFileFilter.OPEN) {

            returnVal = chooser.showOpenDialog(componentWithIcon);

        } else if (operation == MinervaFileFilter.SAVE) {

            returnVal = chooser.showSaveDialog(componentWithIcon);

        }

        if (returnVal == JFileChooser.APPROVE_OPTION) {

            String path = chooser.getSelectedFile().getAbsolutePath();
            String path_to_return = chooser.getSelectedFile().getAbsolutePath();

            // This handles a name typed in quotes, such as "a.cmp" in quotes, which the chooser
            // appends to the folder path. The text inside the last pair of quotes is taken out,
            // and it is resolved against the chooser's current directory when it is not an
            // existing path on its own.
            if (path.matches(".*\"(.*)\"$")) {

                path = path.replaceFirst(".*\"(.*)\"$", "$1");

                File file = new File(path);
                if (!file.exists()) {
                    file = new File(chooser.getCurrentDirectory().getAbsolutePath() + Environment.FILE_SEPARATOR + file.getName());
                }

                path_to_return = file.getAbsolutePath();

            }

            if (operation == MinervaFileFilter.SAVE) {

                String extensionToUse = "cmp";// default to ".cmp" if there are
                                              // none

                String current_filter_extension = chooser.getFileFilter().getDescription();

                // This pulls the extension out of a description ending "(.ext)". It matches only
                // when there is a single extension, because a list like "(.a,  .b)" fails the
                // pattern, and then nothing is appended. The class [aA-zZ0-9] covers the range
                // A..z, so it also admits a few punctuation characters between Z and a.
                String regex = ".*\\(\\.([aA-zZ0-9]+)\\)";

                if (current_filter_extension.matches(regex)) {

                    // get the extension from the description
                    // e.g. "(.cmp)"
                    extensionToUse = current_filter_extension.replaceAll(regex, "$1");

                    // add the extension on, if it's not there already
                    if (!path_to_return.endsWith(extensionToUse)) {

                        // remove a trailing dot in the path (if there is one),
                        // then add the extension
                        path_to_return = path_to_return.replaceAll("(.*)\\.$", "$1") + "." + extensionToUse;

                    }

                }

            }
            
            // check the file is valid
            try {
                File f = new File(path_to_return);
                // Only the file name part is checked here. Directory parts go through
                // getCanonicalPath, which may throw IOException for paths the platform cannot
                // resolve, and both failures lead to the same error dialog.
                if(f.getName().matches(".*[\\\\/:\\*\\?\"<>|].*")){
                    throw new IOException("Invalid characters in file name");
                }
                path_to_return = f.getCanonicalPath();
                
            } catch (IOException e) {
                JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), "<html><body><p style='max-width:200px'>Invalid file path:<br/>"+path_to_return+"</p></body></html>",
                            "Invalid file path", JOptionPane.ERROR_MESSAGE);
                // An invalid path returns null, the same as cancel, so callers cannot tell the two
                // apart.
                return null;
            }

            return path_to_return;

        } else {

            return null;// cancelled by user

        }

    }

    /*
     * Creates a JFileChooser, retrying in the event of JDK NullPointerExceptions
     */
    private static JFileChooser createJFileChooser(File f) {

        JFileChooser fileChooser = null;

        int attempts = 0;

        // Each NullPointerException from the constructor is retried after a 200 ms pause. Once
        // MAX_JFILECHOOSER_ATTEMPTS is reached, the loop logs and rethrows the exception.
        while (fileChooser == null) {

            try {

                fileChooser = new JFileChooser(f);

                if (Environment.getOS().equals(Environment.OS.Mac)) {
                    // This property is set only after a chooser has been built successfully. It is
                    // system-wide, so it affects later file dialogs, not this chooser.
                    System.setProperty("apple.awt.fileDialogForDirectories", "true");
                }

            } catch (NullPointerException e) {

                if (attempts < MAX_JFILECHOOSER_ATTEMPTS) {

                    attempts++;

                    Environment.out().println("NullPointerException instantiating JFileChooser. Attempt number " + attempts);

                    try {

                        Thread.sleep(200);

                    } catch (InterruptedException e1) {}

                } else {

                    Environment.out().println("Too many NullPointerExceptions instantiating JFileChooser. Given up...");

                    throw e;

                }

            }

        }

        return fileChooser;

    }

}
