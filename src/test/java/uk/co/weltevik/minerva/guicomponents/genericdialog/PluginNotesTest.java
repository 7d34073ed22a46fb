package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.junit.jupiter.api.Test;

import uk.co.weltevik.minerva.util.model.Note;
import uk.co.weltevik.minerva.util.model.Notes;

class PluginNotesTest {

    private static Note only(Notes notes) {
        assertEquals(1, notes.getNotes().size());
        return (Note) notes.getNotes().get(0);
    }

    /** Selecting a long note and applying keeps its whole body. */
    @Test
    void aLongBodyIsKeptWholeWhenSelectedAndApplied() {
        Notes notes = new Notes();
        notes.addNote("Long", "x".repeat(2500));
        PluginNotes plugin = new PluginNotes(notes);
        plugin.jListNotes.setSelectedIndex(0);

        plugin.applyButtonPressed();

        assertEquals(2500, only(notes).getNd().getLongDescription().length());
    }

    private static PluginNotes deletingTheOnlyNote(Notes notes) {
        notes.addNote("Old", "old body");
        PluginNotes plugin = new PluginNotes(notes);
        plugin.jListNotes.setSelectedIndex(0);
        for (MouseListener l : plugin.jLabelRemoveNotes.getMouseListeners()) {
            l.mouseClicked(new MouseEvent(plugin.jLabelRemoveNotes, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        }
        return plugin;
    }

    /** After a delete, the blank note shown is saved once the user fills it in, and not if left blank. */
    @Test
    void theBlankNoteShownAfterADeleteIsSavedWhenFilledIn() {
        Notes untouched = new Notes();
        deletingTheOnlyNote(untouched).applyButtonPressed();
        assertEquals(0, untouched.getNotes().size());

        Notes notes = new Notes();
        PluginNotes plugin = deletingTheOnlyNote(notes);
        plugin.jTextFieldNodeTitle.setText("New");
        plugin.jTextAreaNoteBody.setText("new body");

        plugin.applyButtonPressed();

        assertEquals("New", only(notes).getNd().getShortDescription());
        assertEquals("new body", only(notes).getNd().getLongDescription());
    }

    /** A note titled with one character is a real note and survives opening the dialog and applying. */
    @Test
    void aOneCharacterTitleIsKept() {
        Notes notes = new Notes();
        notes.addNote("A", "body");
        PluginNotes plugin = new PluginNotes(notes);

        plugin.applyButtonPressed();

        assertEquals("A", only(notes).getNd().getShortDescription());
    }
}
