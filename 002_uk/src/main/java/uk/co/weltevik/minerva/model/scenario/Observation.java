/*
 * Holds one answer entered for an extended node: the BN, node and questionnaire ids it belongs to,
 * the answer as a DataSet, and the text the user typed. It is saved in two forms. writeXML and
 * readXML build and parse an "observation" element with one child element per field. write and
 * read produce and consume a "~"-separated header line followed by the DataSet's own lines. The
 * version written into each record is the static field, and read uses the record's own version to
 * decide which later fields to expect, so 1.0, 1.1 and 1.2 records all load.
 */
package uk.co.weltevik.minerva.model.scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * An observation (answer) entered for an extended node of an extended BN.
 */
public class Observation implements Identifiable, Writable {
    /*
     * 1.1: added uniqueExNodeIdWhenCreated and numExNodeStatesWhenCreated fields
     * 1.2: added expressionVariableName field
     */
    public static double version = 1.2;

    public static final int DEFAULT_CERTAINTY = 1;

    public static int OBSERVATION_TYPE_SHORT_ANSWER = 0;

    public static int OBSERVATION_TYPE_LONG_ANSWER = 1;

    public static int OBSERVATION_TYPE_NUMERIC = 3;

    public static int OBSERVATION_TYPE_EXPRESSION_VARIABLE = 4;

    /**
     * Both constructors start this at -1; only setId, readXML or read give it another value.
     */
    private int id;

    private int connExtendedBNId;

    private int connExtendedNodeId;

    private int connQuestionnaireId;

    private DataSet dataSet;

    private int userEnteredAnswerMapping;

    private String userEnteredAnswer = "";

    // V1.2
    private String expressionVariableName = "";

    // V1.1
    private String uniqueExNodeIdWhenCreated = "";

    /** Added for V1.1 */
    private int numExNodeStatesWhenCreated = 0;

    /**
     * Blank Constructor.
     */
    public Observation() {
        // -1 stays until setId or one of the read methods assigns an id.
        this.id = -1;
    }

    public Observation(int connExtendedBNId, int connExtendedNodeId,
                       int connQuestionnaireId, DataSet dataset,
                       int userEnteredAnswerMapping, String userEnteredAnswer) {
        this.id = -1;
        this.connExtendedBNId = connExtendedBNId;
        this.connExtendedNodeId = connExtendedNodeId;
        this.connQuestionnaireId = connQuestionnaireId;
        this.dataSet = dataset;
        // The DataSet passed in is stored by reference and its id is forced to 0, so the caller's
        // object is changed too; a null dataset throws NullPointerException here.
        this.dataSet.setId(0);
        this.userEnteredAnswerMapping = userEnteredAnswerMapping;
        this.userEnteredAnswer = userEnteredAnswer;
    }

    /**
     * @param uniqueExNodeIdWhenCreated unique extendedNode id at the point when this Observation was created
     * @param numExNodeStatesWhenCreated number of extendedNode states at the point when this Observation was created
     */
    public Observation(int connExtendedBNId, int connExtendedNodeId,
                       int connQuestionnaireId, DataSet dataset,
                       int userEnteredAnswerMapping, String userEnteredAnswer,
                       String uniqueExNodeIdWhenCreated, int numExNodeStatesWhenCreated) {
        // Delegating keeps the id of -1 and the DataSet id reset that the six-argument constructor
        // applies.
        this(connExtendedBNId, connExtendedNodeId, connQuestionnaireId, dataset, userEnteredAnswerMapping,
                userEnteredAnswer);

        this.uniqueExNodeIdWhenCreated = uniqueExNodeIdWhenCreated;
        this.numExNodeStatesWhenCreated = numExNodeStatesWhenCreated;
    }

    public int getNumExNodeStatesWhenCreated() {
        return numExNodeStatesWhenCreated;
    }

    public void setNumExNodeStatesWhenCreated(int numExNodeStatesWhenCreated) {
        this.numExNodeStatesWhenCreated = numExNodeStatesWhenCreated;
    }

    public String getUniqueExNodeIdWhenCreated() {
        return uniqueExNodeIdWhenCreated;
    }

