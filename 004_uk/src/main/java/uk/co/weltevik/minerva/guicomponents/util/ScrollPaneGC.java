package uk.co.weltevik.minerva.guicomponents.util;

/**
 * A scroll pane which contains a GUIComponent
 */
public class ScrollPaneGC extends GUIComponent{

  private GUIComponent parentGC = null;


  /** Creates a new instance of ScrollPaneGC */
  public ScrollPaneGC(GUIComponent parentGC) {
      try {
        this.parentGC = parentGC;
        jbInit();
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }

  void jbInit() throws Exception {
  }




  public void resizeContents() {
    if (preResizeCodeProcessing() &&
        postResizeProcessing()) {

          // All sizing is handed to the wrapped component; a null parentGC here throws.
          parentGC.resizeContents();
        }
  }

  public void destroy() {
  }
  /**
   * getParentGC
   *
   * @return GUIComponent
   */
  public GUIComponent getParentGC() {
    return parentGC;
  }
  /**
   * setParentGC
   *
   * @param parentGC GUIComponent
   */
  public void setParentGC(GUIComponent parentGC) {
    this.parentGC = parentGC;
  
  }
}
