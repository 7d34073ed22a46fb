/*
 * Saves the main frame's GUI state into the graphics object nested under the model key of a JSON
 * document, and restores it again. That state covers canvas data, monitor defaults, view settings,
 * window geometry, pane expansion, the selected network and open monitors. addGraphicsToJSON
 * writes it all, with saveWindowSettings supplying the window part. loadGraphicsFromJSON reads it
 * back in a fixed order, and a merge restores only canvas data and monitor defaults.
 * loadWindowSettings acts only when reached from main or the opening action, and uses the
 * WindowSettings helpers to pick a screen and fit position and size, giving up on any null. Every
 * method reads and changes state through the MinervaMainFrame singleton.
 */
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
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.DebugHelper;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class JSONGraphicsManipulator {
    
    /**
     * json must hold an object under the model field, because graphics are written into it.
     */
    public static void addGraphicsToJSON(JSONObject json) {
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        
        JSONObject jsonModel = json.optJSONObject(Model.Field.model.toString());
        
        try {
            // An existing graphics object is reused so that keys this method does not write are
            // kept. A new one is created and attached only when none is present.
            JSONObject jsonModelGraphics = jsonModel.optJSONObject(Graphics.Field.graphics.toString());
            if (jsonModelGraphics == null) {
                jsonModelGraphics = new JSONObject();
                jsonModel.put(Graphics.Field.graphics.toString(), jsonModelGraphics);
            }
            
            saveWindowSettings(jsonModelGraphics);

            List<String> flatDefaultsMaps = mmf.getRightPane().getAllMonitorDefaults();
            
            // Monitor defaults are stored as one newline-joined string, which loadGraphicsFromJSON
            // splits back into lines. When the list is empty, the objectDefaults key is left as it
            // already was.
            String defaultsToStore = flatDefaultsMaps.stream()
                    .collect(Collectors.joining("\n"));
            if (!flatDefaultsMaps.isEmpty()) {
                jsonModelGraphics.put(Graphics.Field.objectDefaults.toString(), defaultsToStore);
            }
            
            // Only the first string from writeViewSettings is stored. On load it is wrapped back
            // into a one-element list.
            jsonModelGraphics.put(Graphics.Field.viewSettings.toString(), mmf.getRightPane().getGraphicalViewManager().writeViewSettings().get(0));

            JSONObject jsonModelGraphicsPaneSettings = jsonModelGraphics.optJSONObject(Graphics.PaneSettings.paneSettings.toString());
            if (jsonModelGraphicsPaneSettings == null) {
                jsonModelGraphicsPaneSettings = new JSONObject();
                jsonModelGraphics.put(Graphics.PaneSettings.paneSettings.toString(), jsonModelGraphicsPaneSettings);
            }
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.leftPaneExpanded.toString(), mmf.getLeftPane().isExpanded());
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.rightPaneExpanded.toString(), mmf.getRightPane().getQmpHelper().getMp().isExpanded());
            jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.scenarioPaneExpanded.toString(), mmf.getRightPane().getScenarioManager().getExpanded());
            FamilyMember fm = mmf.getLeftPane().getSelectedFamilyMember();
            // A selection is recorded only when the selected family member is an ExtendedBN,
            // stored as its connection ID. Otherwise the key is removed, so an earlier selection
            // is not restored on load.
            if (fm instanceof ExtendedBN) {
                jsonModelGraphicsPaneSettings.put(Graphics.PaneSettings.selectedRiskObject.toString(), ((ExtendedBN) fm).getConnID());
            } else {
                jsonModelGraphicsPaneSettings.remove(Graphics.PaneSettings.selectedRiskObject.toString());
            }

            List<String> monitorsLines = mmf.getRightPane().getVisibleMonitorPositions();
            // Open monitor positions use the same newline-joined format, and the key is again
            // written only when there is at least one line.
            String monitorsToStore = monitorsLines.stream()
                    .collect(Collectors.joining("\n"));
            if (!monitorsLines.isEmpty()) {
                jsonModelGraphics.put(Graphics.Field.openMonitors.toString(), monitorsToStore);
            }
            
            List<String> networksGraphics = mmf.getRightPane().getGraphicalViewManager().getModelGraphics();
            
            // Canvas data is always replaced by a fresh array holding one string per entry from
            // getModelGraphics.
            JSONArray jsonCanvasData = new JSONArray();
            for (String canvasDataRaw : networksGraphics) {
                jsonCanvasData.put(canvasDataRaw);
            }
            jsonModelGraphics.put(Graphics.CanvasData.canvasData.toString(), jsonCanvasData);
        } catch (JSONException ex) {
            // JSON failures are rethrown unchecked, so callers need no JSONException handling.
            throw new ValsaFenRuntimeException("Failed to retrieve model graphics", ex);
        }
    }
    
    /**
     * Builds the nested structure preferredScreen, then preferredFrame holding maximised, size
     * (width, height) and position (x, y), from rows of key/value pairs. Any earlier
     * windowSettings value is overwritten.
     */
    public static void saveWindowSettings(final JSONObject jsonModelGraphics) throws JSONException {
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        
        GraphicsDevice screen = mmf.getGraphicsConfiguration().getDevice();
        String screenId = screen.getIDstring();
        
        JSONObject windowSettings = JSONUtils.toJSONObject(new Object[][]{
            {Graphics.WindowSettings.preferredScreen, screenId},
            {Graphics.WindowSettings.preferredFrame, JSONUtils.toJSONObject(new Object[][]{
                {Graphics.WindowSettings.maximised, mmf.getExtendedState() == JFrame.MAXIMIZED_BOTH},
                {Graphics.WindowSettings.size, JSONUtils.toJSONObject(new Object[][]{
                    {Graphics.WindowSettings.width, mmf.getSize().width},
                    {Graphics.WindowSettings.height, mmf.getSize().height}
                })},
                {Graphics.WindowSettings.position, JSONUtils.toJSONObject(new Object[][]{
                    {Graphics.WindowSettings.x, mmf.getX()},
                    {Graphics.WindowSettings.y, mmf.getY()}
                })}
            })}
        });
        
        jsonModelGraphics.put(Graphics.WindowSettings.windowSettings.toString(), windowSettings);
    }
    
    public static void loadWindowSettings(final JSONObject jsonWindowSettings) {
        if (jsonWindowSettings == null) {
            return;
        }
        
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        
        // Window settings are only applied when opening a model on startup or through the opening action
        List<StackTraceElement> currentStack = DebugHelper.getCurrentStackTrace();
        // The stack is checked to find the caller. A performOpeningAction frame may appear
        // anywhere, while main must be the last element of the returned list. If neither is true,
        // the method returns and the window is left unchanged.
        boolean fromOpeningAction = currentStack.stream().anyMatch(ste -> ste.toString().contains("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.performOpeningAction"));
        boolean fromMain = currentStack.get(currentStack.size() - 1).toString().contains("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.main");
        
        if (!fromOpeningAction && !fromMain) {
            return;
        }
        
        // Choosing the screen can already move the frame onto that screen before the size and
        // position below are applied.
        GraphicsDevice screenToUse = WindowSettings.setPreferredScreen(jsonWindowSettings.optString(Graphics.WindowSettings.preferredScreen.toString()));
        JSONObject jsonPreferredFrame = jsonWindowSettings.optJSONObject(Graphics.WindowSettings.preferredFrame.toString());
        if (jsonPreferredFrame == null) {
            jsonPreferredFrame = new JSONObject();
        }
        
        Boolean maximised = jsonPreferredFrame.optBoolean(Graphics.WindowSettings.maximised.toString(), false);
        // A maximised frame is only maximised; the stored size and position are ignored.
        if (maximised) {
            mmf.setExtendedState(JFrame.MAXIMIZED_BOTH);
            return;
        }
        
        // A null position or size means the stored value did not fit the screen, so the frame
        // keeps its current bounds.
        Point preferredPosition = WindowSettings.getPreferredPosition(jsonPreferredFrame, screenToUse);
        if (preferredPosition == null) {
            return;
        }
        
        Dimension preferredSize = WindowSettings.getPreferredSize(jsonPreferredFrame, screenToUse, preferredPosition);
        if (preferredSize == null) {
            return;
        }
        
        // Position and size are applied together only after both checks pass.
        mmf.setBounds(preferredPosition.x, preferredPosition.y, preferredSize.width, preferredSize.height);
    }
    
    public static class WindowSettings {
        
        public static GraphicsDevice setPreferredScreen(final String preferredScreenId) {
            MinervaMainFrame mmf = MinervaMainFrame.getInstance();
            
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = ge.getScreenDevices();
            GraphicsDevice preferredScreen = null;
            // Screen IDs are compared ignoring case. If no screen matches, the frame is not moved
            // and its current screen is returned.
            for (final GraphicsDevice gd : screens) {
                if (gd.getIDstring().equalsIgnoreCase(preferredScreenId)) {
                    preferredScreen = gd;
                    break;
                }
            }
            if (preferredScreen != null) {
                Rectangle curScreenBounds = mmf.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds();
                Rectangle prefScreenBounds = preferredScreen.getDefaultConfiguration().getBounds();

                // The frame keeps its offset from its current screen's origin. For example, with
                // the current screen at (0,0), the frame at (100,50) and the preferred screen at
                // (1920,0), the new location is (2020,50).
                int xOffset = mmf.getX() - curScreenBounds.x;
                int yOffset = mmf.getY() - curScreenBounds.y;
                
                int newX = prefScreenBounds.x + xOffset;
                int newY = prefScreenBounds.y + yOffset;
                
                // Only the top-left corner is tested, and it may lie exactly on the right or
                // bottom edge. The frame is moved only if the corner falls within the preferred
                // screen.
                boolean invalidX = newX < prefScreenBounds.x || newX > prefScreenBounds.x + prefScreenBounds.width;
                boolean invalidY = newY < prefScreenBounds.y || newY > prefScreenBounds.y + prefScreenBounds.height;
                
                if (!invalidX && !invalidY) {
                    mmf.setLocation(prefScreenBounds.x + xOffset, prefScreenBounds.y + yOffset);
                }
            }
            return preferredScreen != null ? preferredScreen : mmf.getGraphicsConfiguration().getDevice();
        }
        
        public static Point getPreferredPosition(final JSONObject jsonPreferredFrame, final GraphicsDevice currentScreen) {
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

            // Math.max pulls coordinates above or left of the screen origin onto the origin, so
            // only overshoot past the right or bottom edge can fail. On a screen at (0,0) sized
            // 1920 by 1080, a stored (-8,-8) becomes (0,0), while (2000,100) fails and gives null.
            int newX = Math.max(curScreenBounds.x, preferredX);
            int newY = Math.max(curScreenBounds.y, preferredY);
            boolean invalidX = (newX < curScreenBounds.x || newX > currScrRightBottom.x);
            boolean invalidY = (newY < curScreenBounds.y || newY > currScrRightBottom.y);
            if (invalidX || invalidY) {
                Logger.logIfDebug("Position out of bounds: " + newX + "," + newY);
                Logger.logIfDebug("Screen: " + curScreenBounds.x + "," + curScreenBounds.y + "," + currScrRightBottom.x + "," + currScrRightBottom.y);
                return null;
            } else {
                return new Point(newX, newY);
            }
        }
        
        public static Dimension getPreferredSize(final JSONObject jsonPreferredFrame, final GraphicsDevice currentScreen, final Point preferredPosition) {
            MinervaMainFrame mmf = MinervaMainFrame.getInstance();
            
            Rectangle curScreenBounds = currentScreen.getDefaultConfiguration().getBounds();
            Point currScrRightBottom = new Point(curScreenBounds.x + curScreenBounds.width, curScreenBounds.y + curScreenBounds.height);
            
            JSONObject jsonPreferredSize = jsonPreferredFrame.optJSONObject(Graphics.WindowSettings.size.toString());
            if (jsonPreferredSize == null) {
                jsonPreferredSize = new JSONObject();
            }

            // Missing dimensions default to the frame's current size. Values are read as doubles
            // and rounded up, so 1279.5 becomes 1280.
            double widthD = jsonPreferredSize.optDouble(Graphics.WindowSettings.width.toString(), mmf.getSize().getWidth());
            double heightD = jsonPreferredSize.optDouble(Graphics.WindowSettings.height.toString(), mmf.getSize().getHeight());
            
            int width = (int) Math.ceil(widthD);
            int height = (int) Math.ceil(heightD);

            // A size fails when position plus size passes the screen's right or bottom edge.
            boolean invalidWidth = preferredPosition.x + width > currScrRightBottom.x;
            boolean invalidHeight = preferredPosition.y + height > currScrRightBottom.y;
            
            // The tolerance test compares the size with the edge's coordinate itself. On a screen
            // at (0,0) 1920 wide with the frame at x 0, a width of 1925 gives 1925 - 1920 = 5, so
            // it is trimmed to 1920. A width of 1940 gives 20 and still fails.
            if (invalidWidth && width - currScrRightBottom.x < 10) {
                width = currScrRightBottom.x - preferredPosition.x;
                invalidWidth = false;
            }
            if (invalidHeight && height - currScrRightBottom.y < 10) {
                height = currScrRightBottom.y - preferredPosition.y;
                invalidHeight = false;
            }
            
            // If either dimension still fails after trimming, null is returned so
            // loadWindowSettings leaves the bounds alone.
            if (invalidWidth || invalidHeight) {
                Logger.logIfDebug("Size too big: " + width + "," + height);
                Logger.logIfDebug("Screen: " + curScreenBounds.x + "," + curScreenBounds.y + "," + currScrRightBottom.x + "," + currScrRightBottom.y);
                Logger.logIfDebug("Position: " + preferredPosition.x + "," + preferredPosition.y);
                return null;
            } else {
                return new Dimension(width, height);
            }
        }
    }
    
    public static void loadGraphicsFromJSON(final uk.co.weltevik.minerva.model.Model api1model, final Model api2model, final boolean merge) throws ModelException {
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        
        // A model without stored graphics changes nothing.
        JSONObject jsonModelGraphics = api2model.getJsonGraphics();
        if (jsonModelGraphics == null) {
            return;
        }

        // Missing canvas data becomes an empty list, so loadModelGraphics is still called.
        JSONArray jsonCanvasData = jsonModelGraphics.optJSONArray(Graphics.CanvasData.canvasData.toString());
        if (jsonCanvasData == null) {
            jsonCanvasData = new JSONArray();
        }
        List<String> canvasDataBlobs = JSONUtils.toList(jsonCanvasData, String.class);

        try {
            // The merge flag is passed for both of loadModelGraphics's boolean parameters.
            mmf.getRightPane().getGraphicalViewManager().loadModelGraphics(canvasDataBlobs, api1model, merge, merge);
        } catch (ExtendedBNException | FamilyMemberException ex) {
            // Graphics loading failures are rethrown as ModelException, the checked type this
            // method declares.
            throw new ModelException("Failed to load model graphics", ex);
        }

        String modelGraphicsObjectDefaults = jsonModelGraphics.optString(Graphics.Field.objectDefaults.toString());
        if (!modelGraphicsObjectDefaults.isEmpty()) {
            // Lines are split on \r\n, \n or \r, so text saved on any platform yields the same
            // lines.
            List<String> lines = Arrays.asList(modelGraphicsObjectDefaults.split("\r?\n|\r"));
            mmf.getRightPane().setAllMonitorDefaults(lines, api1model, merge, true);
        }

        // In a merge, loading stops here. View settings, window geometry, pane state, selection
        // and open monitors are restored only when the model is loaded on its own.
        if (merge) {
            return;
        }

        String jsonModelGraphicsViewSettings = jsonModelGraphics.optString(Graphics.Field.viewSettings.toString());
        if (!jsonModelGraphicsViewSettings.isEmpty()) {
            mmf.getRightPane().getGraphicalViewManager().readViewSettings(Arrays.asList(jsonModelGraphicsViewSettings));
        }
        
        loadWindowSettings(jsonModelGraphics.optJSONObject(Graphics.WindowSettings.windowSettings.toString()));
        
        JSONObject jsonModelGraphicsPaneSettings = jsonModelGraphics.optJSONObject(Graphics.PaneSettings.paneSettings.toString());
        if (jsonModelGraphicsPaneSettings != null) {
            // Pane flags that are absent default to false.
            mmf.getLeftPane().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.leftPaneExpanded.toString(), false));
            mmf.getRightPane().getQmpHelper().getMp().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.rightPaneExpanded.toString(), false));
            mmf.getRightPane().getScenarioManager().setExpanded(jsonModelGraphicsPaneSettings.optBoolean(Graphics.PaneSettings.scenarioPaneExpanded.toString(), false));
            String selectedNetworkID = jsonModelGraphicsPaneSettings.optString(Graphics.PaneSettings.selectedRiskObject.toString());
            Network network = api2model.getNetwork(selectedNetworkID);
            // When getNetwork finds no network for the stored ID, the tree root is selected.
            // Otherwise the tree node is matched by the logic network's class name and ID.
            if (network == null) {
                mmf.getLeftPane().selectRoot();
            } else {
                mmf.getLeftPane().selectNodeCorrespondingToObject(network.getLogicNetwork().getClass().getName(), network.getLogicNetwork().getId());
            }
        }

        // Open monitors are restored last, after the canvas, window and panes have been set up.
        String openMonitorsContent = jsonModelGraphics.optString(Graphics.Field.openMonitors.toString());
        if (!openMonitorsContent.isEmpty()) {
            List<String> lines = Arrays.asList(openMonitorsContent.split("\r?\n|\r"));
            mmf.getRightPane().setVisibleMonitorPositions(lines, api1model);
        }
    }
}
