/*
 * Holds one aggregation record (source and output item, network and node names, an aggregation
 * name, a factorisation type, and an ordered list of name/id pairs) and converts it to and from
 * two formats. writeXML and readXML map each field to a child element of an
 * md_aggregation_information element, and each pair to a full_aggregation_name element with an id
 * attribute. write emits a tilde-separated header line ending in the pair count, then one
 * "name~id" line per pair; read consumes that layout from a given index and returns the index
 * after it. The version is static, so every read changes it for all instances.
 */
package uk.co.weltevik.minerva.model.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

public class MetaDataAggregationInfo implements Writable {

    private String sourceMDI;
    private String sourceBN;
    private String sourceNode;
    private String outputMDI;
    private String outputBN;
    private String outputNode;
    private String aggregationName;
    /**
     * Each entry is a two-element Object array holding name then id; insertion order is kept and
     * is the order both writers emit.
     */
    private List fullAggregationName; //[[name, id]]
    private int factorisationType;
    /**
     * Public and static, so one value is shared by every instance; readXML, read and setVersion
     * all overwrite it.
     */
    public static double version = 1.0;

    /**
     * Every string argument goes through TextHelper.convertEmptiesAndNewLines, the same conversion
     * read applies to each token, while the factorisation type is stored unchanged.
     */
    public MetaDataAggregationInfo(String sourceMDIName, String sourceBNName, String sourceNodeName, String outputMDIName, String outputBNName, String outputNodeName, String aggregationNameValue, int factorisationTypeValue) {
        sourceMDI = TextHelper.convertEmptiesAndNewLines(sourceMDIName);
        sourceBN = TextHelper.convertEmptiesAndNewLines(sourceBNName);
        sourceNode = TextHelper.convertEmptiesAndNewLines(sourceNodeName);
        outputMDI = TextHelper.convertEmptiesAndNewLines(outputMDIName);
        outputBN = TextHelper.convertEmptiesAndNewLines(outputBNName);
        outputNode = TextHelper.convertEmptiesAndNewLines(outputNodeName);
        aggregationName = TextHelper.convertEmptiesAndNewLines(aggregationNameValue);
        factorisationType = factorisationTypeValue;
        fullAggregationName = new ArrayList();
    }

    /**
     * Leaves every string field null and factorisationType at 0 for readXML or read to fill in;
     * only the pair list is created.
     */
    public MetaDataAggregationInfo() {
        fullAggregationName = new ArrayList();
    }

    /**
     * No duplicate check is made, so the same pair can appear more than once and is then written
     * more than once.
     */
    public void addFullAggregationName(String fan, String id) {
        fullAggregationName.add(new Object[]{fan, id});
    }

    public int getFactorisationType() {
        return factorisationType;
    }

    public String getSourceMetaDataItemName() {
        return sourceMDI;
    }

    public String getSourceBayesianNetworkName() {
        return sourceBN;
    }

    public String getSourceNodeName() {
        return sourceNode;
    }

    public String getOutputBayesianNetworkName() {
        return outputBN;
    }

    public String getOutputMetaDataItemName() {
        return outputMDI;
    }

