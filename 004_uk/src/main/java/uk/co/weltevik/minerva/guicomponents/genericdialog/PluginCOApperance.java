/*
 * Builds an "Appearance" panel for a list of diagram canvas objects and writes the user's edits
 * back to those objects when Apply is pressed. The constructor sorts the list into one of four
 * selection types. It then calls jbInit to lay out the controls and attach listeners, and
 * configureForObject to fill the controls from the first object. Mouse handlers change only the
 * controls and the shared fields shapeChanged and selImage; the objects change only when
 * applyButtonPressed runs. applyButtonPressed walks every object, writes each setting whose
 * control hasChanged reports as changed, and repaints through the stored DiagramCanvas.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPicture;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;

/**
 * Dialog plugin whose controls show the first object in canvassObjects and whose apply step pushes
 * changed values to every object in that list.
 */
public class PluginCOApperance extends GenericDialogPluginGC {
	/** an objects array of CanvassObject that the panel edits. */
	List canvassObjects = new ArrayList();

	/** the diagram to apply changes to */
	DiagramCanvas connDC = null;
	/** the image selected for display on the shape - defaults to null */
	ImageIcon selImage = null;
	/** true once the user has picked a shape since the controls were last configured */
	private boolean shapeChanged = false;

	/**
	 * the type of selection when the interface is called. One of:
	 * ALL_CANVASS_POLYGON ALL_CANVASS_LINE MIXED_CANVASS_OBJECTS
	 * ALL_CANVASS_PICTURES
	 */
	int selectionType = ALL_CANVASS_LINE;

	/** the biggest line thickness you can draw */
	public static final int MAXIMUM_LINETHICKNESS = 50;
	/** the selectionType for polygons - filled */
	public static final int ALL_CANVASS_POLYGON = 1;
	/** the selectionType for lines */
	public static final int ALL_CANVASS_LINE = 2;
	/** the selectionType for pictures */
	public static final int ALL_CANVASS_PICTURES = 4;
	/** the selectionType for mixed objects */
	public static final int MIXED_CANVASS_OBJECTS = 3;

	/** source id for the background colour chooser */
	public static final int BACKGROUND_COLOR_SET = 1;

	/** source id for the border colour chooser */
	public static final int BORDER_COLOR_SET = 2;

	/** the size of pictures in pixels */
	private static final int picturesize = 60;

	// icon images
	static ImageIcon ellispe = new ImageIcon(
			PluginCOApperance.class.getResource("images/ellipse.jpg"));
	/**
	 * The three shape icons are loaded once per class from resources next to this class. jbInit
	 * sizes all three shape labels from the ellipse icon's width and height, so the images are
	 * expected to share those dimensions.
	 */
	static ImageIcon rectangle = new ImageIcon(
			PluginCOApperance.class.getResource("images/rectangle.jpg"));
	static ImageIcon roundedRectangle = new ImageIcon(
			PluginCOApperance.class.getResource("images/roundedRec.jpg"));

	// controls
	JLabel JLabelXSize = new JLabel("Width " + DOTTEDBUFFER);
	JLabel JLabelYSize = new JLabel("Height " + DOTTEDBUFFER);
	JTextField jTextFieldWidth = new JTextField();
	JTextField jTextFieldHeight = new JTextField();

	JCheckBox jCheckBoxFilled = new JCheckBox();
	JLabel jLabelFilled = new JLabel("Filled " + DOTTEDBUFFER);
	/**
	 * A JLabel used as a colour swatch: it is made opaque and its background holds the chosen fill
	 * colour, which applyButtonPressed reads back with getBackground.
	 */
	JLabel jbuttonBackgroundColour = new JLabel();
	JLabel jLabelBackgroundColour = new JLabel("Background Colour "
			+ DOTTEDBUFFER);
	JLabel jLabelTranspancy = new JLabel("Transparency "
			+ DOTTEDBUFFER);
	/**
	 * Items run from 0% to 90% in steps of 10, so item index i stands for an opacity of 1 - 0.1 *
	 * i. Index 0 means fully opaque.
	 */
	JComboBox jComboBoxTranspancy = new JComboBox();

	JLabel jLabelshapeTitle = new JLabel("Shape");
	/**
	 * The border on each shape label doubles as the selection state: exactly one label gets a blue
	 * border after a click, and setNewShape reads getBorder() to decide which shape to build.
	 */
	JLabel jLabelshapeEllipse = new JLabel(ellispe);
	JLabel jLabelshapeReactangle = new JLabel(rectangle);
	JLabel jLabelshapeReoundedRectangle = new JLabel(roundedRectangle);

	JLabel jLabelBorder = new JLabel("Border");
	JLabel jLabelVisibleBorder = new JLabel("Visible Border "
			+ DOTTEDBUFFER);
	JCheckBox jCheckBoxVisibleBorder = new JCheckBox();
	JLabel jLabelBorderColor = new JLabel("Border Colour "
			+ DOTTEDBUFFER);

