/*
 * Abstract base for one settings page of a generic dialog: a Swing panel that also builds a
 * selector button with a caption on its own background panel, plus a bold title header. Static
 * helpers place labels, check boxes and input controls at fixed pixel positions on a null-layout
 * target. saveConfig snapshots the values of editable child controls into two parallel lists, and
 * isDifferent and hasChanged later compare the live controls against that snapshot, so saveConfig
 * must run first. An inner generator keeps registered listeners and fires plugin-modified and
 * node-type-changed events to them.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import uk.co.weltevik.minerva.guicomponents.npteditorgc.ParseableTextArea;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

public abstract class GenericDialogPluginGC extends GUIComponent implements
    GenericDialogPluginGCListener {
       /**
        * One-shot override read by isDifferent: when true, the next isDifferent call returns true
        * without comparing anything and resets this flag to false.
        */
       boolean forceUpdateOnIsApply = false;

	boolean MustUpdateAfterEdit = false;
    /**
     * Owns the listener list for this page; the add, remove and fire methods further down all
     * delegate to it.
     */
    private GenericDialogPluginGCEventGenerator eventGenerator =
        new GenericDialogPluginGCEventGenerator();

    
	/**
	 * Static, so every plugin shares it; setIcon replaces it for all instances, and jbInit reads
	 * whichever value is current when it runs.
	 */
	static ImageIcon icon = new
    ImageIcon(GenericDialogPluginGC.class.getResource("images/unknown.gif"));
	static ImageIcon rollOverIcon = new
    ImageIcon(GenericDialogPluginGC.class.getResource("images/unknown.gif"));
	
    static ImageIcon checkBoxIcon = new
        ImageIcon(GenericDialogPluginGC.class.
                  getResource("images/greySquare.jpg"));
    static ImageIcon selectedCheckBoxIcon = new
        ImageIcon(GenericDialogPluginGC.class.
                  getResource("images/pressedSquare.jpg"));
    
    public static final ImageIcon informationIcon = new ImageIcon(GenericDialogPluginGC.class.getResource("images/informationIcon.gif"));
    public static final ImageIcon questionIcon = new ImageIcon(GenericDialogPluginGC.class.getResource("images/questionIcon.gif"));


    public static int BUFFER = 5;
    public static int LEFT_MARGIN = 15;
    /**
     * Side length used for one-line controls and title labels: the pressed check-box image width
     * plus 5 pixels of padding.
     */
    public static int TOGGLE_BUTTON_SIZE =
            selectedCheckBoxIcon.getIconWidth() + 5;
    public static int TEXT_HEIGHT = 20;
    public static int SUBSECTION_INDENT = 10;
    public static int LABEL_WIDTH = 220;
    public static int SCROLL_HEIGHT = 160;

    public static String DOTTEDBUFFER =
            "...............................................................";


    String title = "UnNamed";
    JButton connButton = new JButton();
    JLabel connLabel = new JLabel();
    JLabel topLeftGraphic = new JLabel();
    JLabel jLabeltitle = new JLabel();
    JPanel buttonBackgroundButton = new JPanel();
    /**
     * Parallel to savedValue. Index i here is the control whose snapshot sits at index i there, so
     * both lists are cleared and appended together in saveConfig.
     */
    List changableComponents = new ArrayList();
    /**
     * Each entry's type depends on its control: Integer for combo boxes, Boolean for check boxes,
     * String for text fields and areas, Color for buttons and labels, and Object[][] for tables.
     */
    List savedValue = new ArrayList();
    JColorChooser jColorChooser = null;

    private boolean visited = false;

    /**
     * Builds the selector button and the title header. Both use the title held at call time, so a
     * later title change has to go through setTitle to reach them.
     */
    void jbInit()
      {
        jColorChooser = new JColorChooser(Color.WHITE);

        // Null layout: children keep only the bounds set on them by reshapeConnectedButton.
        buttonBackgroundButton.setLayout(null);

        buttonBackgroundButton.add(connButton);
        connButton.setIcon(icon);
        connButton.setRolloverIcon(rollOverIcon);
        connButton.setBorder(null);
        connButton.setFocusPainted(false);
        connButton.setOpaque(false);
        connButton.setToolTipText("Display the " + title + " settings");
        buttonBackgroundButton.add(connLabel);
        connLabel.setText(title);
        connLabel.setOpaque(false);
        connLabel.setFont(new Font("Dialog", 0, 11));
        connLabel.setHorizontalAlignment(JLabel.CENTER);

        add(jLabeltitle);
        jLabeltitle.setFont(new Font("Dialog", 1, 14));
        jLabeltitle.setText(title);
        jLabeltitle.reshape(LEFT_MARGIN, 4, 300, 22);

        buttonBackgroundButton.setBackground(Color.lightGray);
        // Starts unselected, which means no border and a transparent selector panel.
        displayAsSelected(false);
        getBackgroundComponent().setOpaque(true);
   }

   /**
    * Swaps the standard check-box look for the grey and pressed square images. The box is sized to
    * the pressed image, but its position is left for the caller to set.
    */
   public static void setUpCheckBox(JComponent target, JCheckBox tButton)
   {
        target.add(tButton);
        tButton.setIcon(checkBoxIcon);
        tButton.setSelectedIcon(selectedCheckBoxIcon);
        tButton.setHorizontalAlignment(JLabel.CENTER);
        tButton.setSize(selectedCheckBoxIcon.getIconWidth(),
                selectedCheckBoxIcon.getIconHeight());
        
   }

    /**
     * Bold 12-point label at the left margin, 200 pixels wide and one toggle size tall, at
     * vertical offset nexttop.
     */
    public static void setUpTitleLabel(JComponent target, JLabel jlabel,
            int nexttop)
    {
        target.add(jlabel);
        jlabel.setFont(new Font("Dialog", 1, 12));
        jlabel.reshape(LEFT_MARGIN, nexttop,
                200, TOGGLE_BUTTON_SIZE);
    }

    public static void setUpLabel(JComponent target, JLabel jlabel,
            int nexttop)
    {
        target.add(jlabel);
        jlabel.setFont(new Font("Dialog", 0, 11));
        jlabel.reshape(LEFT_MARGIN, nexttop,
                LABEL_WIDTH, TEXT_HEIGHT);
    }



    /**
     * Puts the field to the right of the label column, at x = LABEL_WIDTH + BUFFER + LEFT_MARGIN
     * (220 + 5 + 15 = 240 with the defaults), 50 pixels wide. Text is blue and the border uses
     * GenericDialogGC's border colour.
     */
    public static void setUpTextFeild(JComponent target, JTextField textField,
                                      int nexttop)
    {
        target.add(textField);
        textField.setFont(new Font("Dialog", 0, 11));
        textField.setForeground(Color.blue);
        // GenericDialogGC.borderColour is static, so its value at call time is used for the
        // border.
        textField.setBorder(BorderFactory.createLineBorder(GenericDialogGC.
                borderColour));
        textField.reshape(LABEL_WIDTH + BUFFER +
                          LEFT_MARGIN,
                            nexttop,
                            50, TOGGLE_BUTTON_SIZE);
        // nexttop is a parameter passed by value, so this increment stays inside the method;
        // callers must advance their own offset.
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    /**
     * Same placement and styling as a text field: x = 240 with the default constants, 50 by
     * TOGGLE_BUTTON_SIZE pixels.
     */
    public static void setUpTextArea(JComponent target, JTextArea textArea,
                                      int nexttop)
    {
        target.add(textArea);
        textArea.setFont(new Font("Dialog", 0, 11));
        textArea.setForeground(Color.blue);
        textArea.setBorder(BorderFactory.createLineBorder(GenericDialogGC.
                borderColour));
        textArea.reshape(LABEL_WIDTH + BUFFER +
                          LEFT_MARGIN,
                            nexttop,
                            50, TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    /**
     * Makes both the pane and its viewport opaque so the background paints, then places the pane
     * at the same x = 240 spot as the single-line controls.
     */
    public static void setUpScrollPane(JComponent target, JScrollPane scrollPane,
                                     int nexttop)
    {
        target.add(scrollPane);
        scrollPane.setOpaque(true);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.setForeground(Color.blue);
        scrollPane.setBorder(BorderFactory.createLineBorder(GenericDialogGC.
                borderColour));
        scrollPane.reshape(LABEL_WIDTH + BUFFER +
                          LEFT_MARGIN,
                            nexttop,
                            50, TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

    }

    /**
     * Unlike the text helpers, the combo box is 170 pixels wide so its entries fit.
     */
    public static void setUpComboBox(JComponent target, JComboBox comboBox,
                            int nexttop)
    {
        target.add(comboBox);
        comboBox.setFont(new Font("Dialog", 0, 11));
        comboBox.setForeground(Color.blue);
        comboBox.setBorder(BorderFactory.createLineBorder(GenericDialogGC.
                                                          borderColour));
        comboBox.reshape(LABEL_WIDTH + BUFFER +
                            LEFT_MARGIN,
                            nexttop,
                            170, TOGGLE_BUTTON_SIZE);
     }

    /**
     * Selected shows a black line border and an opaque background (light grey from jbInit);
     * unselected removes the border and makes the panel transparent.
     */
    public void displayAsSelected(boolean selected)
    {
        if (selected)
        {
            buttonBackgroundButton.setBorder(BorderFactory.createLineBorder(
                    Color.black));
            buttonBackgroundButton.setOpaque(true);
        }
        else
        {
            buttonBackgroundButton.setBorder(null);
            buttonBackgroundButton.setOpaque(false);
        }
    }


    /**
     * Lays out the selector inside a fixed 120-pixel width. The button is centred at x = 60 −
     * iconWidth/2; for example, a 32-pixel icon lands at x = 44.
     */
    public void reshapeConnectedButton()
    {
        int width = 120;

        connButton.reshape((int)(width*0.5 - icon.getIconWidth()*0.5), 5,
                            icon.getIconWidth(),
                            icon.getIconHeight());

        // Reads connButton's height as set by the reshape just above, so the button has to be
        // shaped first. The label then sits 10 pixels below it.
        connLabel.reshape(5, connButton.getHeight() + 10,
                          width - 10, 20);

        // Panel height equals button height plus the 20-pixel label plus 15 pixels of padding.
        buttonBackgroundButton.setSize(width, connButton.getHeight() +
                                       connLabel.getHeight() + 15);
    }



    /**
     * Runs the pre-resize hook. Only if it returns true does the post-resize hook run, and only if
     * that also returns true is the whole method run again.
     */
    public void resizeContents()
     {
    	if(preResizeCodeProcessing())
    	if(postResizeProcessing())
          resizeContents();
     }

    public abstract void destroy();

    public JButton getConnButton()
    {
        return connButton;
    }

    public JLabel getConnLabel()
    {
        return connLabel;
    }

    public JPanel getButtonBackgroundButton()
    {
        return buttonBackgroundButton;
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    /**
     * Assigns the shared static field, so the change reaches every page rather than just this one.
     */
    public void setIcon(ImageIcon icon)
    {
        this.icon = icon;
    }

    public ImageIcon getRollOverIcon()
    {
        return rollOverIcon;
    }

    public void setRollOverIcon(ImageIcon rollOverIcon)
    {
        this.rollOverIcon = rollOverIcon;
    }

	public boolean isMustUpdateAfterEdit() {
		return MustUpdateAfterEdit;
	}

	public void setMustUpdateAfterEdit(boolean mustUpdateAfterEdit) {
		MustUpdateAfterEdit = mustUpdateAfterEdit;
	}

    public String getTitle()
    {
        return title;
    }

    /**
     * Keeps the header, the selector caption and both tooltips in step with the new title. Setting
     * the title field alone would leave them showing the old text.
     */
    public void setTitle(String title)
    {
        this.title = title;
        //sets the header accordingly
        jLabeltitle.setText(title);
        //sets the button tooltip accordingly
        connButton.setToolTipText("Display the " + title + " settings");
        connLabel.setText(title);
        // jbInit gives the caption no tooltip, so the caption's tooltip first appears here.
        connLabel.setToolTipText("Display the " + title + " settings");
   }

    public boolean isForceUpdateOnIsApply() {
        return forceUpdateOnIsApply;
    }

    public void setForceUpdateOnIsApply(boolean forceUpdateOnIsApply) {
        this.forceUpdateOnIsApply = forceUpdateOnIsApply;
    }


    /**
     * Walks the child components and records the current value of each recognised control type.
     * Both lists are cleared first, so each call replaces the previous snapshot rather than adding
     * to it.
     */
    public void saveConfig()
    {
        changableComponents.clear();
        savedValue.clear();

        List components = GUIComponent.getChildComponents(this);
        // The size is re-read on every pass because the scroll-pane branch appends to this same
        // list, which lets the loop also visit the pane's children.
        for (int i = 0; i < components.size(); i++)
        {
            Component c = (Component)components.get(i);

            if (c instanceof JComboBox)
            {
                JComboBox jc = (JComboBox)c;
                changableComponents.add(c);
                savedValue.add(new Integer(jc.getSelectedIndex()));
            }
            else if (c instanceof JCheckBox)
            {
                JCheckBox jc = (JCheckBox)c;
                changableComponents.add(c);
                savedValue.add(new Boolean(jc.isSelected()));
            }
            else if (c instanceof JTextField)
            {
                JTextField jc = (JTextField)c;
                changableComponents.add(c);
                savedValue.add(jc.getText());
            }
            else if (c instanceof ParseableTextArea)
            {
            	ParseableTextArea pta = (ParseableTextArea)c;
                changableComponents.add(c);
                // Stores the text without the newlines the area inserted itself, so isDifferent
                // and hasChanged compare the text the user actually typed.
                savedValue.add(pta.getTextWithoutAutoEnteredNewLines());
            }
            else if (c instanceof JTextArea)
            {
                JTextArea jc = (JTextArea)c;
                changableComponents.add(c);
                savedValue.add(jc.getText());
            }
            else if (c instanceof JButton)
            {
                JButton jc = (JButton)c;
                changableComponents.add(c);
                // For buttons and labels only the background colour is recorded, which is how
                // colour pickers built on them are tracked.
                savedValue.add(jc.getBackground());
            }
            else if (c instanceof JLabel)
            {
                JLabel jc = (JLabel)c;
                changableComponents.add(c);
                savedValue.add(jc.getBackground());
            }
            else if (c instanceof JScrollPane)
            {
                JScrollPane jsp = (JScrollPane)c;
                // Scroll panes are not recorded themselves; their children are queued for this
                // loop instead.
                components.addAll(GUIComponent.getChildComponents(jsp));
            }
            else if(c instanceof JTable)
            {
            	JTable jt = (JTable)c;
                changableComponents.add(c);
                TableModel tm = jt.getModel();
                // Copies every cell into a rows-by-columns array; for example, a 3 by 2 model
                // gives Object[3][2]. Cell objects are stored by reference, not duplicated.
                Object[][] contents = new Object[tm.getRowCount()][tm.getColumnCount()];
                for(int row = 0; row < tm.getRowCount(); row++)
                	for(int col = 0; col < tm.getColumnCount(); col++)
                		contents[row][col] = tm.getValueAt(row,col);
                savedValue.add(contents);
            }
        }
   }


   /**
    * Reports whether any control recorded by saveConfig now holds a different value. Every entry
    * is checked without returning early; the table branch breaks only out of its own cell loops.
    * If saveConfig has not run, the lists are empty and the result is false unless the force flag
    * is set.
    */
   protected boolean isDifferent()
   {
       boolean returnValue = false;

       // The force flag is consumed here, so a second call right after returns to normal
       // comparison.
       if (forceUpdateOnIsApply)
       {
           forceUpdateOnIsApply = false;
           return true;
       }

       for (int i = 0; i < changableComponents.size(); i++)
       {
           Component c = (Component)changableComponents.get(i);

           if (c instanceof JComboBox)
           {
               JComboBox jc = (JComboBox)c;
               Integer val = (Integer)savedValue.get(i);
               if ((jc.getSelectedIndex() != val.intValue()))
                   returnValue = true;
           }
           else if (c instanceof JCheckBox)
           {
               JCheckBox jc = (JCheckBox)c;
               Boolean val = (Boolean)savedValue.get(i);
               if (jc.isSelected() != val.booleanValue())
                   returnValue = true;
           }
           else if (c instanceof JTextField)
           {
               JTextField jc = (JTextField)c;
               String val = (String)savedValue.get(i);
               if (!jc.getText().equals(val))
                   returnValue = true;
           }
           else if (c instanceof ParseableTextArea)
           {
           	ParseableTextArea pta = (ParseableTextArea)c;
               String val = (String)savedValue.get(i);
               if (!pta.getTextWithoutAutoEnteredNewLines().equals(val))
                   returnValue = true;
           }
           else if (c instanceof JTextArea)
           {
               JTextArea jc = (JTextArea)c;
               String val = (String)savedValue.get(i);
               if (!jc.getText().equals(val))
                   returnValue = true;
           }
           else if (c instanceof JButton)
           {
               JButton jc = (JButton)c;
               Color val = (Color)savedValue.get(i);
               // Colours are compared by reference with !=, so a distinct Color object with the
               // same RGB still counts as a change.
               if (jc.getBackground() != val)
                   returnValue = true;
           }
           else if (c instanceof JLabel)
           {
               JLabel jc = (JLabel)c;
               Color val = (Color)savedValue.get(i);
               if (jc.getBackground() != val)
                   returnValue = true;
           }
           else if(c instanceof JTable)
           {
        	   JTable jt = (JTable)c;
        	   
        	   //stop any active cell edit before comparing the table content
        	   if(jt.isEditing()){
        		   TableCellEditor editor = jt.getCellEditor();
        		   if(editor != null){
        			   editor.stopCellEditing();
        		   }
        	   }
        	
        	   
        	   TableModel tm = jt.getModel();
               Object[][] savedtm = (Object[][])savedValue.get(i);

               //check for change in row/col count since saving...
               int savedtmRowCount = savedtm.length;
               // An empty snapshot has no first row to measure, so its column count is taken as 0.
               // An empty current table that still has columns therefore does not match; for
               // example, 0 rows with 3 columns is compared against 0 and reported as changed.
               int savedtmColCount = 0;
               if(savedtmRowCount > 0)
            	   savedtmColCount = savedtm[0].length;
               
               // Cells are compared only when the shape matches. A row or column added or removed
               // since saveConfig counts as a change without looking at any cell.
               if(tm.getColumnCount() == savedtmColCount && tm.getRowCount() == savedtmRowCount){
            	   
            	   for(int row = 0; row < tm.getRowCount(); row++){
            		   for(int col = 0; col < tm.getColumnCount(); col++){
            			   Object saved = savedtm[row][col];
            			   Object current = tm.getValueAt(row, col);
            			   
            			   //set to display change and jump out
            			   if(!Objects.equals(saved, current)){
                               returnValue = true;
                               break; 
            			   }
            		   }
            		   //if we've seen a change then jump out
            		   if(returnValue)
            			   break;
            	   }
            	   
               }else
            	   returnValue = true;
           }
           
       }
       return returnValue;
   }

    /**
     * Checks one control against its snapshot entry, found through indexOf. A control that
     * saveConfig never recorded returns false.
     */
    public boolean hasChanged(Component c)
    {

        int savedCompIndex = changableComponents.indexOf(c);
        
        if(savedCompIndex < 0)
        	return false;
        
        if (c instanceof JComboBox)
           {
               JComboBox jc = (JComboBox)c;
               Integer val = (Integer)savedValue.get(savedCompIndex);
               if ((jc.getSelectedIndex() != val.intValue()))
                   return true;
               return false;
           }
           else if (c instanceof JCheckBox)
           {
               JCheckBox jc = (JCheckBox)c;
               Boolean val = (Boolean)savedValue.get(savedCompIndex);
               if (jc.isSelected() != val.booleanValue())
                   return true;
               return false;
           }
           else if (c instanceof JTextField)
           {
               JTextField jc = (JTextField)c;
               String val = (String)savedValue.get(savedCompIndex);
               if (!jc.getText().equals(val))
                   return true;
               return false;
           }
           else if (c instanceof ParseableTextArea)
           {
           	ParseableTextArea pta = (ParseableTextArea)c;
               String val = (String)savedValue.get(savedCompIndex);
               if (!pta.getTextWithoutAutoEnteredNewLines().equals(val))
                   return true;
               return false;
           }
           else if (c instanceof JTextArea)
           {
               JTextArea jc = (JTextArea)c;
               String val = (String)savedValue.get(savedCompIndex);
               if (!jc.getText().equals(val))
                   return true;
               return false;
           }
           else if (c instanceof JButton)
           {
               JButton jc = (JButton)c;
               Color val = (Color)savedValue.get(savedCompIndex);
               if (jc.getBackground() != val)
                   return true;
               return false;
           }
           else if (c instanceof JLabel)
           {
               JLabel jc = (JLabel)c;
               Color val = (Color)savedValue.get(savedCompIndex);
               if (jc.getBackground() != val)
                   return true;
               return false;
           }
           else if(c instanceof JTable)
           {
        	   // Unlike isDifferent, this does not stop an active cell edit first, so a value
        	   // still being typed into a cell is not part of the comparison.
        	   JTable jt = (JTable)c;
        	   TableModel tm = jt.getModel();
               Object[][] savedtm = (Object[][])savedValue.get(savedCompIndex);

               //check for change in row/col count since saving...
               int savedtmRowCount = savedtm.length;
               int savedtmColCount = 0;
               if(savedtmRowCount > 0)
            	   savedtmColCount = savedtm[0].length;
               
               if(tm.getColumnCount() == savedtmColCount && tm.getRowCount() == savedtmRowCount){
            	   
            	   for(int row = 0; row < tm.getRowCount(); row++){
            		   for(int col = 0; col < tm.getColumnCount(); col++){
            			   Object saved = savedtm[row][col];
            			   Object current = tm.getValueAt(row, col);
            			   
            			   //report the change straight away
            			   if(!Objects.equals(saved, current)){
                               return true; 
            			   }
            		   }
            	   }
            	   return false;
               }else
            	   return true;
           }
        return true;
    }


   /**
    * Subclasses apply their settings here when the dialog's apply action runs; the boolean result
    * goes back to the caller.
    */
   protected abstract boolean applyButtonPressed();

   protected abstract void configureForObject();

   /**
    * Defaults to false; subclasses can override it.
    */
   protected boolean configureOnSelection()
   {
	   return false;
   }


    public boolean isVisited()
    {
        return visited;
    }



    public void setVisited(boolean visited)
    {
        this.visited = visited;
    }

    public JColorChooser getJColorChooser() {
        return jColorChooser;
    }

    /**
     * The page registers as its own listener type with empty handlers, so subclasses override only
     * the events they need.
     */
    public void pluginModified(GenericDialogPluginGCEvent gde){}

    public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class newNodeType){}

    public void setJColorChooser(JColorChooser colorChooser) {
        jColorChooser = colorChooser;
    }

    public void removeGenericDialogPluginGCListener(GenericDialogPluginGCListener gdl) {
        eventGenerator.removeGenericDialogPluginGCListener(gdl);
    }

    public void addGenericDialogPluginGCListener(GenericDialogPluginGCListener gdl) {
        eventGenerator.addGenericDialogPluginGCListener(gdl);
    }

    public void firepluginModified() {
        eventGenerator.firepluginModified(this);
    }

    public void fireNodeTypeChanged(Class currentNodeType) {
        eventGenerator.fireNodeTypeChanged(this, currentNodeType);
    }



    

    /**
     * Keeps listeners in registration order. Registration and removal lock on this generator, and
     * each fire method copies the list under the same lock.
     */
    private class GenericDialogPluginGCEventGenerator {
        ArrayList GenericDialogPluginGCListeners = new ArrayList();

        /**
         * Uses contains, so registering a listener twice still notifies it only once per event.
         */
        synchronized void addGenericDialogPluginGCListener(GenericDialogPluginGCListener gdl) {
            // ignore listeners that are already registered
            if (GenericDialogPluginGCListeners.contains(gdl)) {
                return;
            }

            GenericDialogPluginGCListeners.add(gdl);
        }

        synchronized void removeGenericDialogPluginGCListener(GenericDialogPluginGCListener gdl) {
            GenericDialogPluginGCListeners.remove(gdl);
        }

        void firepluginModified(GenericDialogPluginGC gd) {
            ArrayList copyGenericDialogPluginGCListeners;
            // The snapshot copy is taken under the lock, and listeners are called outside it, so a
            // listener may add or remove listeners during dispatch without affecting the current
            // round.
            synchronized (this) {
                copyGenericDialogPluginGCListeners = (ArrayList) GenericDialogPluginGCListeners.
                                                clone();
            }
            int size = copyGenericDialogPluginGCListeners.size();
            // With no listeners, no event object is created.
            if (size == 0) {
                return;
            }

            // All listeners in this round receive the same event instance.
            GenericDialogPluginGCEvent gde = new GenericDialogPluginGCEvent(gd);
            for (int i = 0; i < size; i++) {
                GenericDialogPluginGCListener listener = (GenericDialogPluginGCListener)
                        copyGenericDialogPluginGCListeners.get(i);
                listener.pluginModified(gde);
            }
        }

        /**
         * Same copy-then-dispatch pattern as firepluginModified, also passing the current node
         * type through to each listener.
         */
        void fireNodeTypeChanged(GenericDialogPluginGC gd, Class currentNodeType) {
            ArrayList copyGenericDialogPluginGCListeners;
            synchronized (this) {
                copyGenericDialogPluginGCListeners = (ArrayList) GenericDialogPluginGCListeners.
                                                clone();
            }
            int size = copyGenericDialogPluginGCListeners.size();
            if (size == 0) {
                return;
            }

            GenericDialogPluginGCEvent gde = new GenericDialogPluginGCEvent(gd);
            for (int i = 0; i < size; i++) {
                GenericDialogPluginGCListener listener = (GenericDialogPluginGCListener)
                        copyGenericDialogPluginGCListeners.get(i);
                listener.nodeTypeChanged(gde, currentNodeType);
            }
        }

    }

}
