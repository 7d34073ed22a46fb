package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExtendedBN;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.Environment;

/**
 * This canvas shows the Risk Objects of a MetaDataItem, and new Risk Objects can be added to it.
 */
@SuppressWarnings("serial")
public class MDIViewDC extends ViewDC
{
    /**
     * The icons are loaded relative to BNModelEditorToolbarGC, so they come from that class's
     * images folder, not this class's.
     */
    static ImageIcon addBNO_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/BNTool_uh.jpg"));

    static ImageIcon addBNO_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class
            .getResource("images/BNTool_h.jpg"));

    JToggleButton jToggleButtonCreateBNO = new JToggleButton();

    /**
     * Constructor
     * 
     * @param mdi the MetaDataItem
     * @param m the Model the MetaDataItem belongs to
     */
    public MDIViewDC(MetaDataItem mdi, Model m, GraphicalViewManagerGC gvc)
    {
        super(gvc);
        setup(mdi, m);        
        this.configureForMetaDataItem(mdi, m);
        // Both constructors make the lines unselectable last, after the diagram content has been
        // added.
        makeAllLinesUnselectable();
    }

    public MDIViewDC(DiagramCanvas dc, MetaDataItem mdi, Model m, GraphicalViewManagerGC gvc)
    {
        super(gvc);
        setup(mdi, m);

        for (int i = 0; i < dc.getCanvassObjectGroupings().size(); i++)
        {
            // This constructor copies the groupings from an existing canvas rather than building
            // them from the MetaDataItem, so links are not reconfigured here.
            CanvassObjectGrouping cog = (CanvassObjectGrouping) dc.getCanvassObjectGroupings().get(i);            
            this.addCanvassObject(cog);
        }
        
        makeAllLinesUnselectable();
    }

    private void setup(MetaDataItem mdi, Model m)
    {
        setMdi(mdi);
        setConnModel(m);

        // Set up the toggle button to allow a new Risk Object to be added to the diagram
        jToggleButtonCreateBNO.setIcon(addBNO_BUTTON);
        jToggleButtonCreateBNO.setSelectedIcon(addBNO_BUTTON_PRESSED);
        jToggleButtonCreateBNO.setFocusPainted(false);
        jToggleButtonCreateBNO.setPressedIcon(addBNO_BUTTON_PRESSED);
        jToggleButtonCreateBNO.setBorder(null);
        jToggleButtonCreateBNO.setHorizontalAlignment(SwingConstants.CENTER);
        jToggleButtonCreateBNO.setName("createBNO");
        jToggleButtonCreateBNO.setToolTipText("Create a new Risk Object");
        // The button name "createBNO" is how the button is identified once it is in the connected
        // buttons.
        this.getConnectedButtons().add(jToggleButtonCreateBNO);
        
        //prevent access to create BNO if this is free trial
        this.limitFreeTrialMDIViewDC();
    }

    public Object getConnectedObject()
    {
        return this.mdi;
    }

    private DiagramCanvas configureForMetaDataItem(MetaDataItem mdi, Model model)
    {
        // Refreshing is suspended while groupings are added and moved, then turned back on at the
        // end.
        setDoNotRefresh(true);

        setEditablelayout(true);
        List exBNs = mdi.getConnExtendedBNList().getExtendedBNs();
        int nexttop = 50;
        int defaultHeight = 80;

        for (int x = 0; x < exBNs.size(); x++)
        {
            ExtendedBN exBN = (ExtendedBN) exBNs.get(x);
            CanvassObjectGrouping cog = this.configureForExtendedBN(exBN, null);

            addCanvassObject(cog);

            cog.moveToPosition(0, nexttop);

            // Each Risk Object is stacked 130 pixels below the previous one: 80 for the default
            // height plus a 50 gap, starting at y = 50.
            nexttop += defaultHeight + 50;
        }

        configureMessageParseLinks(model);

        setDoNotRefresh(false);

        return this;
    }

    /**
     * Goes through all the objects on the canvass (all Objects and not just the detectable ones that can be found within
     * CanvassObjects) . If the object is an extended BN, it reinitialises the tooltip text with its current path (to pick
     * up new name changes).
     */
    private void redefineExBNTooltips()
    {
        List cos = this.getAllCanvassObjects(true);
        MetaData md = this.getConnModel().getMetaData();

        for (int i = 0; i < cos.size(); i++)
        {
            CanvassObject co = (CanvassObject) cos.get(i);
            if (co.getConnObject() instanceof ExtendedBN)
            {
                ExtendedBN exBN = (ExtendedBN) co.getConnObject();
                MetaDataItem mdi = md.getMetaDataItemForExtendedBN(exBN);
                if (mdi != null)
                {
                    String pathName = md.getPathAsName(mdi);
                    // The result of concat is discarded, so the tooltip holds only the path, plus
                    // the label text for labels.
                    pathName.concat(exBN.getName().getShortDescription());
                    if (co instanceof CanvassLabel)
                    {
                        CanvassLabel cl = (CanvassLabel) co;
                        pathName += " (" + cl.getLabelText() + ")";
                    }
                    co.setTooltipText(pathName);
                } else
                    co.setTooltipText("Unknown path");
            }
        }
    }

    public void displayToolTip(List tooltipTexts, double xPos, double yPos)
    {
        redefineExBNTooltips();
        super.displayToolTip(tooltipTexts, xPos, yPos);
    }

    // ****************************Model Listener Methods******************************

    public void modelChanged(ModelEvent ebne)
    {
        super.modelChanged(ebne);

        // A missing or deleted MetaDataItem clears mdi and destroys this view instead of updating
        // it.
        if ((this.mdi != null) && (!this.mdi.isMarkedForDelete()))
        {
            // if the risk objects or the message passing links have changed, rebuild the diagram
            int e = ebne.getEventType();
            if ((e == ModelEvent.MESSAGE_PASSING_LINKS_CHANGED) || (e == ModelEvent.EXTENDEDBNS_ADDED)
                    || (e == ModelEvent.EXTENDEDBNS_REMOVED) || (e == ModelEvent.MODELS_MERGED))
            {
                this.reconfigureForMetaDataItem(mdi, getConnModel());
            }

            // if something has changed then refresh what's on display
            if ((e == ModelEvent.EXTENDED_NODE_ADDED) || (e == ModelEvent.EXTENDEDNODE_REMOVED)
                    || (e == ModelEvent.EXTENDED_NODES_DELETED))
            {
                List eventAttributes = ebne.getEventAttributes();

                for (int i = 0; i < eventAttributes.size(); i++)
                {
                    Object attribute = eventAttributes.get(i);

                    if (attribute instanceof ExtendedNode)
                    {
                        ExtendedNode node = (ExtendedNode) attribute;

                        // make sure the node should be shown on this diagram- it will either be an input or output node
                        if ((node.isConnectableInputNode()) || (node.isConnectableOutputNode()))
                        {
                            // One connectable input or output node is enough to refresh every
                            // representation, so the loop stops at the first one.
                            updateExtendedBNRepresentations();
                            return;
                        }
                    }

                }
            }
        } else
        {
            this.mdi = null;
            destroy();
        }
    }

    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, List selCOs)
    {
        List extendedBNs = new ArrayList();
        for (int i = 0; i < selCOs.size(); i++)
        {
            CanvassObject co = (CanvassObject) selCOs.get(i);
            if ((co.getConnObject() instanceof ExtendedBN) && (!extendedBNs.contains(co.getConnObject())))
                extendedBNs.add(co.getConnObject());
        }

        // The Risk Object plugin is added only when the selection maps to exactly one distinct
        // ExtendedBN; the plugin goes first and label text editing is turned off.
        if (extendedBNs.size() == 1)
        {
            PluginExtendedBN exBNPlugin = new PluginExtendedBN((ExtendedBN) extendedBNs.get(0), this
                    .getConnModel());
            dialog.addPlugin(exBNPlugin, 0, true);

            for (int i = 0; i < dialog.getPlugins().size(); i++)
            {
                if (dialog.getPlugins().get(i) instanceof PluginCLApperance)
                {
                    PluginCLApperance piCLA = (PluginCLApperance) dialog.getPlugins().get(i);
                    piCLA.setAllowTextToBeEdited(false);
                }
            }

        }
    }
    
    /**
     * Switches off toggle buttons on the control panel to prevent extra BNs to be added to a diagram
     * when running as a free trial. This method is called at construction stage.
     */
    public void limitFreeTrialMDIViewDC()
    {
    	AbstractButton[] elementsToDisable = {jToggleButtonCreateBNO};
    	
    	for(AbstractButton abs : elementsToDisable)
    	{
    		if(null != abs)
    		{
    			// The button is enabled only when the product is not a free trial; this is checked
    			// once, during setup.
    			abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
    		}
    	}
    }
}
