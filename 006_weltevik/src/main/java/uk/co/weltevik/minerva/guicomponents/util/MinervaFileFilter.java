package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Minerva file filter class.
 */
public class MinervaFileFilter extends FileFilter {

    /**
     * Keys are lower-cased extensions; the value is only a presence marker, so adding a duplicate
     * extension has no effect.
     */
    private Hashtable extensions = null;
    private String description = null;
    /**
     * Cached result of getDescription; every mutator resets it to null so it is rebuilt on the
     * next call.
     */
    private String fullDescription = null;
    private String currentDir = "";
    private boolean useExtensionsInDescription = true;
    
    private static final int SAVE = 0;
    private static final int OPEN = 1;
    
    /**
     * Creates an MinervaFileFilter with an empty filter list.
     **/ 
    public MinervaFileFilter() {
        // Always created here, so getDescription can enumerate keys even when no extension was
        // ever added.
        this.extensions = new Hashtable();
    }
    /**
     * Creates an MinervaFileFilter that accepts files with the given extension.
     * @param extension The extension to be used as default in the filter
     * @param currentDir The directory the file chooser will show
     *
     */
    public MinervaFileFilter(String extension, String currentDir) {
        this(extension,null,currentDir);
    }
    
    /**
     * Creates an MinervaFileFilter that accepts files with the given extension.
     * Example: new MinerFileFilter("jpg", "JPEG Image Images", "");
     * @param extension The extension to be used as default in the filter
     * @param description The description to be used for the filter
     * @param currentDir The directory the file chooser will show
     *
     */
    public MinervaFileFilter(String extension,String description, String currentDir) {
        this();
        if(extension!=null) addExtension(extension);
        if(description!=null) setDescription(description);
        // A null currentDir keeps the empty string, so the chooser opens at File("").
        if(currentDir!=null) this.currentDir = currentDir;
    }
    
    /**
     * Creates an MinervaFileFilter from the given string array.
     * @param filters The extensions to be used in the filter
     * @param currentDir The directory the file chooser will show
     *
     */
    public MinervaFileFilter(String[] filters, String currentDir) {
        this(filters, null, currentDir);
    }
    
    /**
     * Creates an MinervaFileFilter from the given string array and description.
     * Example: new MinervaFileFilter(new String {"gif", "jpg"},
     *                       "Gif and Jpeg Images", "");
     * @param filters The extensions to be used in the filter
     * @param description The description to be used for the filter
     * @param currentDir The directory the file chooser will show
     *
     */
    public MinervaFileFilter(String[] filters, String description, String currentDir) {
        this();
        // A null filters array throws NullPointerException here; a null element throws inside
        // addExtension.
        for (int i = 0; i < filters.length; i++) {
            // add filters one by one
            addExtension(filters[i]);
        }
        if(description!=null) setDescription(description);
        if(currentDir!=null) this.currentDir = currentDir;
    }

