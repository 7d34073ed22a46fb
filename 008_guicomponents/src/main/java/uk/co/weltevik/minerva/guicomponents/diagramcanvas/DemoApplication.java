/*
 * Entry point that builds the demo MainFrame, centres it on screen and shows it.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

public class DemoApplication{
  private MainFrame frame = new MainFrame();

  public DemoApplication() {
    this.frame.centre();
    this.frame.validate();
    this.frame.setVisible(true);
  }
  public static void main(String[] args) {
    new DemoApplication();
  }
}
