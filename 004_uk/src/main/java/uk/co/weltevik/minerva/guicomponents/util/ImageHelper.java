package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;

/**
 * Saves pictures of components, and images, as JPEG files.
 */
public class ImageHelper {

  /**
   * Asks the user for a file and saves the component's picture to it. Nothing is saved if the
   * user cancels.
   */
  public static void saveAsJpeg(Component c) {
    JFileChooser fc = new JFileChooser(FileHandler.getCurrentDir());
    fc.setFileFilter(new FileNameExtensionFilter("JPEG image", "jpg", "jpeg"));
    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
      File f = fc.getSelectedFile();
      FileHandler.setCurrentDir(f.getParent());
      String name = f.getPath();
      // The extension is added only when the name ends in neither .jpg nor .jpeg, checked without
      // regard to case.
      if (!name.toLowerCase().endsWith(".jpg") && !name.toLowerCase().endsWith(".jpeg")) {
        name = FileHandler.appendFileExtension(name, "jpg");
      }
      saveAsJpeg(c, name, null);
    }
  }

  /**
   * Saves the picture of the component, or of the given area of it (null for all of it), to
   * filename. A failure is reported to the user.
   */
  public static void saveAsJpeg(Component c, String filename, Rectangle area) {
    // Width and height are at least 1 because BufferedImage rejects zero sizes, as a component not
    // yet laid out would give.
    BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();
    // TYPE_INT_RGB starts black and has no alpha, so the background is filled first for components
    // that do not paint their own.
    g2.setColor(c.getBackground() != null ? c.getBackground() : java.awt.Color.white);
    g2.fillRect(0, 0, image.getWidth(), image.getHeight());
    c.paint(g2);
    g2.dispose();
    // area must lie within the component, or getSubimage throws a RasterFormatException that is
    // not caught here.
    Image toSave = area == null ? image : image.getSubimage(area.x, area.y, area.width, area.height);
    try {
      saveAsJpeg(toSave, filename);
    } catch (IOException e) {
      e.printStackTrace(Environment.err());
      JOptionPane.showMessageDialog(null, "The image could not be saved to " + filename + ": " + e.getMessage(),
          "Save Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /** Saves the image to filename as a JPEG; transparent parts become white. */
  public static void saveAsJpeg(Image image, String filename) throws IOException {
    // Going through ImageIcon waits for the image to load, so the widths and heights below are
    // known rather than -1.
    Image loaded = new ImageIcon(image).getImage();
    BufferedImage rgb = new BufferedImage(Math.max(1, loaded.getWidth(null)), Math.max(1, loaded.getHeight(null)), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = rgb.createGraphics();
    g2.drawImage(loaded, 0, 0, java.awt.Color.white, null);
    g2.dispose();
    // ImageIO.write returns false when no writer takes the format, which is turned into an
    // exception here.
    if (!ImageIO.write(rgb, "jpg", new File(filename))) {
      throw new IOException("No JPEG writer available");
    }
  }
}
