package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

	/**
	 * A reusable GUI component that is designed to alert the user to the state of plugins that are listed
	 * in the Generic Dialog frame's left panel
	 */
	public class GDLeftSidePanelGC extends GUIComponent 
	{
		
		private GenericDialogGC connDialog = null;
		
		List plugins = new ArrayList();	
		
		MouseAdapter mouseListener = null;
		
		public GDLeftSidePanelGC (GenericDialogGC connDialog)
		{
			this.connDialog = connDialog;
			
			mouseListener = new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
				    pluginButton_mouseClicked (e);
				}
			};
			
			jbInit();
		}
		
		void jbInit()
		{
		    getBackgroundComponent().setOpaque(true);
		    getBackgroundComponent().setBackground(new Color(240,240,240));
		    this.getBackgroundComponent().setBorder(BorderFactory.createLoweredBevelBorder());
		}
		
		/**
		 * Resizes and repositions the components within the frame so that the
		 * frame matches the size of its container.
		 */
		public void resizeContents ()
		{
			if (preResizeCodeProcessing())
			{
				int offset = 5; // the space between the panel edges and the plugin buttons.
				
				int nextTop = offset;
				
				// stack the plugin buttons vertically...
				for (int i = 0; i < plugins.size(); i++)
				{
					GenericDialogPluginGC gdp = (GenericDialogPluginGC) plugins.get(i);
					
					JPanel genericDialogButton = gdp.getButtonBackgroundButton();
					
					// Each button spans the panel width less the offset on both sides and keeps
					// its own height. With a 145-pixel panel, a button is 135 pixels wide at x =
					// 5.
					genericDialogButton.reshape (offset, nextTop, getPanelWidth() - offset*2, genericDialogButton.getHeight());
					nextTop += genericDialogButton.getHeight();
				}
				
				// Tidy up locally (released held memory etc.)...
				if (postResizeProcessing()) 
				{
					// When the post-resize check asks for another pass, the layout runs again from
					// the top.
					resizeContents();
				}
			}
		}
		
		/**
		 * @param gdp
		 * @param position 
		 */
		protected void addPlugin (GenericDialogPluginGC gdp, int position)
		{
		    // The button background is added before the plugin is listed, so
		    // reshapeConnectedButton works on a component already in this panel.
		    add (gdp.getButtonBackgroundButton());
		    gdp.reshapeConnectedButton();
			gdp.getConnButton().addMouseListener(mouseListener);
			gdp.getConnLabel().addMouseListener(mouseListener);

			// and insert the plugin at the given position in the list...
			plugins.add(position, gdp);   
		}
		
		/**
		 * @param plugin
		 */
		public void removePlugin(GenericDialogPluginGC plugin)
		{
			int selPlugin = plugins.indexOf(plugin);
			
			// A plugin that is not in the list is ignored, so removing it twice does nothing.
			if (selPlugin > -1)
			{
				plugins.remove(selPlugin);
				
				plugin.getConnButton().removeMouseListener(mouseListener);
				plugin.getConnLabel().removeMouseListener(mouseListener);
				
				remove (plugin.getButtonBackgroundButton());
			}
		}
		
		/**
		 * Worker method that is called when the mouse is released over a plugin's
		 * button or label; selects the matching plugin if its button is enabled.
		 */
		public void pluginButton_mouseClicked(MouseEvent e)
		{
			// Labels also carry this listener, but only a JButton source can match a plugin's
			// button, so label releases are dropped here.
			if (! (e.getSource() instanceof JButton)) return;
		    
		    int indexofButton = -1;
		    
		    for (int i = 0; i < this.plugins.size(); i++)
		    {
		        GenericDialogPluginGC gdp = (GenericDialogPluginGC) plugins.get(i);
			    
			    // The index found here is the position in this panel's list. It is passed to the
			    // dialog as a position in the dialog's own list, so the two lists must hold the
			    // same plugins in the same order.
			    if (gdp.getConnButton().equals(e.getSource()))
			    {
		            indexofButton = i;
		            break;
		        }
		    }
		    
		    JButton pluginSelectedButton = (JButton)e.getSource();
		    
		    if (indexofButton > -1 && pluginSelectedButton.isEnabled())
		        connDialog.setCurrentPlugin(indexofButton);
		}
		
		/**
		 * Takes an entirely self contained approach to destroying itself, 
		 * & all other screen objects that are probably only used by it.
		 */
		public void destroy ()
		{
			// now removing all contained plugins - only calling this method to deregister listeners etc...
			for (int i = 0; i < plugins.size(); i--, i++)
			{
				GenericDialogPluginGC gdpgc = (GenericDialogPluginGC) plugins.get(i);
				remove(gdpgc.getButtonBackgroundButton());
				
				gdpgc.getConnButton().removeMouseListener(mouseListener);
				gdpgc.getConnLabel().removeMouseListener(mouseListener);
				
				// This removal keeps the list in step with the panel so that plugins.get(i)
				// reaches each remaining plugin. Because the loop header adds nothing to i, index
				// 0 is read each time until the list is empty.
				plugins.remove(gdpgc);
			}
			
			// After this call the dialog link is gone, and a later button release would fail in
			// the click handler.
			connDialog = null;
		}
	}
