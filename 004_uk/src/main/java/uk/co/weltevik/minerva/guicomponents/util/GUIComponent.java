/*
 * A Swing panel base that places its children in an inner null-layout panel inside a borderless,
 * transparent scroll pane, sizes that panel to the bounding box of its children, and turns the
 * scroll bars on only when the contents overflow. A resize of this panel calls the subclass's
 * resizeContents, and preResizeCodeProcessing and postResizeProcessing measure the usable area
 * beforehand and fit the inner panel afterwards. When postResizeProcessing returns true, the
 * vertical bar's visibility has changed and contents should be laid out again. Components linked
 * with addListener pass resize-required events along a chain, and events are held back while
 * automatic resizing is off. Static helpers measure and draw wrapped text, walk component trees,
 * and attach character-filtering documents to text fields.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.text.JTextComponent;

import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.TextFilter;

/** This is the superclass of Minerva GUI components. It provides common functionality,
 * including automatic resizing of contents and inter-component event passing & handling.
 * can contain optional scrollpane.  Handles resizing, menu & standard panels in a standard manner
 */
public abstract class GUIComponent
    extends JPanel implements GUIComponentListener, ComponentListener {
  /**
   * Scroll distances in pixels for both bars: the unit step is one arrow click, and the block step
   * is one click in the track.
   */
  private static final int SCROLLBAR_UNIT_INCREMENT = 50;
  private static final int SCROLLBAR_BLOCK_INCREMENT = 100;
  BorderLayout mainBorderLayout = new BorderLayout();
  /**
   * Holds every child added through add; with a null layout, children keep the bounds they are
   * given, and postResizeProcessing sets this panel's preferred size so the scroll pane knows how
   * far it can scroll.
   */
  JPanel jPanelMainScrollable = new JPanel();
  JScrollPane jScrollPaneMain = new JScrollPane(jPanelMainScrollable);
  JMenu JMenuConnectedMenu = new JMenu();
  /**
   * When true, preResizeCodeProcessing reports no resize while the parent has no positive width;
   * HeightDefinedByParent does the same for the parent's height.
   */
  private boolean WidthDefineByParent = true;
  private boolean HeightDefinedByParent = false;
  /**
   * Usable size taken by preResizeCodeProcessing, which is this panel's size less any scroll bar
   * that is showing; postResizeProcessing then widens or narrows the width when the vertical bar
   * appears or disappears.
   */
  private int panelWidth = 0;
  private int panelHeight = 0;
  /**
   * Set by postResizeProcessing when the vertical bar changes visibility; the next
   * preResizeCodeProcessing clears it and skips re-measuring, so the adjusted panelWidth survives
   * the second layout pass.
   */
  private boolean redoResize = false;
  /**
   * Components this one has registered itself on through addListener(GUIComponent); destroy visits
   * each of them to unregister.
   */
  protected ArrayList otherGClisteningTo = new ArrayList();
  private int idealwidth = 0;

  /**
   * Registry that delivers resize-required events from this component to its listeners.
   */
  protected GUIComponentEventGenerator eventGenerator = new GUIComponentEventGenerator();

  /** Default constructor - creates & initialises a standard JPanel */
  public GUIComponent() {
    // Exceptions from layout setup are printed rather than thrown, so construction always
    // completes.
    try {
      GUICompjbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** Layout the GUI components */
  void GUICompjbInit() throws Exception {
    this.setLayout(mainBorderLayout);
    // The outer panel, scroll pane, viewport and inner panel are all made transparent so the
    // parent's background shows through.
    this.setOpaque(false);
    jScrollPaneMain.setOpaque(false);
    jScrollPaneMain.getViewport().setOpaque(false);
    // The two-argument add is not overridden, so the scroll pane goes onto this panel itself,
    // while single-argument adds go to the inner panel.
    this.add(jScrollPaneMain, BorderLayout.CENTER);
    jScrollPaneMain.setBorder(null);
    jPanelMainScrollable.setOpaque(false);
    // A null layout means children are placed by explicit bounds, and
    // getRequiredInnerFrameDimension relies on those absolute positions.
    jPanelMainScrollable.setLayout(null);
    // Both bars start hidden; postResizeProcessing switches a bar to ALWAYS only when the contents
    // exceed the viewport.
    jScrollPaneMain.setVerticalScrollBarPolicy(JScrollPane.
                                               VERTICAL_SCROLLBAR_NEVER);
    jScrollPaneMain.setHorizontalScrollBarPolicy(JScrollPane.
        HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPaneMain.getVerticalScrollBar().setUnitIncrement(
        SCROLLBAR_UNIT_INCREMENT);
    jScrollPaneMain.getVerticalScrollBar().setBlockIncrement(
        SCROLLBAR_BLOCK_INCREMENT);
    jScrollPaneMain.getHorizontalScrollBar().setUnitIncrement(
        SCROLLBAR_UNIT_INCREMENT);
    jScrollPaneMain.getHorizontalScrollBar().setBlockIncrement(
        SCROLLBAR_BLOCK_INCREMENT);
    jScrollPaneMain.getViewport().setOpaque(false);
    // Each resize routes through this_componentResized, which calls resizeContents only when the
    // parent has a layout manager.
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        this_componentResized(e);
      }
    });
  }

  /** This method is used to add subcomponents to the inner panel */
  public Component add(Component component) {
    // Children go to the inner scrollable panel rather than to this panel.
    jPanelMainScrollable.add(component);
    return component;
  }

  public void remove(Component c) {
    // The child is also dropped from otherGClisteningTo, so destroy no longer visits it.
    this.getBackgroundComponent().remove(c);
    otherGClisteningTo.remove(c);
  }

  /** This sets subcomponents on and off */
  public static void enableChildren(Container container, boolean isEnabled) {
    // Sets the enabled state on every descendant at any depth, but not on the container passed in;
    // changeEnabledStatus also sets the root and can limit depth.
    Component[] components = container.getComponents();
    for (int i = 0; i < components.length; i++) {
      components[i].setEnabled(isEnabled);
      if (components[i] instanceof Container) {
        enableChildren( (Container) components[i], isEnabled);
      }
    }
  }

  /**
   * Same panel as the one getjPanelMainScrollable returns.
   */
  public JPanel getBackgroundComponent() {
    return jPanelMainScrollable;
  }

  /** This method is used to set the components width */
  public void setPanelWidth(int panelWidth) {
    // The next preResizeCodeProcessing overwrites this value unless a second layout pass is
    // pending.
    this.panelWidth = panelWidth;
  }

  public JScrollPane getScrollPane() {
    return jScrollPaneMain;
  }

  /** Children should over ride this method to re-size when the component is redrawn */
  public abstract void resizeContents();

  /** Repaints the component if it can currently be drawn */
  public void paint() {
    // getGraphics returns null until the component can be displayed, so a repaint is asked for
    // only once drawing is possible.
    if (this.getGraphics() != null) {
      super.repaint();
    }
  }

  /** This method allows us to clear up before the component is resized */
  public boolean preResizeCodeProcessing() {
    // With automatic resize off, this returns false at once and leaves panelWidth and panelHeight
    // unchanged. Otherwise the parent is validated first so its size is current, and the size is
    // measured even when the result is false. Example: a 400x300 panel with a 17-wide vertical bar
    // showing gives a panelWidth of 383 and a panelHeight of 300.
    if (performAutomaticResize) {
      boolean resizeRequired = true;
      if (this.getParent() == null) {
        resizeRequired = false;
      }
      else {
        this.getParent().validate();
        if (WidthDefineByParent && this.getParent().getWidth() <= 0) {
          resizeRequired = false;
        }
        if (HeightDefinedByParent && this.getParent().getHeight() <= 0) {
          resizeRequired = false;
        }
      }
      // On the second pass requested by postResizeProcessing, the width already adjusted for the
      // bar is kept instead of being re-read from a layout that still reflects the old bar state.
      if (redoResize) {
        redoResize = false;
      }
      else {
        panelHeight = this.getHeight();
        if (jScrollPaneMain.getHorizontalScrollBar().isShowing()) {
          panelHeight -=
              (int) jScrollPaneMain.getHorizontalScrollBar().
              getPreferredSize().
              getHeight();
        }
        panelWidth = this.getWidth();
        if (jScrollPaneMain.getVerticalScrollBar().isShowing()) {
          panelWidth -=
              (int) jScrollPaneMain.getVerticalScrollBar().
              getPreferredSize().
              getWidth();
        }
      }
      return resizeRequired;
    }
    else {
      return false;
    }
  }

  /** Allows us to tidy up after re-sizing */
  public boolean postResizeProcessing() {
    // The -1 guards let a zero size through. A parent with a layout manager gets a scrollable
    // inner panel, and a parent without one makes this panel take the content size.
    if ( (this.getParent() != null) && (panelHeight > -1) && (panelWidth > -1)) {

      Dimension innerframeSize = getRequiredInnerFrameDimension();
      int scrollbarWidth = (int) jScrollPaneMain.getVerticalScrollBar().
          getPreferredSize().
          getWidth();
      if (this.getParent() != null && this.getParent().getLayout() != null) {
        int newheight = 0;
        // If the contents fit the viewport height, the inner panel fills the viewport and the
        // vertical bar is removed; if the bar was visible, panelWidth grows by the bar width and a
        // second pass is flagged. Example: viewport 300 high, lowest child edge 450 gives an inner
        // height of 450, the bar set to ALWAYS, and, if the bar was hidden, a panelWidth 17
        // narrower and a return of true.
        if (innerframeSize.getHeight() <= jScrollPaneMain.getViewport().
            getHeight()) {
          newheight = jScrollPaneMain.getViewport().getHeight();
          jScrollPaneMain.setVerticalScrollBarPolicy(JScrollPane.
              VERTICAL_SCROLLBAR_NEVER);
          // the scrollbar disappears, so the contents must be laid out again
          if (jScrollPaneMain.getVerticalScrollBar().isVisible()) {
            redoResize = true;
            panelWidth += scrollbarWidth;
            jScrollPaneMain.getVerticalScrollBar().setVisible(false);
          }
        }
        else {
          newheight = (int) innerframeSize.getHeight();
          if (!jScrollPaneMain.getVerticalScrollBar().isVisible()) {
            redoResize = true;
            panelWidth -= scrollbarWidth;
            jScrollPaneMain.getVerticalScrollBar().setVisible(true);
          }
          jScrollPaneMain.setVerticalScrollBarPolicy(JScrollPane.
              VERTICAL_SCROLLBAR_ALWAYS);
        }
        // The horizontal bar follows the same fit test, but its change does not alter panelWidth
        // or request a second pass.
        int newWidth = 0;
        if (innerframeSize.getWidth() <= jScrollPaneMain.getViewport().
            getWidth()) {
          newWidth = jScrollPaneMain.getViewport().getWidth();
          jScrollPaneMain.setHorizontalScrollBarPolicy(JScrollPane.
              HORIZONTAL_SCROLLBAR_NEVER);
        }
        else {
          newWidth = (int) innerframeSize.getWidth();
          jScrollPaneMain.setHorizontalScrollBarPolicy(JScrollPane.
              HORIZONTAL_SCROLLBAR_ALWAYS);
        }
        innerframeSize = new Dimension(newWidth, newheight);
      }
      else {
        // With no parent layout manager there is no scrolling: this panel itself takes the size of
        // its contents.
        jScrollPaneMain.setVerticalScrollBarPolicy(JScrollPane.
                                                   VERTICAL_SCROLLBAR_NEVER);
        jScrollPaneMain.setHorizontalScrollBarPolicy(JScrollPane.
            HORIZONTAL_SCROLLBAR_NEVER);
        this.setSize(innerframeSize);
      }
      // The minimum and preferred sizes of the inner panel are what the scroll pane's viewport
      // uses to decide the scrollable extent.
      jPanelMainScrollable.setMinimumSize(innerframeSize);
      jPanelMainScrollable.setPreferredSize(innerframeSize);
    }

    // True means the vertical bar's visibility changed during this call, so the caller should run
    // resizeContents again with the adjusted width.
    return redoResize;
  }

  public static List getChildComponents(JComponent jc) {
    // Returns all descendants in depth-first pre-order, without the root; only JComponent children
    // are descended into, so plain AWT containers are listed but their contents are not.
    List returnArray = new ArrayList();
    for (int i = 0; i < jc.getComponentCount(); i++) {
      Component subJc = jc.getComponent(i);
      returnArray.add(subJc);
      if (subJc instanceof JComponent) {
        JComponent subJc2 = (JComponent) subJc;
        returnArray.addAll(getChildComponents(subJc2));
      }
    }
    return returnArray;
  }

  /**
   * Returns the top-level (root) Component by travealling up the Components by
   * recursion
   *
   * @param c Component - the Component whose ancester we are looking for
   * @return Component
   */
  public static Component getTopLevelComponent(Component c) {
    // Climbs parents recursively and returns the first component with no parent, which is c itself
    // if it has none.
    if (c.getParent() != null) {
      return getTopLevelComponent(c.getParent());
    }
    else {
      return c;
    }
  }

  public static void printListOfChildComponentsToSystemOut(JComponent jc) {
    List l = getChildComponents(jc);
    System.out.println("Number Of Components: " + l.size());
    for (int i = 0; i < l.size(); i++) {
      System.out.println(l.get(i).getClass());
    }
    System.out.println(
        "End of listing -------------------------------------------------------------: ");
  }

  public static Point getRelativePositionOfComponent(JComponent container,
      JComponent child) {
    // Adds up the locations from child upward, including the ancestor directly inside container. A
    // child that is not a descendant yields (0,0). Example: a child at (5,10) inside a panel at
    // (20,30) inside container gives (25,40).
    int x = 0;
    int y = 0;
    List components = getChildComponents(container);
    int indexOf = components.indexOf(child);
    if (indexOf > -1) {
      Component parent = child;
      while (!parent.getParent().equals(container)) {
        x += parent.getLocation().getX();
        y += parent.getLocation().getY();
        parent = parent.getParent();
      }
      x += parent.getLocation().getX();
      y += parent.getLocation().getY();
    }
    return new Point(x, y);
  }

  public JMenu getJMenuConnectedMenu() {
    return JMenuConnectedMenu;
  }

  public static MenuElement getMenuElementFromConnectedMenu(String name,
      JPopupMenu menu) {
    // Searches only the popup's direct sub-elements and matches on component name; the first match
    // is returned, and null is returned when nothing matches.
    MenuElement items[] = menu.getSubElements();
    for (int i = 0; i < items.length; i++) {
      MenuElement me = items[i];
      AbstractButton menuItem = (AbstractButton) me;
      if (menuItem.getName() != null && menuItem.getName().equals(name)) {
        return (MenuElement) menuItem;
      }
    }
    return null;
  }

  public int getPanelWidth() {
    // Re-measures through preResizeCodeProcessing before returning, so the width is current;
    // getPanelHeight returns the stored value without re-measuring.
    preResizeCodeProcessing();
    return panelWidth;
  }

  public int getPanelHeight() {
    return panelHeight;
  }

  /** @return JScrollPane
   */
  public JScrollPane getjScrollPaneMain() {
    return jScrollPaneMain;
  }

  /** @return JPanel
   */
  public JPanel getjPanelMainScrollable() {
    return jPanelMainScrollable;
  }

  /** Returns the required size of the contents */
  public Dimension getRequiredInnerFrameDimension() {
    // Finds the furthest right edge and bottom edge among the direct children, measured from the
    // inner panel's origin. Starting from 0 means an empty panel gives 0x0 and negative positions
    // never shrink the result. Example: children at (10,10,100,50) and (50,80,200,20) give
    // 250x100.
    int requiredHeight = 0;
    int requiredWidth = 0;
    int counter = 0;
    for (counter = 0; counter < jPanelMainScrollable.getComponentCount();
         counter++) {
      int bottom = getBottom(jPanelMainScrollable.getComponent(counter));
      int right = getRight(jPanelMainScrollable.getComponent(counter));
      if (bottom > requiredHeight) {
        requiredHeight = bottom;
      }
      if (right > requiredWidth) {
        requiredWidth = right;
      }
    }
    return new Dimension(requiredWidth, requiredHeight);
  }

  /** Returns the bottom position of the component */
  public int getBottom(Component selcomponent) {
    return selcomponent.getLocation().y + selcomponent.getHeight();
  }

  /** Returns the right position of the component */
  public int getRight(Component selcomponent) {
    return selcomponent.getLocation().x + selcomponent.getWidth();
  }

  /**
   * While false, preResizeCodeProcessing returns false and fireResizeRequiredEvent only records a
   * pending event in the next flag.
   */
  boolean performAutomaticResize = true;
  boolean fireResizeRequiredOccuredWhenAutoUpdateOff = false;

  public boolean isPerformAutomaticResize() {
    return performAutomaticResize;
  }

  public void setPerformAutomaticResize(boolean performAutomaticResize) {
    // Turning resizing on replays a suppressed event to this component's listeners, which also
    // clears the flag, or else calls resizeContents directly; turning it off has no immediate
    // effect.
    this.performAutomaticResize = performAutomaticResize;
    if (performAutomaticResize) {
      if (fireResizeRequiredOccuredWhenAutoUpdateOff) {
        fireResizeRequiredEvent(this);
      }
      else {
        resizeContents();
      }
    }
  }

  public void setPerformAutomaticResize(
      boolean performAutomaticResize,
      boolean fireResizequiredEvent) {
    // Acts only when both arguments are true; enabling with a false second argument leaves any
    // pending flag set for a later fire.
    this.performAutomaticResize = performAutomaticResize;
    if (performAutomaticResize && fireResizequiredEvent) {
      if (fireResizeRequiredOccuredWhenAutoUpdateOff) {
        fireResizeRequiredEvent(this);
      }
      else {
        resizeContents();
      }
    }
  }

  public JFrame mountComponentOnFrame(int xsize, int ysize) {
    JFrame newFrame = new JFrame();
    // addNotify makes the frame displayable before sizing, and the null-layout content pane means
    // this component's bounds are set explicitly through reshape; the frame is not made visible
    // here.
    newFrame.addNotify();
    newFrame.getContentPane().setLayout(null);
    newFrame.getContentPane().add(this);
    newFrame.setSize(xsize, ysize);
    newFrame.validate();
    this.reshape(0, 0, xsize, ysize);
    resizeContents();
    return newFrame;
  }

  public int getIdealwidth(boolean overideWithSpecifiedWidth,
                           int overideWithThisWidth) {
    // Returns the stored ideal width unless the caller's override flag is set, in which case the
    // given width is returned.
    int returnValue = idealwidth;
    if (overideWithSpecifiedWidth) {
      returnValue = overideWithThisWidth;
    }
    return returnValue;
  }

  public void setIdealwidth(int idealwidth) {
    this.idealwidth = idealwidth;
  }

  /*
   * This method is used to work out how big a textfield should be for a given text
   *
   * @param myString: string we're going to display
   * @param myFont: font we're going to use
   * @param requiredWidth: width of field we're going to put the text in
   * @param lineCount: number of extra lines to allow for
   * @return the height we'll need to display the text
   */
  public static int calculateRequiredHeightOfTextField(String myString,
      Font myFont,
      int requiredWidth, int lineCount) {

    // Estimates the height by assuming each character is half the font size wide and each line is
    // 1.4 times the font size tall. Example: 100 chars, 12pt font, width 120 gives 20 chars per
    // line, so 5 lines plus lineCount 1 makes 6, and 6*12*1.4 = 100.8 becomes 100.
    double divideByWidthOfCharAmount = 2;
    double lineHeightMuliplierByFontSize = 1.4;
    double numberOfLines = (myString.length() /
                            ( (requiredWidth / (myFont.getSize() / divideByWidthOfCharAmount)))) +
        lineCount;

    return (int) (numberOfLines * myFont.getSize() * lineHeightMuliplierByFontSize);
  }

  public int resizeTextAreaforText(JTextArea c) {
    // Keeps the position and width and sets the height to the wrapped-text height at the current
    // width, with newlines counted; a width of 1 or less gives a single-line height of font size +
    // 10.
    int requiredHieght = (int) getRequiredHeightToContainText(c.getText(), c,
        true);
    c.reshape(c.getLocation().x, c.getLocation().y, c.getWidth(),
              requiredHieght);
    return requiredHieght;
  }

  public int resizeJEditorPaneforText(JEditorPane c) {
    String tempText = c.getText();
    // strip the HTML tags
    tempText = TextHelper.removeHTMLTags(tempText);
    int requiredHieght = (int) getRequiredHeightToContainText(tempText, c, true);
    c.reshape(c.getLocation().x, c.getLocation().y, c.getWidth(),
              requiredHieght);
    return requiredHieght;
  }

  public static double calculateRequiredWidthOfTextField(String myString,
      Font myFont,
      double buffer) {
    // TextLayout rejects an empty string, so empty text returns 0 before any layout is built.
    if (myString.length() == 0) {
      return 0;
    }
    // A 1x1 scratch image supplies a Graphics2D whose font render context is used for measuring.
    // The result is the text's visual bounds plus the buffer on both sides plus 10; for example,
    // bounds 80 wide with buffer 10 give 110.
    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = (Graphics2D) bi.getGraphics();
    TextLayout tl = new TextLayout(myString, myFont, g2.getFontRenderContext());
    tl.draw( (Graphics2D) bi.getGraphics(), 0, 0);

    Rectangle2D rec = tl.getBounds();

    return rec.getWidth() + (buffer * 2) + 10;
  }

  public int resizeLabelForText(JLabel myLabel) {
    // With a buffer of 10 the label becomes the text bounds plus 30 wide, keeping its position and
    // height; empty text sets the width to 0.
    int requiredWidth = (int) calculateRequiredWidthOfTextField(myLabel.getText(),
        myLabel.getFont(), 10);
    myLabel.reshape(myLabel.getLocation().x, myLabel.getLocation().y,
                    requiredWidth, myLabel.getHeight());
    return requiredWidth;
  }

  public static double getRequiredHeightToContainText(String text,
      JComponent c,
      boolean accountForLineBreaks) {
    // Returns only the height, element 0; element 1 holds the line count.
    return getRequiredHeightToContainText(text, c.getFont(), c.getWidth(),
                                          accountForLineBreaks) [0];
  }

  public static double[] getRequiredHeightToContainText(String text, Font f,
      double requiredWidth,
      boolean accountForLineBreaks) {
    // Element 0 is the height and element 1 is the number of wrapped lines. The height starts at
    // font size + 5, adds ascent + descent + leading for each wrapped line, adds one more height
    // of the last line per '\n' when accountForLineBreaks is true, and then adds 5. Example: a
    // 12pt font, 2 lines of 14 and one newline give 17+28+14+5 = 64. Empty text or a width of 1 or
    // less gives font size + 10 with a count of 0.
    double[] returnValue = new double[2];

    // count the line breaks
    int linebreaks = 0;
    if (accountForLineBreaks) {
      for (int i = 0; i < text.length(); i++) {
        char selChar = text.charAt(i);
        if (selChar == '\n') {
          linebreaks++;
        }
      }
    }

    // height required to display text + tiny bit of padding
    float requiredHeight = (float) f.getSize() + 5;

    double width = requiredWidth;

    if (text.length() > 0) {
      if (requiredWidth > 1) {

        Hashtable map = new Hashtable();
        map.put(TextAttribute.SIZE, new Float(f.getSize()));
        map.put(TextAttribute.FONT, f);
        AttributedString textToShow = new AttributedString(text, map);
        AttributedCharacterIterator paragraph = textToShow.getIterator();
        int paragraphStart = paragraph.getBeginIndex();
        int paragraphEnd = paragraph.getEndIndex();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph,
            new FontRenderContext(null, true, true));
        // Measure each line of text, and keep track of the size required to display it
        lineMeasurer.setPosition(paragraphStart);
        float yIncrement = 0;
        returnValue[1] = 0;
        while (lineMeasurer.getPosition() < paragraphEnd) {
          try {
            TextLayout layout = lineMeasurer.nextLayout( (float) width);
            yIncrement = layout.getDescent() + layout.getLeading() +
                layout.getAscent();
            requiredHeight += yIncrement;
            returnValue[1] += 1;
          }
          catch (Exception e) {
            System.out.println(
                "GUIComponent, line 926: Calculate required height for text field failed");
            e.printStackTrace();
          }
        }
        requiredHeight += (linebreaks * yIncrement);
      }
    }

    returnValue[0] = requiredHeight + 5;
    return returnValue;
  }

  /**
   * Justification codes for the render methods. Any code other than CENTER, RIGHT or BOTTOM leaves
   * text at the left or top, so LEFT and TOP act as the defaults.
   */
  public static final int JUSTIFICATION_LEFT = 1;
  public static final int JUSTIFICATION_CENTER = 2;
  public static final int JUSTIFICATION_RIGHT = 3;
  public static final int JUSTIFICATION_TOP = 4;
  public static final int JUSTIFICATION_BOTTOM = 5;

  public static void renderTextInBoundingRectangle(String text,
      Graphics2D g2,
      Shape
      boundingShape, int horizontialJustification,
      int verticalJustifiaction,
      boolean clipToBoundingRectangle) {
    // Draws with no rotation and discards the fits-or-not result.
    renderTextInBoundingRectangle(text, g2, boundingShape,
                                  horizontialJustification,
                                  verticalJustifiaction,
                                  0, clipToBoundingRectangle);
  }

  public static boolean renderTextInBoundingRectangle(String text,
      Graphics2D g2,
      Shape
      boundingShape, int horizontialJustification,
      int verticalJustifiaction, int TextRotation,
      boolean clipToBoundingRectangle) {
    // A box with no area draws nothing and reports true. Rotation 90 or 270 takes the vertical
    // path, and any other value draws horizontally. The result is true when the wrapped text is
    // shorter than the box height.
    if (boundingShape.getBounds().getWidth() > 0 &&
        boundingShape.getBounds().getHeight() > 0) {
      switch (TextRotation) {
        case 90:
          return renderVerticalTextInBoundingRectangle(text, g2, boundingShape,
              horizontialJustification,
              verticalJustifiaction,
              90, clipToBoundingRectangle);
        case 270:
          return renderVerticalTextInBoundingRectangle(text, g2, boundingShape,
              horizontialJustification,
              verticalJustifiaction,
              270, clipToBoundingRectangle);
        default:
          return renderHorizontialTextInBoundingRectangle(text, g2,
              boundingShape,
              horizontialJustification,
              verticalJustifiaction,
              clipToBoundingRectangle);
      }
    }
    return true;
  }

  /**
   * Wraps the text to the box width using g2's font, adding bold weight when that font is bold. It
   * offsets the start for centre or bottom alignment only when the text is shorter than the box,
   * draws line by line, and restores the clip. Empty text draws nothing and returns true.
   */
  private static boolean renderHorizontialTextInBoundingRectangle(String text,
      Graphics2D g2,
      Shape
      boundingShape, int horizontialJustification,
      int verticalJustifiaction,
      boolean clipToBoundingRectangle) {
    //see if we actually have to draw anything
    if (!"".equals(text)) {
      ArrayList lineOfText = new ArrayList();
      Shape oldClip = g2.getClip();
      // set the clip
      if (clipToBoundingRectangle) {
        // The clip is replaced by the box rather than intersected with it, and the old clip is put
        // back after drawing.
        g2.setClip(boundingShape);
      }
      int x = (int) boundingShape.getBounds().getX();
      int y = (int) boundingShape.getBounds().getY();
      int width = (int) boundingShape.getBounds().getWidth();
      int height = (int) boundingShape.getBounds().getHeight();

      Hashtable map = new Hashtable();
      map.put(TextAttribute.SIZE, new Float(g2.getFont().getSize()));
      map.put(TextAttribute.FONT, g2.getFont());
      if (g2.getFont().isBold()) {
        map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
      }
      AttributedString textToShow = new AttributedString(text, map);
      AttributedCharacterIterator paragraph = textToShow.getIterator();
      int paragraphStart = paragraph.getBeginIndex();
      int paragraphEnd = paragraph.getEndIndex();
      LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph,
          new FontRenderContext(null, true, false));
      // put the text layouts into the list
      Dimension size = new Dimension(width, height);
      float formatWidth = (float) size.width;
      lineMeasurer.setPosition(paragraphStart);
      float requiredHeight = 0F;
      float yIncrement = 0;
      while (lineMeasurer.getPosition() < paragraphEnd) {
        TextLayout layout = lineMeasurer.nextLayout(formatWidth);
        yIncrement = layout.getDescent() + layout.getLeading() +
            layout.getAscent();
        requiredHeight += yIncrement;
        lineOfText.add(layout);
      }
      //set the y position of the text
      float drawPosY = y;
      switch (verticalJustifiaction) {
        case JUSTIFICATION_CENTER:
          if (requiredHeight < height) {
            // Example: a box 100 high holding text 40 high starts 30 below the top.
            drawPosY += (height * 0.5 - requiredHeight * 0.5);
          }
          break;
        case JUSTIFICATION_BOTTOM:
          if (requiredHeight < height) {
            drawPosY += (height - requiredHeight);
          }
          break;
      }
      for (int i = 0; i < lineOfText.size(); i++) {
        TextLayout layout = (TextLayout) lineOfText.get(i);
        // Moving down by the ascent before drawing and by descent + leading afterwards puts each
        // line's baseline just below the previous line.
        drawPosY += layout.getAscent();
        float drawPosX = x;
        switch (horizontialJustification) {
          case JUSTIFICATION_CENTER:
            // Example: width 200 and line advance 120 start the line at x + 40.
            drawPosX = (float) (x + (width - layout.getAdvance()) * 0.5);
            break;
          case JUSTIFICATION_RIGHT:
            drawPosX = x + width - layout.getAdvance();
            break;
        }
        layout.draw(g2, drawPosX, drawPosY);
        drawPosY += layout.getDescent() + layout.getLeading();
      }
      g2.setClip(oldClip);
      return requiredHeight < (float) height;
    }
    else { // all done - nothing to draw
      return true;
    }
  }

  /**
   * Rotates g2 about the box centre, lays the text out in a box with width and height swapped and
   * centred on the same point, then rotates back and restores the clip.
   */
  private static boolean renderVerticalTextInBoundingRectangle(String text,
      Graphics2D g2, Shape boundingShape,
      int horizontialJustification,
      int verticalJustifiaction, int rotation,
      boolean clipToBoundingRectangle) {
    ArrayList lineOfText = new ArrayList();
    Shape oldClip = g2.getClip();
    // set the clip
    if (clipToBoundingRectangle) {
      g2.setClip(boundingShape);
    }

    int x = (int) boundingShape.getBounds().getX();
    int y = (int) boundingShape.getBounds().getY();
    int width = (int) boundingShape.getBounds().getWidth();
    int height = (int) boundingShape.getBounds().getHeight();

    double radians = Math.toRadians(rotation);
    // Everything drawn until the reverse rotation is in the rotated coordinate space.
    g2.rotate(radians, x + (width * 0.5), y + (height * 0.5));

    Hashtable map = new Hashtable();
    map.put(TextAttribute.SIZE, new Float(g2.getFont().getSize()));
    map.put(TextAttribute.FONT, g2.getFont());
    AttributedString textToShow = new AttributedString(text, map);
    AttributedCharacterIterator paragraph = textToShow.getIterator();
    int paragraphStart = paragraph.getBeginIndex();
    int paragraphEnd = paragraph.getEndIndex();
    LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph,
        new FontRenderContext(null, true, false));

    // put the text layouts into the list; width and height swap when rotated
    Dimension size = new Dimension(height, width);
    float formatWidth = (float) size.width;
    lineMeasurer.setPosition(paragraphStart);
    float requiredHeight = 0F;
    float yIncrement = 0;

    while (lineMeasurer.getPosition() < paragraphEnd) {
      TextLayout layout = lineMeasurer.nextLayout(formatWidth);
      yIncrement = layout.getDescent() + layout.getLeading() +
          layout.getAscent();
      requiredHeight += yIncrement;
      lineOfText.add(layout);
    }

    //set the y position of the text
    double drawPosY = y + (height * 0.5 - width * 0.5);
    switch (verticalJustifiaction) {
      case JUSTIFICATION_CENTER:
        // Alignment is measured against the swapped height, which is the original box width.
        if (requiredHeight < size.height) {
          drawPosY += (size.height * 0.5 - requiredHeight * 0.5);
        }
        break;
      case JUSTIFICATION_BOTTOM:
        if (requiredHeight < size.height) {
          drawPosY += (size.height - requiredHeight);
        }
        break;
    }
    for (int i = 0; i < lineOfText.size(); i++) {
      TextLayout layout = (TextLayout) lineOfText.get(i);
      drawPosY += layout.getAscent();
      double drawPosX = x + (width * 0.5 - height * 0.5);
      switch (horizontialJustification) {
        case JUSTIFICATION_CENTER:
          drawPosX = (float) (drawPosX + (size.width - layout.getAdvance()) *
                              0.5);
          break;
        case JUSTIFICATION_RIGHT:
          drawPosX = drawPosX + size.width - layout.getAdvance();
          break;
      }
      layout.draw(g2, (float) drawPosX, (float) drawPosY);
      drawPosY += layout.getDescent() + layout.getLeading();
    }

    // The negative angle about the same centre undoes the earlier rotation before the clip is
    // restored.
    radians = Math.toRadians( -rotation);
    g2.rotate(radians, x + (width * 0.5), y + (height * 0.5));
    g2.setClip(oldClip);
    // The fit test uses the swapped height, so it compares the text against the original box
    // width.
    return requiredHeight < (float) size.height;
  }

  public static void minimiseComponent(JComponent c) {
    // Collapses the component to zero size at its parent's origin.
    c.reshape(0, 0, 0, 0);

  }

  public static void validateTextFieldForNumber(JTextComponent t) {
    // The text is trimmed and passed through TextHelper.removeChars. The caret stays where it was
    // unless the text is now shorter than that position, in which case it moves to the start. An
    // empty result becomes "0".
    String text = t.getText().trim();
    text = TextHelper.removeChars(text);
    int home = t.getCaretPosition();
    t.setText(text);
    if (home > t.getText().length()) {
      home = 0;
    }
    t.setCaretPosition(home);
    if (t.getText().equals("")) {
      t.setText("0");
    }
  }

  void this_componentResized(ComponentEvent e) {
    // A null-layout parent, as in mountComponentOnFrame, skips this, so resizeContents must be
    // called explicitly there.
    if (this.getParent() != null && this.getParent().getLayout() != null) {
      resizeContents();
    }
  }

  public void destroy() {
    // Unregisters this component from each component it listens to, then drops all of its own
    // listeners.
    Iterator iter = otherGClisteningTo.iterator();
    while (iter.hasNext()) {
      GUIComponent gUIComponent = (GUIComponent) iter.next();
      gUIComponent.removeListener(this);
    }
    this.eventGenerator.removeAllListeners();

  }

  /**
   * Called by a component this one listens to; it resizes its own contents and then forwards the
   * event, and the forwarding is held back while automatic resize is off.
   */
  public void resizeRequired(GUIComponentEvent gce) {
    resizeContents();
    // In case anyone else is listening to this, propogate the event
    fireResizeRequiredEvent(this);
  }

  /**
   * Listener registry; adding is skipped when an equal listener is already present, so each
   * listener is notified once.
   */
  private class GUIComponentEventGenerator {
    ArrayList GUIComponentListeners = new ArrayList();

    synchronized void addGUIComponentListener(GUIComponentListener gcl) {
      if (GUIComponentListeners.contains(gcl)) {
        return;
      }
      GUIComponentListeners.add(gcl);
    }

    synchronized void removeGUIComponentListener(GUIComponentListener gcl) {
      GUIComponentListeners.remove(gcl);

    }

    void removeAllListeners() {
      // Removes entries from the end so that index shifts never skip one; each removal goes
      // through the synchronized remove.
      for (int i = GUIComponentListeners.size() - 1; i >= 0; i--) {
        GUIComponentListener guicl = (GUIComponentListener)
            GUIComponentListeners.get(i);
        removeGUIComponentListener(guicl);
      }
    }

    /**
     * The listener list is copied under the lock and notified outside it, so listeners can add or
     * remove during dispatch without affecting the current round. No event is built when there are
     * no listeners, and every listener receives the same event with gc as its source.
     */
    void fireResizeRequiredEvent(GUIComponent gc) {
      ArrayList copyGUIComponentListeners;
      synchronized (this) {
        copyGUIComponentListeners = (ArrayList) GUIComponentListeners.clone();
      }
      int size = copyGUIComponentListeners.size();
      if (size == 0) {
        return;
      }
      GUIComponentEvent gce = new GUIComponentEvent(gc);
      for (int i = 0; i < size; i++) {
        GUIComponentListener listener = (GUIComponentListener)
            copyGUIComponentListeners.get(i);
        listener.resizeRequired(gce);
      }
    }
  }

  public void removeListener(GUIComponentListener gcl) {
    eventGenerator.removeGUIComponentListener(gcl);
  }

  public void removeListenee(GUIComponent gc) {
    // Only forgets gc here; this component's registration on gc remains.
    otherGClisteningTo.remove(gc);
  }

  public void addListener(GUIComponent gc) {
    // A null gc is ignored. The cast picks the overload that registers this as a listener on gc
    // instead of recursing into this method, and gc is recorded so destroy can unregister.
    if (gc != null) {
      gc.addListener( (GUIComponentListener) this);
      otherGClisteningTo.add(gc);
    }
  }

  public void addListener(GUIComponentListener gcl) {
    eventGenerator.addGUIComponentListener(gcl);
  }

  public void fireResizeRequiredEvent(GUIComponent gc) {
    // While automatic resize is off, only a single flag is set, so several suppressed events
    // collapse into one replay whose source is this component.
    if (this.performAutomaticResize) {
      this.fireResizeRequiredOccuredWhenAutoUpdateOff = false;
      eventGenerator.fireResizeRequiredEvent(gc);
    }
    else {
      this.fireResizeRequiredOccuredWhenAutoUpdateOff = true;
    }
  }

  public static void changeEnabledStatus(Component root, boolean enabled,
                                         int recursionLevels) {
    // The root is always set. recursionLevels 0 affects only the root, 1 also affects its direct
    // children, and a negative value never reaches 0 and so covers the whole tree; only JComponent
    // nodes are descended into.
    root.setEnabled(enabled);
    if (root instanceof JComponent && recursionLevels != 0) {
      JComponent jRoot = (JComponent) root;
      Component[] children = jRoot.getComponents();
      if (children != null && children.length > 0) {
        for (int i = 0; i < children.length; i++) {
          changeEnabledStatus(children[i], enabled, recursionLevels - 1);
        }
      }
    }
  }

  public static JTextField createFilteredTextField(String characters) {
    // The field's document is a TextFilter built from the given characters.
    JTextField textField = new JTextField();
    filterTextField(textField, characters);
    return textField;
  }

  public static void filterTextField(JTextField textField, String characters) {
    TextFilter textFilter = new TextFilter(characters);
    // setDocument replaces the field's model, so text held in the previous document is not carried
    // over.
    textField.setDocument(textFilter);
  }

  public static void filterTextArea(JTextArea textArea, String characters) {
    TextFilter textFilter = new TextFilter(characters);
    textArea.setDocument(textFilter);
  }

  public static JTextField createFilteredNumericTextField(String characters) {
    // Builds the same kind of field as createFilteredTextField, from the characters given.
    JTextField textField = new JTextField();
    filterTextField(textField, characters);
    return textField;
  }

  public static void filterTextFieldNumerically(JTextField textField,
                                                boolean acceptNegatives,
                                                boolean allowDecimalPoint) {
    TextFilter textFilter = null;
    // The filter allows digits and the letters e and E, plus '.' only when decimals are allowed;
    // whether negatives are accepted is passed on to the filter.
    if (allowDecimalPoint) {
      textFilter = new TextFilter("0123456789eE.");
    }
    else {
      textFilter = new TextFilter("0123456789eE");
    }
    textFilter.setNegativeAccepted(acceptNegatives);
    textField.setDocument(textFilter);
  }

  /**
   * These listener methods are empty; resize handling goes through the adapter registered in
   * GUICompjbInit.
   */
  public void componentHidden(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentResized(ComponentEvent e) {
  }
}
