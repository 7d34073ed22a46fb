package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.Writable;

/** Answer class for Minerva Questionnaire. */
public class Answer implements Nameable, Identifiable, Writable {

    /**
     * The version is static, so setVersion changes it for every Answer and it is written into both
     * output formats.
     */
    public static double version = 1.0;

    private int id=-1;
    private NameDescription name;

    private int connExtendedStateId=-1;

    // the answerEventGenerator manages the answer listeners.
    private AnswerEventGenerator answerEventGenerator;

    /** Default constructor */
    public Answer() {
        super();
        this.name=new NameDescription();
        answerEventGenerator=new AnswerEventGenerator();
    }

    public Answer(int connExtendedStateId, NameDescription name) {
        this();
        this.connExtendedStateId=connExtendedStateId;
        this.name=name;
    }

    public double getVersion() {
        return version;
    }
    public void setVersion(double version) {
        Answer.version = version;
    }

    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }


    public NameDescription getName() {
        return name;
    }
    public void setName(NameDescription name) {
        this.name=name;
    }

    public int getConnExtendedStateId() {
        return connExtendedStateId;
    }
    public void setConnExtendedStateId(int connExtendedStateId) {
        this.connExtendedStateId=connExtendedStateId;
    }

    public void addAnswerListener(AnswerListener al){
        answerEventGenerator.addAnswerListener(al);
    }

    public void removeAnswerListener(AnswerListener al){
        answerEventGenerator.removeAnswerListener(al);
    }
    // /////////////////////////////////////////////////////////
    // C L O N E
    // /////////////////////////////////////////////////////////
    /** Clone of an Answer (same id, connected extended state id and a cloned
     * name description), with a fresh list of answer listeners.
     */

    public Object clone(){
        // The copy shares no listener list with the original. The new Answer constructor builds a
        // fresh, empty generator.
        Answer a = new Answer(connExtendedStateId,(NameDescription)name.clone());
        a.setId(id);
        return a;
    }

    // /////////////////////////////////////////////////////////
    // ANSWER EVENT GENERATOR
    // /////////////////////////////////////////////////////////

    /**
     * AnswerEventGenerator manages all the Answer listeners and calls their various
     * listener methods when the appropriate notification is received from this Answer.
     */

    private class AnswerEventGenerator {

        /** answerListeners a list of answer listeners that will be notified
         * when things happen to this Answer.
         */
        ArrayList answerListeners = new ArrayList();

        /* Does nothing if the given AnswerListener "al" is already in the
         * list of Answer listeners.
         * @param al The AnswerListener to be added.
         */
        synchronized void addAnswerListener(AnswerListener al) {
            // A duplicate listener is ignored, so each listener is notified only once per event.
            if ( answerListeners.contains(al) )
                return;
            answerListeners.add(al);
        }

        /** Removes the given AnswerListener from the list of answer listeners.
         * @param al The AnswerListener to be removed.
         */
        synchronized void removeAnswerListener(AnswerListener al) {
            answerListeners.remove(al);
        }

        // ============ FIRE LISTENER METHODS =================
         /**
          * Notifies all answer listeners with an AnswerEvent whose source is the Answer "a".
          * Called by notifications from the Answer.
          */
         void fireAnswerNameDescriptionChanged(Answer a) {

             ArrayList copyAnswerListeners;

             synchronized(this) {
                 // Listeners are notified from a snapshot taken under the lock. This lets a
                 // listener add or remove listeners while the event is being fired, without a
                 // ConcurrentModificationException.
                 copyAnswerListeners  = (ArrayList) answerListeners.clone();
             }

             int size = copyAnswerListeners.size();
             if ( size == 0 )
                 return;

             AnswerEvent ae = new AnswerEvent(a);

             for (int i=0;i<size;i++){
                 AnswerListener listener = (AnswerListener) copyAnswerListeners.get(i);
                 listener.answerNameDescriptionChanged(ae);
             }

         }
     }

    // /////////////////////////////////////////////////////////
    // W R I T I N G
    // /////////////////////////////////////////////////////////

    public void writeXML(Element parentElement) {

        // create the answer element
        Element answerElement =XMLUtilities.createElement(parentElement,"answer","");
        answerElement.addAttribute("class", getClass().getName());
        answerElement.addAttribute("version", ""+version);
        answerElement.addAttribute("id", ""+id);

        // write the name descriptuion
        XMLUtilities.createNameElement(answerElement, name);

        // write the connected extended state id
        XMLUtilities.createElement(answerElement,"connected_extended_state_id",""+connExtendedStateId);

    }


    public List write() throws MinervaReadWriteException {

        List objects=new ArrayList();
        StringBuffer fields= new StringBuffer();

        // The fields are separated by '~', and read() splits on '~' in this same order. A '~'
        // inside a description would shift every later field.
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(id).append("~");
        // for name descriptions, convert the empty ones to a single - , and
        // convert any new line characters to a special code, for proper file writing
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
        fields.append(connExtendedStateId);

        objects.add(fields.toString());

        return objects;
    }


    // /////////////////////////////////////////////////////////
    // R E A D I N G F R O M  F I L E 
    // /////////////////////////////////////////////////////////

    public void readXML(Element answerElement) throws MinervaClassMismatchException,Exception {

        // 1. Check that this is the right type of element
        String classType = XMLUtilities.getStringAttributeValue(answerElement, "class");
        GenericHelper.checkForClassMismatch(classType,this.getClass().getName() );

        id = XMLUtilities.getIntAttributeValue(answerElement,"id");
        name= XMLUtilities.getNameObject(answerElement);
        connExtendedStateId = XMLUtilities.getIntValue(answerElement, "connected_extended_state_id");
    }

    
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields = (String)strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields,"~");
            // 1. Check that this is the right type of element
            GenericHelper.checkForClassMismatch( st.nextToken(),this.getClass().getName() );
            // skip the version
            st.nextToken();
            
            this.id = Integer.parseInt(st.nextToken());
            // name
            // for name descriptions, we have to convert the "-" characters
            // which denote empty compoments of a name description's short or long description,
            // and convert special code back to new line characters [ for proper reading]
            name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), 
                                       TextHelper.convertEmptiesAndNewLines(st.nextToken() ));
            
            this.connExtendedStateId = Integer.parseInt(st.nextToken());

            // One Answer takes exactly one line, so the index of the next line is returned.
            currentLineNumber++;
            return currentLineNumber;    
        } catch (Exception e) {
            // Any parse or tokenizer failure is reported with the line number counted from one.
            throw new MinervaReadWriteException("Problem reading Answer at line "
                    +(currentLineNumber+1),e);
        } 
    }
    
}