	/**
	 * Border colour swatch, used the same way as jbuttonBackgroundColour: its background colour is
	 * the value that apply writes to the border style.
	 */
	JLabel jbuttonBorderColour = new JLabel();
	JLabel jLabelLineThickness = new JLabel("Line Thickness (1-"
			+ MAXIMUM_LINETHICKNESS + ")" + " " + DOTTEDBUFFER);
	JTextField jTextFieldLineThickness = new JTextField();

	JLabel jLabelLineStyle = new JLabel("Line Style "
			+ DOTTEDBUFFER);
	/**
	 * The index of this combo maps to the border style's line style by adding one: "Solid" is
	 * style 1 and "Dashed" is style 2.
	 */
	JComboBox jComboBoxLineStyle = new JComboBox();

	JLabel jLabelBorderTranspancy = new JLabel("Transparency "
			+ DOTTEDBUFFER);
	JComboBox jComboBoxBorderTranspancy = new JComboBox();

	JLabel jLabelimageTitle = new JLabel("Image");
	/**
	 * Shows a preview of the chosen or current picture, picturesize pixels square. It is added to
	 * the panel only when every selected object is a picture.
	 */
	JLabel jLabelSelectImage = new JLabel();
	JLabel jLabelstretchImageToFit = new JLabel(
			"Stretch Image to fit shape" + DOTTEDBUFFER);
	JCheckBox jCheckBoxSretchToFit = new JCheckBox();

	/**
	 * Constructor that takes an connCanvassObjects array of CanvassObject
	 * elements to edit
	 */
	public PluginCOApperance(List connCanvassObjects, DiagramCanvas dc) {
		// Only the reference is stored, so applied changes land on the same objects the caller
		// holds.
		this.canvassObjects = connCanvassObjects;
		connDC = dc;
		this.icon = new ImageIcon(
				PluginCOApperance.class.getResource("images/astheticProperties.gif"));
		this.rollOverIcon = new ImageIcon(
				PluginCOApperance.class.getResource("images/astheticProperties.gif"));
		// determine what selectionType to use
		int totalCP = 0;
		// Each object counts as either a line (totalCL) or a non-line (totalCP), so totalCL +
		// totalCP always equals the list size. Pictures are also counted in totalCPic, which means
		// a picture counts in totalCP as well.
		int totalCL = 0;
		int totalCPic = 0;
		int connCanvassObjectsSize = connCanvassObjects.size();
		for (int i = 0; i < connCanvassObjectsSize; i++) {
			CanvassObject co = (CanvassObject) connCanvassObjects.get(i);
			if (co instanceof CanvassLine)
				totalCL++;
			else
				totalCP++;
			if (co instanceof CanvassPicture)
				totalCPic++;

		}
		// Pictures are tested first because an all-picture list would also pass the polygon test.
		// An empty list passes the first test (0 == 0) and becomes ALL_CANVASS_PICTURES. Example:
		// two polygons and one line give totalCL 1, totalCP 2 and size 3, so the result is
		// MIXED_CANVASS_OBJECTS.
		if (totalCPic == connCanvassObjectsSize)
			selectionType = ALL_CANVASS_PICTURES;
		else if (totalCL == connCanvassObjectsSize)
			selectionType = ALL_CANVASS_LINE;
		else if (totalCP == connCanvassObjectsSize)
			selectionType = ALL_CANVASS_POLYGON;
		else
			selectionType = MIXED_CANVASS_OBJECTS;

		// The order matters. jbInit reads selectionType, so it must run after the classification
		// above. configureForObject needs the controls to exist, and saveConfig is called only
		// once the controls hold the first object's values.
		jbInit();
		this.setTitle("Appearance");

		configureForObject();
		saveConfig();
	}

