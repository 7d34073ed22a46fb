package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates a toolbar that will house the various functional buttons used in the 
 * application.
 * 
 */

public class ApplicationToolbar extends JToolBar
{
   ApplicationToolbarEventGenerator eventGenerator
       = new ApplicationToolbarEventGenerator();
   
   public static ImageIcon seperatorImage =
       new ImageIcon(
           ApplicationToolbar.class.getResource(
               "images/seperator.jpg"));
   static ImageIcon downarrow_uh =
        new ImageIcon(
         ApplicationToolbar.class.getResource(
             "images/comboselection_uh.jpg"));
   static ImageIcon downarrow_h =
        new ImageIcon(
         ApplicationToolbar.class.getResource(
             "images/comboselection_h.jpg"));
   static ImageIcon downarrow_mo =
        new ImageIcon(
         ApplicationToolbar.class.getResource(
             "images/comboselection_mo.jpg"));
   List toolbarButtons = new ArrayList();
   
   ActionListener buttonListener = new ActionListener()
   {
      public void actionPerformed (ActionEvent event)
      {
         button_Pressed (event);
         
      }
      
   };    
   
   //CONSTRUCTOR
   public ApplicationToolbar(String title)
   {
      super(title);
   }
   
   /**
    * Adds a button to the toolbar
    * @param position An int representing the desired position of the button
    * @param normalImage An ImageIcon to set button's icon
    * @param pressedImage An ImageICon to set the button's pressed icon
    * @param mouseOver An ImageIcon to set the button's rollover icon
    * @param tooltip A String containing an object's tool tip
    * @param functionName A String giving the name of the fucntion the button is to perform
    * @param toggleButton Set if a toggle button
    * @return An ApplicationToolbarButton that the function has just added  
    */
   public ApplicationToolbarButton addButton(int position, ImageIcon normalImage,
                         ImageIcon pressedImage, ImageIcon mouseOver,
                         String tooltip, String functionName,
                         boolean toggleButton)
   {
      ApplicationToolbarButton newButton = 
          new ApplicationToolbarButton(
              normalImage, pressedImage, mouseOver, 
              tooltip, functionName,
              toggleButton);
      // Every button shares one listener, so button_Pressed must search toolbarButtons to find
      // which wrapper fired.
      newButton.getButton().addActionListener(this.buttonListener);
      
      // A negative position appends. Otherwise List.add inserts and shifts later buttons right, so
      // a position past the current size throws IndexOutOfBoundsException before the toolbar is
      // relaid.
      if(position > -1)
      {
         this.toolbarButtons.add(position,newButton);      
      }
      else
      {
         this.toolbarButtons.add(newButton);
      }
      
      // The whole toolbar is rebuilt on each add. Adding n buttons re-adds every component n
      // times, which is harmless because removeAll runs first.
      layoutButtons();
      
      return newButton;
   }
   
   /**
    * As the 7-argument addButton, with disabledImage shown while the button is disabled (null
    * gives a greyed copy of the normal image).
    */
   public ApplicationToolbarButton addButton(int position, ImageIcon normalImage,
                         ImageIcon pressedImage, ImageIcon mouseOver, ImageIcon disabledImage,
                         String tooltip, String functionName,
                         boolean toggleButton)
   {
      ApplicationToolbarButton newButton = addButton(position, normalImage, pressedImage,
          mouseOver, tooltip, functionName, toggleButton);
      newButton.getButton().setDisabledIcon(disabledImage);
      return newButton;
   }
   
   /**
    * Adds a seperator to the toolbar
    * @param position An int representing the desired position of the button
    */   
   public void addSeperator(int position)
   {
      // A separator is an ordinary button whose three images are the separator image, with an
      // empty tooltip and function name. It still fires events when clicked, with an empty
      // function name.
      this.addButton(
           position, 
           seperatorImage, seperatorImage,
           seperatorImage, 
           "", "", false);
   }
   
   /**
 * This event is called when the user presses a
 * button or a popup menu item on the toolbar.
 * @param e The ActionEvent
 */

