/*
 * A vertical toolbar whose two arrow buttons move the selected questionnaire component up or down
 * inside the connected ExpandableQuestionnaireGC. A press arrives through buttonPressed, which
 * picks the handler by button name. The handler takes the first selected component, repositions it
 * with moveItemUp or moveItemDown, then passes the whole selection to registered listeners. A
 * question whose neighbour is a questionnaire is moved out of connEQGC and into that
 * questionnaire. Listeners live in an inner event generator that copies its list under a lock
 * before notifying them.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import uk.co.weltevik.minerva.guicomponents.util.VerticalToolBar;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

public class QuestionnaireToolbarGC extends VerticalToolBar {

	/**
	 * Holds the listener list; the public add, remove and fire methods only delegate to it.
	 */
	protected QuestionnaireToolbarGCEG eventGenerator = new QuestionnaireToolbarGCEG();
	
	/**
	 * Static, so every toolbar instance shares these icons, which are loaded relative to
	 * QuestionGC's package.
	 */
	static ImageIcon functionButton3MouseOver = new ImageIcon(QuestionGC.class.getResource(
	"images/ArrowDownTool_uh.jpg")); 
	
	static ImageIcon functionButton3Pressed = new ImageIcon(QuestionGC.class.getResource(
	"images/ArrowDownTool_h.jpg")); 	
	
	static ImageIcon functionButton2MouseOver = new ImageIcon(QuestionGC.class.getResource(
	"images/ArrowUpTool_uh.jpg")); 
	
	static ImageIcon functionButton2Pressed = new ImageIcon(QuestionGC.class.getResource(
	"images/ArrowUpTool_h.jpg"));

	/**
	 * Starts true and only records the last value passed to setDisplayEditButtons.
	 */
	boolean displayEditButtons=true;

	ExpandableQuestionnaireGC connEQGC=null;
	
	/**
	 * Any exception from jbInit is logged rather than rethrown, so construction never fails but
	 * the toolbar may lack buttons.
	 */
	public QuestionnaireToolbarGC(ExpandableQuestionnaireGC connEQGC) {
		try {
			this.connEQGC = connEQGC;
			jbInit();
		}
		catch(Exception ex) {
			ex.printStackTrace(Logger.err());
		}
	}
	void jbInit() throws Exception {
		
		// The name given here is the key that buttonPressed and setButtonVisible match against.
		addButton(new JButton(), "MoveUp",functionButton2MouseOver, functionButton2Pressed, "Move the selected components up the list");
		addButton(new JButton(), "MoveDown",functionButton3MouseOver, functionButton3Pressed, "Move the selected components down the list");
	}

    @Override
    public void destroy()
    {
    	super.destroy();
    }
        
	public boolean isDisplayEditButtons() {
		return displayEditButtons;
	}
	public void setDisplayEditButtons(boolean displayEditButtons) {
		this.displayEditButtons = displayEditButtons;
		setButtonVisible("NewQuestionnaire", displayEditButtons);
		setButtonVisible("MoveUp", displayEditButtons);
		setButtonVisible("MoveDown", displayEditButtons);
		setButtonVisible("ChangeQuestionnaireVisibility", displayEditButtons);
		setButtonVisible("Delete", displayEditButtons);
		setButtonVisible("AddQuestion", displayEditButtons);
	}
    /**
     * Only the first selected component is moved, but listeners receive the full list; with an
     * empty selection nothing moves and no event fires.
     */
    private void MoveUpButtonPressed(AbstractButton buttonPressed) {
    	List l=connEQGC.getAllSelectedQuestionnaireComponents(true);
    	if (l.size()>0){
    		QuestionnaireComponentGCInterface item=(QuestionnaireComponentGCInterface) l.get(0);
    		moveItemUp(item);
    		fireButtonPressedEvent( this, buttonPressed, l);
    	}
	}
	private void MoveDownButtonPressed(AbstractButton buttonPressed) {
    	List l=connEQGC.getAllSelectedQuestionnaireComponents(true);
    	if (l.size()>0){
    		QuestionnaireComponentGCInterface item=(QuestionnaireComponentGCInterface) l.get(0);
    		moveItemDown(item);
    		fireButtonPressedEvent( this, buttonPressed, l);
    	}
	}
	private void moveItemDown(QuestionnaireComponentGCInterface c) {
		// The action depends on the types of the moved item and its neighbour below; a question
		// whose neighbour is neither type, or null, is not moved.
		QuestionnaireComponentGCInterface belowTarget = connEQGC.getComponentBelow(c, false);
		
		if (c instanceof QuestionGC) {
			if (belowTarget instanceof QuestionGC) {
				// Two adjacent questions are reordered by connEQGC's own list move.
				connEQGC.moveSelectedItemsInLists(4);
			}
			if (belowTarget instanceof ExpandableQuestionnaireGC){
				// A question crossing into the questionnaire below is removed from connEQGC, then
				// added to that questionnaire and shifted within its list.
				connEQGC.removeQuestion((QuestionGC) c,  true, 
	    				   true, false);
				
				ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC) belowTarget;
				eq.addQuestionGUIComponent((QuestionGC) c, false);
				
				// If the shift fails the error is only logged, and the question stays wherever
				// addQuestionGUIComponent placed it.
				try {
					GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c, 1);
				}
				catch (MinervaIndexException e) {
					e.printStackTrace(Logger.err());
				}

			}
		}
		else if (c instanceof ExpandableQuestionnaireGC) {
			connEQGC.moveSelectedItemsInLists(4);
		}
		// Runs on every path, including when nothing was moved.
		connEQGC.resizeContents();
	}
	
	private void moveItemUp(QuestionnaireComponentGCInterface c) {
		// Mirrors moveItemDown, using the component above and the opposite list-move arguments.
		QuestionnaireComponentGCInterface aboveTarget = connEQGC.getComponentAbove(c, false);
		
		if (c instanceof QuestionGC) {
			if (aboveTarget instanceof QuestionGC) {
				connEQGC.moveSelectedItemsInLists(3);
			}
			if (aboveTarget instanceof ExpandableQuestionnaireGC){
				connEQGC.removeQuestion((QuestionGC) c,  true, 
	    				   true, false);
				
				ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC) aboveTarget;
				eq.addQuestionGUIComponent((QuestionGC) c, false);
				
				try {
					GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c, 2);
				}
				catch (MinervaIndexException e) {
					e.printStackTrace(Logger.err());
				}

			}
		}
		else if (c instanceof ExpandableQuestionnaireGC) {
			connEQGC.moveSelectedItemsInLists(3);
		}
		connEQGC.resizeContents();
	}


	/**
     * Notifies the registered listeners that a toolbar button was pressed.
     * 
     * @param qtbGC The toolbar that generated the event.
     * @param button The button that was pressed.
     * @param selectedQComponents The selected questionnaire components.
     */
    private void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC,
            AbstractButton button, List selectedQComponents) {
        eventGenerator.fireButtonPressedEvent(qtbGC, button, selectedQComponents);
    }

    public void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
        eventGenerator.addQTGCListener(qtbgcl);
    }


    /**
     * Unregisters the specified QuestionnaireToolbarGCListener so that it will
     * no longer receive button events from this toolbar.
     * 
     * @param qtbgcl
     *            The QuestionnaireToolbarGCListener to be unregistered.
     */
    public void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
        eventGenerator.removeQTGCListener(qtbgcl);
    }


    /**
     * Keeps listeners in an ArrayList guarded by this object's monitor for adding and removing.
     */
    private class QuestionnaireToolbarGCEG {

        ArrayList qtbGCListeners = new ArrayList();

        /**
         * Default constructor
         */
        QuestionnaireToolbarGCEG() {
        }

        /**
         * Registers the specified QuestionnaireToolbarGCListener to receive
         * button events; a listener already registered is ignored.
         * 
         * @param qtbgcl
         *            The QuestionnaireToolbarGCListener to be registered
         */
        synchronized void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
            // Registering the same listener twice is ignored, so it is never notified twice per
            // press.
            if (qtbGCListeners.contains(qtbgcl))
                return;
            qtbGCListeners.add(qtbgcl);

        }

        /**
         * Unregisters the specified QuestionnaireToolbarGCListener so that it
         * will no longer receive button events.
         * 
         * @param qtbgcl
         *            The QuestionnaireToolbarGCListener to be unregistered.
         */
        synchronized void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
            qtbGCListeners.remove(qtbgcl);
        }

        /**
         * Removes all registered listeners
         * 
         */
        void removeAllListeners() {
            // Walks from the end so each removal does not shift entries not yet visited; each
            // removal takes the lock separately.
            for (int i = qtbGCListeners.size() - 1; i >= 0; i--) {
            	QuestionnaireToolbarGCListener qtbgcl = (QuestionnaireToolbarGCListener) qtbGCListeners.get(i);
                removeQTGCListener(qtbgcl);
            }
        }

        /**
         * Notifies a snapshot of the registered listeners that a toolbar
         * button was pressed.
         * 
         * @param qtbGC The toolbar that generated the event.
         * @param button The button that was pressed.
         * @param selectedQComponents The selected questionnaire components.
         */
        @SuppressWarnings("unchecked")
		void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC,
                AbstractButton button, List selectedQComponents) {
            ArrayList copyQTGCListeners;
            // Notifying from a copy lets listeners add or remove listeners during the callback
            // without disturbing this loop.
            synchronized (this) {
                copyQTGCListeners = (ArrayList) qtbGCListeners.clone();
            }

            int size = copyQTGCListeners.size();
            // Returns before creating an event when nobody is listening.
            if (size == 0)
                return;
            // One event object is shared by all listeners for this press.
            QuestionnaireToolbarGCEvent gce = new QuestionnaireToolbarGCEvent(qtbGC);
            for (int i = 0; i < size; i++) {
                QuestionnaireToolbarGCListener listener = (QuestionnaireToolbarGCListener) copyQTGCListeners
                        .get(i);
                listener.buttonPressed(gce, button, selectedQComponents);
            }
        }

    }


	@Override
	public void buttonPressed(AbstractButton button) {
    	String name=button.getName();
    	// Names other than the two movement buttons fall through without any action.
    	if (name=="MoveUp") {
    		MoveUpButtonPressed(button);
        }
    	if (name=="MoveDown") {
    		MoveDownButtonPressed(button);
        }
	}

}
