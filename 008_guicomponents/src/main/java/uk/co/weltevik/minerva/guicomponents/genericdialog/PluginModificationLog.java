package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import uk.co.weltevik.minerva.util.model.ModificationLog;

/**
 * Read-only page listing each modification log's title followed by its numbered items.
 */
public class PluginModificationLog extends GenericDialogPluginGC {

	List modificationLogs = new ArrayList();
	List labels = new ArrayList();
	
	//constructor
	public PluginModificationLog(List modificationsLogs){
		this.modificationLogs = modificationsLogs;
		icon = new ImageIcon(PluginModificationLog.class.getResource("images/modificationlog.gif"));
		rollOverIcon = new ImageIcon(PluginModificationLog.class.getResource("images/modificationlog.gif"));
		jbInit();
		setTitle("Modification log(s)");
		configureForObject();
		// Saved straight after building so that opening the page registers no pending change.
		this.saveConfig();	
	}

	void jbInit(){
		super.jbInit();
	}
	
	public void resizeContents(){
		// this is the code to call before resizeContentsProcessing and postResizeProcessing
		// do not remove
		if(preResizeCodeProcessing()){
			for(int i = 0; i < labels.size() ; i++){
				JLabel label =(JLabel)labels.get(i);
				// Each label stretches to 10 pixels short of the panel's right edge, from wherever
				// it starts.
				label.setSize(getPanelWidth() - (label.getX() + 10) , TEXT_HEIGHT);
			}
			// this is the code to call after resizeContentsProcessing
			//need to go recursie if true 
			if(postResizeProcessing()){
				resizeContents();
			}
		}
	}

	// override method called when the apply button is pressed
	protected boolean applyButtonPressed(){
		// Nothing here is editable, so apply always succeeds.
		return true;
	}

	//set up the plugin depending on the object passed
	//the constructor passes it in so other graphics objects can be passed without having to create a new plugin object
	protected void configureForObject(){
		// Cleared so that running this again does not duplicate entries in the list used for
		// resizing.
		this.labels.clear();
		int nexttop = 30;
		int counter = 1;
		
		//create the list of modifications
		for(int i = 0; i < this.modificationLogs.size() ; i++){
			ModificationLog ml = (ModificationLog)this.modificationLogs.get(i);
			JLabel jlabeltitle = new JLabel(ml.getTitle());
			// The third argument is the top position, so labels stack down from 30.
			GenericDialogPluginGC.setUpTitleLabel(this,jlabeltitle,nexttop);
			labels.add(jlabeltitle);
			nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
			
			for(int j = 0 ; j < ml.getModificationItems().size();j++){
				ModificationLog.ModificationLogItem mli = (ModificationLog.ModificationLogItem) ml.getModificationItems().get(j);
				JLabel logItem = new JLabel(counter + ") " + mli.getDescription().getLongDescription());
				GenericDialogPluginGC.setUpLabel(this,logItem,nexttop);
				labels.add(logItem);
				nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
				counter++;
			}
			// Numbering restarts at 1 for each log.
			counter = 1;
		}
	}

	public void destroy() {
		// this is the destroy method for when a new object is being configured
	}
	
}