	/**
	 * Lays out every control at absolute pixel positions, top to bottom. nexttop starts at 30 and
	 * grows by a row height plus BUFFER after each row. Row labels sit at LEFT_MARGIN +
	 * SUBSECTION_INDENT, and their editors start BUFFER pixels right of the label's edge. Whether
	 * the picture section is added, and which controls are enabled and given listeners, depends on
	 * selectionType.
	 */
	void jbInit() {
		super.jbInit();
		// connDC must already be set, because it is dereferenced here. When the canvas supplies a
		// colour chooser, that chooser replaces the inherited one, and both colour dialogs below
		// use it.
		if (connDC.getJColorChooser() != null){
			jColorChooser = connDC.getJColorChooser();
		}

		// Fixed width of every row label. Because each editor is placed from getRight of its
		// label, all editors line up in one column.
		int labelWidth = 140;
		// Title label
		int nexttop = 30;
		this.add(jLabelshapeTitle);
		jLabelshapeTitle.setFont(new Font("Dialog", 1, 12));
		jLabelshapeTitle.reshape(LEFT_MARGIN, nexttop, 100,
				TOGGLE_BUTTON_SIZE);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		// line slection
		int imageWidth = ellispe.getIconWidth();
		int imageHeight = ellispe.getIconHeight();
		this.add(jLabelshapeEllipse);
		this.add(jLabelshapeReactangle);
		this.add(jLabelshapeReoundedRectangle);
		// The three shape icons sit side by side on one row. Each is offset by imageWidth + BUFFER
		// from the previous one, starting at the indented left margin.
		jLabelshapeEllipse.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				imageWidth, imageHeight);
		jLabelshapeReactangle.reshape(LEFT_MARGIN + imageWidth + BUFFER
				+ SUBSECTION_INDENT, nexttop, imageWidth, imageHeight);
		jLabelshapeReoundedRectangle.reshape(LEFT_MARGIN + imageWidth * 2
				+ BUFFER * 2 + SUBSECTION_INDENT, nexttop, imageWidth, imageHeight);
		jLabelshapeEllipse.setToolTipText("Ellipse");
		jLabelshapeReactangle.setToolTipText("Rectangle");
		jLabelshapeReoundedRectangle.setToolTipText("Rounded Rectangle");
		// next row
		nexttop = nexttop + imageHeight + BUFFER;

