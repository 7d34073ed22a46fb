/*
 * Holds an ordered list of Note objects and serialises them in two forms. The text form, built by
 * write, is a header line of class name, version and note count, followed by each note's own
 * lines. read walks the same layout, handing the line index to Note.read for each note in turn.
 * The XML form puts one child per note under a "notes" element. The version is a static field, so
 * every Notes instance reports and changes the same value.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

public class Notes implements Writable
{
    private static double version = 1.0d;
    /**
     * Raw list; each element is expected to be a Note, and the loops below cast every element to
     * Note.
     */
    List notes = new ArrayList();
    
    public void addNote(Note n)
    {
        notes.add(n);
    }
    
    public void addNote(List newNotes)
    {
        notes.addAll(newNotes);
    }
    
    /**
     * Builds a Note from the two descriptions and returns it; this collection's list is left
     * unchanged.
     */
    public Note addNote(String shortDescription, String longDescription)
    {
        Note n = new Note(shortDescription, longDescription);
        return n;
    }
    
    /**
     * Returns the list itself, so changes a caller makes to it change this object.
     */
    public List getNotes()
    {
        return notes;
    }

    @Override
    public double getVersion()
    {
        return Notes.version;
    }

    @Override
    public void setVersion(double version)
    {
        // Writes the static field, so the new version applies to every Notes instance.
        Notes.version = version;
    }

    @Override
    public void writeXML(Element parentElement)
    {
        // Creates a "notes" element that carries the class and version attributes, with each Note
        // writing its own element beneath it.
        Element noteElement = XMLUtilities.createElement(parentElement, "notes", "");
        noteElement.addAttribute("class", getClass().getName());
        noteElement.addAttribute("version", version+"");
        Iterator<Note> itr = notes.iterator();
        while(itr.hasNext())
        {
            Note note = itr.next();
            note.writeXML(noteElement);
        }
    }

    @Override
    public List write() throws MinervaReadWriteException
    {
        List objects = new ArrayList();
        StringBuffer fields = new StringBuffer();
        // The header reads, for example, "uk.co.weltevik.minerva.util.model.Notes~1.0~2" for two
        // notes.
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(notes.size());
        objects.add(fields.toString());
        for(int i=0; i<notes.size(); i++)
        {
            Note note = (Note) notes.get(i);
            objects.addAll(note.write());
        }
        return objects;
    }

    @Override
    public void readXML(Element notesElement) throws MinervaClassMismatchException
    {
        //verify class match
        String classType = XMLUtilities.getStringAttributeValue(notesElement, "class");
        // Stops with MinervaClassMismatchException when the class attribute names a different
        // class.
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        
        // Each parsed note is appended to any notes already held; the list is not cleared first.
        List noteElements = XMLUtilities.getNodeSubList(notesElement, "note");
        for(int i=0; i<noteElements.size(); i++)
        {
            Element noteElement = (Element) noteElements.get(i);
            Note note = new Note();
            note.readXML(noteElement);
            this.notes.add(note);
        }
    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException
    {
        try
        {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
            // Skips the version token, so the static version keeps its current value.
            st.nextToken();
            int numNotes = Integer.parseInt(st.nextToken());
            currentLineNumber++;
            for(int i=0; i<numNotes; i++)
            {
                Note note = new Note();
                // Note.read returns the index of the line after the note it consumed, which
                // becomes the start of the next note.
                currentLineNumber = note.read(strings, currentLineNumber);
                notes.add(note);
            }
            return currentLineNumber;
        } 
        catch (Exception e)
        {
            // Any failure, including a missing token or a bad count, is wrapped, and the 1-based
            // index of the line last reached is reported.
            throw new MinervaReadWriteException("Problem reading ExtendedBNList at line " + (currentLineNumber+1), e);
        }
    }

    public void removeAllNotes()
    {
        notes.clear();
    }

    public void removeNote(Note n)
    {
       notes.remove(n); 
    }

    /**
     * Places the given text in front of each note's existing descriptions. For example, "A: " and
     * "x" give "A: x", and null parts count as empty, so two nulls give "".
     */
    public void appendToAllNotes(String shortString, String longString)
    {
        
        for(int i=0; i<notes.size(); i++)
        {
            Note n = (Note) getNotes().get(i);
            NameDescription nd = n.getNd();
            String snd = nd.getShortDescription();
            String lnd = nd.getLongDescription();
            String newSND = "";
            String newLND = "";
            if(shortString != null)
            {
                newSND += shortString;
            }
            if(snd != null)
            {
                newSND += snd;
            }
            if(longString != null)
            {
                 newLND += longString;
            }
            if(lnd != null)
            {
                newLND += lnd;
            }
            nd.setShortDescription(newSND);
            nd.setLongDescription(newLND);
        }
    }

    @Override
    public Object clone()
    {
        // Each note is cloned, so the copy's list holds new Note objects.
        Notes newNotes = new Notes();
        for(int i=0; i<this.notes.size(); i++)
        {
            Note n = (Note) getNotes().get(i);
            //create a new note we wish to return
            Note newNote = (Note)n.clone();
            newNotes.addNote(newNote);
        }
        return newNotes;
    }
}
