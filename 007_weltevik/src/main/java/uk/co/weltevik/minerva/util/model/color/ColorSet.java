/*
 * ColorSet keeps an ordered list of color codes for one node and answers which color a statistic
 * or state value gets. It chooses a continuous or finite code type from the kind of node, and
 * builds row labels from the node's states or from fixed statistic names. The set can be saved and
 * loaded as XML or as "~"-delimited lines, and both readers append to the current list rather than
 * replacing it. The color array is static and shared by every instance, and it is refilled from
 * the enum on each construction and on each getPriorityFromRGB call.
 */
package uk.co.weltevik.minerva.util.model.color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

public class ColorSet implements Writable {

    /**
     * Describes how each NPT column or node mean will be colored
     */
    private List<ColorCode> colorList;
    //if null works based on statistics
    private ExtendedNode lsNode;
    /**
     * Rebuilt as a new list by every label request, so it only reflects the node as of the last
     * such call.
     */
    private List<String> stateNames = new ArrayList();
    /**
     * Filled from MinervaColor.values(), so each index follows enum declaration order, with GREY
     * at 0.
     */
    private static Object[] availableColors = null;
    /**
     * Stored and written out but never interpreted here; it stays 0.0 until read or set.
     */
    private double version;

    /**
     * A null node is allowed and makes the set behave as continuous, with statistic labels and
     * ContinousColorCode entries.
     */
    public ColorSet(ExtendedNode node) {
        this.colorList = new ArrayList();
        this.lsNode = node; // used when creating a new ColorCode.
        initAvailableColors();
    }

    private static void initAvailableColors() {
        availableColors = MinervaColor.values();
    }

    /**
     * Sorting uses ColorCode's natural order, and that order decides which code wins in
     * getColorCode.
     */
    private void sortColorSet() {
        Collections.sort(colorList);
    }

    /**
     * The new code is re-sorted straight away, so it may not end up at the tail of the list.
     */
    public ColorCode addColor() {
        ColorCode colorcode;
        if (isContinuousExtendedNode()) {
            colorcode = new ContinousColorCode();
        } else {
            colorcode = new FiniteColorCode();
        }

        colorList.add(colorcode);
        sortColorSet();
        return colorcode;
    }

    public boolean removeColor(ColorCode colorCode) {
        return colorList.remove(colorCode);
    }

    private void setLabels() {
        stateNames = new ArrayList();
        // RankedEN also counts as continuous, so it is excluded here and given the single "Mean"
        // label below. For example, a null node yields five labels, a RankedEN yields one, and any
        // other node yields one short description per state.
        if (isContinuousExtendedNode() && !(lsNode instanceof RankedEN)) {
            setContinuousLabels();
            return;
        } else if (lsNode instanceof RankedEN) {
            stateNames.add("Mean");
            return;
        }

        List extendedstates = lsNode.getExtendedStates();
        for (int i = 0; i < extendedstates.size(); i++) {
            ExtendedState state = (ExtendedState) extendedstates.get(i);

            String name = state.getName().getShortDescription();

            stateNames.add(name);
        }

    }

    private void setContinuousLabels() {
        stateNames.add("Mean");
        stateNames.add("Median");
        stateNames.add("Lower Percentile");
        stateNames.add("Upper Percentile");
        stateNames.add("Target Value");

    }

    public boolean isContinuousExtendedNode() {
        // A null node counts as continuous.
        return lsNode == null
                || lsNode instanceof RankedEN
                || lsNode instanceof NumericalEN;

    }

    /**
     * Each call assigns a fresh list, so a list returned by an earlier call keeps its old
     * contents.
     */
    public List<String> getColorLabels() {
        setLabels();
        return stateNames;
    }

    /**
     * The array length equals the label count, for example 5 for a null node.
     */
    public String[] getColorLabelsAsArray() {
        setLabels();
        String[] labels = new String[stateNames.size()];
        Iterator<String> itr = stateNames.iterator();
        int count = 0;
        while (itr.hasNext()) {
            labels[count] = (String) itr.next();
            count++;
        }
        return labels;
    }

    /**
     * Returns the live list, so caller edits change this set and skip the sorting step.
     */
    public List<ColorCode> getColorCodes() {
        return colorList;
    }

    public Object[] getAvailableColors() {
        return availableColors;
    }

    public void printColors() {
        Iterator<ColorCode> colors = colorList.iterator();
        while (colors.hasNext()) {
            Environment.out().println(colors.next());
        }
    }

    public static int getPriorityFromRGB(int rgb) {
        // Refilled before the search because this static method can run before any instance has
        // been built.
        initAvailableColors();
        for (int i = 0; i < availableColors.length; i++) {
            MinervaColor color = (MinervaColor) availableColors[i];
            // Color.getRGB packs the alpha byte, which is 255 for these colors, so rgb must carry
            // it to match. The result is the enum index of the first match, or -1 if none match.
            int testRGB = color.getColor().getRGB();
            if (testRGB == rgb) {
                return i;
            }
        }
        return -1;
    }