    /**
     * Return true if this file should be shown in the directory pane, 
     * false if it shouldn't.
     * @param f The file to be checked
     * 
     *
     */
    @Override
    public boolean accept(File f) {
        if(f != null) {
            // Directories are always accepted so the user can still navigate into them.
            if(f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            // Matching is case-insensitive only because both the stored keys and getExtension are
            // lower-cased.
            if(extension != null && extensions.get(getExtension(f)) != null) {
                return true;
            };
        }
        return false;
    }

    /**
     * Return the extension portion of the file's name.
     * @param f the file whose extension has to be retrieved
     *
     */
    public String getExtension(File f) {
        if(f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // i > 0 rejects dot-files such as ".profile"; the upper bound rejects a trailing dot,
            // e.g. "a." gives null while "Model.CMP" gives "cmp".
            if(i > 0 && i < filename.length() - 1) {
                return filename.substring(i+1).toLowerCase();
            };
        }
        return null;
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     * <p>
     * For example: the following code will create a filter that filters out
     * all files except those that end in ".csv":
     * <p>
     * <code>FileFilter filter = new MinervaFileFilter();</code>
     * <code>filter.addExtension("csv");</code>
     * <p>
     * The input extension is converted in lower case before it gets added.
     * @param extension the extension to be added to filter
     * 
     *
     */
    public void addExtension(String extension) {
        if(extensions == null) {
            extensions = new Hashtable(5);
        }
        // Throws NullPointerException for a null extension.
        extensions.put(extension.toLowerCase(), this);
        fullDescription = null;
    }
    
    /**
     * Adds an array of filetype "dot" extensions to filter against.
     * <p>
     * For example: the following code will create a filter that filters out
     * all files except those that end in ".csv" or ".jpg":
     * <p>
     * <code>FileFilter filter = new MinervaFileFilter();</code>
     * <code>filter.addExtensions(new String[]{"csv","jpg"});</code>
     * <p>
     * The input extension is converted in lower case before it gets added.
     * @param extensions an array of extensions to be added to filter
     */
    public void addExtensions(String[] extensions) {
        for(int i = 0; i<extensions.length; i++)
            addExtension(extensions[i]);
    }

    /**
     * Return the human readable description for this file filter.
     * <p>
     * If the extension list is not in the description, both user and system defined.
     * See <code>setExtensionListInDescription()</code>
     * and <code>isExtensionListInDescription()</code>.
     *
     */
    @Override
    public String getDescription() {
        if(fullDescription == null) {
            if(description == null || isExtensionListInDescription()) {
                // With no description the result is only the list, e.g. "(.csv,  .jpg)"; the order
                // follows Hashtable keys, not insertion.
                fullDescription = description==null ? "(" : description + " (";
                // build the description from the extension list
                Enumeration keys = extensions.keys();
                // With no extensions the result is "()" or "description ()".
                if(keys.hasMoreElements()) {
                    fullDescription += "." + (String) keys.nextElement();
                    while (keys.hasMoreElements()) {
                        fullDescription += ",  ." + (String) keys.nextElement();
                    }
                }
                fullDescription += ")";
            } else {
                // Only reached when a description exists and the extension list is turned off.
                fullDescription = description;
            }
        }
        return fullDescription;
    }

    /**
     * Set the user defined human readable description of this file filter.
     * The extension list is not in the description.
     * See <code>setExtensionListInDescription()</code>
     * and <code>isExtensionListInDescription()</code>.
     * 
     * @param description The new description for this file filter
     */
    public void setDescription(String description) {
        this.description = description;
        fullDescription = null;
    }

    /**
     * Determine whether the extension list(.jpg, .gif, etc)
     * is to be added to the description of the filter type.
     * @param useExtensions A boolean flag which if true
     * adds the extensions to the description
     *
     */
    public void setExtensionListInDescription(boolean useExtensions) {
        useExtensionsInDescription = useExtensions;
        fullDescription = null;
    }

    /**
     * Returns whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     * <p>
     * Only relevant if a description was provided in the constructor
     * or using setDescription();
     *
     */
    public boolean isExtensionListInDescription() {
        return useExtensionsInDescription;
    }
    
    public String getFileToOpen(Component componentWithIcon) {
        return getFileName(OPEN, componentWithIcon);
    }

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
            // Null or empty falls back to the directory given at construction.
            if (directory == null || "".equals(directory)) {
                directory = this.currentDir;
            }
        } catch (Exception ex) {
            directory = this.currentDir;
        }
            
        // Blocks until a chooser is built; see createJFileChooser.
        JFileChooser chooser = createJFileChooser(new File(directory));

        int returnVal = 0;
            
        // Registering this filter makes it the selected one, which the SAVE branch later reads
        // back through getFileFilter().
        chooser.setFileFilter(this);
        
        // On Mac, a background thread polls once a second, at most four times, for the chooser's
        // dialog window and only reads its state; it stops as soon as the window exists or when
        // interrupted.
        if(Environment.getOS().equals(Environment.OS.Mac)) {
            new Thread(() -> {
                for (int i = 0; i <= 3; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    JDialog chwin = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, chooser);
                    if(chwin == null) {
                        continue;
                    }
                    chwin.isVisible();
                    chwin.isActive();
                    chwin.getSize();
                    chwin.getTitle();
                    return;
                }
            }).start();
        }
        