    public String getOutputNodeName() {
        return outputNode;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void readXML(Element metaDataAggregationInfo) throws MinervaClassMismatchException {
        String tempString = XMLUtilities.getStringAttributeValue(metaDataAggregationInfo, "class");
        // The class attribute is compared with this class's name before any field is read.
        GenericHelper.checkForClassMismatch(tempString, getClass().getName());

        // The local variable shadows the static field, so the next line is what actually updates
        // the shared version.
        double version = XMLUtilities.getDoubleAttributeValue(metaDataAggregationInfo, "version");
        MetaDataAggregationInfo.version = version;

        sourceMDI = XMLUtilities.getStringValue(metaDataAggregationInfo, "source_MDI");
        // The element name source_BNs must stay identical to the one writeXML uses, or a written
        // file no longer reads back.
        sourceBN = XMLUtilities.getStringValue(metaDataAggregationInfo, "source_BNs");
        sourceNode = XMLUtilities.getStringValue(metaDataAggregationInfo, "source_node");
        outputMDI = XMLUtilities.getStringValue(metaDataAggregationInfo, "output_MDI");
        outputBN = XMLUtilities.getStringValue(metaDataAggregationInfo, "output_BN");
        outputNode = XMLUtilities.getStringValue(metaDataAggregationInfo, "output_node");
        aggregationName = XMLUtilities.getStringValue(metaDataAggregationInfo, "aggregation_name");
        factorisationType = XMLUtilities.getIntValue(metaDataAggregationInfo, "factorisation_type");
        // Pairs are appended, so entries already in the list are kept alongside those read here.
        List fullAggregationNameElements = XMLUtilities.getNodeSubList(metaDataAggregationInfo, "full_aggregation_name");
        for (int i = 0; i < fullAggregationNameElements.size(); i++) {
            Element fullAggregationName = (Element) fullAggregationNameElements.get(i);
            String name = fullAggregationName.getText();
            // The name comes from the element text and the id from its attribute, mirroring
            // writeXML.
            String id = XMLUtilities.getStringAttributeValue(fullAggregationName, "id");
            addFullAggregationName(name, id);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Reads MetaDataAggregationInfo from a List produced from a previous write() of a MetaDataAggregationInfo.
     *
     */
    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            // For a record with two pairs the header line holds eleven tokens (class, version,
            // seven names, factorisation type, then 2) and the next two lines each hold "name~id".
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            double version = Double.valueOf(st.nextToken());
            this.version = version;
            sourceMDI = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            sourceBN = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            sourceNode = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            outputMDI = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            outputBN = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            outputNode = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            aggregationName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            factorisationType = Integer.parseInt(st.nextToken());
            // The final header token says how many following lines belong to this record; each
            // loop pass advances to one of them.
            int numFullAgg = Integer.parseInt(st.nextToken());
            for (int i = 0; i < numFullAgg; i++) {
                currentLineNumber++;
                String aggs = (String) strings.get(currentLineNumber);
                StringTokenizer staggs = new StringTokenizer(aggs, "~");
                String name = TextHelper.convertEmptiesAndNewLines(staggs.nextToken());
                String id = TextHelper.convertEmptiesAndNewLines(staggs.nextToken());
                addFullAggregationName(name, id);
            }
        } catch (Exception e) {
            // Any failure, whether a missing token, a malformed number or an index past the list
            // end, is wrapped, and the message shows the one-based number of the line being read
            // at that moment.
            throw new MinervaReadWriteException("Problem reading MetaDataAggregationInfo at line " + (currentLineNumber + 1), e);
        }
        currentLineNumber++;
        return currentLineNumber;
    }

    @Override
    public void setVersion(double version) {
        this.version = version;
    }

    @Override
    public void writeXML(Element parentElement) {
        Element metaDataAggregationInfoElement = XMLUtilities.createElement(parentElement, "md_aggregation_information", "");
        metaDataAggregationInfoElement.addAttribute("class", this.getClass().getName());
        // The double is concatenated into text, so 1.0 is written as "1.0" and parsed back by
        // readXML as a double.
        metaDataAggregationInfoElement.addAttribute("version", version + "");
        XMLUtilities.createElement(metaDataAggregationInfoElement, "source_MDI", sourceMDI);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "source_BNs", sourceBN);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "source_node", sourceNode);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "output_MDI", outputMDI);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "output_BN", outputBN);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "output_node", outputNode);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "aggregation_name", aggregationName);
        XMLUtilities.createElement(metaDataAggregationInfoElement, "factorisation_type", factorisationType + "");
        // Each pair becomes its own full_aggregation_name element with the name as text and the id
        // as an attribute.
        for (int i = 0; i < fullAggregationName.size(); i++) {
            Object[] mdaio = (Object[]) fullAggregationName.get(i);
            String mdainame = (String) mdaio[0];
            String mdaiid = (String) mdaio[1];
            Element tempElement = XMLUtilities.createElement(metaDataAggregationInfoElement, "full_aggregation_name", mdainame);
            tempElement.addAttribute("id", mdaiid);
        }
    }

    @Override
    public List write() throws MinervaReadWriteException {
        // The header line is added first, then one line per pair, which is the order read expects.
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(this.getClass().getName()).append("~");
        fields.append(this.version).append("~");
        fields.append(sourceMDI).append("~");
        fields.append(sourceBN).append("~");
        fields.append(sourceNode).append("~");
        fields.append(outputMDI).append("~");
        fields.append(outputBN).append("~");
        fields.append(outputNode).append("~");
        fields.append(aggregationName).append("~");
        fields.append(factorisationType).append("~");
        // The count is the last header token and has no trailing tilde; read parses it to know how
        // many pair lines follow.
        fields.append(fullAggregationName.size());
        objects.add(fields.toString());
        for (int i = 0; i < fullAggregationName.size(); i++) {
            Object[] mdaio = (Object[]) fullAggregationName.get(i);
            String mdainame = (String) mdaio[0];
            String mdaiid = (String) mdaio[1];
            // The name and id are joined with a single tilde, giving the two tokens read takes
            // from each pair line.
            objects.add(mdainame + "~" + mdaiid);
        }
        return objects;
    }

    public String getAggregationName() {
        return aggregationName;
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in later write and
     * writeXML output.
     */
    public List getFullAggregationNames() {
        return fullAggregationName;
    }
}