    public void writeXML(Element parentElement) {
        Element colorSetElement = XMLUtilities.createElement(parentElement, "color_set", ""); //$NON-NLS-1$
        colorSetElement.addAttribute("class",
                getClass().getName());
        colorSetElement.addAttribute("version", this.version + "");
        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext()) {
            ColorCode colorCode = (ColorCode) itr.next();
            colorCode.writeXML(colorSetElement);
        }
    }

    /**
     * The first string is the header "class~version~count~". Each code's own lines follow in list
     * order, which is the layout read expects.
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(getClass().getName()).append("~"); //$NON-NLS-1$
        fields.append(this.version).append("~");
        fields.append(colorList.size()).append("~");
        objects.add(fields.toString());
        writeColorCodes(objects);
        return objects;
    }

    private void writeColorCodes(List objects)
            throws MinervaReadWriteException {
        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext()) {
            objects.addAll(itr.next().write());
        }
    }

    public void readXML(Element colorSetElement)
            throws MinervaClassMismatchException,
            Exception {
        //expect class
        String classType = XMLUtilities.getStringAttributeValue(colorSetElement, "class");
        GenericHelper.checkForClassMismatch(classType, getClass().getName());

        // Codes are appended in document order and are not re-sorted after loading.
        List colorCodeElements = XMLUtilities.getNodeSubList(colorSetElement, "color_code");
        for (int i = 0; i < colorCodeElements.size(); i++) {
            Element colorCodeElement = (Element) colorCodeElements.get(i);

            // Class.toString gives "class " plus the qualified name, hence the prefix. A missing
            // attribute gives "class null" and falls through to FiniteColorCode.
            String colorClass = "class " + colorCodeElement.attributeValue("class");
            ColorCode color;
            if (colorClass.equals(ContinousColorCode.class.toString())) {
                color = new ContinousColorCode();
            } else {
                color = new FiniteColorCode();
            }

            color.readXML(colorCodeElement);
            colorList.add(color);
        }
    }

    /**
     * Returns the index of the next unread line. On a class mismatch it logs and returns the
     * header's own index without reading any codes.
     */
    public int read(List strings, int currentLineNumber)
            throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            //class
            GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
            this.version = Double.parseDouble(st.nextToken());
            int numberOfColors = Integer.parseInt(st.nextToken());

            // Codes start on the line after the header. For example, a header at index 3 with
            // count 2 reads codes from index 4 onward.
            currentLineNumber++;
            currentLineNumber = readInColorCodes(numberOfColors, strings, currentLineNumber);
            return currentLineNumber;
        } catch (MinervaClassMismatchException ex) {
            Logger.getLogger(ColorSet.class.getName()).log(Level.SEVERE,
                    null, ex);
            return currentLineNumber;
        } catch (MinervaReadWriteException e) {
            throw new MinervaReadWriteException("Problem reading ColorSet at line" + (currentLineNumber + 1), e);
        }
    }

    private int readInColorCodes(int numberOfColors,
            List strings,
            int currentLineNumber)
            throws MinervaReadWriteException {

        for (int i = 0; i < numberOfColors; i++) {
            String currentLine = (String) strings.get(currentLineNumber);
            String[] items = currentLine.split("~");
            ColorCode color;
            // The first field is matched against the "class "-prefixed form; anything else builds
            // a FiniteColorCode.
            if (items[0].equals(ContinousColorCode.class.toString())) {//class name
                color = new ContinousColorCode();
            } else {
                color = new FiniteColorCode();
            }

            // Each code consumes its own lines and returns the next index, so the header count
            // must equal the number of codes that follow.
            currentLineNumber = color.read(strings, currentLineNumber);
            colorList.add(color);
        }

        return currentLineNumber;
    }

    public double getVersion() {
        return this.version;

    }

    public void setVersion(double version) {
        this.version = version;
    }

    public boolean isColored() {
        return !colorList.isEmpty();
    }

    /**
     * Scans in list order and returns the first matching code's color. GREY is returned when
     * nothing matches, including when the list is empty.
     */
    public MinervaColor getColorCode(String state_Statistic, double value) {
        Iterator<ColorCode> colorItr = colorList.iterator();
        while (colorItr.hasNext()) {
            ColorCode colorCode = colorItr.next();
            if (colorCode.hasValue(state_Statistic, value)) {
                return colorCode.getMinervaColor();
            }
        }
        return MinervaColor.GREY;

    }

    public ColorSet clone() {
        // The constructor also refills the shared static color array.
        ColorSet clonedColorSet = new ColorSet(this.lsNode);
        // The lists are new but hold the same ColorCode objects, so editing a code through the
        // clone changes the original. The version is not copied, so the clone's version is 0.0.
        clonedColorSet.colorList = new ArrayList(this.colorList);
        clonedColorSet.stateNames = new ArrayList(this.stateNames);
        return clonedColorSet;

    }
}