		this.add(JLabelXSize);
		JLabelXSize.setFont(new Font("Dialog", 0, 11));
		JLabelXSize.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
				TEXT_HEIGHT);
		this.add(jTextFieldWidth);
		jTextFieldWidth.setFont(new Font("Dialog", 0, 11));
		jTextFieldWidth.setForeground(Color.blue);
		jTextFieldWidth.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jTextFieldWidth.reshape(getRight(JLabelXSize) + BUFFER, nexttop, 100,
				TOGGLE_BUTTON_SIZE);

		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

		this.add(JLabelYSize);
		JLabelYSize.setFont(new Font("Dialog", 0, 11));
		JLabelYSize.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
				TEXT_HEIGHT);

		this.add(jTextFieldHeight);
		jTextFieldHeight.setFont(new Font("Dialog", 0, 11));
		jTextFieldHeight.setForeground(Color.blue);
		jTextFieldHeight.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jTextFieldHeight.reshape(getRight(JLabelYSize) + BUFFER, nexttop, 100,
				TOGGLE_BUTTON_SIZE);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelFilled);
		jLabelFilled.setFont(new Font("Dialog", 0, 11));
		jLabelFilled.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
				TEXT_HEIGHT);
		// setUpCheckBox adds the box to the panel; the reshape that follows gives it its place on
		// the row.
		setUpCheckBox(this, jCheckBoxFilled);
		jCheckBoxFilled.reshape(getRight(jLabelFilled) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelBackgroundColour);
		jLabelBackgroundColour.setFont(new Font("Dialog", 0, 11));
		jLabelBackgroundColour.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				labelWidth, TEXT_HEIGHT);

		this.add(jbuttonBackgroundColour);
		jbuttonBackgroundColour.reshape(
				getRight(jLabelBackgroundColour) + BUFFER, nexttop,
				TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		jbuttonBackgroundColour.setBorder(BorderFactory
				.createLineBorder(Color.black));
		jbuttonBackgroundColour.setOpaque(true);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelTranspancy);
		jLabelTranspancy.setFont(new Font("Dialog", 0, 11));
		jLabelTranspancy.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
				TEXT_HEIGHT);

		this.add(jComboBoxTranspancy);
		jComboBoxTranspancy.setFont(new Font("Dialog", 0, 11));
		jComboBoxTranspancy.setForeground(Color.blue);
		jComboBoxTranspancy.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jComboBoxTranspancy.reshape(getRight(jLabelTranspancy) + BUFFER,
				nexttop, 100, TOGGLE_BUTTON_SIZE);
		// The item order must stay as listed. configureForObject and applyButtonPressed both
		// convert between the index and the opacity by arithmetic, not by reading the item text.
		jComboBoxTranspancy.addItem("0%");
		jComboBoxTranspancy.addItem("10%");
		jComboBoxTranspancy.addItem("20%");
		jComboBoxTranspancy.addItem("30%");
		jComboBoxTranspancy.addItem("40%");
		jComboBoxTranspancy.addItem("50%");
		jComboBoxTranspancy.addItem("60%");
		jComboBoxTranspancy.addItem("70%");
		jComboBoxTranspancy.addItem("80%");
		jComboBoxTranspancy.addItem("90%");

		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		// Title label
		this.add(jLabelBorder);
		jLabelBorder.setFont(new Font("Dialog", 1, 12));
		jLabelBorder.reshape(LEFT_MARGIN, nexttop, labelWidth,
				TOGGLE_BUTTON_SIZE);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		// next row
		this.add(jLabelVisibleBorder);
		jLabelVisibleBorder.setFont(new Font("Dialog", 0, 11));
		jLabelVisibleBorder.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				labelWidth, TEXT_HEIGHT);
		setUpCheckBox(this, jCheckBoxVisibleBorder);
		jCheckBoxVisibleBorder.reshape(getRight(jLabelVisibleBorder) + BUFFER,
				nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelBorderColor);
		jLabelBorderColor.setFont(new Font("Dialog", 0, 11));
		jLabelBorderColor.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				labelWidth, TEXT_HEIGHT);

		this.add(jbuttonBorderColour);
		jbuttonBorderColour.reshape(getRight(jLabelBorderColor) + BUFFER,
				nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		jbuttonBorderColour.setBorder(BorderFactory
				.createLineBorder(Color.black));
		jbuttonBorderColour.setOpaque(true);
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelLineThickness);
		jLabelLineThickness.setFont(new Font("Dialog", 0, 11));
		jLabelLineThickness.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				labelWidth, TEXT_HEIGHT);

		this.add(jTextFieldLineThickness);
		// The thickness field is put through a numeric filter. applyButtonPressed still catches
		// NumberFormatException when it parses the text, and falls back to a thickness of 1.
		GUIComponent.filterTextFieldNumerically(jTextFieldLineThickness, false, false);
		jTextFieldLineThickness.setFont(new Font("Dialog", 0, 11));
		jTextFieldLineThickness.setForeground(Color.blue);
		jTextFieldLineThickness.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jTextFieldLineThickness.reshape(
				getRight(jLabelLineThickness) + BUFFER, nexttop, 100,
				TOGGLE_BUTTON_SIZE);

		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelLineStyle);
		jLabelLineStyle.setFont(new Font("Dialog", 0, 11));
		jLabelLineStyle.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop, labelWidth,
				TEXT_HEIGHT);

		this.add(jComboBoxLineStyle);
		jComboBoxLineStyle.setFont(new Font("Dialog", 0, 11));
		jComboBoxLineStyle.setForeground(Color.blue);
		jComboBoxLineStyle.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jComboBoxLineStyle.reshape(getRight(jLabelLineStyle) + BUFFER,
				nexttop, 100, TOGGLE_BUTTON_SIZE);
		// configureForObject selects getLineStyle() - 1 and applyButtonPressed stores the index +
		// 1, so adding an item here also adds a style value.
		jComboBoxLineStyle.addItem("Solid");
		jComboBoxLineStyle.addItem("Dashed");

		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		// next row
		this.add(jLabelBorderTranspancy);
		jLabelBorderTranspancy.setFont(new Font("Dialog", 0, 11));
		jLabelBorderTranspancy.reshape(LEFT_MARGIN + SUBSECTION_INDENT, nexttop,
				labelWidth, TEXT_HEIGHT);
		this.add(jComboBoxBorderTranspancy);
		jComboBoxBorderTranspancy.setFont(new Font("Dialog", 0, 11));
		jComboBoxBorderTranspancy.setForeground(Color.blue);
		jComboBoxBorderTranspancy.setBorder(BorderFactory
				.createLineBorder(GenericDialogGC.borderColour));
		jComboBoxBorderTranspancy.reshape(
				getRight(jLabelTranspancy) + BUFFER, nexttop, 100, TOGGLE_BUTTON_SIZE);
		// Same ten steps as the fill transparency combo, with the same index-to-opacity rule,
		// applied to the border style instead.
		jComboBoxBorderTranspancy.addItem("0%");
		jComboBoxBorderTranspancy.addItem("10%");
		jComboBoxBorderTranspancy.addItem("20%");
		jComboBoxBorderTranspancy.addItem("30%");
		jComboBoxBorderTranspancy.addItem("40%");
		jComboBoxBorderTranspancy.addItem("50%");
		jComboBoxBorderTranspancy.addItem("60%");
		jComboBoxBorderTranspancy.addItem("70%");
		jComboBoxBorderTranspancy.addItem("80%");
		jComboBoxBorderTranspancy.addItem("90%");
		// next row
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

		// only add if pictures are selected
		if (selectionType == ALL_CANVASS_PICTURES) {
			// Title label
			setUpTitleLabel(this, jLabelimageTitle, nexttop);
			// next row
			nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
			// next row
			setUpLabel(this, jLabelSelectImage, nexttop);
			// setUpLabel places the label on the row; the size is then forced to a picturesize
			// square so that scaled previews fit exactly.
			jLabelSelectImage.setSize(picturesize, picturesize);
			jLabelSelectImage.setOpaque(true);
			jLabelSelectImage
					.setBorder(BorderFactory.createLineBorder(Color.black));
			jLabelSelectImage.setBackground(Color.white);
			// nextrow
			nexttop = nexttop + picturesize + BUFFER;
			// next row
			setUpLabel(this, jLabelstretchImageToFit, nexttop);
			setUpCheckBox(this, jCheckBoxSretchToFit);
			jCheckBoxSretchToFit.reshape(
					getRight(jLabelstretchImageToFit) + BUFFER, nexttop,
					TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		}
		// change enables for line only and mixed selections
		if (selectionType == ALL_CANVASS_LINE
				|| selectionType == MIXED_CANVASS_OBJECTS) {
			// disable line controls which aren't relevent
			jLabelshapeEllipse.setEnabled(false);
			jLabelshapeReactangle.setEnabled(false);
			jLabelshapeReoundedRectangle.setEnabled(false);

			// For line-only or mixed selections, the fill and shape controls are disabled and get
			// no listeners. applyButtonPressed also skips fill, transparency and shape for these
			// selection types, so only the border settings take effect.
			jLabelFilled.setEnabled(false);
			jCheckBoxFilled.setEnabled(false);
			jLabelBackgroundColour.setEnabled(false);
			jbuttonBackgroundColour.setEnabled(false);
			jLabelTranspancy.setEnabled(false);
			jComboBoxTranspancy.setEnabled(false);
			// border aspects still OK
		} else {
			// put listeners on enabled controls
			jLabelshapeEllipse.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					jLabelshapeEllipse_mouseClicked(e);
				}
			});
			jLabelshapeReactangle.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					jLabelshapeReactangle_mouseClicked(e);
				}
			});
			jLabelshapeReoundedRectangle.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					jLabelshapeReoundedRectangle_mouseClicked(e);
				}
			});

			// Clicking the background swatch opens the colour chooser. This listener exists only
			// for polygon and picture selections.
			jbuttonBackgroundColour.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					jbuttonBackgroundColour_mouseClicked(e);
				}
			});
			// image selector (only shown for pictures)
			jLabelSelectImage.addMouseListener(new MouseAdapter() {
				// The listener is attached for polygon selections too, but the preview label is
				// only added to the panel when every object is a picture.
				public void mouseClicked(MouseEvent e) {
					selectNewImageHyperlink_Pressed(e);
				}
			});

		}

		// The border colour listener is attached for every selection type, because border settings
		// apply to lines as well as shapes.
		jbuttonBorderColour.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jbuttonBorderColour_mouseClicked(e);
			}
		});

	}

	/**
	 * Calls itself again whenever preResizeCodeProcessing and then postResizeProcessing both
	 * return true. The repetition ends only when one of them returns false.
	 */
	public void resizeContents() {
		if (preResizeCodeProcessing()) {
			if (postResizeProcessing())
				resizeContents();
		}
	}

	/**
	 * return a reference to the array of the object(s) the dialog is editing.
	 * 
	 * @return the original or replacement object of CanvassObject that the
	 *         dialog editor is editing.
	 */
	public List getCanvassObjects() {
		// Returns the live list, so changes made through it affect what this dialog later applies.
		return canvassObjects;
	}

	/**
	 * pass the array of the object(s) the dialog is to edit
	 */
	public void setCanvassObjects(List canvassObjects) {
		// Swaps the list and reloads the controls from its first element. selectionType, and the
		// enabled controls and listeners chosen in jbInit, are not recomputed.
		this.canvassObjects = canvassObjects;
		configureForObject();
	}

	/** configure the controls for the object we are editing */
	public void configureForObject() {
		// Only the first object's values are shown. With an empty list nothing is loaded, and the
		// controls keep whatever they held.
		if (canvassObjects.size() > 0) {
			// grab the first selected element
			CanvassObject co = (CanvassObject) canvassObjects.get(0);
			selectReleventShape();
			// set shape size
			jTextFieldWidth.setText(new Double(co.getWidth()).toString());
			jTextFieldHeight.setText(new Double(co.getHeight()).toString());
			// set fill colour
			jCheckBoxFilled.setSelected(co.isFilled());
			jbuttonBackgroundColour.setBackground(co.getFillColour());
			// set border
			jCheckBoxVisibleBorder.setSelected(co.getVisibleBorder());
			jbuttonBorderColour.setBackground(co.getBorderStyle().getColor());
			jTextFieldLineThickness.setText(new Integer(co.getBorderStyle()
					.getLineThickness()).toString());
			// Converts the stored line style to a combo index, for example style 2 to index 1
			// ("Dashed"). The combo only has indices 0 and 1.
			jComboBoxLineStyle.setSelectedIndex(co.getBorderStyle()
					.getLineStyle() - 1);
			// set transparancy
			// work out transparancy value represented by combo
			int selection = 10 - (int) (co.getTransparancy() * 10);
			jComboBoxTranspancy.setSelectedIndex(selection);
			selection = 10 - (int) (co.getBorderStyle().getTransparancy() * 10);
			jComboBoxBorderTranspancy.setSelectedIndex(selection);

			if (co instanceof CanvassPicture) {
				CanvassPicture cp = (CanvassPicture) co;
				Image image = cp.getImage();
				// With no image, the preview label keeps its previous icon. Otherwise the image is
				// scaled to a square picturesize by picturesize preview, using the default scaling
				// hint 0.
				if (image != null) {
					ImageIcon scaledInstance = new ImageIcon(image
							.getScaledInstance(picturesize, picturesize, 0));
					jLabelSelectImage.setIcon(scaledInstance);
				}
				jCheckBoxSretchToFit.setSelected(cp.isSretchToFitShape());
			}
		}

	}

	/** select the shape of the first element of the object array */
	private void selectReleventShape() {
		// Reloading the controls clears any shape the user picked but has not yet applied.
		shapeChanged = false;
		jLabelshapeEllipse.setBorder(null);
		jLabelshapeReactangle.setBorder(null);
		jLabelshapeReoundedRectangle.setBorder(null);
		if (canvassObjects.size() > 0) {
			// grab the first selected element
			CanvassObject firstCO = (CanvassObject) canvassObjects.get(0);

			// The checks match only the Double variants of the three geometry classes. Any other
			// shape leaves no label highlighted, and setNewShape is called only after the user
			// clicks one of the labels.
			Shape selShape = firstCO.getShape();
			if (selShape instanceof Ellipse2D.Double) {
				jLabelshapeEllipse.setBorder(BorderFactory
						.createLineBorder(Color.blue));
			}
			if (selShape instanceof Rectangle2D.Double) {
				jLabelshapeReactangle.setBorder(BorderFactory
						.createLineBorder(Color.blue));
			}
			if (selShape instanceof RoundRectangle2D.Double) {
				jLabelshapeReoundedRectangle.setBorder(BorderFactory
						.createLineBorder(Color.blue));
			}
		}
	}

	/** handle the user cicking the ellipse button displaying the icon */
	private void jLabelshapeEllipse_mouseClicked(MouseEvent e) {
		// Highlights the ellipse and clears the other two labels. The change is recorded in
		// shapeChanged, which applyButtonPressed reads, and also through setForceUpdateOnIsApply,
		// because choosing a shape changes no control that hasChanged tracks.
		jLabelshapeEllipse.setBorder(BorderFactory
				.createLineBorder(Color.blue));
		jLabelshapeReactangle.setBorder(null);
		jLabelshapeReoundedRectangle.setBorder(null);
		// force a change
		shapeChanged = true;
		setForceUpdateOnIsApply(true);
	}

	/** handle the user cicking the rectangle button displaying the icon */
	private void jLabelshapeReactangle_mouseClicked(MouseEvent e) {
		// Same pattern as the ellipse handler: only the rectangle label keeps a border, which is
		// how setNewShape knows the choice.
		jLabelshapeEllipse.setBorder(null);
		jLabelshapeReactangle.setBorder(BorderFactory
				.createLineBorder(Color.blue));
		jLabelshapeReoundedRectangle.setBorder(null);
		// force a change
		shapeChanged = true;
		setForceUpdateOnIsApply(true);
	}

	/**
	 * handle the user cicking the rounded rectangle button displaying the icon
	 */
	private void jLabelshapeReoundedRectangle_mouseClicked(MouseEvent e) {
		// Same pattern for the rounded rectangle. setNewShape gives this shape 10 by 10 corner
		// arcs.
		jLabelshapeEllipse.setBorder(null);
		jLabelshapeReactangle.setBorder(null);
		jLabelshapeReoundedRectangle.setBorder(BorderFactory
				.createLineBorder(Color.blue));
		// force a change
		shapeChanged = true;
		setForceUpdateOnIsApply(true);
	}

	private void jbuttonBackgroundColour_mouseClicked(MouseEvent e) {
		// grab the first selected element
		Color c = Color.white;
		if (canvassObjects.size() > 0) {
			CanvassObject firstCO = (CanvassObject) canvassObjects.get(0);
			c = firstCO.getFillColour();
		}

		// Opens a modal chooser. OK sends BACKGROUND_COLOR_SET to jColorChooserOkActionPerformed;
		// the cancel listener is null, so Cancel leaves the swatch unchanged.
		JDialog jd = JColorChooser.createDialog(this,
				"Choose Background Colour", true, jColorChooser,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jColorChooserOkActionPerformed(e, BACKGROUND_COLOR_SET);
					}
				}, null);

		// The chooser starts at the first object's fill colour only when that object is a
		// CanvassPolygon. For other objects it keeps the last colour it held.
		CanvassObject co = (CanvassObject) canvassObjects.get(0);
		if (co != null) {
			if (co instanceof CanvassPolygon) {
				CanvassPolygon cp = (CanvassPolygon) co;
				jColorChooser.setColor(cp.getFillColour());
			}
		}

		// Because the dialog is modal, this call returns only after the user closes it, and by
		// then the swatch has been updated.
		jd.show();
	}

	private void jbuttonBorderColour_mouseClicked(MouseEvent e) {
		// grab the first selected element
		Color c = Color.white;
		if (canvassObjects.size() > 0) {
			CanvassObject firstCO = (CanvassObject) canvassObjects.get(0);
			c = firstCO.getBorderStyle().getColor();
		}

		// Opens the same kind of modal chooser for the border. OK sends BORDER_COLOR_SET, and the
		// starting colour is preset only for CanvassPolygon objects.
		JDialog jd = JColorChooser.createDialog(this, "Choose Border Colour",
				true, jColorChooser, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jColorChooserOkActionPerformed(e, BORDER_COLOR_SET);
					}
				}, null);

		CanvassObject co = (CanvassObject) canvassObjects.get(0);
		if (co != null) {
			if (co instanceof CanvassPolygon) {
				CanvassPolygon cp = (CanvassPolygon) co;
				jColorChooser.setColor(cp.getBorderStyle().getColor());
			}
		}

		jd.show();
	}

	/** handle the user clicking ok on the colour chooser */
	private void jColorChooserOkActionPerformed(ActionEvent e, int source) {
		// Any source other than BACKGROUND_COLOR_SET updates the border swatch. Only the swatch
		// changes here; the objects are updated in applyButtonPressed.
		if (source == BACKGROUND_COLOR_SET) {
			jbuttonBackgroundColour.setBackground(jColorChooser.getColor());
		} else {
			jbuttonBorderColour.setBackground(jColorChooser.getColor());
		}
	}

	/**
	 * when the apply button is pressed, change the object attributes as
	 * required, and if need be re paint the diagram
	 */
	protected boolean applyButtonPressed() {
		// Applies the controls to every object in the list. Each setting is written only when
		// hasChanged reports that its control changed, so settings the user left alone keep each
		// object's own value.
		for (int i = 0; i < canvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) canvassObjects.get(i);

			// apply shape size
			if (hasChanged(jTextFieldWidth)) {
				double width = 0;
				// Empty text skips the width change. A width below 1 becomes 10 (for example,
				// "0.5" is applied as 10.0), and the value actually applied is written back to the
				// field.
				GUIComponent.validateTextFieldForNumber(jTextFieldWidth);
				if (!jTextFieldWidth.getText().equals("")) {
					width = new Double(jTextFieldWidth.getText())
							.doubleValue();
					if (width < 1)
						width = 10;
					co.makeSize(width, co.getHeight());
					jTextFieldWidth.setText(new Double(width).toString());
				}

			}
			// Height is handled after width, so co.getWidth() here already returns any new width.
			// The same rule applies: below 1 becomes 10.
			if (hasChanged(jTextFieldHeight)) {
				double height = 0;
				GUIComponent.validateTextFieldForNumber(jTextFieldHeight);
				if (!jTextFieldHeight.getText().equals("")) {
					height = new Double(jTextFieldHeight.getText())
							.doubleValue();
					if (height < 1)
						height = 10;
					co.makeSize(co.getWidth(), height);
					jTextFieldHeight.setText(new Double(height).toString());
				}

			}
			// filter out objectGroup
			if (!(co instanceof CanvassObjectGrouping)) {
				// Groupings receive only the size changes above; shape, fill and border edits are
				// skipped for them. value holds the opacity computed for fill and then for the
				// border.
				float value = 1;
				// apply fill colour and transparancy
				if (selectionType == ALL_CANVASS_POLYGON
						|| selectionType == ALL_CANVASS_PICTURES) {
					// set new shape
					if (shapeChanged)
						setNewShape(co);
					if (hasChanged(jCheckBoxFilled)) {
						co.setFilled(jCheckBoxFilled.isSelected());
					}
					if (hasChanged(jbuttonBackgroundColour)) {
						co.setFillColour(jbuttonBackgroundColour
								.getBackground());
					}
					if (hasChanged(jComboBoxTranspancy)) {
						// Opacity is 1 - 0.1 * index; for example, "30%" (index 3) gives 0.7.
						value = (float) (1 - (jComboBoxTranspancy
								.getSelectedIndex()) * 0.1);
						co.setTransparancy(value);
					}
				}
				// apply visible border
				if (hasChanged(jCheckBoxVisibleBorder)) {
					co.setVisibleBorder(jCheckBoxVisibleBorder.isSelected());
				}
				// apply border colour, line thickness, line style and
				// transparancy
				if (hasChanged(jbuttonBorderColour)) {
					co.getBorderStyle().setColour(
							jbuttonBorderColour.getBackground());
				}
				try {
					// The thickness is clamped to the range 1 to MAXIMUM_LINETHICKNESS. For
					// example, 80 becomes 50 and 0 becomes 1, and the clamped value is shown in
					// the field.
					if (hasChanged(jTextFieldLineThickness)) {
						int thickness = 0;
						GUIComponent
								.validateTextFieldForNumber(jTextFieldLineThickness);
						if (!jTextFieldLineThickness.getText().equals("")) {
							thickness = Integer.parseInt(jTextFieldLineThickness
									.getText());
							if (thickness < 1)
								thickness = 1;
							if (thickness > MAXIMUM_LINETHICKNESS)
								thickness = MAXIMUM_LINETHICKNESS;
							co.getBorderStyle().setLineThickness(thickness);
							jTextFieldLineThickness.setText(new Integer(
									thickness).toString());
						}
					}

				} catch (NumberFormatException nfe) {
					// Text that will not parse as an int sets the thickness to 1 and shows "1" in
					// the field.
					co.getBorderStyle().setLineThickness(1);
					jTextFieldLineThickness.setText("1");
				}

				if (hasChanged(jComboBoxLineStyle)) {
					// The combo index is stored plus one, so "Solid" becomes style 1 and "Dashed"
					// becomes style 2.
					co.getBorderStyle().setLineStyle(
							jComboBoxLineStyle.getSelectedIndex() + 1);
				}
				if (hasChanged(jComboBoxBorderTranspancy)) {
					value = (float) (1 - (jComboBoxBorderTranspancy
							.getSelectedIndex()) * 0.1);
					co.getBorderStyle().setTransparancy(value);
				}
			}
			// apply a picture
			if (co instanceof CanvassPicture) {
				CanvassPicture cp = (CanvassPicture) co;
				// check if checkbox has changed
				if (hasChanged(jCheckBoxSretchToFit)) {
					cp.setSretchToFitShape(jCheckBoxSretchToFit.isSelected());
				}
				// Once an image has been chosen, it is set on every picture in the list at each
				// apply, because selImage is not cleared afterwards.
				if (selImage != null) {
					cp.setImage(selImage.getImage());
				}
			}
		}
		// repaint now we have changed something
		connDC.resizeContents();
		return true;
	}

	/** create a new shape for a shape which is a polygon */
	private void setNewShape(CanvassObject co) {
		// getBounds returns the smallest integer rectangle enclosing the shape, so fractional
		// positions and sizes are rounded outward before the new shape is built at the same place.
		Rectangle rec = co.getShape().getBounds();
		if (jLabelshapeEllipse.getBorder() != null)
			co.setShape(new Ellipse2D.Double(rec.getX(), rec.getY(), rec
					.getWidth(), rec.getHeight()));
		if (jLabelshapeReactangle.getBorder() != null)
			co.setShape(new Rectangle2D.Double(rec.getX(), rec.getY(), rec
					.getWidth(), rec.getHeight()));
		if (jLabelshapeReoundedRectangle.getBorder() != null)
			co.setShape(new RoundRectangle2D.Double(rec.getX(), rec.getY(), rec
					.getWidth(), rec.getHeight(), 10, 10));
	}

	/**
	 * Drops both references. Any later call that uses the list or the canvas, such as
	 * configureForObject or applyButtonPressed, would then fail on null.
	 */
	public void destroy() {
		canvassObjects = null;
		connDC = null;
	}

	/**
	 * a hypertext link label has been pressed - show the user a filebrowser
	 */
	private void selectNewImageHyperlink_Pressed(MouseEvent e) {
		try {

			// Only "jpg" files are offered, and browsing starts in the directory from the
			// "user.dir" system property. A null result means no file was chosen, and the current
			// image is kept.
			String[] allowablePictureTypes = { "jpg" };
			MinervaFileFilter filter = new MinervaFileFilter(
					allowablePictureTypes, "All Picture Files", System
							.getProperty("user.dir"));
			String file2open = filter.getFileToOpen(this);
			if (file2open == null)
				return;

			ImageIcon userImage = new ImageIcon(file2open);
			// The full-size icon is kept for applyButtonPressed, while the label shows a copy
			// scaled to picturesize square.
			selImage = userImage;
			ImageIcon scaledInstance = new ImageIcon(selImage.getImage()
					.getScaledInstance(picturesize, picturesize, 0));
			jLabelSelectImage.setIcon(scaledInstance);
			jLabelSelectImage.setBackground(new Color(254, 254, 254));
		} catch (Exception ex) {
		}
	}

}