    public void setUniqueExNodeIdWhenCreated(String uniqueExNodeIdWhenCreated) {
        this.uniqueExNodeIdWhenCreated = uniqueExNodeIdWhenCreated;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        // version is static, so this changes the version written by every Observation, not only
        // this one.
        Observation.version = version;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConnExtendedBNId() {
        return connExtendedBNId;
    }

    public void setConnExtendedBNId(int id) {
        this.connExtendedBNId = id;
    }

    public int getConnExtendedNodeId() {
        return connExtendedNodeId;
    }

    public void setConnExtendedNodeId(int id) {
        this.connExtendedNodeId = id;
    }

    public int getConnQuestionnaireId() {
        return connQuestionnaireId;
    }

    public void setConnQuestionnaireId(int id) {
        this.connQuestionnaireId = id;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public String getExpressionVariableName() {
        return expressionVariableName;
    }

    public void setExpressionVariableName(String expressionVariableName) {
        this.expressionVariableName = expressionVariableName;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        // As in the constructor, the stored DataSet is the caller's object and its id becomes 0; a
        // null argument throws NullPointerException.
        this.dataSet.setId(0);
    }

    @Override
    public Object clone() {
        // The DataSet is copied through its own clone, but id is not passed on, so the copy starts
        // with id -1.
        Observation obs = new Observation(this.connExtendedBNId, this.connExtendedNodeId,
                this.connQuestionnaireId, (DataSet) this.dataSet.clone(), this.userEnteredAnswerMapping,
                this.userEnteredAnswer, this.uniqueExNodeIdWhenCreated, this.numExNodeStatesWhenCreated);
        // Set afterwards because neither constructor takes the expression variable name.
        obs.setExpressionVariableName(this.getExpressionVariableName());
        return obs;
    }

    public boolean isDirectObservation()
            throws ObservationNotInitialisedException {

        // Checked first so that getDirectObservation, which calls this, fails with the same
        // exception when no DataSet is set.
        if (dataSet == null) throw new ObservationNotInitialisedException("DataSet has not yet been initialised.");

        // The answer counts as direct only when the DataSet reports exactly one non-zero data
        // point.
        return dataSet.containsXNoZeroDataPoints(1);
    }

    public int getDirectObservation()
            throws ObservationNotDirectException, ObservationNotInitialisedException {

        // An unset DataSet raises ObservationNotInitialisedException from this call rather than
        // ObservationNotDirectException.
        if (isDirectObservation()) {
            // The single non-zero point is the highest one, wherever it lies in the list.
            DataPoint dp = dataSet.getHighestDataPoint();
            return dp.getConnObjectId();
        }
        throw new ObservationNotDirectException(
                "This observation is not a direct observation.  Need to make a check with isDirectObservation(), before calling this method.");
    }

    public String getUserEnteredAnswer() {
        return this.userEnteredAnswer;
    }

    public void setUserEnteredAnswer(String userEnteredAnswer) {
        this.userEnteredAnswer = userEnteredAnswer;
    }

    public int getUserEnteredAnswerMapping() {
        return this.userEnteredAnswerMapping;
    }

    public void setUserEnteredAnswerMapping(int userEnteredAnswerMapping) {
        this.userEnteredAnswerMapping = userEnteredAnswerMapping;
    }

    @Override
    public void writeXML(Element parentElement) {
        // readXML checks the "class" attribute added below against its own class name, so the two
        // must stay in step.
        Element observationElement = XMLUtilities.createElement(parentElement, "observation", "");
        observationElement.addAttribute("class", this.getClass().getName());
        observationElement.addAttribute("version", "" + version);
        observationElement.addAttribute("id", "" + this.id);

        XMLUtilities.createElement(observationElement, "connected_extendedBN_id",
                "" + this.connExtendedBNId);
        XMLUtilities.createElement(observationElement, "connected_extendedNode_id",
                "" + this.connExtendedNodeId);
        // Added for V1.1
        XMLUtilities.createElement(observationElement, "unique_extendedNode_id_when_created",
                this.uniqueExNodeIdWhenCreated);
        XMLUtilities.createElement(observationElement, "num_extendedNode_states_when_created",
                "" + this.numExNodeStatesWhenCreated);

        XMLUtilities.createElement(observationElement, "connected_questionnaire_id",
                "" + this.connQuestionnaireId);
        XMLUtilities.createElement(observationElement, "user_entered_answer_mapping",
                "" + this.userEnteredAnswerMapping);
        XMLUtilities.createElement(observationElement, "user_entered_answer", this.userEnteredAnswer);
        // Added for V1.2
        XMLUtilities.createElement(observationElement, "expression_variable_name", this.expressionVariableName);

        // readXML looks for a single data_set child of this element, so the DataSet must write
        // under that name.
        this.dataSet.writeXML(observationElement);
    }

    @Override
    public List write()
            throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuffer fields = new StringBuffer();

        // The tokens are class name, version, id, BN id, node id, unique node id, state count,
        // questionnaire id, mapping, answer and expression variable name; read parses them in
        // exactly this order, so any change here must be mirrored there.
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(this.id).append("~");
        fields.append(this.connExtendedBNId).append("~");
        fields.append(this.connExtendedNodeId).append("~");
        // StringTokenizer in read treats consecutive "~" as one delimiter, so a field written as
        // an empty string would shift every later token; read passes these text fields through the
        // same helper.
        fields.append(TextHelper.convertEmptiesAndNewLines(this.uniqueExNodeIdWhenCreated)).append("~");
        fields.append(this.numExNodeStatesWhenCreated).append("~");
        fields.append(this.connQuestionnaireId).append("~");
        fields.append(this.userEnteredAnswerMapping).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(this.userEnteredAnswer)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(this.expressionVariableName));
        // The header is the first line and the DataSet's lines follow it; read advances one line
        // and then lets DataSet.read consume the rest.
        objects.add(fields.toString());

        objects.addAll(this.dataSet.write());

        return objects;
    }

