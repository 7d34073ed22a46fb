/*
 * Shows an image inside a polygon on the diagram canvas: the inherited polygon renders first, then
 * the image is painted clipped to the outline, either stretched to its bounds or at its natural
 * size. setImage and the image constructor resize the outline to the image, while getImageFromFile
 * resizes only when asked. The AWT label is the image observer and is also handed to the file
 * dialog.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.ImageIcon;

import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Draws a Picture onto diagramCanvas.
 */
public class CanvassPicture extends CanvassPolygon {

	Image image = null;

	/**
	 * When true the image is scaled to the shape's bounding width and height; when false it keeps
	 * its own pixel size and the clip cuts off whatever lies outside the outline.
	 */
	boolean sretchToFitShape = true;

	private Label label = new Label();


	/**
	 * Constructs a Picture with default dimensions.
	 */
	public CanvassPicture() {
		super(new Rectangle2D.Double(0, 0, 20, 20));
	}

	
	public CanvassPicture(Image image, double x, double y) {
		super(new Rectangle2D.Double(x, y, 10, 10));
		setImage(image);
	}

	/**
	 * Renders Picture onto screen.
	 */
	@Override
	protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
		Shape s = super.render(g2, layer);

		if (image != null) {
			// Antialiasing goes off for shapes under 2 pixels in either direction; at the end it
			// is set on unconditionally, not back to its earlier value.
			if (getWidth()<2 || getHeight() <2){
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			//draw the image clipped to the shape
			Shape oldClip = g2.getClip();
			// Clip and composite are saved before the filled check and restored whether or not
			// anything was drawn, so later objects see the graphics state unchanged.
			Composite oldComposite = g2.getComposite();
			// The image is painted only for filled shapes, using the shape's transparency as
			// alpha.
			if (isFilled()) {
				AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getTransparancy());
				g2.setComposite(ac);

				g2.setClip(getShape());
				
				if (sretchToFitShape) {
					g2.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), label);
				} else {
					ImageIcon ic = new ImageIcon(image);
					g2.drawImage(image, (int) getX(), (int) getY(), ic.getIconWidth(), ic.getIconHeight(), label);
				}
			}
			g2.setClip(oldClip);
			g2.setComposite(oldComposite);
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		}
		return s;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		configureShapetoPicture();
	}

	public boolean isSretchToFitShape() {
		return sretchToFitShape;
	}

	public void setSretchToFitShape(boolean sretchToFitShape) {
		this.sretchToFitShape = sretchToFitShape;
	}

	private void configureShapetoPicture() {
		// The image must not be null here; AWT reports -1 for a width or height not yet known.
		makeSize(image.getWidth(label), image.getHeight(label));
	}

	/**
	 * Returns null when the user cancels or any step throws; on success the chosen file's folder
	 * becomes the current directory and is stored under the imageDir property for the next dialog.
	 */
	public ImageIcon showDialogForImageSelection(boolean resizeForNewImage) {
		try {

			MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getJPEGExtensionsToOpen(), "Image Files", MinervaProperties.getProperty("uk.co.weltevik.miverva.imageDir", Environment.VALSAFEN_HOME_DIRECTORY));
			String file2open = filter.getFileToOpen(label);

			if (file2open == null)
				return null;

			File f = new File(file2open);

			FileHandler.setCurrentDir(f.getParentFile().getPath());

			//remember the folder in properties
			MinervaProperties.setProperty("uk.co.weltevik.miverva.imageDir", FileHandler.getCurrentDir());
			return getImageFromFile(file2open, resizeForNewImage);

		} catch (Exception e) {
			return null;
		}

	}

	public ImageIcon getImageFromFile(String filename, boolean resizeForNewImage) {
		// ImageIcon waits for the file to load, so its width and height are known when reshape
		// uses them; x and y stay unchanged.
		ImageIcon userImage = new ImageIcon(filename);

		this.image = userImage.getImage();
		this.image.flush();

		if (resizeForNewImage) {
			reshape(getX(), getY(), userImage.getIconWidth(), userImage.getIconHeight());
		}

		return userImage;
	}

	@Override
	public Object clone() {

		// Starts from the default 20 by 20 picture, then copies appearance, name, control-point
		// state, outline and image.
		CanvassPicture picture = new CanvassPicture();

		picture.cloneAesthetics(this);

		NameDescription nd = (NameDescription) getName().clone();

		picture.setName(nd);

		picture.setActiveControlPoints(this.isActiveControlPoints());

		// The shape field must hold a GeneralPath for this cast; cloning it gives the copy its own
		// outline.
		GeneralPath gp = (GeneralPath) shape;

		GeneralPath copy = (GeneralPath) gp.clone();

		picture.setShape(copy);

		if (this.image != null) {
			ImageIcon newImage = new ImageIcon(this.image);
			// Set after setShape without setImage, so the copied outline keeps its size.
			picture.image = newImage.getImage();
		}
		picture.setSretchToFitShape(this.sretchToFitShape);

		return picture;

	}

}
