/*
 * Provides the vertical toolbar for a questionnaire component, whose two buttons reorder the
 * selected question or questionnaire. When a button is pressed, buttonPressed routes by the
 * button's name to a handler. The handler asks the attached questionnaire for its selected
 * components, moves the first one with moveItemUp or moveItemDown, and then notifies registered
 * listeners through the inner event generator. The attached questionnaire must be set before
 * jbInit runs, because every move handler dereferences it. Listeners are kept in a list guarded by
 * the generator's lock and are called from a snapshot copy.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import uk.co.weltevik.minerva.guicomponents.util.VerticalToolBar;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

public class QuestionnaireToolbarGC extends VerticalToolBar{

	static ImageIcon functionButton3MouseOver = new ImageIcon(QuestionGC.class.getResource("images/ArrowDownTool_uh.jpg"));
	static ImageIcon functionButton3Pressed = new ImageIcon(QuestionGC.class.getResource("images/ArrowDownTool_h.jpg"));
	static ImageIcon functionButton2MouseOver = new ImageIcon(QuestionGC.class.getResource("images/ArrowUpTool_uh.jpg"));
	static ImageIcon functionButton2Pressed = new ImageIcon(QuestionGC.class.getResource("images/ArrowUpTool_h.jpg"));
	/**
	 * Holds the listener list; the public add and remove methods and the private fire method all
	 * delegate to it.
	 */
	protected QuestionnaireToolbarGCEG eventGenerator = new QuestionnaireToolbarGCEG();
	boolean displayEditButtons = true;
	ExpandableQuestionnaireGC connEQGC = null; // This is the questionnaire
												// component to which this 'toolbar' is attached
	
	
	
    /**
     *  Construct a questionnaire toolbar
     * @param  connEQGC   The questionnaire component this toolbar is attached to
     */
    public QuestionnaireToolbarGC(ExpandableQuestionnaireGC connEQGC) {
    	
        // Exceptions from building the buttons are printed rather than thrown, so the constructor
        // still returns a toolbar even if no buttons were added.
        try {
        	this.connEQGC = connEQGC;
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    
    
    
    
    void jbInit() throws Exception {
    	
        // These names are the keys that buttonPressed compares against, so renaming a button here
        // needs the same change there.
        addButton(new JButton(), "MoveUp",
        		functionButton2MouseOver, functionButton2Pressed,
        		"Move the selected components up the list");
        
        
        addButton(new JButton(), "MoveDown",
        		functionButton3MouseOver, functionButton3Pressed,
        		"Move the selected components down the list");
  
    }
    
    
    @Override
    public void destroy(){
    	super.destroy();
    }
    

	public boolean isDisplayEditButtons() {
		return displayEditButtons;
	}
	
	
	
	public void setDisplayEditButtons(boolean display){
		this.displayEditButtons = display;
		// Applies one visibility value to every edit-related button name and records it, so
		// isDisplayEditButtons returns the last value set.
		setButtonVisible("NewQuestionnaire", display);
		setButtonVisible("MoveUp", display);
		setButtonVisible("MoveDown", display);
		setButtonVisible("ChangeQuestionnaireVisibility", display);
		setButtonVisible("Delete", display);
		setButtonVisible("AddQuestion", display);
	}
	
	
	
	
	
	

	private void MoveUpButtonPressed( AbstractButton buttonPressed){
		
		// Only the first selected item decides which kind of move is made, and nothing happens,
		// not even an event, when the selection is empty.
		List l = connEQGC.getAllSelectedQuestionnaireComponents(true);
		if(l.size()>0){
			QuestionnaireComponentGCInterface item = (QuestionnaireComponentGCInterface)l.get(0);
			moveItemUp(item);
			
			fireButtonPressedEvent(this,buttonPressed, l); // pass this to anybody who has registered as being interested
		}
	}
	
	
	
	
	
	
	
	
	private void MoveDownButtonPressed( AbstractButton buttonPressed){
		
		List l = connEQGC.getAllSelectedQuestionnaireComponents(true);
		if(l.size()>0){
			QuestionnaireComponentGCInterface item = (QuestionnaireComponentGCInterface)l.get(0);
			moveItemDown(item);
			fireButtonPressedEvent(this,buttonPressed, l);
		}
	}

	
	
	
	
	
	
	
	
	
	
	private void moveItemDown(QuestionnaireComponentGCInterface c ){
		
		// The neighbour decides the move. A question next to another question is moved with list
		// code 4, while a question whose lower neighbour is a questionnaire is transferred into
		// that questionnaire. A questionnaire is moved with code 4 whatever its neighbour is. If
		// the neighbour is neither type, a question stays where it is.
		QuestionnaireComponentGCInterface belowTarget = connEQGC.getComponentBelow(c, false);
		
		if(c instanceof QuestionGC){
			// 4 = move the selected components down the list
			if(belowTarget instanceof QuestionGC)connEQGC.moveSelectedItemsInLists(4);
			if(belowTarget instanceof ExpandableQuestionnaireGC){
				
				// Move quesiton 'c' into this new questionnaire and remove it from the original
				connEQGC.removeQuestion((QuestionGC)c, true, true, false);
				ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC)belowTarget;
				eq.addQuestionGUIComponent((QuestionGC)c, false);
				try{
					GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c , 1);
				}catch(MinervaIndexException e){ e.printStackTrace(); }
				
			}
			
		}else if(c instanceof ExpandableQuestionnaireGC){
			
			connEQGC.moveSelectedItemsInLists(4);
			
		}
			
		// Resizing runs after every move attempt, including ones that changed nothing.
		connEQGC.resizeContents();
	}
	
	
	
	
	
	
	
	
	
	private void moveItemUp(QuestionnaireComponentGCInterface c){
		
		// Works like moveItemDown but uses the component above and list code 3; a question
		// transferred into the questionnaire above gets position code 2.
		QuestionnaireComponentGCInterface aboveTarget = connEQGC.getComponentAbove(c, false);
		
		if(c instanceof QuestionGC){
			// 3 = move the selected components up the list
			if (aboveTarget instanceof QuestionGC )connEQGC.moveSelectedItemsInLists(3);
			if (aboveTarget instanceof ExpandableQuestionnaireGC){
				
				// Move quesiton 'c' into this new questionnaire and remove it from the original
				connEQGC.removeQuestion((QuestionGC)c, true, true, false);
				ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC)aboveTarget;
				eq.addQuestionGUIComponent((QuestionGC)c, false);
				try{
					GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c , 2);
				}catch(MinervaIndexException e){ e.printStackTrace(); }
		
			}
			
		}else if( c instanceof ExpandableQuestionnaireGC){
			
			connEQGC.moveSelectedItemsInLists(3);
			
		}
			
		connEQGC.resizeContents();
		
	}
	

	
	
	
	
	


	/*
	 * Listener methods for this GOs tool bar
	 */

	private void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC,AbstractButton button, List selectedQComponents){
		eventGenerator.fireButtonPressedEvent(qtbGC,button, selectedQComponents);
	}
			
	public void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl){
		eventGenerator.addQTGCListener(qtbgcl);
	}
	
	
	public void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl){
		eventGenerator.removeQTGCListener(qtbgcl);
	}
	
	
	
	
	private class QuestionnaireToolbarGCEG{
		
		ArrayList qtbGCListeners = new ArrayList();
		
		
		synchronized void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl){
			// Duplicate registrations are ignored, so each listener gets at most one call per
			// press.
			if (qtbGCListeners.contains(qtbgcl)) return;
			qtbGCListeners.add(qtbgcl);
		}
		
		
		
		synchronized void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl){
			qtbGCListeners.remove(qtbgcl);
		}
		
		
		
		void removeAllListeners(){
			
			// iterate backwards so removals do not skip entries
			for(int i = qtbGCListeners.size() - 1; i >= 0; i--){
				QuestionnaireToolbarGCListener qtbgcl = (QuestionnaireToolbarGCListener)qtbGCListeners.get(i);
				removeQTGCListener(qtbgcl);
			}
			
		}
		
		
		
		@SuppressWarnings("unchecked")
		void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC, AbstractButton button, List selectedQComponents){
			
			// make a copy of the listeners list and fire an event to each one
			ArrayList copyQTGCListeners;
			
			synchronized(this){
				// Cloning under the lock lets listeners add or remove themselves during dispatch
				// without disturbing the loop, and keeps the lock out of listener code.
				copyQTGCListeners = (ArrayList)qtbGCListeners.clone();
			}
			
			
			int size = copyQTGCListeners.size();
			if (size == 0) return;
			
			// A single event object, with the toolbar as its source, is shared by every listener
			// together with the same button and selection list.
			QuestionnaireToolbarGCEvent gce = new QuestionnaireToolbarGCEvent(qtbGC);
				
			for (int i =0; i < size; i++) {
				QuestionnaireToolbarGCListener listener = (QuestionnaireToolbarGCListener) copyQTGCListeners.get(i);
				listener.buttonPressed(gce,button, selectedQComponents);
			}
			
		}
		
		
	}
	
	
	
	
	

	
	
	@Override
	public void buttonPressed(AbstractButton button) {
		
		// Dispatch is by the name set in jbInit; buttons with any other name do nothing here.
		String name = button.getName();
			
		if (name =="MoveUp"){
			MoveUpButtonPressed(button);
		}if(name == "MoveDown"){
			MoveDownButtonPressed(button);
		}
		

	}

}
