/*
 * Holds the color codes attached to one extended node and picks a display color for a named state
 * or statistic and a value. The node decides which code subclass addColor creates and which labels
 * are offered: the continuous kind for ranked or numerical nodes or a null node, and the finite
 * kind otherwise. getColorCode walks the codes in list order and returns the first match, so order
 * matters. addColor re-sorts by the codes' own ordering, while readXML and read keep the order
 * they find. Saving and loading mirror ColorCode: an XML color_set element, or a header line with
 * a count followed by each code's lines.
 */
package uk.co.weltevik.minerva.util.model.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

public class ColorSet implements Writable {

    private List<ColorCode> colorList;
    private ExtendedNode node;
    /**
     * Rebuilt by every call to getColorLabels or getColorLabelsAsArray, so it reflects the node's
     * states at the time of the call.
     */
    private List<String> stateNames = new ArrayList<String>();
    /**
     * Static cache of all MinervaColor constants in declaration order, refreshed by the
     * constructor and by getPriorityFromRGB; a color's priority is its index here.
     */
    private static Object[] availableColors = null;
    private double version;

    public ColorSet(ExtendedNode node) {
        colorList = new ArrayList();
        this.node = node;

        initAvailableColors();

    }

    private static void initAvailableColors() {
        availableColors = MinervaColor.values();
    }

    private void sortColorSet() {
        Collections.sort(colorList);
    }

    /**
     * The new code starts with its constructor's defaults, and the list is sorted right after
     * adding, so the returned code may not be the last one.
     */
    public ColorCode addColor() {
        ColorCode colorcode;
        if (this.isContinuousExtendedNode()) {
            colorcode = new ContinousColorCode();
        } else {
            colorcode = new FiniteColorCode();
        }
        colorList.add(colorcode);
        sortColorSet();
        return colorcode;
    }

    /**
     * Removes the first code equal to the argument under ColorCode.equals, so an equal but
     * distinct object also matches; returns whether anything was removed.
     */
    public boolean removeColor(ColorCode colorCode) {
        return colorList.remove(colorCode);
    }

    private void setLabels() {
        stateNames = new ArrayList<String>();
        // The first branch excludes RankedEN, so a ranked node falls through to the second branch
        // and offers only Mean. A numerical node or a null node gets the five continuous
        // statistics. Any other node offers the short descriptions of its states.
        if (this.isContinuousExtendedNode() && !(node instanceof RankedEN)) {
            setContinuousLabels();
        } else if (node instanceof RankedEN) {
            stateNames.add("Mean");
        } else {
            List extendedstates = node.getExtendedStates();
            for (int i = 0; i < extendedstates.size(); i++) {
                ExtendedState state = (ExtendedState) extendedstates.get(i);
                String name = state.getName().getShortDescription();
                stateNames.add(name);
            }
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
        if (node == null) {
            return true;
        }
        return node instanceof RankedEN || node instanceof NumericalEN;
    }

    public List<String> getColorLabels() {
        setLabels();
        return stateNames;
    }

    /**
     * Copies the freshly rebuilt labels into an array in the same order.
     */
    public String[] getColorLabelsAsArray() {
        setLabels();
        String[] labels = new String[stateNames.size()];
        Iterator<String> itr = stateNames.iterator();
        int count = 0;
        while (itr.hasNext()) {
            labels[count] = itr.next();
            count++;
        }
        return labels;
    }

    public List<ColorCode> getColorCodes() {
        return colorList;
    }

    public Object[] getAvailableColors() {
        return availableColors;
    }

    public void printColors() {
        Iterator<ColorCode> colors = colorList.iterator();
        while (colors.hasNext()) {
            Logger.out().println(colors.next());
        }
    }

    /**
     * Returns the index in MinervaColor.values() of the first constant whose RGB equals rgb, or -1
     * when none does; a lower index means the color appears earlier in the enum.
     */
    public static int getPriorityFromRGB(int rgb) {
        initAvailableColors();
        for (int i = 0; i < availableColors.length; i++) {
            MinervaColor color = (MinervaColor) availableColors[i];
            int testRGB = ((Color) color.getColor()).getRGB();
            if (testRGB == rgb) {
                return i;
            }
        }
        return -1;//this means that there is no color
    }

    public void writeXML(Element parentElement) {
        // Each code writes its own color_code child, whose class attribute readXML uses to rebuild
        // the matching subclass.
        Element colorSetElement = XMLUtilities.createElement(parentElement, "color_set", "");
        colorSetElement.addAttribute("class", this.getClass().getName());
        colorSetElement.addAttribute("version", version + "");

        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext()) {
            ColorCode colorCode = itr.next();
            colorCode.writeXML(colorSetElement);
        }
    }