        switch (operation) {
            case SAVE:
                returnVal = chooser.showSaveDialog(MinervaMainFrame.getInstance());
                break;
            case OPEN:
                returnVal = chooser.showOpenDialog(MinervaMainFrame.getInstance());
                break;
        }

        // Cancel, close or error all fall through to return null.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            String path = chooser.getSelectedFile().getAbsolutePath();
            String path_to_return = chooser.getSelectedFile().getAbsolutePath();
            
            //if file name is enclosed with double quotes then try using original value *as-is*  
            if (path.matches(".*\"(.*)\"$")) {
                path = path.replaceFirst(".*\"(.*)\"$", "$1");
                File file = new File(path);
                if (!file.exists()) {
                    file = new File(chooser.getCurrentDirectory().getAbsolutePath() + Environment.FILE_SEPARATOR + file.getName());
                }
                path_to_return = file.getAbsolutePath();
            }
            
            if (operation == SAVE) {
                String extensionToUse = "cmp";

                String current_filter_extension = chooser.getFileFilter().getDescription();
                // Only a description ending in exactly one "(.ext)" matches; with several
                // extensions nothing is appended and the local "cmp" is left unused.
                String regex = ".*\\(\\.([aA-zZ0-9]+)\\)";
                if (current_filter_extension.matches(regex)) {
                    extensionToUse = current_filter_extension.replaceAll(regex, "$1");

                    //add extension to path if it doesn't already end in it
                    if (!path_to_return.endsWith(extensionToUse)) {
                        // Drops one trailing dot before appending, so "model." becomes
                        // "model.cmp", not "model..cmp".
                        path_to_return = path_to_return.replaceAll("(.*)\\.$", "$1") + "." + extensionToUse;
                    }
                }
            }

            //check if path is valid by creating a file-object and canonizing
            try {
                File f = new File(path_to_return);

                //in case of windows extensions support the file-object wont work so manually check invalid characters
                if (f.getName().matches(".*[\\\\/:\\*\\?\"<>|].*")) {
                    throw new IOException("Invalid characters in file name");
                }

                // Returns the canonical path; on IOException an error dialog is shown and the
                // method ends by returning null.
                path_to_return = f.getCanonicalPath();
                return path_to_return;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), "<html><body><p style='max-width:200px'>Invalid file path:<br/>" + path_to_return + "</p></body></html>", "Invalid file path", JOptionPane.ERROR_MESSAGE);
            }

        } 
        return null; // user canceled 
    } 
    
    //Retries creating the JFileChooser when its instantiation throws a NullPointerException.
    private static JFileChooser createJFileChooser(final File f) {
        JFileChooser fileChooser = null;
        final int MAX_JFILECHOOSER_ATTEMPTS = 5;
        int attempts = 0;
        while (fileChooser == null) {
            try {
                fileChooser = new JFileChooser(f);
                //File-dialog requirement on MacOS, to only select directories and no files.
                if(Environment.getOS().equals(Environment.OS.Mac)) {
                    // Set after the chooser exists, so it affects only dialogs created later.
                    System.setProperty("apple.awt.fileDialogForDirectories", "true");
                }
            } catch (NullPointerException e) {
                if (attempts < MAX_JFILECHOOSER_ATTEMPTS) {
                    attempts++;
                    Logger.out().println("NullPointerException instantiating JFileChooser. Attempt number " + attempts);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        //ignore
                    }
                } else {
                    Logger.out().println("Too many NullPointerExceptions instantiating JFileChooser. Given up...");
                    throw e;
                }
            }
        }
        return fileChooser;
    }
}
