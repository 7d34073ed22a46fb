/*
 * Keeps per-node monitor display defaults for a model's extended nodes, and opens, moves and
 * removes monitors on a MonitorPanelGC in response to questionnaire requests, diagram canvas
 * clicks, menu items, key presses and dialog events. Most of these paths go through
 * showSelectedMonitor, which reuses a monitor that already holds the node or adds one built from
 * getMonitorDefaultsForNode and fills it with the node's marginal data. The nodeMonitorDefaults
 * map is kept in step with the model by a listener that setModel registers. That map is saved and
 * restored as text lines by writeMonitorDefaults and readMonitorDefaults, and monitor dock
 * locations are saved and restored the same way. setMp and setModel must be called before events
 * arrive, because the handlers use mp and model without null checks.
 */
package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginMonitorDefaults;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginScenarioGraphProperties;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGCInterface;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorPanelGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGCEvent;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGCListener;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionGCEvent;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionnaireComponentGCInterface;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelAdapter;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;

/**
 * This class is designed to assist with linking
 * the properties of an ExtendedBN to MonitorPanelGC
 * and ExpandableQuestionnaireGC.
 */
public class QuestionnaireMonitorPanelHelper implements ExpandableQuestionnaireGCListener, DiagramCanvassListener {

    /**
     * The panel that every monitor is added to, found on or removed from; set through setMp.
     */
    private MonitorPanelGC mp;
    private ExpandableQuestionnaireGC eqgc;
    private Model model;
    /**
     * Maps each ExtendedNode to its ObjectDefaults. Entries built here inherit from
     * MonitorDefaults and carry an "AdvancedGraphDataSetList" map from a data set id string to
     * ObjectDefaults. setNodeMonitorDefaults can replace the whole map.
     */
    Map nodeMonitorDefaults = new HashMap();
    /**
     * System-wide monitor defaults that node entries inherit from. It is null until
     * setMonitorDefaults or readMonitorDefaults sets it, and writeMonitorDefaults reads its map
     * directly.
     */
    ObjectDefaults MonitorDefaults = null;

    /**
     * Created once in the constructor, so setModel can unregister this same instance from a
     * previous model before registering it on the new one.
     */
    private ModelAdapter modelAdapter = null;

    public QuestionnaireMonitorPanelHelper() {
        // Each branch tests a single event type, so each event runs at most one branch.
        modelAdapter = new ModelAdapter() {

            public void modelChanged(ModelEvent me) {
                int type = me.getEventType();

                if (type == ModelEvent.EXTENDED_NODE_REPLACED) {
                    List atts = me.getEventAttributes();
                    // Attribute 0 is the old node and attribute 1 the new one; the defaults entry
                    // is moved to the new key, so the replacement keeps the old node's monitor
                    // settings.
                    GenericHelper.replaceKeyInMap(nodeMonitorDefaults, atts.get(0), atts.get(1));
                }

                if (type == ModelEvent.EXTENDEDNODE_CLONED) {
                    // Attribute 0 is the source node and attribute 1 the clone. The clone gets a
                    // copy of the source's defaults, and the source gets a defaults entry too if
                    // it had none, because cloneObjectsDefaultsForNode goes through
                    // getMonitorDefaultsForNode.
                    ExtendedNode exNode = (ExtendedNode) me.getEventAttributes().get(1);
                    ObjectDefaults od = cloneObjectsDefaultsForNode((ExtendedNode) me.getEventAttributes().get(0), exNode);
                    nodeMonitorDefaults.put(exNode, od);
                }

                if (me.getEventType() == ModelEvent.EXTENDED_NODES_DELETED) {
                    // The event's attribute list is treated as a list of ExtendedNode, and every
                    // one of them loses its stored defaults.
                    removeDefaultsForNodes(me.getEventAttributes());
                }

                if (me.getEventType() == ModelEvent.SCENARIOS_REMOVED) {
                    // Attribute 1 carries the scenario index as a String; a non-numeric value
                    // makes parseInt throw NumberFormatException.
                    int scnIndex = Integer.parseInt((String) me.getEventAttributes().get(1));
                    mp.scenarioRemoved(scnIndex);
                }

                if (me.getEventType() == ModelEvent.SCENARIOS_ADDED) {

                    // The size check stops get(size - 1) from being called with -1 on an empty
                    // attribute list.
                    if (me.getEventAttributes().size() > 0) {
                        Object lastEventAttribute = me.getEventAttributes().get(
                                me.getEventAttributes().size() - 1);

                        // The event is forwarded only when the last attribute is an Integer, read
                        // as the scenario size, with the Scenario at index 0. For example,
                        // attributes [scenario, 3] lead to mp.scenarioAdded(scenario, 3).
                        if (lastEventAttribute instanceof Integer) {

                            Scenario scenario = (Scenario) me.getEventAttributes().get(0);
                            int scenarioSize = ((Integer) lastEventAttribute).intValue();

                            mp.scenarioAdded(scenario, scenarioSize);
                        }
                    }

                }

            }
        };
    }