   public void button_Pressed (ActionEvent e)
   {
      // Stays null if the source button is not in toolbarButtons, and listeners then receive a
      // null button.
      ApplicationToolbarButton selatb = null;
      
      if((e.getSource() instanceof JButton) 
                      || (e.getSource() instanceof JToggleButton))
      {
         for(int i = 0; i < this.toolbarButtons.size(); i++)
         {
            ApplicationToolbarButton atb = 
                (ApplicationToolbarButton)this.toolbarButtons.get(i);
            // With no break, the last matching wrapper wins. Each button is wrapped once, so at
            // most one matches.
            if(atb.getButton().equals(e.getSource()))
            {
               selatb = atb ;
            }
         }
         
         this.eventGenerator.fireButtonPressedEvent(this,selatb,null);
      }
      
      // Menu items come from drop-down popups. The owning wrapper first takes that item's icons
      // and records it as the represented item, and only then are listeners notified, so they see
      // the updated state.
      if(e.getSource() instanceof JMenuItem)
      {
         JMenuItem jmi = (JMenuItem)e.getSource();
         
         for(int i = 0; i < this.toolbarButtons.size(); i++)
         {
            ApplicationToolbarButton atb = 
                (ApplicationToolbarButton)this.toolbarButtons.get(i);
            // A menu item added to more than one wrapper would fire one event per owner.
            if(atb.containsMenuItem(jmi))
            {
               // menuItemButtonRepresents is private to the inner class, but the outer class can
               // assign it directly because it is nested.
               atb.switchInIconsForPopupMenu(jmi);
               atb.menuItemButtonRepresents = jmi;
               
               eventGenerator.fireButtonPressedEvent(this,atb,jmi);
            }
         }
      }
      
   }

/**
 * If a button has been added or removed update the toolbar
 */
   public void layoutButtons()
   {
      // Rebuilds the Swing children from toolbarButtons, so list order is display order. Each
      // button's drop-down arrow is added straight after it, and only when isHasDropDown() is
      // true.
      this.removeAll();
      
      for(int i = 0; i < this.toolbarButtons.size(); i++)
      {
         ApplicationToolbarButton myButton = 
             (ApplicationToolbarButton)this.toolbarButtons.get(i);
         
         this.add(myButton.getButton());
         // hasDropDown is read only here. After setHasDropDown the caller must call layoutButtons
         // for the arrow to appear or disappear.
         if(myButton.isHasDropDown())
         {
            this.add(myButton.getDropDown());
         }
      }
      
   }


/**
 * Add a ApplicationToolbarListener
 * @param atl A ApplicationToolbarListener
 */
   public void addApplicationToolbarListener(ApplicationToolbarListener atl)
   {
      this.eventGenerator.addApplicationToolbarListener(atl);
   }

   /**
    * Remove a ApplicationToolbarListener 
    * @param atl A ApplicationToolbarListener
    */
   public void removeApplicationToolbarListener(ApplicationToolbarListener atl)
   {
      this.eventGenerator.removeApplicationToolbarListener(atl);
   }

/**
 * An inner class to define all functions made by this class.
 * An object of this class is triggered by the button 
 * presses against this ApplicationToolbar object
 */

   private class ApplicationToolbarEventGenerator
   {
      ArrayList applicationToolbarListeners = new ArrayList();
      
      synchronized void addApplicationToolbarListener(ApplicationToolbarListener listener) 
      {
         // Duplicates are ignored, so a listener registered twice is still notified once per
         // press.
         if(this.applicationToolbarListeners.contains(listener))
         {
            return;
         }
         
         this.applicationToolbarListeners.add(listener);
      }

      synchronized void removeApplicationToolbarListener(ApplicationToolbarListener listener) 
      {
         this.applicationToolbarListeners.remove(listener);
      }
      
      /**
      * fire button pressed event
      * @param toolbar The toolbar held by this class
      * @param atbb the particular button that is pressed
      * @param jmi the particular Jmenu item that is pressed in juction with the button
      */
      void fireButtonPressedEvent(ApplicationToolbar toolbar, ApplicationToolbarButton atbb, JMenuItem jmi ) 
      {
         // Listeners are called on a snapshot taken under the lock. A listener may then add or
         // remove listeners during dispatch without a ConcurrentModificationException, and changes
         // take effect from the next event.
         ArrayList copyTListeners;
         synchronized (this) 
         {
            copyTListeners =  (ArrayList) applicationToolbarListeners.clone();
         }
            
         int size = copyTListeners.size();
         if (size == 0) return;  // do nothing if no listeners
     
         // One event object is shared by all listeners of a single press.
         ApplicationToolbarEvent coe =
            new ApplicationToolbarEvent(toolbar);
               
         for (int i = 0; i < size; i++) 
         {
            ApplicationToolbarListener listener = 
                (ApplicationToolbarListener)copyTListeners.get(i);
            listener.buttonPressed(coe,atbb,jmi);
         }
         
         
      }   
      
   }

      /**
       * Toolbar button Class
       */
      
   public class ApplicationToolbarButton
   {
      private String  buttonFunction = "";
      private JMenuItem menuItemButtonRepresents = null;
      private ApplicationToolbar connectedTolbar = null;
      
