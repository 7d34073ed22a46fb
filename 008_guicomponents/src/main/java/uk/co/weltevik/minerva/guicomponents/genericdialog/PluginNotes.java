package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.model.Note;
import uk.co.weltevik.minerva.util.model.Notes;

/**
 * <p>
 * Description: Notes Plugin
 * </p>
 */

public class PluginNotes extends GenericDialogPluginGC {

	int listHeight = 100;
	Note currentNote = null;
	Notes notes = null;
	Notes internalNotesSet = new Notes();

	JLabel jLabelNotes = new JLabel("Notes " + DOTTEDBUFFER);
	JList jListNotes = new JList();
	JScrollPane jScrollPaneNotes = new JScrollPane(jListNotes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	JLabel jLabelAddnewNote = new JLabel("<html><u>Click here to add a new note</u></html>");
	JLabel jLabelRemoveNotes = new JLabel("<html><u>Click here to delete selected notes</u></html>");

	JLabel jLabelNoteTitle = new JLabel("Note Title " + DOTTEDBUFFER);
	JTextArea jTextFieldNodeTitle = new JTextArea();

	JLabel jLabelNoteBody = new JLabel("Note Body " + DOTTEDBUFFER);
	JTextArea jTextAreaNoteBody = new JTextArea();
	JScrollPane jScrollPaneBody = new JScrollPane(jTextAreaNoteBody, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	/**
	 * constructor for this class, editing the given notes
	 */
	public PluginNotes(Notes notes) {
		super();
		icon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
		rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
		setTitle("Notes");
		jbInit();
		// Must be set before configureForObject, which clones this.notes and would otherwise fail
		// on null.
		this.notes = notes;
		configureForObject();
		saveConfig();
	}

	public void jbInit() {
		super.jbInit();

		int nexttop = 30;

		/* the 'add new note' and 'remove selected notes' buttons */
		this.add(jLabelAddnewNote);
		this.jLabelAddnewNote.reshape(LEFT_MARGIN, nexttop, 200, TOGGLE_BUTTON_SIZE);
		this.jLabelAddnewNote.setForeground(Color.BLUE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		this.add(jLabelRemoveNotes);
		this.jLabelRemoveNotes.setForeground(Color.blue);
		this.jLabelRemoveNotes.reshape(LEFT_MARGIN, nexttop, 200, TOGGLE_BUTTON_SIZE);

		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

		/* the list of notes */
		setUpLabel(this, this.jLabelNotes, nexttop);
		this.add(jScrollPaneNotes);
		jScrollPaneNotes.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN, nexttop, 200, this.listHeight);
		jListNotes.setFont(new Font("Dialog", 0, 11));
		jListNotes.setForeground(Color.blue);
		jScrollPaneNotes.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));

		/* the selected note title */
		nexttop += this.listHeight + BUFFER;
		setUpLabel(this, this.jLabelNoteTitle, nexttop);
		setUpTextArea(this, this.jTextFieldNodeTitle, nexttop);
		// Passing null restores the default traversal keys, so Tab moves focus rather than being
		// typed into the text area.
		this.jTextFieldNodeTitle.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		this.jTextFieldNodeTitle.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		/* the note body */
		setUpLabel(this, this.jLabelNoteBody, nexttop);

		this.add(this.jScrollPaneBody);
		this.jTextAreaNoteBody.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		this.jTextAreaNoteBody.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		this.jTextAreaNoteBody.setFont(new Font("Dialog", 0, 11));
		this.jTextAreaNoteBody.setForeground(Color.blue);
		jTextAreaNoteBody.setLineWrap(true);
		jTextAreaNoteBody.setWrapStyleWord(true);
		this.jScrollPaneBody.setBorder(BorderFactory.createLineBorder(GenericDialogGC.borderColour));

		/* add listeners */
		this.jListNotes.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				jListNotes_ItemSelected(e);
			}
		});

		this.jLabelAddnewNote.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jLabelAddnewNote_mouseClicked(e);
			}
		});

		// After deleting, a blank-titled note is added and shown; its single-space title makes
		// configureNoteList drop it again on the next rebuild.
		this.jLabelRemoveNotes.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jLabelRemoveNotes_mouseClicked(e);
				jLabelAddnewNote_mouseClicked2(e);
			}
		});

		this.jTextFieldNodeTitle.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				writeBackTextFieldsToCurrentNote();
			}
		});
		// Every key release copies the fields into the current note and relays out, so the note
		// always matches what is typed.
		this.jTextFieldNodeTitle.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				writeBackTextFieldsToCurrentNote();
			}
		});

	} // end jbInit

	/**
	 * fills the list with the internal notes, dropping those whose title is a single space
	 */

	private void configureNoteList() {
		jListNotes.removeAll();
		Vector items = new Vector();
		// retain only the non-blank-titled notes
		for (int i = 0; i < internalNotesSet.getNotes().size(); i++) {
			Note n = (Note) internalNotesSet.getNotes().get(i);
			// Only the single space used by jLabelAddnewNote_mouseClicked2 counts, so a real
			// one-character title is kept; an empty title is kept too.
			if (n.getNd().getShortDescription().equals(" ")) {
				internalNotesSet.removeNote(n);
			}
		}
		items.addAll(internalNotesSet.getNotes());
		DefaultListModel listModel = new DefaultListModel();
		for (int i = 0; i < items.size(); i++) {
			listModel.addElement(items.get(i));
		}
		jListNotes.setModel(listModel);
	}

	/**
	 * lays out the notes list and, if a note is selected, its title and body - always apply resize code last
	 */

	public void resizeContents() {
		if (preResizeCodeProcessing() == false) {
			return;
		}

		// Everything below the list is placed relative to the list's current bottom, so the list's
		// y position set in jbInit is the anchor.
		int nexttop = getBottom(jScrollPaneNotes) + BUFFER;

		// position notes list
		jScrollPaneNotes.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN, jScrollPaneNotes.getY(),
				getPanelWidth() - (LABEL_WIDTH + BUFFER + LEFT_MARGIN + 10), listHeight);

		// With no note selected the title and body controls are shrunk out of sight rather than
		// removed.
		if (currentNote != null) {

			/* position note title */
			this.jLabelNoteTitle.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH, TEXT_HEIGHT);
			this.jTextFieldNodeTitle.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN, nexttop, getPanelWidth() - (LABEL_WIDTH + BUFFER + LEFT_MARGIN + 10),
					TOGGLE_BUTTON_SIZE);

			/* position note body */
			nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
			this.jLabelNoteBody.reshape(LEFT_MARGIN, nexttop, LABEL_WIDTH, TEXT_HEIGHT);
			this.jScrollPaneBody.reshape(LABEL_WIDTH + BUFFER + LEFT_MARGIN, nexttop, getPanelWidth() - (LABEL_WIDTH + BUFFER + LEFT_MARGIN + 10),
					SCROLL_HEIGHT);

		} else {
			GUIComponent.minimiseComponent(this.jLabelNoteTitle);
			GUIComponent.minimiseComponent(this.jLabelNoteBody);
			GUIComponent.minimiseComponent(this.jTextFieldNodeTitle);
			GUIComponent.minimiseComponent(this.jScrollPaneBody);
		}

		// ensure this is last thing in method
		if (postResizeProcessing() == true) {
			resizeContents();
		}
	}

	/**
	 * What to do when Apply is clicked, over and above writing back values from the GUI to the node
	 */

	protected boolean applyButtonPressed() {
		// Flushes any unsaved typing before the copy. The target set is cleared and refilled, so
		// notes removed in the dialog disappear from it as well; a blank note left untitled stays out.
		this.writeBackTextFieldsToCurrentNote();
		this.notes.removeAllNotes();
		for (int i = 0; i < this.internalNotesSet.getNotes().size(); i++) {
			Note n = (Note) this.internalNotesSet.getNotes().get(i);
			if (!n.getNd().getShortDescription().equals(" "))
				notes.addNote(n);
		}
		return true;
	}

	/** write back the body text and the title fo the current note back into it */

	private void writeBackTextFieldsToCurrentNote() {
		if (this.currentNote != null) {
			this.currentNote.getNd().setShortDescription(this.jTextFieldNodeTitle.getText());
			this.currentNote.getNd().setLongDescription(this.jTextAreaNoteBody.getText());
			// This relays out the panel; displayNote calls this first, then again after changing
			// currentNote.
			resizeContents();
		}
	}

	public void configureForObject() {

		// Rebuilding from a fresh clone discards any unapplied edits held in internalNotesSet.
		internalNotesSet = (Notes) this.notes.clone();
		configureNoteList();

	} // end method

	private void jLabelAddnewNote_mouseClicked(MouseEvent e) {

		Note n = new Note("No Title defined", "No body text defined");
		this.internalNotesSet.addNote(n);
		configureNoteList();
		this.displayNote(n);

	}

	private void jLabelAddnewNote_mouseClicked2(MouseEvent e) {

		Note n = new Note(" ", "");
		configureNoteList();
		this.internalNotesSet.addNote(n);
		this.displayNote(n);

	}

	private void jLabelRemoveNotes_mouseClicked(MouseEvent e) {
		Object[] selItems = this.jListNotes.getSelectedValues();
		for (int i = 0; i < selItems.length; i++) {
			Note n = (Note) selItems[i];
			internalNotesSet.removeNote(n);
		}
		configureNoteList();
		this.displayNote(null);
	}

	public void displayNote(Note n) {
		// Saves the previous note's fields before currentNote is replaced; otherwise its edits
		// would be lost.
		this.writeBackTextFieldsToCurrentNote();
		this.currentNote = n;
		if (n != null) {
			this.jTextFieldNodeTitle.setText(n.getNd().getShortDescription());
			// The whole body is shown, as it replaces the note's body when written back.
			if (n.getNd().getLongDescription().length() > 2000) {
				String str = n.getNd().getLongDescription();
				jTextAreaNoteBody.setText(str);
			} else {
				jTextAreaNoteBody.setText(n.getNd().getLongDescription());
			}
		} else {
			this.jTextFieldNodeTitle.setText("");
			jTextAreaNoteBody.setText("");
		}
		this.resizeContents();
	}

	public void jListNotes_ItemSelected(ListSelectionEvent e) {
		JList myList = (JList) e.getSource();
		// A null selection, for example after the model is replaced, clears the fields.
		displayNote((Note) myList.getSelectedValue());
	}

	public void destroy() {
		this.currentNote = null;
		notes = null;
		internalNotesSet = null;
	}

}