    /**
     * @return the mp
     */
    public MonitorPanelGC getMp() {
        return mp;
    }

    /**
     * @param mp the mp to set
     */
    public void setMp(MonitorPanelGC mp) {
        this.mp = mp;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        // Unregistering from the old model stops its events from changing this helper's defaults
        // map. Passing null sets model to null and then throws NullPointerException at
        // addModelListener.
        if (this.model != null) {
            this.model.removeModelListener(modelAdapter);
        }
        this.model = model;
        this.model.addModelListener(modelAdapter);
    }

    public ExpandableQuestionnaireGC getEqgc() {
        return eqgc;
    }

    public ObjectDefaults getMonitorDefaults() {
        return MonitorDefaults;
    }

    public void setMonitorDefaults(ObjectDefaults monitorDefaults) {
        this.MonitorDefaults = monitorDefaults;
    }

    public void setEqgc(ExpandableQuestionnaireGC eqgc) {
        if (eqgc.getToolbar() != null) {
            eqgc.removeEQGCListener(this);
        }
        this.eqgc = eqgc;
        eqgc.addEQGCListener(this);
    }

    public void questionExpandedStatusChanged(QuestionGCEvent qgce) {
    }

    /**
     * Returns the monitor for the node, either the first existing one or a newly added one. The
     * return value can be null if an exception is thrown before a monitor is assigned.
     */
    public MonitorGCInterface showSelectedMonitor(ExtendedBN exBN, ExtendedNode exNode) {

        MonitorGC monitor = null;

        try {

            List monitors = mp.getMonitorsContainningExtendedNode(exNode);

            // No monitor holds this node yet, so one is built from the node's defaults, which are
            // created and stored first if missing.
            if (monitors.size() < 1) {

                ObjectDefaults od = getMonitorDefaultsForNode(exNode);

                monitor = (MonitorGC) mp.addMonitor(model, od);

                MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(exBN, exNode);

                // A node with no marginal data in the store still gets a monitor, but no data list
                // is added to it.
                if (mdil != null) {

                    // Automatic resize and rendering stay off while the data list is added and are
                    // switched back on afterwards, so the graph is not redrawn part-way through
                    // the addition.
                    monitor.setPerformAutomaticResize(false);
                    monitor.getGraph().setPerformAutomaticRendering(false);
                    monitor.addMarginalDataItemList(mdil);
                    monitor.setPerformAutomaticResize(true);
                    monitor.getGraph().setPerformAutomaticRendering(true);
                    monitor.configureModifiedFlag();
                }

            } else {

                // An existing monitor is brought to the top and the first one in the list is
                // returned; any other monitors holding the same node are left as they are.
                mp.moveSpecifiedNodeMonitorToTop(exNode);
                monitor = (MonitorGC) monitors.get(0);
            }

            mp.resizeContents();

        } catch (Exception e) {
            // Any exception is logged here, including a NullPointerException from a null BN, node
            // or store. The method still returns whatever monitor was assigned before the failure,
            // which may be null, or a monitor added before its data failed to load.
            Environment.out().println(
                    "Monitor has been created with ethier a null Extended BN or Extended Node");
            e.printStackTrace(Environment.err());
        }
        return monitor;
    }

    public void itemSelected(ExpandableQuestionnaireGCEvent eqgce,
            QuestionnaireComponentGCInterface selComp, boolean newSelectionStatus,
            boolean shiftKeyWasDepressed, boolean controlKeyWasDepressed, MouseEvent e) {
    }

    public void functionRequested(ExpandableQuestionnaireGCEvent eqgce, String request,
            List selectedComponents) {
        // Automatic panel resize is off during the loop and on again at the end. Because this pair
        // sits outside the request check, every request string toggles the flag.
        mp.setPerformAutomaticResize(false);

        // Only the "LoadMonitors" request does any work; other request strings only toggle the
        // resize flag.
        if (request.equals("LoadMonitors")) {
            for (int i = 0; i < selectedComponents.size(); i++) {
                if (selectedComponents.get(i) instanceof QuestionGC) {
                    try {
                        QuestionGC questionGC = (QuestionGC) selectedComponents.get(i);
                        Question question = questionGC.getQuestion();
                        // The question's connected BN id and node id resolve the node. A failure
                        // for one question is logged, and the loop carries on with the remaining
                        // questions.
                        ExtendedBN exBN = model.getExtendedBNList().getExtendedBN(
                                question.getConnExtendedBNId());
                        ExtendedNode exNode = exBN.getExtendedNode(question.getConnExtendedNodeId());
                        showSelectedMonitor(exBN, exNode);
                    } catch (Exception ex) {
                        ex.printStackTrace(Environment.err());
                    }
                }
            }
        }
        mp.setPerformAutomaticResize(true);
    }