    /**
     * The header has the form className~version~count~, and read uses the count to know how many
     * codes follow.
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(colorList.size()).append("~");
        objects.add(fields.toString());
        writeColorCodes(objects);
        return objects;
    }

    private void writeColorCodes(List objects) throws MinervaReadWriteException {
        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext()) {
            objects.addAll(itr.next().write());
        }
    }

    public void readXML(Element colorSetElement) throws MinervaClassMismatchException, Exception {
        String classType;
        classType = XMLUtilities.getStringAttributeValue(colorSetElement, "class");
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        List colorCodeElements = XMLUtilities.getNodeSubList(colorSetElement, "color_code");
        for (int i = 0; i < colorCodeElements.size(); i++) {
            Element colorCodeElement = (Element) colorCodeElements.get(i);
            // Class.toString() yields "class " followed by the name, so the attribute gets the
            // same prefix before comparing. Any other class, including a missing attribute that
            // gives "class null", becomes a finite code.
            String colorClass = "class " + colorCodeElement.attributeValue("class");
            ColorCode color;
            if (colorClass.equals(ContinousColorCode.class.toString())) {
                color = new ContinousColorCode();
            } else {
                color = new FiniteColorCode();
            }
            color.readXML(colorCodeElement);

            // Codes are appended after any already present and kept in file order, without
            // re-sorting.
            colorList.add(color);
        }

    }

    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            version = Double.parseDouble(st.nextToken());
            int numberOfColors = Integer.parseInt(st.nextToken());
            currentLineNumber++;
            currentLineNumber = readInColorCodes(numberOfColors, strings, currentLineNumber);
            return currentLineNumber;
        } catch (MinervaClassMismatchException ex) {
            java.util.logging.Logger.getLogger(ColorSet.class.getName()).log(Level.SEVERE, null, ex);
            return currentLineNumber;
        } catch (MinervaReadWriteException e) {
            // The reported 1-based line is that of the first code, because the index advanced by
            // readInColorCodes is not assigned back when it throws; the wrapped cause carries the
            // failing code's own line.
            throw new MinervaReadWriteException("Problem reading ColorSet at line" + (currentLineNumber + 1), e);
        }
    }

    private int readInColorCodes(int numberOfColors, List strings, int currentLineNumber) throws MinervaReadWriteException {
        for (int i = 0; i < numberOfColors; i++) {
            String currentLine = (String) strings.get(currentLineNumber);
            // split is used only to look at the class field; the code's own read parses the whole
            // line.
            String[] items = currentLine.split("~");
            ColorCode color;
            // the first field is written with getClass().getName()
            if (items[0].equals(ContinousColorCode.class.getName())) {
                color = new ContinousColorCode();
            } else {
                color = new FiniteColorCode();
            }
            currentLineNumber = color.read(strings, currentLineNumber);
            colorList.add(color);
        }
        return currentLineNumber;
    }

    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        this.version = version;
    }

    public boolean isColored() {
        return !this.colorList.isEmpty();
    }

    /**
     * Returns the color of the first code in list order whose label and range match, or GREY when
     * none matches, which includes an empty set.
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

    @Override
    public ColorSet clone() {
        // The new set shares the node and gets its own lists, but those lists hold the same
        // ColorCode objects. Editing a code in one set therefore shows in the other, while adding
        // or removing codes does not.
        ColorSet clonedColorSet = new ColorSet(node);
        clonedColorSet.colorList = new ArrayList<ColorCode>(this.colorList);
        clonedColorSet.stateNames = new ArrayList<String>(this.stateNames);
        return clonedColorSet;
    }
}
