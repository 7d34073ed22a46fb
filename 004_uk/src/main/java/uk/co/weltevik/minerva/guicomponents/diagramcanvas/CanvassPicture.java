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
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * A class which sits on a digram canvas and contains in its fill color, a
 * picture from a picture file. The class is based on the CanvassPolygon object
 * and allows control-point editing.
 */
public class CanvassPicture extends CanvassPolygon {

	Image image = null;

	boolean sretchToFitShape = true;

	/**
	 * Acts as the image observer for drawing and sizing, and as the parent of the file dialog.
	 */
	private Label l = new Label();

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon#CanvassPolygon(java.awt.Shape)
	 */
	public CanvassPicture() {
		super(new Rectangle2D.Double(0, 0, 20, 20));
	}

	/**
	 * Creates a new CanvassPicture using the specified Image object. By default
	 * this image will be stretched to fit the polygons shape.
	 *  
	 */
	public CanvassPicture(Image image, double x, double y) {
		// Starts at 10x10; setImage then resizes the shape to the image.
		super(new Rectangle2D.Double(x, y, 10, 10));
		this.setImage(image);
	}

	
	protected java.awt.Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {

		Shape s = super.render(g2, layer);
		if (image == null)
			return s;
		// Antialiasing is switched off for shapes under 2 pixels across, and set back on at the
		// end whatever its earlier state.
		if (getWidth() < 2 || getHeight() < 2)
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
		// The clip is restored afterwards so later painting is not confined to this shape.
		Shape oldClip = g2.getClip();
		Composite oldComposite = g2.getComposite();
		// Paint the image semi-transparently, clipped to the shape
		if ((isFilled())) {
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					getTransparancy());
			g2.setComposite(ac);

			g2.setClip(getShape());

			// When stretched the image fills the shape bounds. Otherwise it is drawn at its own
			// size and cut off by the clip.
			if (sretchToFitShape) {
				g2.drawImage(image, (int) getX(), (int) getY(),
						(int) getWidth(), (int) getHeight(), l);
			} else {
				ImageIcon ic = new ImageIcon(image);
				g2.drawImage(image, (int) getX(), (int) getY(),
						ic.getIconWidth(), ic.getIconHeight(), l);
			}
		}
		g2.setClip(oldClip);
		g2.setComposite(oldComposite);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		return s;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Sets the image and resizes the shape to the image's size.
	 */
	public void setImage(Image image) {
		setImage(image, true);
	}

	/** Sets the image; the shape takes the image's size only when resizeForNewImage is true. */
	public void setImage(Image image, boolean resizeForNewImage) {
		this.image = image;
		if (resizeForNewImage) configureShapetoPicture();
	}

	/**
	 * @return Returns the sretchToFitShape.
	 */
	public boolean isSretchToFitShape() {
		return sretchToFitShape;
	}

	/**
	 * @param sretchToFitShape
	 *            The sretchToFitShape to set.
	 */
	public void setSretchToFitShape(boolean sretchToFitShape) {
		this.sretchToFitShape = sretchToFitShape;
	}

	private void configureShapetoPicture() {
		// Uses the sizes the image reports at this moment through the observer.
		makeSize(image.getWidth(l), image.getHeight(l));
	}

	/**
	 * Lets the user pick an image file and loads it; returns null if nothing
	 * was chosen or loading failed.
	 */
	public ImageIcon showDialogForImageSelection(boolean resizeForNewImage) {
		try {
			MinervaFileFilter filter = new MinervaFileFilter(FileHandler
					.getJPEGExtensionsToOpen(), "Image Files", FileHandler
					.getCurrentDir());
			String file2open = filter.getFileToOpen(l);
			if (file2open == null)
				return null;

			// The chosen folder becomes the starting folder for the next dialog.
			FileHandler.setCurrentDir(new File(file2open).getParentFile().getPath());

			return getImageFromFile(file2open, resizeForNewImage);
		} catch (Exception e) {
			// Any failure while picking or loading gives null.
			return null;
		}
	}

	/**
	 * @param filename
	 * @param resizeForNewImage
	 * @return the loaded image
	 */
	public ImageIcon getImageFromFile(String filename,
			boolean resizeForNewImage) {
		ImageIcon userImage = new ImageIcon(filename);
		image = userImage.getImage();
		// Drops cached pixel data so the image is rebuilt from its source when next drawn.
		// setImage is not called, so the shape changes size only when resizeForNewImage is true.
		image.flush();
		if (resizeForNewImage)
			this.reshape(getX(), getY(), userImage.getIconWidth(), userImage.getIconHeight());
		return userImage;
	}

	public Object clone() {
		CanvassPicture picture = new CanvassPicture();

		picture.cloneAesthetics(this);

		NameDescription nd = (NameDescription) getName().clone();
		picture.setName(nd);
		picture.setActiveControlPoints(isActiveControlPoints());

		GeneralPath gp = (GeneralPath) shape;
		GeneralPath copy = (GeneralPath) gp.clone();
		// setImage is called after the shape is copied, without resizing the copied shape.
		picture.setShape(copy);

		if (image != null) {
			ImageIcon newImage = new ImageIcon(image);
			picture.setImage(newImage.getImage(), false);
		}
		picture.setSretchToFitShape(sretchToFitShape);
		return picture;
	}
}
