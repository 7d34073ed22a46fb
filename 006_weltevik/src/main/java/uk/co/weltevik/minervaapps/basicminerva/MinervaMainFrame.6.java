package uk.co.weltevik.minervaapps.basicminerva;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCOApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginMonitorDefaults;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeStatesGenerator;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeVariables;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNotes;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginScenarioGraphProperties;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.model.ModelListener;

/**
 * Main application frame. The toolbar icons below are static, so they load once when the class
 * loads. They come from images/ relative to this class's package. If a file is missing,
 * getResource returns null and the ImageIcon constructor throws, which makes the class fail to
 * initialize.
 */
public class MinervaMainFrame extends JFrame implements ModelListener,
		ApplicationToolbarListener {

	// toolbars images
	static ImageIcon paste_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_uh.jpg"));
	static ImageIcon paste_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_h.jpg"));
	static ImageIcon paste_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_mo.jpg"));
	static ImageIcon paste_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_dis.jpg"));
	static ImageIcon cut_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_uh.jpg"));
	static ImageIcon cut_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_h.jpg"));
	static ImageIcon cut_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_mo.jpg"));
	static ImageIcon cut_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_dis.jpg"));
	static ImageIcon copy_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_uh.jpg"));
	static ImageIcon copy_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_h.jpg"));
	static ImageIcon copy_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_mo.jpg"));
	static ImageIcon copy_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_dis.jpg"));
	static ImageIcon delete_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_uh.jpg"));
	static ImageIcon delete_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_h.jpg"));
	static ImageIcon delete_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_mo.jpg"));
	static ImageIcon delete_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_dis.jpg"));
	static ImageIcon nodeproperties_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_uh.jpg"));
	static ImageIcon nodeproperties_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_h.jpg"));
	static ImageIcon nodeproperties_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_mo.jpg"));
	static ImageIcon nodeproperties_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_dis.jpg"));

	static ImageIcon npt_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_uh.jpg"));
	static ImageIcon npt_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_h.jpg"));
	static ImageIcon npt_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_mo.jpg"));
	static ImageIcon npt_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_dis.jpg"));

	static ImageIcon nodeconstants_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_uh.jpg"));
	static ImageIcon nodeconstants_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_h.jpg"));
	static ImageIcon nodeconstants_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_mo.jpg"));
	static ImageIcon nodeconstants_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_dis.jpg"));

	static ImageIcon notes_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_uh.jpg"));
	static ImageIcon notes_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_h.jpg"));
	static ImageIcon notes_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_mo.jpg"));
	static ImageIcon notes_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_dis.jpg"));

	static ImageIcon nodeappearance_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_uh.jpg"));
	static ImageIcon nodeappearance_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_h.jpg"));
	static ImageIcon nodeappearance_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_mo.jpg"));
	static ImageIcon nodeappearance_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_dis.jpg"));

	private JColorChooser jColorChooser = null;

	protected void addModifyBarButtons() {
		modifyBar.setBackground(new Color(224, 223, 227));
		String fontSizes[] = { "8", "9", "10", "11", "12", "14", "18", "24",
				"30", "36", "48", "60", "72" };
		String fontTypes[] = { "Regular", "Bold", "Italic" };

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		String fonts[] = ge.getAvailableFontFamilyNames();
		final JComboBox font = new JComboBox(fonts);
		int nindex = -1;
		// Looks for "Dialog" among the installed families. If it is not installed, the combo keeps
		// its first entry selected.
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i].equals("Dialog")) {
				nindex = i;
				break;
			}
		}
		if (nindex != -1) {
			font.setSelectedIndex(nindex);
		}
		// The "Dialog" preselection above runs before any listener is attached, so it neither
		// fires a listener nor touches the selection or the default label font.
		final JComboBox fontSize = new JComboBox(fontSizes);
		fontSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// This cannot fail to parse because every entry in fontSizes is a plain integer
				// string.
				int iFontSize = Integer.parseInt((String) fontSize
						.getSelectedItem());
				// Only CanvassLabel objects take font changes. Other selected objects are skipped.
				// With an empty selection, only the default font changes.
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontSize(iFontSize);
					}
				}
				// The new default font is rebuilt from all three combos: the family from the font
				// combo, the style kept from the current default, and the size just chosen. Labels
				// created later therefore match the toolbar, even if the family combo was never
				// touched.
				String fontSel = (String) font.getSelectedItem();
				CanvassLabel.defaultFont = new Font(fontSel,
						CanvassLabel.defaultFont.getStyle(), iFontSize);
				// Every toolbar change ends with a GUI update for the graph, so the edits show on
				// screen at once.
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		final JComboBox fontType = new JComboBox(fontTypes);
		fontType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// The index follows the order of fontTypes: 0 is Regular (plain), 1 is Bold, 2 is
				// Italic. Reordering or adding entries to that array changes the mapping. There is
				// no bold-italic combination.
				int iFontType = fontType.getSelectedIndex();
				int setFontType = Font.PLAIN;
				if (iFontType == 1) {
					setFontType = Font.BOLD;
				} else if (iFontType == 2) {
					setFontType = Font.ITALIC;
				}
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontType(setFontType);
					}
				}
				String fontSel = (String) font.getSelectedItem();
				CanvassLabel.defaultFont = new Font(fontSel, setFontType,
						CanvassLabel.defaultFont.getSize());
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		// Applies the chosen family to the selected labels and to the default font, keeping the
		// default's current style and size.
		font.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				String fontSel = (String) font.getSelectedItem();
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontName(fontSel);
					}
				}
				CanvassLabel.defaultFont = new Font(fontSel,
						CanvassLabel.defaultFont.getStyle(),
						CanvassLabel.defaultFont.getSize());
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});

		JLabel textlbl = new JLabel();
		textlbl.setIcon(text_uh);

		Dimension d2 = new Dimension(160, 20);
		Dimension d3 = new Dimension(50, 20);

		// The font family and style combos share a 160x20 size. The size combo, and the
		// transparency combo further down, use 50x20.
		forceComboBoxSize(font, d2);
		forceComboBoxSize(fontType, d2);
		forceComboBoxSize(fontSize, d3);

		modifyBar.add(textlbl);
		modifyBar.add(font);
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(fontType);
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(fontSize);

		modifyBar.addSeparator();

		propertiesBtn = new JButton();

		// Icons are passed in a fixed order (uh, h, mo, dis), followed by the tooltip text. Every
		// button in this bar follows the same order.
		sortOutModifyBarButtons(propertiesBtn, nodeproperties_uh,
				nodeproperties_h, nodeproperties_mo, nodeproperties_dis,
				"Node Properties");
		propertiesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The no-argument form passes null as the plugin class, unlike the other buttons,
				// which each name a specific plugin.
				displayDialogForSelection();
			}
		});

		modifyBar.add(propertiesBtn);

		nodestatesBtn = new JButton();
		nodestatesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNodeStatesGenerator.class);
			}
		});

		sortOutModifyBarButtons(nodestatesBtn, nodestates_uh, nodestates_h,
				nodestates_mo, nodestates_dis, "Node States");
		modifyBar.add(nodestatesBtn);

		nptBtn = new JButton();
		nptBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNPTEditor.class);
			}
		});

		sortOutModifyBarButtons(nptBtn, npt_uh, npt_h, npt_mo, npt_dis,
				"Node Probability Table");
		modifyBar.add(nptBtn);

		nodecnstsBtn = new JButton();
		nodecnstsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNodeVariables.class);
			}
		});

		sortOutModifyBarButtons(nodecnstsBtn, nodeconstants_uh,
				nodeconstants_h, nodeconstants_mo, nodeconstants_dis,
				"Node Constants");
		modifyBar.add(nodecnstsBtn);

		nodenotesBtn = new JButton();
		nodenotesBtn.setName("nodenotesBtn");
		nodenotesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNotes.class);
			}
		});

		sortOutModifyBarButtons(nodenotesBtn, notes_uh, notes_h, notes_mo,
				notes_dis, "Notes");
		modifyBar.add(nodenotesBtn);

		nodeappearanceBtn = new JButton();
		nodeappearanceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginCOApperance.class);
			}
		});

		sortOutModifyBarButtons(nodeappearanceBtn, nodeappearance_uh,
				nodeappearance_h, nodeappearance_mo, nodeappearance_dis,
				"Node Appearance");
		modifyBar.add(nodeappearanceBtn);

		texteditBtn = new JButton();
		texteditBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginCLApperance.class);
			}
		});

		sortOutModifyBarButtons(texteditBtn, textedit_uh, textedit_h,
				textedit_mo, textedit_dis, "Text Format");
		modifyBar.add(texteditBtn);

		risktableentryBtn = new JButton();
		risktableentryBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginQuestionNodeMapping.class);
			}
		});

		sortOutModifyBarButtons(risktableentryBtn, risktableentry_uh,
				risktableentry_h, risktableentry_mo, risktableentry_dis,
				"Table Entry");
		modifyBar.add(risktableentryBtn);

		graphpropsBtn = new JButton();
		graphpropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginMonitorDefaults.class);
			}
		});

		sortOutModifyBarButtons(graphpropsBtn, graphprops_uh, graphprops_h,graphprops_mo, graphprops_dis,"Graph Properties");
		modifyBar.add(graphpropsBtn);

		scenariopropsBtn = new JButton();
		scenariopropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginScenarioGraphProperties.class);
			}
		});

		sortOutModifyBarButtons(scenariopropsBtn, scenarioprops_uh,
				scenarioprops_h, scenarioprops_mo, scenarioprops_dis,
				"Temporay Chart Settings");
		modifyBar.add(scenariopropsBtn);

		// Runs only after every node button above has been created and added to the bar.
		setNodeButtonsEnabled(false, false, false, false, false);

		final JComboBox jComboBoxTranspancy = new JComboBox();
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
		forceComboBoxSize(jComboBoxTranspancy, d3);
		jComboBoxTranspancy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// each step of the list lowers the opacity by 10%
				float value = (float) (1.0 - (double) jComboBoxTranspancy
						.getSelectedIndex() * .1);

				// Maps the chosen entry to an opacity: index 0 ("0%") gives 1.0, fully opaque, and
				// index 9 ("90%") gives 0.1. Only polygons take the value; labels and other canvas
				// objects in the selection are left as they are.
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassPolygon) {
						co.setTransparancy(value);
					}
				}
				// The default is updated even when nothing is selected, so picking an entry with
				// an empty selection only changes what later polygons start with.
				CanvassObject.defaultTransparancy = value;

				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(jComboBoxTranspancy);

		final JLabel jLabelColourselector = new JLabel();
		jLabelColourselector.setOpaque(true);
		jLabelColourselector.setBackground(Color.white);
		jLabelColourselector.setBorder(BorderFactory.createLineBorder(
				Color.black));
		// Minimum, preferred and maximum size are all fixed so the toolbar layout keeps the swatch
		// a 21x21 square instead of stretching it.
		Dimension d = new Dimension(21, 21);
		jLabelColourselector.setMinimumSize(d);
		jLabelColourselector.setPreferredSize(d);
		jLabelColourselector.setSize(d);
		jLabelColourselector.setMaximumSize(d);
		jLabelColourselector.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The chooser dialog is modal, so show() blocks until it is closed. The listener
				// passed here runs only when the user confirms, and cancel has no listener, so
				// cancelling leaves the swatch, the selection and the default fill unchanged.
				final JDialog jd = JColorChooser.createDialog(MinervaMainFrame
						.getInstance(), "Choose Colour", true,
						MinervaMainFrame.getInstance().jColorChooser,
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								Color selColor = jColorChooser.getColor();
								jLabelColourselector.setBackground(selColor);
								List selObjects = getRightPane()
										.getGraphicalViewManager().getDc()
										.getDiagramCanvasHotSpotPanel()
										.getSelectedCanvassObjectsWithoutGrouping();

								for (int i = 0; i < selObjects.size(); i++) {
									CanvassObject co = (CanvassObject) selObjects
											.get(i);
									// Fill colour goes only to polygons. The new colour also
									// becomes the default fill for later objects, even if no
									// polygon was selected.
									if (co instanceof CanvassPolygon) {
										co.setFillColour(selColor);
									}
								}
								CanvassObject.defaultFillColor = selColor;

								MinervaMainFrame.getInstance()
										.updateGUIForGraph();
							}
						}, null);
				jd.show();
			}
		});
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(jLabelColourselector);

		modifyBar.addSeparator();

		JButton cut = new JButton();
		
		sortOutModifyBarButtons(cut, cut_uh, cut_h, cut_mo, cut_dis, "Cut");
		cut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().cut();
			}
		});
		
		JButton copy = new JButton();
		sortOutModifyBarButtons(copy, copy_uh, copy_h, copy_mo, copy_dis, "Copy");
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {				
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().copy();			
			}
		});
		
		sortOutModifyBarButtons(paste, paste_uh, paste_h, paste_mo, paste_dis, "Paste");
		paste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {								
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().paste(0.0, 0.0);
			}
		});
		
		JButton delete = new JButton();
		sortOutModifyBarButtons(delete, delete_uh, delete_h, delete_mo, delete_dis, "Delete");
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List cogs = getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().removeCanvassObjects(cogs);
				// Redraws the canvas after removal so the deleted objects disappear right away.
				getRightPane().getGraphicalViewManager().getDc().refresh();
			}
		});
		
		modifyBar.add(cut);
		modifyBar.add(copy);
		modifyBar.add(paste);
		modifyBar.add(delete);		
	}

	/**
	 * Convenience overload used by the Node Properties button. It forwards null as the plugin
	 * class.
	 */
	private void displayDialogForSelection() {
		displayDialogForSelection(null);
	}

}