    public void canvassObjectsSelected(DiagramCanvassEvent dc, List listOfSelectedCanvassObjects,
            CanvassObject co, MouseEvent e) {
        // Acts only on a double-click on an object that is not connected to an ExtendedBN, and
        // only while the canvas's text area is not visible.
        if (e.getClickCount() == 2 && co != null && (co.getConnObject() == null || !(co.getConnObject() instanceof ExtendedBN)) && !dc.getDiagramCanvass().getJTextArea().isVisible()) {
            List allCOs = new ArrayList();

            // get all canvass objects. (We need to look inside canvas object
            // grouping's extract their CO's.
            for (int j = 0; j < listOfSelectedCanvassObjects.size(); j++) {
                // Only groupings add objects to allCOs. An ungrouped object in the selection is
                // skipped, so double-clicking a selection with no groupings creates no monitors.
                CanvassObject cog = (CanvassObject) listOfSelectedCanvassObjects.get(j);

                if (cog instanceof CanvassObjectGrouping) {
                    CanvassObjectGrouping theCOG = (CanvassObjectGrouping) cog;
                    allCOs.addAll(theCOG.getCanvassObjects(true, true));
                }
            }

            // The value -1 means no monitor has been found yet. The first node that yields a
            // monitor sets this value and ends the loop through the break.
            int dockLoc = -1;
            for (int i = 0; i < allCOs.size(); i++) {

                if (dockLoc == -1) {

                    CanvassObject cog = (CanvassObject) allCOs.get(i);
                    Object currentConnObject = cog.getConnObject();

                    if (currentConnObject != null && currentConnObject instanceof ExtendedNode) {

                        ExtendedNode exNode = (ExtendedNode) currentConnObject;

                        ExtendedBN exBN = model.getExtendedBNList().getExtendedBNThatContainsNode(
                                exNode);

                        MonitorGCInterface mon = showSelectedMonitor(exBN, exNode);

                        if (mon != null) {
                            dockLoc = mon.getDockLocation();

                            // the first monitor found decides where the
                            // remaining monitors are docked: location 2 unless
                            // it is already docked there, otherwise location 0.
                            dockLoc = (dockLoc != 2
                                    ? 2
                                    : 0);
                            break;
                        }
                    }
                }
            }

            // Every node in allCOs, including the one that set dockLoc, goes through
            // showSelectedMonitor again and is asked to dock at dockLoc. If no monitor was found,
            // the value passed is -1.
            createMonitors(allCOs, dockLoc);
        }
    }

