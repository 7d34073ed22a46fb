package uk.co.weltevik.minerva.guicomponents.util;

import com.valsafen.api.exception.ValsaFenRuntimeException;
import com.valsafen.api.io.stub.Graphics;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.util.JSONUtils;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.DebugHelper;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Handles graphics in model
 * 
 */
public class JSONGraphicsManipulator {

    /**
     * Adding graphics to JSON model
     *
     * @param json entire intermediate model JSON that should be extended
     * with graphics
     */
    public static void addGraphicsToJSON(JSONObject json) {
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        // The "model" object must already exist in the given JSON; if it is absent the next line
        // fails with a NullPointerException rather than a JSONException.
        JSONObject jsonModel = json.optJSONObject(Model.Field.model.toString());
        try {
            JSONObject jsonModelGraphics = jsonModel.optJSONObject(Graphics.Field.graphics.toString());
            if (jsonModelGraphics == null) {
                jsonModelGraphics = new JSONObject();
                jsonModel.put(Graphics.Field.graphics.toString(), jsonModelGraphics);
            }
            
            // --------- tab:== Window Settings ---------------
            saveWindowSettings(jsonModelGraphics);

            // ------------- tab: == Object Defaults ----------------
            List<String> flatDefaultsMaps = mmf
                    .getRightPane().getAllMonitorDefaults();
            // Object defaults are stored as one newline-joined string, not an array; loading
            // splits it back on any line ending.
            String defaultsToStore = flatDefaultsMaps
                    .stream()
                    .collect(Collectors.joining("\n"));
            // An empty list leaves any existing objectDefaults value untouched rather than
            // clearing it, so stale defaults from an earlier save can survive.
            if (!flatDefaultsMaps.isEmpty()) {
                jsonModelGraphics.put(Graphics.Field.objectDefaults.toString(), defaultsToStore);
            }

            // ----------- tab: = View settings ---------------
            jsonModelGraphics.put(Graphics.Field.viewSettings.toString(),
                    mmf.getRightPane().getGraphicalViewManager().writeViewSettings().get(0)
            );

            // ---------- tab: ||| Pane Settings -------------- 
            JSONObject jsonModelGraphicsPaneSettings = jsonModelGraphics.optJSONObject(Graphics.PaneSettings.paneSettings.toString());
            // An existing paneSettings object is reused so keys written by other code are kept;
            // only the keys below are overwritten.
            if (jsonModelGraphicsPaneSettings == null) {
                jsonModelGraphicsPaneSettings = new JSONObject();
                jsonModelGraphics.put(Graphics.PaneSettings.paneSettings.toString(), jsonModelGraphicsPaneSettings);
            }
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.leftPaneExpanded.toString(), mmf.getLeftPane().isExpanded());
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.rightPaneExpanded.toString(), mmf.getRightPane().getQmpHelper().getMp().isExpanded());
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.scenarioPaneExpanded.toString(), mmf.getRightPane().getScenarioManager().getExpanded());
            FamilyMember fm = mmf.getLeftPane().getSelectedFamilyMember();
            // Only an ExtendedBN selection is recorded, by its connection ID; any other selection
            // removes the key so loading falls back to selecting the root.
            if (fm instanceof ExtendedBN) {
                jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.selectedRiskObject.toString(), ((ExtendedBN) fm).getConnID());
            }
            else {
                jsonModelGraphicsPaneSettings.remove(Graphics.PaneSettings.selectedRiskObject.toString());
            }
            
            // ------------- tab: > Monitors --------------------
            List<String> monitorsLines = mmf.getRightPane().getVisibleMonitorPositions();
            String monitorsToStore = monitorsLines
                    .stream()
                    .collect(Collectors.joining("\n"));
            // As with object defaults, no visible monitors means the previous openMonitors value
            // is left in place.
            if (!monitorsLines.isEmpty()) {
                jsonModelGraphics.put(Graphics.Field.openMonitors.toString(), monitorsToStore);
            }
            
            // ---------- tab: = Canvas Data --------------
            List<String> networksGraphics = mmf.getRightPane().getGraphicalViewManager().getModelGraphics();
            // Each network's canvas data is stored as an opaque string element; the array is
            // always replaced, so an empty list clears old canvas data.
            JSONArray jsonCanvasData = new JSONArray();
            for (String canvasDataRaw : networksGraphics) {
                jsonCanvasData.put(canvasDataRaw);
            }
            jsonModelGraphics.put(Graphics.CanvasData.canvasData.toString(), jsonCanvasData);
        }
        catch (JSONException ex) {
            // JSON errors are rethrown unchecked so callers need not declare JSONException.
            throw new ValsaFenRuntimeException("Failed to retrieve model graphics", ex);
        }
    }

    /**
     * Saving current window settings
     *
     * @param jsonModelGraphics jsonModelGraphics JSON object to write window
     * settings to
     * @throws JSONException in the event of a JSON writing error
     */
    public static void saveWindowSettings(JSONObject jsonModelGraphics) throws JSONException {
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        // ---------- tab:: Window Settings -----------
        GraphicsDevice screen = mmf.getGraphicsConfiguration().getDevice();
        String screenId = screen.getIDstring();
        // Position and size are taken from the frame even when maximised, so they reflect whatever
        // bounds the frame reports in that state.
        jsonModelGraphics.put(Graphics.WindowSettings.windowSettings.toString(), JSONUtils.toJSONObject(new Object[][]{
            {Graphics.WindowSettings.preferredScreen, screenId},
            {Graphics.WindowSettings.preferredFrame,
                JSONUtils.toJSONObject(new Object[][]{
                    {Graphics.WindowSettings.maximised, mmf.getExtendedState() == JFrame.MAXIMIZED_BOTH,},
                    {Graphics.WindowSettings.size,
                        JSONUtils.toJSONObject(new Object[][]{
                            {Graphics.WindowSettings.width, mmf.getSize().width},
                            {Graphics.WindowSettings.height, mmf.getSize().height}
                        })
                    },
                    {Graphics.WindowSettings.position,
                        JSONUtils.toJSONObject(new Object[][]{
                            {Graphics.WindowSettings.x, mmf.getX()},
                            {Graphics.WindowSettings.y, mmf.getY()}
                        })
                    }
                })
            }
        }));
    }

    /**
     * Loading previous window settings
     *
     * @param jsonWindowSettings JSON object to load window settings from
     */
    public static void loadWindowSettings(JSONObject jsonWindowSettings) {
        //----- set state from jsonWindowSettings
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        // Window settings are applied only when the call stack shows an open-from-menu action or
        // the program entry point; any other load (such as a merge or a programmatic load) keeps
        // the current window as it is.
        List<StackTraceElement> currentStack = DebugHelper.getCurrentStackTrace();
        // lets only do this if we have clicked open from menu or if this is initial load from main()
        boolean fromOpeningAction = currentStack.stream().anyMatch(ste -> ste.toString().contains("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.performOpeningAction"));
        // The last stack element is the outermost frame, so this matches only when this thread was
        // started from main.
        boolean fromMain = currentStack.get(currentStack.size() - 1).toString().contains("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.main");
        if (!fromOpeningAction && !fromMain) {
            return;
        }
        if (jsonWindowSettings == null) {
            return;
        }
        // This may already move the window to the preferred screen, before the checks below; that
        // move stays even if a later step returns early.
        GraphicsDevice screenToUse = WindowSettings.setPreferredScreen(jsonWindowSettings);
        JSONObject jsonPreferredFrame = jsonWindowSettings.optJSONObject(Graphics.WindowSettings.preferredFrame.toString());
        if (jsonPreferredFrame == null) {
            jsonPreferredFrame = new JSONObject();
        }
        // check if we are going to attempt to set to maximised
        Boolean maximised = jsonPreferredFrame.optBoolean(Graphics.WindowSettings.maximised.toString(), false);
        // Maximised wins: stored position and size are ignored.
        if (maximised) {
            mmf.setExtendedState(JFrame.MAXIMIZED_BOTH);
            return;
        }
        // check if position is available and valid
        Point preferredPosition = WindowSettings.getPreferredPosition(jsonPreferredFrame, screenToUse);
        // An off-screen position aborts without changing size either; the frame keeps its current
        // bounds.
        if (preferredPosition == null) {
            return;
        }
        // check if preferred dimension is available and valid
        Dimension preferredSize = WindowSettings.getPreferredSize(jsonPreferredFrame, screenToUse, preferredPosition);
        if (preferredSize == null) {
            return;
        }
        // set bounds
        mmf.setBounds(preferredPosition.x, preferredPosition.y, preferredSize.width, preferredSize.height);
    }

    /**
     * Load graphics from a JSON model to a currently-loaded model
     *
     * @param api1model current API1 model to update
     * @param api2model current API2 model from which to load graphics
     * @param merge boolean to indicate whether to merge or replace
     * @throws ModelException in the event of a general model-related exception
     */
    public static void loadGraphicsFromJSON(uk.co.weltevik.minerva.model.Model api1model, Model api2model, boolean merge) throws ModelException {
        // Object defaults and canvas data are loaded in both modes; the merge flag is passed for
        // both merge parameters of each call.
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        JSONObject jsonModelGraphics = api2model.getJsonGraphics();
        if (jsonModelGraphics == null) {
            return;
        }
        // ------------- tab: == Object Defaults ----------------
        String modelGraphicsObjectDefaults = jsonModelGraphics.optString(Graphics.Field.objectDefaults.toString());
        if (!modelGraphicsObjectDefaults.isEmpty()) {
            // Splits on CRLF, LF or CR so files saved on any platform read back the same lines.
            List<String> lines = Arrays.asList(modelGraphicsObjectDefaults.split("\r?\n|\r"));
            mmf.getRightPane().setAllMonitorDefaults(lines, api1model, merge, merge);
        }
        // ---------- tab: = Canvas Data --------------
        JSONArray jsonCanvasData = jsonModelGraphics.optJSONArray(Graphics.CanvasData.canvasData.toString());
        if (jsonCanvasData == null) {
            jsonCanvasData = new JSONArray();
        }
        // A missing canvasData array is treated as empty, so the call below still runs and, when
        // replacing, can clear existing graphics.
        List<String> canvasDataBlobs = JSONUtils.toList(jsonCanvasData, String.class);
        try {
            mmf.getRightPane().getGraphicalViewManager().loadModelGraphics(canvasDataBlobs, api1model, merge, merge);
        }
        catch (ExtendedBNException | FamilyMemberException ex) {
            throw new ModelException("Failed to load model graphics", ex);
        }
        // When merging, view, window, pane and monitor settings of the current session are kept;
        // only defaults and canvas data are added.
        if (merge) {
            return; // --- NOT BELOW THIS POINT IF MERGING!
        }
        // ----------- tab: = View settings ---------------
        String jsonModelGraphicsViewSettings = jsonModelGraphics.optString(Graphics.Field.viewSettings.toString());
        if (!jsonModelGraphicsViewSettings.isEmpty()) {
            // View settings are stored as a single string, matching the first element written on
            // save.
            mmf.getRightPane().getGraphicalViewManager().readViewSettings(Arrays.asList(jsonModelGraphicsViewSettings));
        }

        // --------- tab:: Window Settings ---------------
        loadWindowSettings(jsonModelGraphics.optJSONObject(Graphics.WindowSettings.windowSettings.toString()));

        // ---------- tab: ||| Pane Settings --------------
        JSONObject jsonModelGraphicsPaneSettings = jsonModelGraphics.optJSONObject(Graphics.PaneSettings.paneSettings.toString());
        if (jsonModelGraphicsPaneSettings != null) {
            mmf.getLeftPane().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.leftPaneExpanded.toString(), false));
            mmf.getRightPane().getQmpHelper().getMp().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.rightPaneExpanded.toString(), false));
            mmf.getRightPane().getScenarioManager().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.scenarioPaneExpanded.toString(), false));
            String selectedNetworkID = jsonModelGraphicsPaneSettings.optString(Graphics.PaneSettings.selectedRiskObject.toString());
            // A missing or empty selectedRiskObject yields no network, which selects the root.
            Network network = api2model.getNetwork(selectedNetworkID);
            if (network == null) {
                mmf.getLeftPane().selectRoot();
            }
            else {
                // The left pane node is found by the logic network's class name plus its ID.
                mmf.getLeftPane().selectNodeCorrespondingToObject(network.getLogicNetwork().getClass().getName(), network.getLogicNetwork().getId());
            }
        }
            
        // ------------- tab: > Monitors --------------------
        String openMonitorsContent = jsonModelGraphics.optString(Graphics.Field.openMonitors.toString());
        if (!openMonitorsContent.isEmpty()) {
            List<String> lines = Arrays.asList(openMonitorsContent.split("\r?\n|\r"));
            mmf.getRightPane().setVisibleMonitorPositions(lines, api1model);
        }
    }

    /**
     * Convenience class for grouping together window settings
     * methods
     */
    static class WindowSettings {

        /**
         * Set main window screen preference as set in "preferredScreen" field
         * of JSON (identified by its string ID as returned by
         * GraphicsDevice.getIDstring())
         *
         * @param jsonWindowSettings JSONObject containing all window settings
         * @return the preferred screen from preferred screen ID if found, or
         * current screen if preferred not available.
         */
        public static GraphicsDevice setPreferredScreen(JSONObject jsonWindowSettings) {
            // Returns the preferred screen if its ID matches case-insensitively, otherwise the
            // screen the frame is currently on.
            MinervaMainFrame mmf = MinervaMainFrame.getInstance();
            String preferredScreenId = jsonWindowSettings.optString(Graphics.WindowSettings.preferredScreen.toString());
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            GraphicsDevice preferredScreen = null;
            for (GraphicsDevice gd : gs) {
                if (gd.getIDstring().equalsIgnoreCase(preferredScreenId)) {
                    preferredScreen = gd;
                    break;
                }
            }
            if (preferredScreen != null) {
                Rectangle curScreenBounds = mmf.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds();
                Rectangle prefScreenBounds = preferredScreen.getDefaultConfiguration().getBounds();
                // calculate new X and Y, assuming we want to preserve relative location on current screen
                int xOffset = mmf.getX() - curScreenBounds.x;
                int yOffset = mmf.getY() - curScreenBounds.y;
                int newX = prefScreenBounds.x + xOffset;
                int newY = prefScreenBounds.y + yOffset;
                // check if that would put at least part of the window on the screen that is in the prefs
                boolean invalidX = (newX < prefScreenBounds.x || newX > prefScreenBounds.x + prefScreenBounds.width);
                boolean invalidY = (newY < prefScreenBounds.y || newY > prefScreenBounds.y + prefScreenBounds.height);
                if (!invalidX && !invalidY) {
                    mmf.setLocation(prefScreenBounds.x + xOffset, prefScreenBounds.y + yOffset);
                }
            }
            if (preferredScreen != null) {
                return preferredScreen;
            }
            else {
                return mmf.getGraphicsConfiguration().getDevice();
            }
        }

        /**
         * get preferred location of main window as specified in "position" of
         * preferredFrame
         *
         * @param jsonPreferredFrame JSONObject containing preferred frame
         * attributes
         * @param currentScreen as obtained with setPreferredScreen()
         * @return Point containing X and Y of preferred location of top left
         * corner, or null if out of bounds of current screen
         */
        public static Point getPreferredPosition(JSONObject jsonPreferredFrame, GraphicsDevice currentScreen) {
            MinervaMainFrame mmf = MinervaMainFrame.getInstance();
            Rectangle curScreenBounds = currentScreen.getDefaultConfiguration().getBounds();
            Point currScrRightBottom = new Point(curScreenBounds.x + curScreenBounds.width, curScreenBounds.y + curScreenBounds.height);
            JSONObject jsonPosition = jsonPreferredFrame.optJSONObject(Graphics.WindowSettings.position.toString());
            if (jsonPosition == null) {
                jsonPosition = new JSONObject();
            }
            // Missing coordinates default to the frame's current location.
            int preferredX = jsonPosition.optInt(Graphics.WindowSettings.x.toString(), mmf.getX());
            int preferredY = jsonPosition.optInt(Graphics.WindowSettings.y.toString(), mmf.getY());
            //initially cap at the screen's top left corner
            int newX = Math.max(curScreenBounds.x, preferredX);
            int newY = Math.max(curScreenBounds.y, preferredY);
            boolean invalidX = (newX < curScreenBounds.x || newX > currScrRightBottom.x);
            boolean invalidY = (newY < curScreenBounds.y || newY > currScrRightBottom.y);
            if (invalidX || invalidY) {
                Environment.logIfDebug("Position out of bounds: " + newX + "," + newY);
                Environment.logIfDebug("Screen: " + curScreenBounds.x + "," + curScreenBounds.y
                        + "," + currScrRightBottom.x + "," + currScrRightBottom.y);
                return null;
            }
            else {
                return new Point(newX, newY);
            }
        }

        /**
         * get preferred size of main window to be set subject to location as
         * specified in preferred position
         *
         * @param jsonPreferredFrame JSONObject containing preferred frame
         * attributes
         * @param currentScreen as obtained with setPreferredScreen()
         * @param preferredPosition as obtained with getPreferredPosition()
         * @return Dimension containing width and height of preferred frame, or
         * null if size will conflict with bounds of current screen (thus
         * requiring getPreferredPosition to be called first)
         */
        public static Dimension getPreferredSize(JSONObject jsonPreferredFrame, GraphicsDevice currentScreen, Point preferredPosition) {
            MinervaMainFrame mmf = MinervaMainFrame.getInstance();
            Rectangle curScreenBounds = currentScreen.getDefaultConfiguration().getBounds();
            Point currScrRightBottom = new Point(curScreenBounds.x + curScreenBounds.width, curScreenBounds.y + curScreenBounds.height);
            JSONObject jsonPreferredSize = jsonPreferredFrame.optJSONObject(Graphics.WindowSettings.size.toString());
            if (jsonPreferredSize == null) {
                jsonPreferredSize = new JSONObject();
            }
            // Missing size defaults to the frame's current size.
            double widthD = jsonPreferredSize.optDouble(Graphics.WindowSettings.width.toString(), mmf.getSize().getWidth());
            double heightD = jsonPreferredSize.optDouble(Graphics.WindowSettings.height.toString(), mmf.getSize().getHeight());
            //round up so fractional sizes are not truncated
            int width = (int) Math.ceil(widthD);
            int height = (int) Math.ceil(heightD);

            boolean invalidWidth = (preferredPosition.x + width > currScrRightBottom.x);
            boolean invalidHeight = (preferredPosition.y + height > currScrRightBottom.y);
            // The shrink test compares the width with the screen's absolute right edge, not with
            // the space left after the position. Example: screen 0..1920, x=100, width 1925:
            // 1925-1920=5 < 10, so width becomes 1820.
            if (invalidWidth && width - currScrRightBottom.x < 10) {
                width = currScrRightBottom.x - preferredPosition.x;
                invalidWidth = false;
            }
            if (invalidHeight && height - currScrRightBottom.y < 10) {
                height = currScrRightBottom.y - preferredPosition.y;
                invalidHeight = false;
            }
            // Any overflow not fixed by shrinking returns null, and the caller then leaves the
            // frame bounds unchanged.
            if (invalidWidth || invalidHeight) {
                Environment.logIfDebug("Size too big: " + width + "," + height);
                Environment.logIfDebug("Screen: " + curScreenBounds.x + "," + curScreenBounds.y
                        + "," + currScrRightBottom.x + "," + currScrRightBottom.y);
                Environment.logIfDebug("Position: " + preferredPosition.x + "," + preferredPosition.y);
                return null;
            }
            else {
                return new Dimension(width, height);
            }
        }

    }

}
