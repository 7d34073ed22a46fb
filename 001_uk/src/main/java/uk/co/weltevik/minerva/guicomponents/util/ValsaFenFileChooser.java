package uk.co.weltevik.minerva.guicomponents.util;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ValsaFenFileChooser extends JFileChooser {
  
  public enum DescriptionMode { Full, Short } // Full: description with extensions, Short: description only
  public enum Action { Open, Save }
  
  private final Action action;
  private final String defaultFileName;
  private String trackedTypedFileName = "";
  private DescriptionMode descriptionMode = DescriptionMode.Full;
  
  public ValsaFenFileChooser(Action action, String currentDirectoryPath) {
    this(action, currentDirectoryPath, "");
  }
  
  public ValsaFenFileChooser(Action action, String currentDirectoryPath, String defaultFileName) {
    super(currentDirectoryPath); 
    this.action = action;
    this.defaultFileName = defaultFileName;
    trackedTypedFileName = defaultFileName;
    // On Mac this system property is set for the whole application, not only for this chooser.
    if (Environment.getOS().equals(Environment.OS.Mac)) System.setProperty("apple.awt.fileDialogForDirectories", "true");
    super.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Filters are added explicitly by the setFileFilters methods; approveSelection on Open relies
    // on every filter being an ExtensionFileFilter.
    super.setAcceptAllFileFilterUsed(false); //Enables us to add only filters that are needed (or add the AllFiles at the end)
    super.setMultiSelectionEnabled(false);
    // An empty default name gives an empty File, which getSelectedFile still processes.
    super.setSelectedFile(new File(defaultFileName));
    // Selection, directory and filter changes all go through adjustFileName so the typed name
    // survives navigation.
    super.addPropertyChangeListener(evt -> {
      if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) adjustFileName(evt); // keep filename at user typed
      if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) adjustFileName(evt); 
      if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) adjustFileName(evt);
    });
  }
  
  public void setDescriptionMode(DescriptionMode descriptionMode) {
    this.descriptionMode = descriptionMode;
  }
  
  public DescriptionMode getDescriptionMode() {
    return this.descriptionMode;
  }
  
  public File getFile() {
    int response;
    if (action.equals(Action.Open)) {
      response = showOpenDialog(MinervaMainFrame.getInstance());
    } else {
      response = showSaveDialog(MinervaMainFrame.getInstance());
    }
    // Both cancel and error return null, so callers cannot tell them apart.
    if (response == JFileChooser.CANCEL_OPTION) return null; //user cancelled
    if (response == JFileChooser.ERROR_OPTION) return null; //error or dialog dismissed
    File fileSelected = getSelectedFile();
    return fileSelected;
  }
  
  @Override public File getSelectedFile() {
    File fileSelected = super.getSelectedFile();
    if (fileSelected == null) return null;
    //Fix the filename if it is wrapped in quotes (including a trailing extra quote)
    if (fileSelected.getPath().trim().matches("^.*['\"].*['\"]$")) {
      // Keeps only the text between the outermost quotes, then strips one trailing quote, e.g.
      // "\"model.cmpx\"" becomes "model.cmpx" and "\"a.cmpx\"\"" becomes "a.cmpx".
      String unquoted = fileSelected.toString().trim().replaceFirst("^.*[\"'](.*)[\"']$", "$1").replaceFirst("\"$", "");
      fileSelected = new File(unquoted).isAbsolute() ? new File(unquoted) : new File(getCurrentDirectory(), unquoted);
    }
    //On Save, append the filter's first extension if the filename has none of its extensions
    if (action.equals(Action.Save) && getFileFilter() instanceof ExtensionFileFilter) {
      ExtensionFileFilter eff = (ExtensionFileFilter)getFileFilter();
      String fileNameLower = fileSelected.getName().toLowerCase();
      // Uses endsWith rather than an exact extension compare, so "notes.txtcmpx" matches "cmpx";
      // extensions are stored lowercase and without dots, hence the lowercasing of the name.
      boolean match = eff.getExtensions().stream().anyMatch(ext -> fileNameLower.endsWith(ext));
      if (!match) {
        // Only reached when the filter has no extension matching the name, and every filter built
        // here is given at least one extension, so index 0 normally exists. The appended text is
        // still added when the name ends in a different known extension, e.g. "model.cmp" under
        // the cmpx filter becomes "model.cmp.cmpx".
        String extension = eff.extensions.get(0); //use first
        fileSelected = new File(fileSelected.toString() + "." + extension); //append extension
      }
    }
    return fileSelected;
  }
  
  @Override public void approveSelection() {
    File fileSelected = getSelectedFile();
    if (fileSelected == null) return;
    //Check path is valid
    Path pathSelected;
    try {
      // Canonicalising resolves "." and ".." before the existence checks below; an IOException
      // means the path cannot be resolved on this platform.
      pathSelected = fileSelected.getCanonicalFile().toPath(); //get valid File 
    } catch (IOException ex) {
      String message = "Unable to resolve the path provided.";
      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
      JOptionPane.showMessageDialog(this, message, "Invalid path", JOptionPane.ERROR_MESSAGE);
      return;
    }
    //On Open, only accept files matching the selected filter's extensions
    if (Action.Open.equals(action)) {
      // This cast assumes the accept-all filter stays switched off, as the constructor and every
      // setFileFilters method do; a non-extension filter here would throw ClassCastException.
      ExtensionFileFilter eff = (ExtensionFileFilter)getFileFilter();
      String fileNameLower = pathSelected.getFileName().toString().toLowerCase();
      boolean match = eff.getExtensions().stream().anyMatch(ext -> fileNameLower.endsWith(ext));
      if (!match) return;
    }
    //Check for overwrite on /Save/
    if (Action.Save.equals(action) && Files.exists(pathSelected)) {
      String message = "The file " + pathSelected.getFileName() + " already exists.\nDo you want to replace the existing file?";
      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
      int confirmOverwrite = JOptionPane.showConfirmDialog(this, message, "Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (confirmOverwrite != JOptionPane.YES_OPTION) return;
    }
    //Check the parent folder exists on /Save/ and the file exists on /Open/
    if ((Action.Save.equals(action) && !Files.exists(pathSelected.getParent()))
      || (Action.Open.equals(action) && !Files.exists(pathSelected))
      ) {
      String message = "Requested path does not exist or is inaccessible.\nPlease check that all directories along the path exist and that you have access permissions.";
      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
      JOptionPane.showMessageDialog(this, message, "Invalid path", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Reached only when every check passed; returning earlier keeps the dialog open.
    super.approveSelection();
  }
  
  //== File filters:
  
  public void setFileFiltersOpenModel() {
    // The mixed filter is added first so it is the one selected by default.
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"cmpx", "ast", "astx", "cmp", "net"}, "All Model Files")); //mixed extensions
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"ast", "astx"}, "Model Library"));
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"cmpx"}, "ValsaFen 10 Model"));
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Model")); //XML model format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"cmp"}, "ValsaFen 7 Model")); //Older model format
    setAcceptAllFileFilterUsed(false);
  }
  
  public void setFileFiltersModelLibrary() {
    // Replaces the current filter rather than adding one, so only the Model Library filter is
    // offered when it is the sole filter.
    setFileFilter(new ExtensionFileFilter(new String[]{"ast", "astx"}, "Model Library")); //Model Library
    setAcceptAllFileFilterUsed(false);

  }
  
  public void setFileFiltersSaveModel() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"cmpx"}, "ValsaFen 10 Model"));
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"cmp"}, "ValsaFen 7 Model")); //Older model format
    setAcceptAllFileFilterUsed(false);

  }
  
  public void setFileFiltersLoadScenarios() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json", "xml", "scn"}, "ValsaFen Scenarios"));
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json"}, "ValsaFen 10 Scenarios")); //JSON format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Scenarios")); //XML Scenario format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"scn"}, "ValsaFen 7 Scenarios")); //Old Scenario format
    setAcceptAllFileFilterUsed(false);

  }
  
  public void setFileFiltersSaveScenarios() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json"}, "ValsaFen 10 Scenarios")); //JSON format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Scenarios")); //XML Scenario format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"scn"}, "ValsaFen 7 Scenarios")); //Old Scenario format
    setAcceptAllFileFilterUsed(false);

  }
  
  public void setFileFiltersLoadScenarioData() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json", "xml", "csv"}, "ValsaFen Scenario Data"));
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json"}, "ValsaFen 10 Scenario Data")); //JSON format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Scenario Data")); //XML Scenario format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"csv"}, "ValsaFen 7 Scenario Data")); //CSV Data format
    setAcceptAllFileFilterUsed(false);
  }
  
  public void setFileFiltersSaveScenarioData() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json"}, "ValsaFen 10 Scenario Data")); //JSON format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Scenario Data")); //XML Scenario format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"csv"}, "ValsaFen 7 Scenario Data")); //CSV Data format
    setAcceptAllFileFilterUsed(false);
  }
  
  public void setFileFiltersSaveResult() {
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"json"}, "ValsaFen 10 Result")); //JSON format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml"}, "ValsaFen 10 XML Result")); //XML format
    addChoosableFileFilter(new ExtensionFileFilter(new String[]{"csv"}, "ValsaFen 7 Result")); //CSV format
    setAcceptAllFileFilterUsed(false);
  }
  
  public void setFileFilter(String name, String[] extensions) {
    setFileFilter(new ExtensionFileFilter(extensions, name));
  }
  
  public void addFileFilter(String name, String[] extensions) {
    addChoosableFileFilter(new ExtensionFileFilter(extensions, name));
  }
  
  //== Extension FileFilter with extensions
  
  public class ExtensionFileFilter extends FileFilter {
    
    private final List<String> extensions = new ArrayList<>();
    private String description = "Files";
    private String descriptionFull = description;
    
    public ExtensionFileFilter(String[] extensions, String description) {
      // Dots are removed everywhere in the string and case is folded, so ".CMPX" and "cmpx" are
      // stored as the same extension.
      for (String ext : extensions) this.extensions.add(ext.replace(".", "").trim().toLowerCase()); //NOTE: extensions are stored without dots, trimmed and lowercase
      if (description != null && !description.trim().isEmpty()) {
        this.description = description.trim();
        // Built from the untrimmed description, while the short form is trimmed, e.g. "Model" with
        // cmpx and cmp gives "Model (*.cmpx, *.cmp)".
        descriptionFull = description + " (*." + this.extensions.stream().collect(Collectors.joining(", *.")) + ")";
      }
    }
    
    @Override
    public boolean accept(File f) {
      if (f.isDirectory()) return true;
      // A filter with no extensions shows only directories.
      if (extensions.isEmpty()) return false;
      if (extensions.contains(FileHandler.getFileExtension(f.getAbsolutePath()).toLowerCase())) return true;
      return false;
    }
    
    public List<String> getExtensions() {
      return new ArrayList<>(extensions); //protects extensions in parent object
    }
    
    @Override
    public String getDescription() {
      // Reads the enclosing chooser's current mode on every call, so changing the mode affects
      // filters already added.
      if (descriptionMode.equals(DescriptionMode.Full)) return this.descriptionFull;
      return this.description;
    }
    
  }
  
  /*
   * Keeps the typed filename (and on Save its extension) in line with directory, selection and filter changes
   */
  public void adjustFileName(PropertyChangeEvent evt) {
    BasicFileChooserUI bui = getBUI();
    // Only the basic look-and-feel UI exposes the text field; with any other UI no adjustment is
    // made.
    if (bui == null) return;
    
    // Applies the same quote stripping as getSelectedFile so the tracked name never carries
    // quotes.
    String fileTyped = bui.getFileName().trim().replaceFirst("^.*[\"'](.*)[\"']$", "$1").replaceFirst("\"$", "");
    
    //if directory is typed we need to restore the last-typed filename (track the last typed name)
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName()) //directory was changed
      || JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName()) //file was selected
      ) {
      Path typedPath = Paths.get(fileTyped);
      // When the text field holds a directory name (after navigating into it or selecting it), the
      // last real filename is put back instead of showing the directory.
      boolean directoryTyped = Files.isDirectory(typedPath);
      try { //the directory's file name is null for a root directory
        // getFileName() returns null for a root directory, so equals throws; the catch just leaves
        // directoryTyped as it was.
        directoryTyped = directoryTyped || (getCurrentDirectory() != null && getCurrentDirectory().toPath().getFileName().equals(typedPath));
      } catch (NullPointerException e) {}
      if (directoryTyped) {
        bui.setFileName(trackedTypedFileName);
      } else {
        bui.setFileName(fileTyped);
        // Only non-directory text is remembered, so a later directory change restores this name.
        trackedTypedFileName = fileTyped; //track the typed name for the restore (from directory)
      }
    }
    //There is nothing below if we Open:
    if (Action.Open.equals(action)) return;
    
    //If file filter changed by the user (ensure extension is OK/present):
    if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
      // An empty field is left alone, so switching filters never invents a name.
      if (fileTyped.isEmpty()) return;
      String extension = FileHandler.getFileExtension(fileTyped).toLowerCase();
      String baseFileName = FileHandler.removeFileExtension(fileTyped);
      // A name typed as only an extension, such as ".cmpx", falls back to the default name given
      // at construction.
      if (baseFileName.isEmpty()) baseFileName = this.defaultFileName;
      FileFilter selectedFF = getFileFilter();
      if (selectedFF instanceof ExtensionFileFilter) {
        ExtensionFileFilter selectedEFileFilter = (ExtensionFileFilter)selectedFF;
        List<String> extensionsAllowed = selectedEFileFilter.getExtensions(); //allowed extension
        // The typed extension is kept if the new filter allows it; otherwise the first allowed one
        // replaces it, e.g. "data.json" under the csv filter becomes "data.csv".
        if (!extensionsAllowed.contains(extension)) {
          extension = extensionsAllowed.get(0); //use the filter's first extension
        }
      }
      String newFileName = baseFileName + "." + extension;
      bui.setFileName(newFileName);
      // Keeps the chooser's selected file in step with the rewritten text field, within the
      // current directory.
      setSelectedFile(new File(getCurrentDirectory(), newFileName));
    }
  }
  
  private BasicFileChooserUI getBUI() {
    BasicFileChooserUI bui = null;
    if (ui instanceof BasicFileChooserUI) bui = (BasicFileChooserUI)ui;
    return bui;
  }
  
}
