package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import uk.co.weltevik.minerva.guicomponents.util.VerticalToolBar;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * A graphical component used by the ExpandableQuestionnaireGC. Graphical 
 * representation of a toolbar supporting the editing of the expandable questionnaire.
 * 
 */
public class QuestionnaireToolbarGC  
extends VerticalToolBar {
    protected QuestionnaireToolbarGCEG eventGenerator = new QuestionnaireToolbarGCEG();
    /**
     * Icon resources are resolved against the QuestionGC class, so the images must sit beside
     * QuestionGC in the package tree.
     */
    static ImageIcon functionButton3MouseOver = new ImageIcon(QuestionGC.class.getResource("images/ArrowDownTool_uh.jpg"));
    static ImageIcon functionButton3Pressed = new ImageIcon(QuestionGC.class.getResource("images/ArrowDownTool_h.jpg"));

    static ImageIcon functionButton2MouseOver = new ImageIcon(QuestionGC.class.getResource("images/ArrowUpTool_uh.jpg"));
    static ImageIcon functionButton2Pressed = new ImageIcon(QuestionGC.class.getResource("images/ArrowUpTool_h.jpg"));

    boolean displayEditButtons = true;

    ExpandableQuestionnaireGC connEQGC = null;

    /**
     * Construct a new toolbar for the specified expandable questionnaire
     * @param connEQGC the expandable questionnaire
     */
    public QuestionnaireToolbarGC(ExpandableQuestionnaireGC connEQGC) {
        // Any failure while building the buttons is printed and swallowed, so the toolbar can be
        // constructed with no buttons.
        try {
            this.connEQGC = connEQGC;
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
    }

    /**
     * Only MoveUp and MoveDown are added here; the names given must match the literals tested in
     * buttonPressed.
     */
    void jbInit() throws Exception {
        addButton(new JButton(), "MoveUp", functionButton2MouseOver, functionButton2Pressed, "Move the selected components up the list");
        addButton(new JButton(), "MoveDown",  functionButton3MouseOver, functionButton3Pressed, "Move the selected components down the list");
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Is the questionnaire in edit mode?
     * @return edit mode
     */
    public boolean isDisplayEditButtons() {
        return displayEditButtons;
    }

    /**
     * Set whether the questionnaire should be in edit mode
     * @param displayEditButtons edit mode
     */ 
    public void setDisplayEditButtons(boolean displayEditButtons) {
        this.displayEditButtons = displayEditButtons;
        // The other names shown or hidden here are never added by this class, so they only take
        // effect if the parent toolbar holds buttons with those names.
        setButtonVisible("NewQuestionnaire", displayEditButtons);
        setButtonVisible("MoveUp", displayEditButtons);
        setButtonVisible("MoveDown", displayEditButtons);
        setButtonVisible("ChangeQuestionnaireVisibility", displayEditButtons);
        setButtonVisible("Delete", displayEditButtons);
        setButtonVisible("AddQuestion", displayEditButtons);        

    }

    /**
     * Only the first selected component is repositioned, but listeners receive the whole
     * selection. Nothing happens and no event fires when the selection is empty.
     */
    private void MoveUpButtonPressed(AbstractButton buttonPressed) {
        List l = connEQGC.getAllSelectedQuestionnaireComponents(true);
        if (l.size() > 0) {
            QuestionnaireComponentGCInterface item = (QuestionnaireComponentGCInterface) l.get(0);
            moveItemUp(item);
            fireButtonPressedEvent(this, buttonPressed, l);    
        }
    }

    private void MoveDownButtonPressed(AbstractButton buttonPressed) {
        List l = connEQGC.getAllSelectedQuestionnaireComponents(true);
        if (l.size() > 0) {
            QuestionnaireComponentGCInterface item = (QuestionnaireComponentGCInterface) l.get(0);
            moveItemDown(item);
            fireButtonPressedEvent(this, buttonPressed, l);    
        }
    }


    /**
     * Move the specified questionnaire component down the question list
     * @param c
     */
    private void moveItemDown(QuestionnaireComponentGCInterface c) {
        // The neighbour decides the kind of move. If it is neither a question nor a questionnaire,
        // a question stays where it is, but the contents are still resized.
        QuestionnaireComponentGCInterface belowTarget = connEQGC.getComponentBelow(c, false);
        if (c instanceof QuestionGC) {
            //if a question we need to move the question down on it's list within the component
            if (belowTarget instanceof QuestionGC) { 
                //we can call standard method here
                connEQGC.moveSelectedItemsInLists(4);
            }
            //if one of the interface 2 questions then need something extra
            if (belowTarget instanceof ExpandableQuestionnaireGC) {
                // Moving below into a nested questionnaire means taking the question out of this
                // one and adding it to that one. The removal must come first so the question is
                // never held by both.
                connEQGC.removeQuestion((QuestionGC) c, true, true, false);
                //cast below target to questionnaire
                ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC) belowTarget;
                eq.addQuestionGUIComponent((QuestionGC) c, false);
                //move the question to the correct place in the list
                try {
                    // Offset 1 here against 2 in moveItemUp sets where the question lands in the
                    // target questionnaire's list after being added. A failed reposition is only
                    // logged and leaves the question wherever the add put it.
                    GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c, 1);
                } catch (MinervaIndexException e) {
                    e.printStackTrace(Environment.err());
                }
            }
        } else if (c instanceof ExpandableQuestionnaireGC) {
            //we can call standard method here
            connEQGC.moveSelectedItemsInLists(4);
        } 
        // Runs on every path, even when nothing moved, so the layout always reflects the current
        // contents.
        connEQGC.resizeContents();    
    }

    /**
     * Move the specified questionnaire component up the question list
     * @param c
     */
    private void moveItemUp(QuestionnaireComponentGCInterface c) {
        // Mirror of moveItemDown using the component above. A question whose neighbour above is a
        // questionnaire is moved into that questionnaire.
        QuestionnaireComponentGCInterface aboveTarget = connEQGC.getComponentAbove(c, false);
        if (c instanceof QuestionGC) {
            //if a question we need to move the question up on it's list within the component
            if (aboveTarget instanceof QuestionGC) { 
                //we can call standard method here
                connEQGC.moveSelectedItemsInLists(3);
            }
            //if one of the interface 2 questions then need something extra
            if (aboveTarget instanceof ExpandableQuestionnaireGC) {
                connEQGC.removeQuestion((QuestionGC) c, true, true, false);
                //cast above target to questionnaire
                ExpandableQuestionnaireGC eq = (ExpandableQuestionnaireGC)  aboveTarget;
                eq.addQuestionGUIComponent((QuestionGC) c, false);
                //move the question to the correct place in the list
                try {
                    GenericHelper.moveObjectInList(eq.getQuestionGUIComponent2s(), c, 2);
                } catch (MinervaIndexException e) {
                    e.printStackTrace(Environment.err());
                }
            }
        } else if (c instanceof ExpandableQuestionnaireGC) {
                //we can call standard method here
                connEQGC.moveSelectedItemsInLists(3);
        } 
        connEQGC.resizeContents();
    }

    /**
     * Passes straight to the generator; the event source is the toolbar argument given, not the
     * generator.
     */
    private void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC, AbstractButton button, List selectedQComponents) {
        eventGenerator.fireButtonPressedEvent(qtbGC, button, selectedQComponents);
    }

    
    public void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
        eventGenerator.addQTGCListener(qtbgcl);
    }
    
    public void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
        eventGenerator.removeQTGCListener(qtbgcl);
    }

    /********************************************************************
     * Inner class to handle generation of events
     ********************************************************************/
    private class QuestionnaireToolbarGCEG {

        /**
         * Raw list of QuestionnaireToolbarGCListener. Add and remove lock on the generator, and
         * firing clones the list under the same lock.
         */
        ArrayList qtbGCListeners = new ArrayList();

        /**
         * Add a callback event listener if it is not already added
         * @param qtbgcl Listener to add
         */
        synchronized void addQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
            // Duplicates are ignored, so one listener gets at most one callback per press.
            if (qtbGCListeners.contains(qtbgcl)) {
                return;
            }
            qtbGCListeners.add(qtbgcl);
        }

        /**
         * Remove a listener
         * @param qtbgcl Listener to remove
         */
        synchronized void removeQTGCListener(QuestionnaireToolbarGCListener qtbgcl) {
            qtbGCListeners.remove(qtbgcl);
        }

        /**
         * Remove all listeners
         */
        void removeAllListeners() {
            // Removing while indexing forward skips every other entry. With listeners [a, b, c], a
            // and c are removed and b is left.
            for (int i=0; i < qtbGCListeners.size(); i++) {
                QuestionnaireToolbarGCListener qtbgcl = (QuestionnaireToolbarGCListener) qtbGCListeners.get(i);
                removeQTGCListener(qtbgcl);
            }
        }

        /**
         * Send the event to the registered call back methods
         * @param qtbGC the toolbar
         * @param button the button pressed
         * @param selectedQComponents the questionnaire components selected
         */
        void fireButtonPressedEvent(QuestionnaireToolbarGC qtbGC, AbstractButton button, List selectedQComponents) {
            ArrayList copyQTGCListeners;
            synchronized (this) {
                // Callbacks work on a snapshot, so a listener may add or remove listeners during
                // dispatch without disturbing this loop or holding the lock.
                copyQTGCListeners = (ArrayList) qtbGCListeners.clone();
            }

            int size = copyQTGCListeners.size();
            if (size == 0) {
                return;
            }
            // One event object is shared by every listener in this dispatch.
            QuestionnaireToolbarGCEvent gce = new QuestionnaireToolbarGCEvent(qtbGC);

            for (int i = 0; i < size; i++) {
                QuestionnaireToolbarGCListener listener = (QuestionnaireToolbarGCListener) copyQTGCListeners.get(i);
                listener.buttonPressed(gce, button, selectedQComponents);
            }
        }
    }
    /********************************************************************
     * End inner class
     ********************************************************************/

    @Override
    public void buttonPressed(AbstractButton button) {
        String name = button.getName();
        // == compares references, so this matches only when getName returns the same String
        // instance, such as the interned literal passed to addButton. An equal string built at
        // runtime would not match.
        if (name == "MoveUp") MoveUpButtonPressed(button);
        if (name == "MoveDown") MoveDownButtonPressed(button);
    }

}