      private AbstractButton button = null;
      private JButton dropDown = new JButton();
      private boolean hasDropDown = false;
      private JPopupMenu popup = new JPopupMenu();
      private Map popupMenuItemIcons = new HashMap();
   
      public ApplicationToolbarButton(ImageIcon normalImage,
                           ImageIcon pressedIcon,
                           ImageIcon mouseOver,
                           String tooltipText, 
                           String buttonFunction,
                           boolean toggleButton)
      {
         // Only a toggle button keeps a selected state. The pressed image doubles as its selected
         // and disabled-selected icon, so it shows the pressed look while toggled on.
         if(toggleButton)
         {
            button = new JToggleButton();
            button.setSelectedIcon(pressedIcon);
            button.setDisabledSelectedIcon(pressedIcon);
         }
         else
         {
            button = new JButton();   
         }
         
         this.buttonFunction = buttonFunction;
         
         button.setOpaque(true);
         button.setIcon(normalImage);
         button.setDisabledIcon(normalImage);
         button.setPressedIcon(pressedIcon);
         button.setRolloverIcon(mouseOver);      
         button.setToolTipText(tooltipText);
         // With no border the button is drawn as just its image, and its size is pinned to the
         // normal image below.
         button.setBorder(null);
         
         
         // normalImage must not be null, or this throws a NullPointerException. The other images
         // may be null.
         Dimension d = new Dimension(normalImage.getIconWidth(),normalImage.getIconHeight());
         button.setMinimumSize(d);
         button.setMaximumSize(d);
         button.setPreferredSize(d);
   
         
         dropDown.setIcon(downarrow_uh);
         dropDown.setPressedIcon(downarrow_h);
         dropDown.setRolloverIcon(downarrow_mo);

         // The arrow is sized from the mouse-over image, assuming all three arrow images share its
         // dimensions.
         d = new Dimension(downarrow_mo.getIconWidth(),downarrow_mo.getIconHeight());
         dropDown.setMinimumSize(d);
         dropDown.setMaximumSize(d);
         dropDown.setPreferredSize(d);
         
         // The arrow opens the popup on mouse press instead of via an action listener, so it never
         // reaches button_Pressed.
         dropDown.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mousePressed (MouseEvent e)
            {
               ApplicationToolbarButton.this.this_mousePressed(e);
            }
         });
       }
       
       private void this_mousePressed (MouseEvent e)
       {
        
         // Shows the popup at the press point, in the arrow's coordinates.
         popup.show(this.getDropDown(),e.getX(),e.getY());
      }
       
       
       
       /**
        * Enables or disables the button and its drop-down arrow.
        */
       public void setEnabled(boolean enabled)
       {
          button.setEnabled(enabled);
          dropDown.setEnabled(enabled);
       }
       
       public AbstractButton getButton()
         {
            return button;
         }

      public JButton getDropDown()
      {
         return dropDown;
      }
      /**
       * Relays the toolbar only when connectedTolbar is set. Nothing here sets it, so callers must
       * call setConnectedTolbar themselves.
       */
      public void setDropDown(JButton dropDown)
      {
         this.dropDown = dropDown;
         
         if(this.connectedTolbar != null)
         {
            this.connectedTolbar.layoutButtons();
         }
      }
      
      public boolean isHasDropDown()
      {
         return hasDropDown;
      }
      
      public void setHasDropDown(boolean hasDropDown)
      {
         this.hasDropDown = hasDropDown;
      }
      
      public ApplicationToolbar getConnectedTolbar()
      {
         return connectedTolbar;
      }
      
      public void setConnectedTolbar(ApplicationToolbar connectedTolbar)
      {
         this.connectedTolbar = connectedTolbar;
      }
      
      public String getButtonFunction()
      {
         return buttonFunction;
      }
      
      public void setButtonFunction(String buttonFunction)
      {
         this.buttonFunction = buttonFunction;
      }
      
      public JMenuItem getMenuItemButtonRepresents()
      {
         return menuItemButtonRepresents;
      }
      public void setMenuItemButtonRepresents(JMenuItem menuItemButtonRepresents)
      {
         this.menuItemButtonRepresents = menuItemButtonRepresents;
      }
   
      public void addMenuItem(JMenuItem jmi)
      {
         this.addMenuItem(jmi,"",null,null,null,null,"");
      }
       
      public void addMenuItem(JMenuItem jmi,String hiddenMenuItemName,
                              ImageIcon menuItemIcon,ImageIcon toolbarIcon,
                              ImageIcon ToolBarMouseOver,ImageIcon toolbarPressed,
                              String tooltipText)
      {
         // A null item adds a popup separator. It is not registered in popupMenuItemIcons, so it
         // never fires or switches icons.
         if(jmi == null)
         {
            popup.addSeparator();
            return;
         }
         
         // The name is stored on the component itself and is the only place hiddenMenuItemName is
         // kept.
         jmi.setName(hiddenMenuItemName);
         
         // The first real item added becomes the default represented item, because the map is
         // still empty at that point.
         if(this.popupMenuItemIcons.size() < 1)
         {
            this.menuItemButtonRepresents = jmi;
         }
         this.popup.add(jmi);
         jmi.addActionListener(ApplicationToolbar.this.buttonListener);
         if(menuItemIcon != null)
         {
            jmi.setIcon(menuItemIcon);
         }
         // Slot order is fixed: 0 toolbar icon, 1 pressed, 2 mouse-over, 3 tooltip.
         // switchInIconsForPopupMenu reads by these indexes. Null entries are kept, so the list
         // always has four elements.
         List toolbarPictures = new ArrayList();
         toolbarPictures.add(toolbarIcon);
         toolbarPictures.add(toolbarPressed);
         toolbarPictures.add(ToolBarMouseOver);
         toolbarPictures.add(tooltipText);
         // Re-adding the same item replaces its icon list, but the item is added to the popup and
         // given the listener again.
         this.popupMenuItemIcons.put(jmi,toolbarPictures);
      }
      
      
      protected void switchInIconsForPopupMenu(JMenuItem jmi)
      {
         List jmiImages = (List)this.popupMenuItemIcons.get(jmi);
         
         // Each null slot leaves the button's current setting in place rather than clearing it.
         if(jmiImages != null && jmiImages.size() > 3)
         {
            {
               ImageIcon normalImage = (ImageIcon)jmiImages.get(0);
               if(normalImage != null)
               {
                  this.button.setIcon(normalImage);
               }
            }
            
            {
               ImageIcon highlightImage = (ImageIcon)jmiImages.get(2);
               if(highlightImage != null)
               {
                  this.button.setPressedIcon(highlightImage);
                  this.button.setSelectedIcon(highlightImage);
               }
            }
            
            {
               ImageIcon mouseOverImage = (ImageIcon)jmiImages.get(1);
               if(mouseOverImage != null)
               {
                  this.button.setRolloverIcon(mouseOverImage);
               }
            }
            
            {
               String tooltip = (String)jmiImages.get(3);
               if(tooltip != null)
               {
                  this.button.setToolTipText(tooltip);
               }
            }
            
         }
      }
      
      public boolean containsMenuItem(JMenuItem jmi)
      {
         return this.popupMenuItemIcons.containsKey(jmi);
      }
      
   }
   
   /**
    * Get an ApplicationToolbarButton by name
    * @param name The name of the ApplicationToolbarButton
    * @return An ApplicationToolbarButton
    */
   public ApplicationToolbarButton getToolbarButtonbyName(String name)
   {
      for(int i = 0; i < this.toolbarButtons.size(); i++)
      {
         ApplicationToolbarButton atbb = 
             (ApplicationToolbarButton)
             this.toolbarButtons.get(i);
         
         // Matching is exact and case-sensitive. The first match in toolbar order is returned, and
         // null is returned when none match. A null name never matches, because equals is called
         // on the stored function name.
         if(atbb.getButtonFunction().equals(name))
         {
            return atbb;
         }
      }
      
      return null;
   }
   
   /**
    * Gets a list of all ApplicationToolbarButton objects
    * @return a List of ApplicationToolbarButton objects
    */
   public List getToolbarButtons()
   {
      // Returns the live list. Changes made through it skip layoutButtons and the listener wiring
      // done by addButton.
      return this.toolbarButtons;
   }
   
   /**
    * removes a particular ApplicationToolbarButton and refreshes toolbar
    * @param atbb The ApplicationToolbarButton to remove
    */
   public void removeButton(ApplicationToolbarButton atbb)
   {
      // The other two remove calls target the Swing components, which never appear in
      // toolbarButtons.
      if(this.toolbarButtons.contains(atbb))
      {
         this.toolbarButtons.remove(atbb);
         // Detaches the shared listener so a removed button no longer raises toolbar events.
         atbb.getButton().removeActionListener(this.buttonListener);
         this.toolbarButtons.remove(atbb.getButton());
         this.toolbarButtons.remove(atbb.getDropDown());
         this.layoutButtons();
      }
   }
   
}
