package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import uk.co.weltevik.minerva.guicomponents.hid.HIDSolverDialog;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.BadHackMediator;
import uk.co.weltevik.minerva.guicomponents.util.JSONGraphicsManipulator;
import uk.co.weltevik.minerva.guicomponents.util.SplashScreen;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Main application window that reads its start-up settings from MinervaProperties, sizes and
 * places itself on screen, and raises any visible HIDSolverDialog whenever it gains focus.
 */
public class MinervaMainFrame extends JFrame implements ModelListener, ApplicationToolbarListener {
	
	private static MinervaMainFrame instance = null;

	private String defaultModel = "";

	public static final ImageIcon ICON_16 = new ImageIcon(
			MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_16x16.png"));

	public static final ImageIcon ICON_32 = new ImageIcon(
			MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_32x32.png"));

	public static final ImageIcon ICON_64 = new ImageIcon(
			MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_64x64.png"));

	protected boolean showScenarioManagers = true;

	protected boolean showRiskExplorerOnLoad = true;
	
	protected boolean showRiskGraphPanelOnLoad = true;

	protected int numOfScenariosToActivate = 1;

	protected List defaultScenarioNames = new ArrayList<>();

	protected SplashScreen splashScreen = null;
	
	protected String startDir = "";

	private boolean promptOnExit = true;
	
	protected String onLoadAction = "Show first Bayesian Network";

	public boolean debug = false;
	
	public double sessionStartTime = 0.0;

	public MinervaMainFrame(String inArgsString, boolean showEulaIfRequired, boolean showSplashScreen) throws Exception {
		super();
		// Set before anything else, because the product callback registered below reaches this
		// frame through getInstance().
		instance = this;
		setIconImages(Arrays.asList(new Image[]{ICON_16.getImage(), ICON_32.getImage(), ICON_64.getImage()}));
		
		//need to listen for window events - esp. windowClosing
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		startDir = System.getProperty("user.dir");
		FileHandler.setCurrentDir(startDir);

		String tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showScenarioManagers", "true");
		this.showScenarioManagers = new Boolean(tempstr).booleanValue();

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show first Bayesian Network");
		// A stored "Show first Risk Object" is read as "Show first Bayesian Network".
		tempstr = tempstr.replace("Show first Risk Object", "Show first Bayesian Network");
		// A "true" or "false" value is turned into its action label and written back, so the
		// property holds a label from then on.
		if (tempstr.equalsIgnoreCase("true")){
			this.onLoadAction = "Show Model";
			uk.co.weltevik.minerva.util.io.MinervaProperties.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show Model");
		}else if (tempstr.equalsIgnoreCase("false")){
			this.onLoadAction = "Show first Bayesian Network";
			uk.co.weltevik.minerva.util.io.MinervaProperties.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show first Bayesian Network");
		}else{
			this.onLoadAction = tempstr;
		}
			
		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskExplorerOnLoad", "true");
		this.showRiskExplorerOnLoad = new Boolean(tempstr).booleanValue();
		
		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskGraphPanelOnLoad", "true");
		this.showRiskGraphPanelOnLoad = new Boolean(tempstr).booleanValue();		

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.defaultScenariosForNewModel", "");
		// Empty entries between commas are skipped, and tokens are not trimmed, so "A, B" yields
		// "A" and " B".
		StringTokenizer st = new StringTokenizer(tempstr, ",");

		while (st.hasMoreTokens()) {
			String scen = st.nextToken();
			this.defaultScenarioNames.add(scen);
		}

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.numScenariosToActivateOnLoad", "1");
		// A non-numeric value throws NumberFormatException and aborts construction.
		this.numOfScenariosToActivate = new Integer(tempstr).intValue();

		defaultModel = uk.co.weltevik.minerva.util.io.MinervaProperties.getProperty("uk.co.weltevik.minerva.defaultModel",
				"");
		this.splashScreen = new SplashScreen();

		// Stays false when no splash screen is shown, so the 3-second sleep further down still
		// runs.
		boolean quickStart = false;
		Environment.getProductInstance().setCallback(() -> getInstance().limitFreeTrial(true));
		
		if (showSplashScreen) {
			this.splashScreen.setVisible(true);
		
			int targetWait = 0;
			if (Environment.getProductInstance().isFreeTrial()) {
				targetWait = 10000;
			}else if (Environment.getProductInstance().isTimedTrial()) {
				targetWait  = 10000;
			}else{
				targetWait = 3000;
				// Quick start can only be enabled for a product that is neither a free trial nor a
				// timed trial.
				quickStart = new Boolean(uk.co.weltevik.minerva.util.io.MinervaProperties.getProperty("uk.co.weltevik.minerva.qs", "true")).booleanValue();
			}
			if (!quickStart) {
				long t0 = System.currentTimeMillis();
				long t1 = 0;
				do {
					t1 = System.currentTimeMillis();
				} while ((t1 - t0) < targetWait); //at least show the splash screen for 3 seconds or (if free trial or timed trial) 10 seconds
			}
	
		}
		
		// Taken after the splash wait, so the session time excludes it.
		this.sessionStartTime = System.currentTimeMillis();
		
		this.debug = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));

		setMode();
		
		jbInit();

		this.promptOnExit = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.promptOnExit", "true")).booleanValue();

		double width = screenSize.getWidth();
		double height = screenSize.getHeight();
			String screenName = getGraphicsConfiguration().getDevice().getIDstring();
			
			int windowX = 0;
			int windowY = 0;
			// Screens 1280 pixels wide or narrower start maximised unless saved bounds say
			// otherwise.
			boolean maximised = width <= 1280;
			int windowWidth;
			int windowHeight;
			// Sizes come from the primary screen, for example 1920x1080 gives 920x580, 1440x900
			// gives 940x700 and 1024x768 gives 994x738.
			if (width > 1680) {
				windowWidth = new Double(width - 1000).intValue();
				windowHeight = new Double(height - 500).intValue();
			}else {
				if (width > 1080 && width <= 1680) {
					windowWidth = new Double(width - 500).intValue();
					windowHeight = new Double(height - 200).intValue();
				}else{
					windowWidth = new Double(width - 30).intValue();
					windowHeight = new Double(height - 30).intValue();
				}
			}
			// Centred horizontally, for example (1920 - 920) / 2 = 500.
			if (width > 1080) {
				windowX = (screenSize.width - windowWidth) / 2;
				windowY = 100;
			}else {
				windowX = (screenSize.width - windowWidth) / 2;
				windowY = 0;
			}
				
			//window bounds
			boolean restore = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.r", "false"));
			// Saved bounds replace the computed ones, and each missing key falls back to its
			// computed value.
			if (restore) {
				screenName = MinervaProperties.getProperty("com.valsafen.desktop.window.s", screenName);
				windowX = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.x", windowX + ""));
				windowY = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.y", windowY + ""));
				windowWidth = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.w", windowWidth + ""));
				windowHeight = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.h", windowHeight + ""));
				maximised = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.m", maximised + ""));
			}

			//pick the screen to place the window on
			GraphicsDevice screen = JSONGraphicsManipulator.WindowSettings.setPreferredScreen(screenName);
			Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
			Rectangle screenUsable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			if (maximised) {
				this.setExtendedState(MAXIMIZED_BOTH);
			}else {
				//keep the window inside the usable screen area, moving it left/up or shrinking it if needed
				Point screenRightBottom = new Point(screenBounds.x + screenUsable.width, screenBounds.y + screenUsable.height);
				windowX = Math.max(screenBounds.x, windowX);
				int widthClipped = screenRightBottom.x - windowX;
				// With a usable width of 1920, x = 1500 and width 920 move to x = 1000, and a
				// width of 2000 shrinks to 1920 at the screen's left edge.
				if (widthClipped < windowWidth) {
					if (screenRightBottom.x - windowWidth >= screenBounds.x) {
						windowX = screenRightBottom.x - windowWidth;
					}else {
						windowX = screenBounds.x;
						windowWidth = screenUsable.width;
					}
				}
				// Unlike x, y is not raised to the screen's top edge first.
				int heightClipped = screenRightBottom.y - windowY;
				if (heightClipped < windowHeight) {
					if (screenRightBottom.y - windowHeight >= screenBounds.y) {
						windowY = screenRightBottom.y - windowHeight;
					}else {
						windowY = screenBounds.y;
						windowHeight = screenUsable.height;
					}
				}
			}
			//window bounds up to this point
			
	
		changeMenuItemsForModel(false);
		changeToolbarButtonsForModel(false);
		if (!quickStart) {
			Thread.sleep(3000);
		}
		this.splashScreen.close();
		this.splashScreen = null;
		
		// Laid out before showing so the insets read below are those of the visible frame.
		this.validate();
		
		this.setVisible(true);
		if (!maximised) {
			//compensate for the window borders when the window touches a screen edge
			if (windowX == 0)
				windowX -= getInsets().left;
			else if (windowX+windowWidth == screenUsable.x+screenUsable.width)
				windowX += getInsets().right;
				// This check runs whatever the left/right result.
				if (windowY+windowHeight == screenUsable.y+screenUsable.height)
					windowHeight += getInsets().bottom;
			this.setLocation(windowX, windowY);
		
		}
			
		this.setSize(windowWidth, windowHeight);
		
		// Maximising is applied last, after setSize and setLocation.
		if (maximised) {
			this.setLocation(0, 0);
			this.setExtendedState(MAXIMIZED_BOTH);
		}
		
		BadHackMediator.init(this);
		
		addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                moveChildFramesToFront();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Do nothing
            }
        });

	}
	
	private void moveChildFramesToFront() {
        for (Window win : Window.getWindows()) {
            if (win.isVisible()) {
                if (win instanceof HIDSolverDialog)
                {
	                // Turning always-on-top on and straight off raises the dialog without leaving
	                // it pinned above other windows.
	                win.setAlwaysOnTop(true);
	                win.requestFocus();
	                win.setAlwaysOnTop(false);
	                // The main frame is iconified only when a visible solver dialog is found.
	                setState(ICONIFIED);
                }
            }
        }
    }
	

}