    @Override
    public void readXML(Element observationElement)
            throws MinervaClassMismatchException, Exception {
        String classType = XMLUtilities.getStringAttributeValue(observationElement, "class");
        // The class attribute is checked before any field is read.
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        this.id = XMLUtilities.getIntAttributeValue(observationElement, "id");
        this.connExtendedBNId = XMLUtilities.getIntValue(observationElement, "connected_extendedBN_id");
        this.connExtendedNodeId = XMLUtilities.getIntValue(observationElement, "connected_extendedNode_id");
        // Unlike read, readXML does not consult the version attribute; it reads the 1.1 and 1.2
        // elements for every record.
        this.uniqueExNodeIdWhenCreated = XMLUtilities.getStringValue(observationElement, "unique_extendedNode_id_when_created");
        this.numExNodeStatesWhenCreated = XMLUtilities.getIntValue(observationElement, "num_extendedNode_states_when_created");
        this.connQuestionnaireId = XMLUtilities.getIntValue(observationElement,
                "connected_questionnaire_id");
        this.userEnteredAnswerMapping = XMLUtilities.getIntValue(observationElement,
                "user_entered_answer_mapping");
        this.userEnteredAnswer = XMLUtilities.getStringValue(observationElement, "user_entered_answer");
        this.expressionVariableName = XMLUtilities.getStringValue(observationElement, "expression_variable_name");
        Element dataSetElement = XMLUtilities.getSingleNodeElement(observationElement, "data_set");
        DataSet ds = new DataSet();
        ds.readXML(dataSetElement);
        // Going through setDataSet resets the id the DataSet read from XML to 0.
        this.setDataSet(ds);
    }

    @Override
    public int read(List strings, int currentLineNumber)
            throws MinervaReadWriteException {
        try {
            double localVersion = 0.0;
            String fields = ((String) strings.get(currentLineNumber));
            StringTokenizer st = new StringTokenizer(fields, "~");
            String classType = st.nextToken();

            GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

            // The record's own version, not the static field, decides which tokens follow, so
            // older records still load under the current class.
            localVersion = Double.parseDouble(st.nextToken());
            this.id = Integer.parseInt(st.nextToken());
            this.connExtendedBNId = Integer.parseInt(st.nextToken());
            this.connExtendedNodeId = Integer.parseInt(st.nextToken());
            // IF a V1.1 file
            if (localVersion >= 1.1) {
                this.uniqueExNodeIdWhenCreated = TextHelper.convertEmptiesAndNewLines(st.nextToken());
                this.numExNodeStatesWhenCreated = Integer.parseInt(st.nextToken());
            }
            this.connQuestionnaireId = Integer.parseInt(st.nextToken());
            this.userEnteredAnswerMapping = Integer.parseInt(st.nextToken());
            this.userEnteredAnswer = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            // If a V1.2 file
            if (localVersion >= 1.2) {
                this.expressionVariableName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            }

            // DataSet.read starts on the line after the header, and the index it returns is passed
            // back so that the caller continues after the whole observation.
            currentLineNumber++;
            DataSet ds = new DataSet();
            currentLineNumber = ds.read(strings, currentLineNumber);
            this.setDataSet(ds);
            return currentLineNumber;

        } catch (Exception e) {
            // Missing tokens or unparsable numbers end up here; the message gives a one-based
            // line, and a failure inside DataSet.read reports the first data-set line, because the
            // index has already moved past the header.
            throw new MinervaReadWriteException(
                    "Problem reading Observation at line " + (currentLineNumber + 1), e);
        }
    }
}
