package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * An Notes is used to capture a list of Note objects.
 * A companion class for the Note class.
 */

public class Notes implements Writable {
	
        /**
         * Static, so setVersion changes it for every Notes instance.
         */
        private static double version = 1.0;

	List notes = new ArrayList();

        /**
         * Adds a note to the notes list.
         * @param n The note added to the list.
         */
        public void addNote(Note n) {
            notes.add(n);
        }
        
        /**
         * Add a list of notes.
         * @param newNotes The list of note added to the list.
         */
        public void addNote(List newNotes) {
            // The elements are not type-checked; later code casts each one to Note.
            notes.addAll(newNotes);
        }
        
        /**
         * Creates a new note and adds it to the list.
         * 
         * @param shortDescription The short description assocaited with the comment.
         * @param longDescription The longer description (optional).
         * @return The new note so it can be processed further.
         */
        public Note addNote(String shortDescription, String longDescription) {
            Note n = new Note(shortDescription, longDescription);
            notes.add(n);
            return n;
        }

        /**
         * Returns the live list.
         */
        public List getNotes() {
            return notes;
        }

    public double getVersion() {
                return version;
            }


        public void setVersion(double version) {
            this.version = version;
        }
	
	public void writeXML(Element parentElement) {
                Element noteElement = XMLUtilities.createElement(parentElement,
                    "notes", "");
                noteElement.addAttribute("class", getClass().getName());
                noteElement.addAttribute("version", "" + version);
    
                Iterator<Note> itr = notes.iterator();
                while (itr.hasNext()) {
                    Note note = itr.next();
                    note.writeXML(noteElement);
                }
            }
	
	/**
	 * The header line holds the note count, and one line per Note follows; read depends on this
	 * layout.
	 */
	public List write() throws MinervaReadWriteException {
	    List objects = new ArrayList();
	    StringBuffer fields = new StringBuffer();
	    fields.append(getClass().getName()).append("~");
	    fields.append(version).append("~");
	    fields.append(notes.size());
	    objects.add(fields.toString());
	    for (int i = 0; i < notes.size(); i++) {
		    Note note = (Note) notes.get(i);
		    objects.addAll(note.write());
	    }
	    return objects;
	}
	    
	/**
	 * Notes read here are appended to the existing list.
	 */
	public void readXML(Element notesElement) throws MinervaClassMismatchException {
            String classType = XMLUtilities.getStringAttributeValue(
                    notesElement, "class");
            GenericHelper.checkForClassMismatch(classType, getClass().getName());
            List noteElements = XMLUtilities.getNodeSubList(notesElement, "note");
            for (int i = 0; i < noteElements.size(); i++) {
                Element noteElement = (Element) noteElements.get(i);
                Note note = new Note();
                note.readXML(noteElement);
                notes.add(note);
            }
	}
	         
	/**
	 * Reads the header line and then one line for each note. The return value is the index after
	 * the last note.
	 */
	public int read(List strings, int currentLineNumber)
		throws MinervaReadWriteException {
		try {
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			String theClass = st.nextToken();
			GenericHelper.checkForClassMismatch(theClass, getClass().getName());
			// skip the version field
			st.nextToken();
			int numNotes = Integer.parseInt(st.nextToken());
			// Moves past the header before the notes are read.
			currentLineNumber++;
			for (int i = 0; i < numNotes; i++) {
                            Note note = new Note();
                            currentLineNumber = note.read(strings,
                                currentLineNumber);
                            notes.add(note);
			} 
			return currentLineNumber;
		} catch (Exception e) {
			throw new MinervaReadWriteException(
				"Problem reading ExtendedBNList at line "
				+ (currentLineNumber + 1), e);
		}

	}

        /**
         * Removes all notes in the list 
         * 
         *
         */
        public void removeAllNotes() {
            notes.clear();
        }

	/**
         * Removes a note from the list 
         * 
         * @param n the note to be removed
         */
        public void removeNote(Note n) {
            // Removal relies on equals, and Note does not override it, so this removes that exact
            // object.
            notes.remove(n);
        }

        /**
         * Prepends strings to the short and long descriptions in the Notes 
         * 
         * @param shortString The string to be placed before the short description of every Note in the list.
         * @param longString The string to be placed before the long description of every Note in the list.
         */
        public void appendToAllNotes(String shortString,  String longString) {
            String newSND, newLND;
            Note n;
            NameDescription nd;
            String snd;
            String lnd;
            for (int i = 0; i < notes.size(); i++) {
                n = (Note) getNotes().get(i);
                nd = n.getNd();
                snd = nd.getShortDescription();
                lnd = nd.getLongDescription();
                newSND = "";
                newLND = "";
                if (shortString != null) {
                    newSND += shortString;
                }
                if (snd != null) {
                    newSND += snd;
                }
                if (longString != null) {
                    newLND += longString;
                }
                if (lnd != null) {
                    newLND += lnd;
                }
                nd.setShortDescription (newSND);
                nd.setLongDescription (newLND);
            }
            
        }
        
        /**
         * Creates a deep copy of this Notes object
         */
        public Object clone() {
            Notes newNotes = new Notes();
            Note n;
            Note newNote;
            for (int i = 0; i < notes.size(); i++) {
                n = (Note) getNotes().get(i);
                newNote = (Note)n.clone();
                newNotes.addNote(newNote);
            } 
            return newNotes;
        }


     }