    /**
     * Not used in the context.
     */
    public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl, boolean startOfline,
            boolean endOfLine, CanvassObject targetCO, CanvassObject previousCO) {

    }

    public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
        // The deleted list is flattened, so nodes inside deleted groupings also lose their
        // monitors.
        List cObjects = DiagramCanvas.exstractAllCanvassObjects(deletedCanvassOjects);
        for (int i = 0; i < cObjects.size(); i++) {

            CanvassObject co = (CanvassObject) cObjects.get(i);
            if (co.getConnObject() instanceof ExtendedNode) {
                // Only the monitor is removed; the node's entry in nodeMonitorDefaults stays in
                // the map.
                mp.removeMonitor((ExtendedNode) co.getConnObject());
            }

        }
    }

    /**
     * This method will work out what ExNodes are attached directly to the
     * canvass objects contained in the selCOs list. If exactly one ExNode is
     * found, a PluginMonitorDefaults built from the monitor defaults of that
     * ExNode is added to the supplied dialog, together with a
     * PluginScenarioGraphProperties for the graph of the first existing
     * monitor of the ExNode. If the ExNode has no monitor yet, one is created
     * and shown first.
     */
    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog,
            List selCOs) {

        // Collects every selected object connected to an ExtendedNode. Two objects connected to
        // the same node add that node twice.
        List connExNodes = new ArrayList();

        for (int i = 0; i < selCOs.size(); i++) {
            CanvassObject co = (CanvassObject) selCOs.get(i);
            if (co.getConnObject() instanceof ExtendedNode) {
                ExtendedNode node = (ExtendedNode) co.getConnObject();
                connExNodes.add(node);
            }
        }

        // With zero nodes, or more than one, the dialog gets no monitor plugins.
        if (connExNodes.size() == 1) {
            ExtendedNode exNode = (ExtendedNode) connExNodes.get(0);

            /**
             * Adopt the defaults method that is usually called when building a
             * montor.
             */
            ObjectDefaults od = getMonitorDefaultsForNode(exNode);

            // The plugin receives the same ObjectDefaults instance that is stored in
            // nodeMonitorDefaults for this node.
            PluginMonitorDefaults plugin = new PluginMonitorDefaults(od, false);
            dialog.addPlugin(plugin, false);

            /**
             * if the list size is greater than zero then a monitor already
             * exists, so the graph of the first one is used.
             */
            List monList = mp.getMonitorsContainningExtendedNode(exNode);
            // Only the first MonitorGC in the list supplies its graph. If none of the monitors is
            // a MonitorGC, no graph plugin is added.
            if (monList.size() != 0) {
                for (int i = 0; i < monList.size(); i++) {
                    MonitorGCInterface mongcinf = (MonitorGCInterface) monList.get(i);
                    if (mongcinf instanceof MonitorGC) {
                        MonitorGC mongc = (MonitorGC) mongcinf;
                        PluginScenarioGraphProperties psgp = new PluginScenarioGraphProperties(mongc.getGraph());
                        dialog.addPlugin(psgp, false);
                        break;

                    }
                }
            } /**
             * create a monitor for this node and use its graph
             */
            else {

                ExtendedBN exBN = model.getExtendedBNList().getExtendedBNThatContainsNode(exNode);
                MonitorGCInterface mongcinf = showSelectedMonitor(exBN, exNode);
                if (mongcinf instanceof MonitorGC) {
                    MonitorGC mongc = (MonitorGC) mongcinf;
                    PluginScenarioGraphProperties psgp = new PluginScenarioGraphProperties(mongc.getGraph());
                    dialog.addPlugin(psgp, false);
                }

            }
        }
    }

    public void popupMenuOpened(DiagramCanvassEvent dce, JPopupMenu menu, List selCOs,
            CanvassObject co) {

    }

    public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem jmi, List selCOs,
            CanvassObject co) {

        // The menu item's component name, not its label text, selects the action.
        String menuName = jmi.getName();

        List allCOs = new ArrayList();

        // get all canvass objects. (We need to look inside canvas object
        // grouping's extract their CO's.
        for (int j = 0; j < selCOs.size(); j++) {
            // Only the contents of groupings are gathered, as in canvassObjectsSelected; ungrouped
            // selected objects are ignored.
            CanvassObject cog = (CanvassObject) selCOs.get(j);

            if (cog instanceof CanvassObjectGrouping) {
                CanvassObjectGrouping theCOG = (CanvassObjectGrouping) cog;
                allCOs.addAll(theCOG.getCanvassObjects(true, true));
            }
        }

        if (menuName.equals("createMonitorOnProbPanel")
                || menuName.equals("createMonitorInOwnWindow")
                || menuName.equals("createMonitorOnGraphView")
                || menuName.equals("createMonitorInOwnWindowWithSummaryStatistics")) {

            // Dock location codes by menu name: probability panel 0, own window 1, graph view 2,
            // and own window with summary statistics 4.
            int docklocation = 0;

            if (menuName.equals("createMonitorInOwnWindow")) {
                docklocation = 1;
            }
            if (menuName.equals("createMonitorInOwnWindowWithSummaryStatistics")) {
                docklocation = 4;
            }
            if (menuName.equals("createMonitorOnGraphView")) {
                docklocation = 2;
            }

            createMonitors(allCOs, docklocation);
        }

        if (menuName.equals("closegraph")) {
            // Objects that are AdvancedGraph instances have their monitors removed, and all other
            // objects are skipped.
            closeMiniMonitors(allCOs);
        }

    }

    /**
     * This method creates monitors at the specified location for all
     * canvasobjects in the cos list that contain an Extended node.
     * @param cos
     * @param docklocation
     */
    private void createMonitors(List cos, int docklocation) {
        // Panel resize is off for the whole batch and is switched back on once all monitors have
        // been requested.
        mp.setPerformAutomaticResize(false);
        MonitorGCInterface mon = null;
        for (int i = 0; i < cos.size(); i++) {

            CanvassObject currentCO = (CanvassObject) cos.get(i);

            Object currentConnObject = currentCO.getConnObject();

            if (currentConnObject instanceof ExtendedNode) {
                ExtendedNode exNode = (ExtendedNode) currentConnObject;

                ExtendedBN exBN = model.getExtendedBNList().getExtendedBNThatContainsNode(exNode);
                // Each node's monitor, whether new or existing, is asked to move to docklocation.
                // Objects not connected to an ExtendedNode are skipped.
                mon = showSelectedMonitor(exBN, exNode);
                mon.fireDockLocationChangeRequest(mon, docklocation);
            }

        }
        mp.setPerformAutomaticResize(true);
    }

    /**
     * This method removes the monitors whose graphs are contained in the
     * cos list.
     * @param cos
     */
    private void closeMiniMonitors(List cos) {
        // The list is scanned for AdvancedGraph items only. A graph that no monitor owns is
        // ignored.
        mp.setPerformAutomaticResize(false);
        for (int i = 0; i < cos.size(); i++) {

            if (cos.get(i) instanceof AdvancedGraph) {
                MonitorGCInterface mon = getMontiorGCWithSelectedGraph((AdvancedGraph) cos.get(i));

                if (mon != null) {
                    mp.removeMonitor(mon);
                }
            }
        }
        mp.setPerformAutomaticResize(true);
    }

    /**
     * A linear search that returns the first MonitorGC whose graph equals ad, or null when none
     * matches.
     */
    private MonitorGCInterface getMontiorGCWithSelectedGraph(AdvancedGraph ad) {

        List monitors = mp.getMonitorList();
        for (int i = 0; i < monitors.size(); i++) {

            if (monitors.get(i) instanceof MonitorGC) {
                MonitorGC mon = (MonitorGC) monitors.get(i);
                if (mon.getGraph().equals(ad)) {
                    return mon;
                }
            }
        }

        return null;
    }

    public void pasteAboutToOccur(DiagramCanvassEvent dce, DiagramCanvas srcDC,
            CanvassClipboard.ClipboardItem ccbi) {
    }

    public void pasteOccured(DiagramCanvassEvent dce, Map map, List pastedObjects,
            CanvassClipboard.ClipboardItem ccbi) {
    }

    public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, List selCOs, boolean controlDown) {
        // Ctrl+G shows a monitor for each node polygon inside the selected groupings. Selected
        // objects that are not a CanvassObjectGrouping are ignored.
        if (controlDown && ke.getKeyCode() == KeyEvent.VK_G) {
            // The resize flag is switched off only for Ctrl+G, but it is switched back on for
            // every key press, because that call sits outside the check.
            mp.setPerformAutomaticResize(false);
            List allCOs = new ArrayList();
            for (int i = 0; i < selCOs.size(); i++) {
                if (selCOs.get(i) instanceof CanvassObjectGrouping) {
                    CanvassObjectGrouping cog = (CanvassObjectGrouping) selCOs.get(i);
                    allCOs.addAll(cog.getCanvassObjects(true, true));
                }
            }

            for (int j = 0; j < allCOs.size(); j++) {

                CanvassObject co = (CanvassObject) allCOs.get(j);
                // Only polygons inside the groupings are considered; other canvas object types are
                // skipped even when connected to a node.
                if (co != null && co instanceof CanvassPolygon) {
                    Object connObject = co.getConnObject();
                    if (connObject instanceof ExtendedNode) {
                        ExtendedNode exNode = (ExtendedNode) connObject;
                        ExtendedBN exBN = model.getExtendedBNList().getExtendedBNThatContainsNode(
                                exNode);

                        showSelectedMonitor(exBN, exNode);
                    }
                }
            }
        }
        mp.setPerformAutomaticResize(true);
    }

    /**
     * This method will work out what the default
     * setttings are for an ExNode by returning
     * an ObjectDefaults of the given ExNode as
     * set in the nodeMonitorDefaults map.
     * <P> If the map does not
     * contain the defaults then new defaults
     * inheriting from the model defaults are
     * created and stored for the ExNode.
     * @param exNode
     * @return
     */
    public ObjectDefaults getMonitorDefaultsForNode(ExtendedNode exNode) {

        // The map lookup uses the node object as the key, so the result depends on ExtendedNode's
        // equals and hashCode.
        ObjectDefaults od = (ObjectDefaults) nodeMonitorDefaults.get(exNode);

        if (od == null) {

            // A new entry starts with an empty data-set map and inherits from MonitorDefaults,
            // which may still be null at this point. The entry is stored, so later calls return
            // the same instance.
            od = new ObjectDefaults();
            od.addObjectAsDefaultToMap(
                    "AdvancedGraphDataSetList", new HashMap());
            od.setInheritSettingsFrom(MonitorDefaults);
            nodeMonitorDefaults.put(exNode, od);
        }

        // These two flags are recomputed on every call and overwrite any stored or imported value,
        // stored as the strings "true" or "false". For example, a RankedEN gets
        // allow_individual_formatting_settings "true" and histogram_graph_only "false", and an
        // IntegerIntervalEN gets the reverse.
        od.getMapOfDefaults().put("allow_individual_formatting_settings",
                ((exNode instanceof LabelledEN) || (exNode instanceof RankedEN)) + "");

        od.getMapOfDefaults().put("histogram_graph_only",
                (exNode instanceof IntegerIntervalEN) + "");

        return od;
    }

    public ObjectDefaults cloneObjectsDefaultsForNode(ExtendedNode sourceExNode,
            ExtendedNode targetNode) {
        // Looking up the source's defaults creates and stores an entry for the source if it had
        // none. The clone is what the caller stores under the new node.
        ObjectDefaults sourceOd = getMonitorDefaultsForNode(sourceExNode);
        if (sourceOd != null) {
            return (ObjectDefaults) sourceOd.clone();
        } else {
            // this should not happen so just create a blank od
            ObjectDefaults od = new ObjectDefaults();
            od.addObjectAsDefaultToMap(
                    "AdvancedGraphDataSetList", new HashMap());
            return od;
        }
    }

    public List writeMonitorDefaults() {
        List strings = new ArrayList();

        Map defaults = MonitorDefaults.getMapOfDefaults();
        String map = TextHelper.writeMap(defaults);
        strings.add(map);

        Set keys = nodeMonitorDefaults.keySet();

        StringBuffer sb = new StringBuffer();

        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            sb.setLength(0);

            ExtendedNode node = (ExtendedNode) iter.next();
            ObjectDefaults ods = (ObjectDefaults) nodeMonitorDefaults.get(node);
            Map odsDefaults = new HashMap(ods.getMapOfDefaults());
            int nodeId = node.getId();
            ExtendedBN ebn = model.getExtendedBNList().getExtendedBNThatContainsNode(node);
            // A node that no BN in the model contains is left out entirely, including its data-set
            // lines.
            if (ebn != null) {
                int ebnId = ebn.getId();
                sb.append(ebnId).append(",");
                sb.append(nodeId).append(",");

                HashMap hs = null;
                // The data set map holds ObjectDefaults, which the text map cannot hold directly.
                // It is replaced by its size, and its entries are written as separate "dsid,<map>"
                // lines right after the node line, in the order
                // readObjectDefaultsInMonitorDefaults expects. This put and remove act on a copy,
                // so the node's live defaults map is left intact.
                if (odsDefaults.containsKey("AdvancedGraphDataSetList")) {

                    hs = (HashMap) odsDefaults.get("AdvancedGraphDataSetList");
                    int size = hs.size();
                    odsDefaults.put("AdvancedGraphDataSetListSize", size
                            + "");
                    odsDefaults.remove("AdvancedGraphDataSetList");
                }

                String nodemap = TextHelper.writeMap(odsDefaults);
                sb.append(nodemap);
                strings.add(sb.toString());
                // one line per data set defaults entry, if any
                if (hs != null) {
                    // HashMap order is unspecified, so data-set lines can come out in any order.
                    // The reader stores them by dsid, so the order does not affect the result.
                    Set hsKeys = hs.keySet();
                    Iterator hsit = hsKeys.iterator();
                    while (hsit.hasNext()) {
                        StringBuffer hssb = new StringBuffer();
                        String dsid = (String) hsit.next();
                        ObjectDefaults od = (ObjectDefaults) hs.get(dsid);
                        hssb.append(dsid).append(",");
                        String odmap = TextHelper.writeMap(od.getMapOfDefaults());
                        hssb.append(odmap);
                        strings.add(hssb.toString());
                    }
                }
            }
        }

        return strings;
    }

    /**
     * Reverses writeMonitorDefaults. strings must hold the system defaults at index 0, followed by
     * node lines, each with its data-set lines directly after it.
     */
    public void readMonitorDefaults(List strings, Model localModel, boolean replaceSystemDefaults,
            boolean applyModelGraphSettingsToEachNode) {
        try {
            String systemDefaultsString = (String) strings.get(0);
            Map importedSystemDefaults = TextHelper.readMap(systemDefaultsString);

            // A null MonitorDefaults is replaced by an empty one, so new node entries below always
            // have an object to inherit from.
            if (MonitorDefaults == null) {
                MonitorDefaults = new ObjectDefaults();
            }
            // When this is false, the imported system line is used only if
            // applyModelGraphSettingsToEachNode is true; otherwise it is read and ignored.
            if (replaceSystemDefaults) {
                MonitorDefaults.setMapOfDefaults(importedSystemDefaults);
            }

            // Every node of localModel gets its own clone of the imported system defaults, with an
            // empty data-set map, replacing any existing entry. The node lines below are then
            // merged into these entries.
            if (applyModelGraphSettingsToEachNode) {
                ObjectDefaults importedSystemDefaultsOD = new ObjectDefaults();
                importedSystemDefaultsOD.setMapOfDefaults(importedSystemDefaults);
                importedSystemDefaultsOD.setInheritSettingsFrom(MonitorDefaults);
                List allNodes = localModel.getExtendedBNList().getAllExtendedNodes();
                for (int i = 0; i < allNodes.size(); i++) {
                    ExtendedNode node = (ExtendedNode) allNodes.get(i);
                    ObjectDefaults od = (ObjectDefaults) importedSystemDefaultsOD.clone();
                    od.addObjectAsDefaultToMap(
                            "AdvancedGraphDataSetList", new HashMap());
                    nodeMonitorDefaults.put(node, od);
                }
            }

            // Index 0 has already been consumed. The loop index also jumps past each group of
            // data-set lines that a node line declares.
            for (int i = 1; i < strings.size(); i++) {
                String defaultsString = (String) strings.get(i);
                // Splits "ebnId,nodeId,rest". A line without a comma makes substring throw; the
                // outer catch then ends the whole read, keeping what was applied so far.
                String ebnId = defaultsString.substring(0, defaultsString.indexOf(","));
                defaultsString = TextHelper.removeUpToFirstInstanceOfToken(defaultsString, ",");
                String enodeId = defaultsString.substring(0, defaultsString.indexOf(","));
                defaultsString = TextHelper.removeUpToFirstInstanceOfToken(defaultsString, ",");
                ExtendedBN ebn = localModel.getExtendedBNList().getExtendedBN(Integer.parseInt(ebnId));
                ExtendedNode enode = ebn.getExtendedNode(Integer.parseInt(enodeId));
                Map m = TextHelper.readMap(defaultsString);
                // A node line whose map is empty changes nothing.
                if (m.size() > 0) {
                    ObjectDefaults od = new ObjectDefaults();
                    int numlinestoread = 0;
                    if (m.containsKey("AdvancedGraphDataSetListSize")) {

                        numlinestoread = Integer.parseInt((String) m.get("AdvancedGraphDataSetListSize"));
                        m.remove("AdvancedGraphDataSetListSize");
                    }
                    // For a node that already has an entry, the imported values are merged into
                    // that entry instead of replacing it. Its data-set map is reset and then
                    // filled from the lines that follow.
                    if (nodeMonitorDefaults.containsKey(enode)) {
                        ObjectDefaults existingNodeDefaults = (ObjectDefaults) nodeMonitorDefaults.get(enode);

                        existingNodeDefaults.incorporate(m, true);
                        if (existingNodeDefaults.containsKey("AdvancedGraphDataSetList")) {
                            existingNodeDefaults.addObjectAsDefaultToMap(
                                    "AdvancedGraphDataSetList",
                                    new HashMap());
                        }
                        if (numlinestoread > 0) {
                            numlinestoread = readObjectDefaultsInMonitorDefaults(
                                    i + 1, numlinestoread, strings, existingNodeDefaults);
                            i += numlinestoread;
                        }
                    } else {
                        od.setMapOfDefaults(m);
                        od.addObjectAsDefaultToMap(
                                "AdvancedGraphDataSetList",
                                new HashMap());
                        if (numlinestoread > 0) {
                            numlinestoread = readObjectDefaultsInMonitorDefaults(
                                    i + 1, numlinestoread, strings, od);
                            i += numlinestoread;
                        }
                        // New entries inherit from MonitorDefaults, as entries created by
                        // getMonitorDefaultsForNode do.
                        od.setInheritSettingsFrom(MonitorDefaults);
                        nodeMonitorDefaults.put(enode, od);
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere stops the rest of the import, but entries already added or merged
            // stay in place.
            e.printStackTrace(Environment.err());

        }

    }

    /**
     * This methods returns the number lines read.
     * @param start
     * @param count
     * @param strings
     * @param od
     * @return
     */
    public int readObjectDefaultsInMonitorDefaults(int start, int count, List strings,
            ObjectDefaults od) {

        // The loop stops at start + count or at the end of strings, whichever comes first, so a
        // declared count larger than the remaining lines reads only the lines that exist.
        int end = start + count;

        Map agdsmap = new HashMap();
        int numread = 0;
        for (int i = start; i < end && i < strings.size(); i++) {
            String str = (String) strings.get(i);

            // The text before the first comma is the data set id; it becomes the key in the new
            // data-set map.
            String dsid = str.substring(0, str.indexOf(","));

            str = TextHelper.removeUpToFirstInstanceOfToken(str, ",");

            // A line containing the size key is a node line, which means fewer data-set lines were
            // present than declared. Reading stops so that line is left for the caller, and the
            // smaller count returned keeps the caller's index aligned.
            if (str.contains("AdvancedGraphDataSetListSize")) {
                break;
            }

            Map m;
            try {
                m = TextHelper.readMap(str);
            } // a corrupt file can contain a line that cannot be read as a
            // map, so stop reading.
            catch (ArrayIndexOutOfBoundsException aiooe) {
                break;
            }

            // Each data set gets a new ObjectDefaults holding the parsed map, with no inheritance
            // set.
            ObjectDefaults nodescnod = new ObjectDefaults();
            if (!m.containsKey("AdvancedGraphDataSetListSize")) {
                nodescnod.setMapOfDefaults(m);
            }

            agdsmap.put(dsid, nodescnod);
            numread++;
        }
        // The od's data-set map is replaced by the newly built one, which is empty when no lines
        // were read.
        od.addObjectAsDefaultToMap("AdvancedGraphDataSetList",
                agdsmap);

        return numread;
    }

    public List writeVisibleMonitorPositions() {
        List strings = new ArrayList();

        StringBuffer sb = new StringBuffer();

        // Monitors are written in panel list order, one line each.
        List monitorList = mp.getMonitorList();

        for (int i = 0; i < monitorList.size(); i++) {

            MonitorGCInterface mgci = (MonitorGCInterface) monitorList.get(i);
            sb.setLength(0);
            int location = mgci.getDockLocation();
            // A monitor with no marginal data has no BN or node to record, so it is left out.
            if (mgci.getMarginalDataItemLists().isEmpty()) {
                continue;
            }
            // only the first marginal data item list of each monitor is used
            MarginalDataItemList mdil = (MarginalDataItemList) mgci.getMarginalDataItemLists().get(
                    0);

            int ebnId = mdil.getExBN().getId();
            int eNodeId = mdil.getExNode().getId();

            sb.append(ebnId).append(",");
            sb.append(eNodeId).append(",");
            // Each line has the form "ebnId,nodeId,location", for example "2,7,1" for node 7 of BN
            // 2 docked at location 1.
            sb.append(location);
            strings.add(sb.toString());
        }

        return strings;
    }

    public void readVisibleMonitorPositions(List strings, Model model) {
        // Panel resize is off while all monitors are restored and is switched back on at the end.
        mp.setPerformAutomaticResize(false);

        for (int i = 0; i < strings.size(); i++) {
            String s = (String) strings.get(i);
            StringTokenizer st = new StringTokenizer(s, ",");
            // Parsing happens before the try, so a line with fewer than three tokens or a
            // non-numeric token ends the method with an exception rather than being skipped.
            int ebnId = Integer.parseInt(st.nextToken());
            int eNodeId = Integer.parseInt(st.nextToken());
            int location = Integer.parseInt(st.nextToken());

            ExtendedBN ebn = null;
            ExtendedNode eNode = null;

            try {

                // Inside the try, a missing BN or node, or a failure to show or move the monitor,
                // is logged, and the next line is processed.
                List ebns = model.getExtendedBNs(new int[] { ebnId });
                ebn = (ExtendedBN) ebns.get(0);
                eNode = ebn.getExtendedNode(eNodeId);

                // This reuses or creates the node's monitor and then asks it to dock at the saved
                // location.
                MonitorGCInterface mgci = showSelectedMonitor(ebn, eNode);

                mgci.fireDockLocationChangeRequest(mgci, location);

            } catch (Exception e) {

                e.printStackTrace(Environment.err());
            }

        }

        mp.setPerformAutomaticResize(true);
    }

    public Map getNodeMonitorDefaults() {
        return nodeMonitorDefaults;
    }

    public void setNodeMonitorDefaults(Map nodeMonitorDefaults) {
        // The map is used as given, so its keys must be ExtendedNode and its values ObjectDefaults
        // for the casts elsewhere in this helper.
        this.nodeMonitorDefaults = nodeMonitorDefaults;
    }

    public void removeDefaultsForNodes(List nodes) {

        // Each element is cast to ExtendedNode. Nodes without an entry are removed without effect.
        for (int i = 0; i < nodes.size(); i++) {
            ExtendedNode node = (ExtendedNode) nodes.get(i);
            nodeMonitorDefaults.remove(node);
        }
    }
    public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd, List selCOs) {
        // Every monitor on the panel is checked, not only those linked to selCOs; selCOs and the
        // dialog are not read here.
        ArrayList monitorList = getMp().getMonitorList();
        for (int i = 0; i < monitorList.size(); i++) {
            if (!(monitorList.get(i) instanceof MonitorGC)) {
                continue;
            }
            MonitorGC mgc = (MonitorGC) monitorList.get(i);
            // "JustModified" is consumed once: removed, and then the graph is rebuilt from the
            // defaults and refreshed. Only MonitorGC instances in the list are checked.
            if(mgc.mointorDefaults.containsStingKey("JustModified")){
                mgc.mointorDefaults.removeKey("JustModified");
                mgc.refreshGraphFromObjectDefaults();
                mgc.refreshGraph();
                
            }
        }

    }
}
