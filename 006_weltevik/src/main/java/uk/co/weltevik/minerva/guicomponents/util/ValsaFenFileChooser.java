/*
 * Single-file open and save chooser with extension-based filters, built on JFileChooser. The
 * constructor cleans the default file name and registers one listener that sends selected-file,
 * directory and filter changes to adjustFileName. That method keeps the user's typed name in the
 * text field while folders are browsed and, when saving, swaps its extension to match a newly
 * picked filter. getFile shows the dialog on the event thread and returns the result of the
 * overridden getSelectedFile, which strips quotes and, when saving, appends a missing extension.
 * approveSelection checks the path before letting the dialog close.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ValsaFenFileChooser extends JFileChooser{

	/**
	 * Selects whether ExtensionFileFilter descriptions include the extension list (Full) or only
	 * the name (Short).
	 */
	public enum DescriptionMode{
		Full,
		Short
	}
	private final Action action;
	private final String defaultFileName;

	public enum Action{
		Open,
		Save
	}

	/**
	 * Last typed name that was not a directory; it is restored into the text field when browsing
	 * replaces the field with a folder name.
	 */
	private String trackedTypedFileName = "";

	private DescriptionMode descriptionMode = DescriptionMode.Full;


	public ValsaFenFileChooser(final Action action, final String currentDirectoryPath){
		this(action, currentDirectoryPath, "");
	}

	public ValsaFenFileChooser(final Action action, final String currentDirectoryPath, final String defaultFileName){
		super(currentDirectoryPath);

		// Keeps only the last path element of the default name, e.g. dir/model.cmpx gives
		// model.cmpx. If that throws, the characters \ / : * ? " < > | are stripped instead; the
		// catch takes any exception, so "/", whose getFileName is null, ends up as an empty name.
		String defaultFileNameFiltered = defaultFileName;
		if(defaultFileNameFiltered == null) {
			defaultFileNameFiltered = "";
		}
		defaultFileNameFiltered = defaultFileNameFiltered.trim();
		try {
			defaultFileNameFiltered = Paths.get(defaultFileNameFiltered).getFileName().toString();
		}catch(final Exception ex) {
			Logger.logIfDebug("Invalid starting file name provided: "+defaultFileNameFiltered);
			Logger.printThrowableIfDebug(ex, 10);
			defaultFileNameFiltered = defaultFileNameFiltered.replaceAll("[\\\\/:*?\"<>|]", "");
		}

		this.action = action;
		this.defaultFileName = defaultFileNameFiltered;
		trackedTypedFileName = defaultFileNameFiltered;

		// The property is set for the whole process, not just this chooser.
		if(Environment.getOS().equals(Environment.OS.Mac)) {
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
		}

		super.setFileSelectionMode(JFileChooser.FILES_ONLY);
		super.setAcceptAllFileFilterUsed(false);
		super.setMultiSelectionEnabled(false);
		// Seeds the text field with the cleaned default name.
		super.setSelectedFile(new File(defaultFileNameFiltered));

		// All three events go to adjustFileName, which tells them apart by property name.
		super.addPropertyChangeListener(evt -> {
			if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
				adjustFileName(evt);
			}
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
				adjustFileName(evt);
			}
			if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
				adjustFileName(evt);
			}
		});
	}

	public void setDescriptionMode(final DescriptionMode descriptionMode){
		this.descriptionMode = descriptionMode;
	}

	public DescriptionMode getDescriptionMode(){
		return descriptionMode;
	}


	/**
	 * Shows an open or save dialogue (depending on the action) for the user
	 * to select a file.
	 *
	 * The returned file is not checked for existence (e.g. if the action type is Open).
	 *
	 * @return Selected file (or null if the dialogue is cancelled or fails).
	 */
	public File getFile(){
		// AtomicInteger serves as a holder the lambda can write to, since captured locals must be
		// effectively final.
		final AtomicInteger response = new AtomicInteger();

		final Runnable showGui = () -> {
			if(action.equals(Action.Open)) {
				response.set(showOpenDialog(MinervaMainFrame.getInstance()));
			}else {
				response.set(showSaveDialog(MinervaMainFrame.getInstance()));
			}
		};

		// showOpenDialog and showSaveDialog block until the dialog closes; off the event thread,
		// invokeAndWait runs them there and waits, so response is set before it is read below.
		if(SwingUtilities.isEventDispatchThread()) {
			showGui.run();
		}else {
			try {
				SwingUtilities.invokeAndWait(showGui);
			} catch (InterruptedException | InvocationTargetException ex) {
				Logger.printThrowableIfDebug(ex);
				response.set(JFileChooser.ERROR_OPTION);
			}
		}

		if(response.get() == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		if(response.get() == JFileChooser.ERROR_OPTION) {
			return null;
		}
		// Calls the overridden getSelectedFile, so quote stripping and the save extension are
		// applied.
		final File fileSelected = getSelectedFile();
		return fileSelected;
	}


	@Override
	public File getSelectedFile() {
		File fileSelected = super.getSelectedFile();
		if(fileSelected == null) {
			return null;
		}
		// A path ending in a quote with another quote earlier counts as quoted text. The greedy
		// regex keeps what lies between the last two quotes, so /dir/"model.cmpx" gives
		// model.cmpx, which is resolved against the current directory unless it is absolute.
		if(fileSelected.getPath().trim().matches("^.*['\"].*['\"]$")) {
			final String unquoted = fileSelected.toString().trim().replaceFirst("^.*[\"\'](.*)[\"\']$", "$1")
					.replaceFirst("\"$", "");
			fileSelected = new File(unquoted).isAbsolute() ? new File(unquoted) : new File(getCurrentDirectory(), unquoted);
		}
		Path path = null;
		try {
			// toPath can fail on characters the file system rejects; path then stays null and the
			// name is handled as a file.
			path = fileSelected.toPath();
		}catch(final InvalidPathException ex) {
			Logger.logIfDebug("Invalid path provided: "+fileSelected.toString(), 10);
			Logger.printThrowableIfDebug(ex, 10);
		}

		if(path != null && Files.isDirectory(path)) {// If user tried to select a directory, don't modify anything
			return fileSelected;
		}

		//Check if a file extension has been provided:
		final String fileNameLower = fileSelected.getName().toLowerCase();

		if(action.equals(Action.Save)) {
			boolean match = false;

			// The fallback filter, whose first extension is appended when none matches, is the
			// selected filter if it is an ExtensionFileFilter, else the first such filter in the
			// list.
			ExtensionFileFilter effFallback=null;
			if(getFileFilter() instanceof ExtensionFileFilter) {
				effFallback = (ExtensionFileFilter) getFileFilter();
			}

			for(final FileFilter ff : getChoosableFileFilters()) {
				if(ff instanceof ExtensionFileFilter) {
					final ExtensionFileFilter eff = (ExtensionFileFilter) ff;

					if(effFallback == null) {
						effFallback = eff;
					}

					// Any extension of any choosable filter counts, not only the selected one:
					// with the save-scenario-data filters, data.csv is kept even while the json
					// filter is selected.
					if(eff.getExtensions().stream()
							.anyMatch(ext -> fileNameLower.endsWith(ext))) {
						match = true;
						break;
					}
				}
			}

			// Example: report, with the PNG filter selected, becomes report.png.
			if(!match && effFallback != null) {
				final String extension = effFallback.extensions.get(0);
				fileSelected = new File(fileSelected.toString()+"."+extension);
			}

			return fileSelected;
		}
		// Open selections come back with only the quote handling applied.
		return fileSelected;
	}


	@Override
	public void approveSelection() {
		if(Action.Save.equals(action)){
			adjustFileName(new PropertyChangeEvent(this, JFileChooser.APPROVE_SELECTION, "0", "1"));
		}

		// Returning without calling super.approveSelection keeps the dialog open, so every early
		// return below leaves the user in the chooser.
		final File fileSelected = getSelectedFile();
		if(fileSelected == null) {
			return;
		}

		Path pathSelected;

		try {
			// Canonical resolution removes . and .. segments before the checks; if it fails, the
			// error is shown and the dialog stays open.
			pathSelected = fileSelected.getCanonicalFile().toPath();
		}catch(final IOException ex) {
			String message = "Unable to resolve the path provided.";
			message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

			JOptionPane.showMessageDialog(this,
					message,
					"Invalid path",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Open accepts only files whose extension belongs to one of the choosable filters; any
		// other file is ignored without a message.
		if(Action.Open.equals(action)){// Check if file extension is recognized:
			if(pathSelected.getFileName() == null) {
				return;
			}

			final String ext = FileHandler.getFileExtension(pathSelected.getFileName().toString());
			if(!isRegisteredFileExtension(ext)) {
				return;
			}
		}

		if(Action.Save.equals(action) && Files.exists(pathSelected)) {// Ask whether to overwrite if necessary:

			String message = "The file "+pathSelected.getFileName()+" already exists.\nDo you want to replace the existing file?";
			message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
			final int confirmOverwrite = JOptionPane.showConfirmDialog(this,
					message,
					"Overwrite?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if(confirmOverwrite != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// For a save, only the parent folder has to exist, since the file itself is about to be
		// created.
		if(
				(Action.Save.equals(action) && !Files.exists(pathSelected.getParent()))
				||
				(Action.Open.equals(action) && !Files.exists(pathSelected))
				){// Do nothing if requested file path doesn't exist/isn't accessible, except display a message:

			String message = "Requested path does not exist or is inaccessible.\nPlease check that all directories along the path exist and that you have access permissions.";
			message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
			JOptionPane.showMessageDialog(this,
					message,
					"Invalid path",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// All checks passed, so the base class records approval and closes the dialog.
		super.approveSelection();
	}


	/**
	 * Each filter setter clears the list first, and turning accept-all off afterwards leaves only
	 * the listed filters.
	 */
	public void setFileFiltersOpenModel(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {
				"cmpx", "ast", "astx", "cmp", "net"}, "All model files"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {
				"ast", "astx"}, "Model library"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"cmpx"}, "weltevik.ai modeller model"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 XML model"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"cmp"}, "ValsaFen 7 model"));

		setAcceptAllFileFilterUsed(false);
	}


	public void setFileFiltersModelLibrary(){
		resetChoosableFileFilters();

		setFileFilter(new ExtensionFileFilter(new String[] {
				"ast", "astx"}, "Model Library"));
		setAcceptAllFileFilterUsed(false);
	}


	public void setFileFiltersImage(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"png"}, "PNG Image (Higher quality)"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"jpeg","jpg"}, "JPEG Image (Lower quality)"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFilterPngJpeg(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"jpeg","jpg","png"}, "Images"));
		// Unlike the other setters, this one keeps the accept-all filter, so any file can be
		// picked.
		setAcceptAllFileFilterUsed(true);
	}

	public void setFileFiltersSaveModel(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"cmpx"}, "weltevik.ai modeller model"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"cmp"}, "ValsaFen 7 model"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFiltersLoadScenarios(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {
				"json", "xml", "scn"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"json"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 scenarios"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"scn"}, "ValsaFen 7 scenarios"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFiltersSaveScenarios(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"json"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 scenarios"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"scn"}, "ValsaFen 7 scenarios"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFiltersLoadScenarioData(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {
				"json", "xml", "csv"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"json"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 scenario data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"csv"}, "ValsaFen 7 scenario data"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFiltersSaveScenarioData(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"json"}, "weltevik.ai modeller case data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 scenario data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"csv"}, "ValsaFen 7 scenario data"));
		setAcceptAllFileFilterUsed(false);
	}

	public void setFileFiltersSaveResult(){
		resetChoosableFileFilters();

		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"json"}, "weltevik.ai modeller calculated data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}, "ValsaFen 7 calculated data"));
		addChoosableFileFilter(new ExtensionFileFilter(new String[] {"csv"}, "ValsaFen 7 calculated data"));
		setAcceptAllFileFilterUsed(false);
	}


	/**
	 * Replaces the selected filter with one built from a display name and extensions.
	 */
	public void setFileFilter(final String name, final String[] extensions){
		setFileFilter(new ExtensionFileFilter(extensions, name));
	}

	public void addFileFilter(final String name, final String[] extensions){
		addChoosableFileFilter(new ExtensionFileFilter(extensions, name));
	}


	/**
	 * Inner (non-static) class, so getDescription can read the chooser's descriptionMode.
	 */
	public class ExtensionFileFilter extends FileFilter{

		private final List<String> extensions = new ArrayList<>();
		private String description = "Files";
		private String descriptionFull = description;

		public ExtensionFileFilter(final String[] extensions, final String description){
			for(final String ext : extensions) {
				// Extensions are stored without dots, trimmed and lower-cased, so .PNG is stored
				// as png, the form every other check compares against.
				this.extensions.add(ext.replace(".", "").trim().toLowerCase());
			}
			if(description != null && !description.trim().isEmpty()) {
				this.description = description.trim();
				// descriptionFull lists the extensions, e.g. Images (*.jpeg, *.jpg, *.png); a null
				// or blank description leaves Files for both forms.
				descriptionFull = description+" (*."
						+this.extensions.stream().collect(Collectors.joining(", *."))+")";
			}
		}

		@Override
		public boolean accept(final File f) {
			// Directories are always accepted, so the user can still navigate into them.
			if (f.isDirectory()) {
				return true;
			}

			if(extensions.isEmpty()) {
				return false;
			}

			// The file's extension is lower-cased to match the stored form.
			if (extensions.contains(FileHandler.getFileExtension(f.getAbsolutePath()).toLowerCase())) {
				return true;
			}
			return false;
		}

		public List<String> getExtensions(){
			// Returns a copy, so callers cannot change the filter's list.
			return new ArrayList<>(extensions);
		}

		@Override
		public String getDescription() {
			if(descriptionMode.equals(DescriptionMode.Full)) {
				return descriptionFull;
			}else {
				return description;
			}
		}
	}


	public void adjustFileName(final PropertyChangeEvent evt){
		final BasicFileChooserUI bui = getBUI();
		// The text field is reachable only through BasicFileChooserUI; with any other UI, nothing
		// is adjusted.
		if(bui == null) {
			return;
		}

		String fileTyped = bui.getFileName().trim();
		// Strips quotes the same way getSelectedFile does, so a quoted name is handled as the bare
		// name.
		if(fileTyped.contains("\"")) {
			fileTyped = fileTyped.replaceFirst("^.*[\"\'](.*)[\"\']$", "$1")
			.replaceFirst("\"$", "");

		}

		Path typedPath = null;

		try {
			typedPath = Paths.get(fileTyped);
		}catch(final InvalidPathException ex) {
			// Path is invalid, save nothing
			fileTyped = "";
		}


		if(typedPath != null && (DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())
				|| SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName()))){

			// While browsing, the field may show a folder name instead of what the user typed. The
			// text counts as a folder if Files.isDirectory finds it (relative names resolve
			// against the working directory) or if it equals the current directory's last element.
			// After typing model.cmpx and opening folder data, the field shows data, which
			// matches, so model.cmpx is restored.
			boolean directoryTyped = Files.isDirectory(typedPath);

			try {
				directoryTyped  = directoryTyped || getCurrentDirectory() != null
						&& getCurrentDirectory().toPath().getFileName().equals(typedPath);
			}catch(NullPointerException | InvalidPathException ex) {
				// At a root directory, getFileName returns null and the comparison throws
				// NullPointerException; this is logged and the folder-name test is skipped.
				Logger.logIfDebug("Advisory: invalid path (probably in root directory) "+ex.getClass()+": "+ex.getMessage(), 10);
			}


			if(directoryTyped) {
				bui.setFileName(trackedTypedFileName);
			}else{
				bui.setFileName(fileTyped);
				trackedTypedFileName = fileTyped;
			}
		}


		if(Action.Open.equals(action)) {// We want to keep the file name/extension unmodified
			return;
		}

		if(FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {

			// On a filter change in save mode, the typed name gets the new filter's extension.
			if(fileTyped.isEmpty() ){
				return;
			}
			final FileFilter selectedFF = getFileFilter();
			if(!(selectedFF instanceof ExtensionFileFilter)) {
				return;
			}

			String baseFileName = fileTyped;
			String extension = FileHandler.getFileExtension(fileTyped);

			// Only an extension registered with some choosable filter is treated as one. If the
			// helper reports xml for results.xml, that name becomes results.json under a JSON
			// filter, while notes.txt, whose txt is not registered, becomes notes.txt.json.
			if(isRegisteredFileExtension(extension)) {
				baseFileName = FileHandler.removeFileExtension(fileTyped);
			}else {
				extension = "";
			}

			// An empty base falls back to the default name; if the whole text was taken as an
			// extension, it becomes the base instead.
			if(baseFileName.isEmpty()) {
				if(extension.isEmpty()) {
					baseFileName = defaultFileName;
				}else {
					baseFileName = extension;
					extension = "";
				}
			}

			final ExtensionFileFilter selectedEFileFilter = (ExtensionFileFilter) selectedFF;
			final List<String> extensionsAllowed = selectedEFileFilter.getExtensions();

			if(!extensionsAllowed.contains(extension.toLowerCase())) {
				// When the current extension is not allowed, the selected filter's first extension
				// is used, so this step needs the filter to hold at least one extension.
				extension = extensionsAllowed.get(0);
			}

			// A trailing dot on the base is dropped, so name. becomes name.json, not name..json.
			final String newFileName = baseFileName.replaceFirst("\\.$", "")+"."+extension;
			bui.setFileName(newFileName);


			// Keeps the selected file in step with the rewritten field, resolved in the current
			// directory.
			final File newSelectedFile = new File(getCurrentDirectory(), newFileName);
			setSelectedFile(newSelectedFile);

		}
	}


	private BasicFileChooserUI getBUI(){
		BasicFileChooserUI bui = null;
		// ui is the look-and-feel delegate inherited from JComponent; getFileName and setFileName
		// exist only on BasicFileChooserUI.
		if (ui instanceof BasicFileChooserUI) {
			bui = (BasicFileChooserUI) ui;
		}
		return bui;
	}

	public boolean isRegisteredFileExtension(String extension) {
		// Leading and trailing dots are stripped and the case is lowered, so .CSV. is checked as
		// csv; only the current choosable filters are searched.
		extension = extension.trim().replaceFirst("^\\.+", "")
				.replaceFirst("\\.+$", "").toLowerCase();
		for(final FileFilter ff : getChoosableFileFilters()) {
			if(ff instanceof ExtensionFileFilter) {
				final ExtensionFileFilter eff = (ExtensionFileFilter) ff;
				if(eff.extensions.contains(extension)) {
					return true;
				}
			}
		}
		return false;
	}


}
