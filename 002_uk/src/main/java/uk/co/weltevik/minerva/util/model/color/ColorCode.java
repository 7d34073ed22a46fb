/*
 * Pairs a label and a color with a numeric range whose two ends can each be open or closed, and
 * answers whether a given label and value fall inside it. Codes order by descending lower bound
 * and then by descending label, and a containing set uses this order when it sorts. Each code
 * saves and restores itself either as a color_code XML element or as a single '~'-separated text
 * line. In both forms the color is stored as its enum constant name, and a missing range is
 * recorded explicitly. Equality compares the label, both bounds, both exclusion flags and the
 * color's RGB value.
 */
package uk.co.weltevik.minerva.util.model.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Represents a labelled range of values with an associated color
 */
public class ColorCode implements Comparable<ColorCode>, Writable {

    protected Range range;
    protected MinervaColor color;
    protected String label;
    /**
     * By default the range is closed below and open above, so adjacent codes such as 0 to 0.1 and
     * 0.1 to 0.2 do not both claim 0.1.
     */
    protected boolean excludeUpperBound = true;
    protected boolean excludeLowerBound = false;

    /**
     * Version belongs to each instance: it is written as it stands, is replaced by whatever
     * readXML or read finds, and stays 0.0 until set.
     */
    private double version;

    /**
     * Creates a color code with default values, used when deserializing
     */
    public ColorCode() {
        // The defaults give the range 0 to 0.1 with label True in blue; if Range rejects these
        // bounds the error is only logged and range stays null.
        try {
            this.label = "True";
            this.color = MinervaColor.BLUE;
            this.range = new Range(0, .1);
        } catch (MinervaRangeException ex) {
            Logger.getLogger(ColorCode.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public ColorCode(MinervaColor color, Range range, String label) {
        this.color = color;
        this.range = range;
        this.label = label;
    }

    public void setColor(MinervaColor color) {
        this.color = color;
    }

    /**
     * Casts the value held by the MinervaColor to java.awt.Color; getMinervaColor returns the enum
     * value itself.
     */
    public Color getColor() {
        return (Color) color.getColor();
    }

    public double getLowerBound() {
        return range.getLowerBound();
    }

    public boolean isExcludeLowerBound() {
        return excludeLowerBound;
    }

    public void setExcludeLowerBound(boolean value) {
        this.excludeLowerBound = value;
    }

    public double getUpperBound() {
        return range.getUpperBound();
    }

    public boolean isExcludeUpperBound() {
        return this.excludeUpperBound;
    }

    public void setExcludeUpperBound(boolean value) {
        this.excludeUpperBound = value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Orders by descending lower bound, then by descending label
     */
    @Override
    public int compareTo(ColorCode colorCode) {
        // Only the sign of the difference is used. For lower bounds 0.2 and 0.5 the difference is
        // -0.3, so 1 is returned and the 0.5 code sorts first. With equal lower bounds, labels "A"
        // and "B" give a positive result, so "B" comes first.
        double results = this.range.getLowerBound() - colorCode.range.getLowerBound();
        if (results == 0) {
            return -this.label.compareTo(colorCode.label);
        }
        if (results > 0) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object object) {
        ColorCode colorCode = (ColorCode) object;
        if (!label.equals(colorCode.label)) {
            return false;
        }
        if (range.getLowerBound() != colorCode.range.getLowerBound()) {
            return false;
        }
        if (range.getUpperBound() != colorCode.range.getUpperBound()) {
            return false;
        }
        if (excludeLowerBound != colorCode.excludeLowerBound) {
            return false;
        }
        if (excludeUpperBound != colorCode.excludeUpperBound) {
            return false;
        }
        // Colors are compared by their packed RGB value, not by MinervaColor identity.
        if (((Color) color.getColor()).getRGB() != ((Color) colorCode.color.getColor()).getRGB()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.range != null ? this.range.hashCode() : 0);
        hash = 59 * hash + (this.color != null ? this.color.hashCode() : 0);
        hash = 59 * hash + (this.label != null ? this.label.hashCode() : 0);
        hash = 59 * hash + (this.excludeUpperBound ? 1 : 0);
        hash = 59 * hash + (this.excludeLowerBound ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Renders the interval with the label as the quantity, using < for an excluded end and <=
        // for an included one; the defaults give "0.0 <= P(X = True) < 0.1".
        StringBuilder results = new StringBuilder();
        results.append(range.getLowerBound()).append(" ");
        if (excludeLowerBound) {
            results.append("< ");
        } else {
            results.append("<= ");
        }
        results.append("P(X = ").append(label).append(") ");
        if (excludeUpperBound) {
            results.append("< ");
        } else {
            results.append("<= ");
        }
        results.append(range.getUpperBound());
        return results.toString();
    }

    /**
     * Changes the bound on the existing Range object in place, so any other holder of that same
     * Range sees the change.
     */
    public void setUpperBound(double parseDouble) {

        range.setUpperBound(parseDouble);
    }

    public void setLowerBound(double parseDouble) {
        range.setLowerBound(parseDouble);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void writeXML(Element parentElement) {
        // Child elements hold the label, both exclusion flags and the color's enum name. The range
        // element is always written but gets lower_bound and upper_bound only when a range is set,
        // and readXML relies on this to restore a null range.
        Element colorCodeElement = XMLUtilities.createElement(parentElement, "color_code", "");
        colorCodeElement.addAttribute("class", this.getClass().getName());
        colorCodeElement.addAttribute("version", version + "");
        XMLUtilities.createElement(colorCodeElement, "label", label);
        XMLUtilities.createElement(colorCodeElement, "exclude_lower_bound", excludeLowerBound + "");
        XMLUtilities.createElement(colorCodeElement, "exclude_upper_bound", excludeUpperBound + "");
        XMLUtilities.createElement(colorCodeElement, "color_rgb", color.name() + "");
        Element rangeElement = XMLUtilities.createElement(colorCodeElement, "range", "");
        if (range != null) {
            XMLUtilities.createElement(rangeElement, "lower_bound", range.getLowerBound() + "");
            XMLUtilities.createElement(rangeElement, "upper_bound", range.getUpperBound() + "");
        }

    }

    @Override
    public List write() throws MinervaReadWriteException {
        // Writes one line:
        // className~version~label~excludeLower~excludeUpper~colorName~lower~upper~. A null range
        // is recorded as the marker $0$ in both bound fields. Because StringTokenizer skips empty
        // tokens when reading, the label must be non-empty and must not contain '~', or the later
        // fields shift.
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(label).append("~");
        fields.append(excludeLowerBound).append("~");
        fields.append(excludeUpperBound).append("~");
        fields.append(color.name()).append("~");
        String lowerBound = "$0$";
        String upperBound = "$0$";
        if (range != null) {
            lowerBound = Double.toString(range.getLowerBound());
            upperBound = Double.toString(range.getUpperBound());
        }
        fields.append(lowerBound).append("~");
        fields.append(upperBound).append("~");
        objects.add(fields.toString());
        return objects;
    }

    @Override
    public void readXML(Element colorCodeElement) throws MinervaClassMismatchException, Exception {
        String classType;
        classType = XMLUtilities.getStringAttributeValue(colorCodeElement, "class");
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        // Fields are read in a fixed order; an unknown color name makes MinervaColor.valueOf throw
        // IllegalArgumentException, which reaches the caller.
        version = XMLUtilities.getDoubleAttributeValue(colorCodeElement, "version");
        label = XMLUtilities.getStringValue(colorCodeElement, "label");
        excludeLowerBound = XMLUtilities.getBooleanValue(colorCodeElement, "exclude_lower_bound");;
        excludeUpperBound = XMLUtilities.getBooleanValue(colorCodeElement, "exclude_upper_bound");
        String enumColorName = XMLUtilities.getStringValue(colorCodeElement, "color_rgb");
        color = MinervaColor.valueOf(enumColorName);

        try {
            Element rangeElement = XMLUtilities.getSingleNodeElement(colorCodeElement, "range");
            // A range element without lower_bound means the range was null when it was written.
            if (rangeElement.element("lower_bound") != null) {
                double lowerBound = XMLUtilities.getDoubleValue(rangeElement, "lower_bound");
                double upperBound = XMLUtilities.getDoubleValue(rangeElement, "upper_bound");
                range = new Range(lowerBound, upperBound);
            } else {
                range = null;
            }
        } catch (MinervaRangeException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            // skip the class name
            st.nextToken();

            version = Double.parseDouble(st.nextToken());
            label = st.nextToken();
            String excludeLower = st.nextToken();
            // Only the exact text "false" clears a flag; any other token, including "False", sets
            // it to true.
            if (excludeLower.equals("false")) {
                excludeLowerBound = false;
            } else {
                excludeLowerBound = true;
            }
            String excludeUpper = st.nextToken();
            if (excludeUpper.equals("false")) {
                excludeUpperBound = false;
            } else {
                excludeUpperBound = true;
            }

            String enumColorName = st.nextToken();
            color = MinervaColor.valueOf(enumColorName);

            String lowerBound = st.nextToken();
            String upperBound = st.nextToken();
            // The $0$ marker in either bound field yields a Range from its no-argument constructor
            // rather than null, whereas readXML restores a missing range as null.
            if (lowerBound.equals("$0$") || upperBound.equals("$0$")) {
                range = new Range();
            } else {
                range = new Range(Double.parseDouble(lowerBound), Double.parseDouble(upperBound));
            }
        } catch (Exception e) {
            throw new MinervaReadWriteException("Problem reading ColorCode at line" + (currentLineNumber + 1), e);
        }
        // Each code takes exactly one line, so the index of the next line is returned.
        return ++currentLineNumber;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        this.version = version;
    }

    public MinervaColor getMinervaColor() {
        return color;
    }

    boolean hasValue(String state_Statistic, Double value) {
        // Matches only when the label equals the requested state or statistic name exactly and
        // Range.contains accepts the value under this code's two exclusion flags.
        if (state_Statistic.equals(label) && range.contains(value, excludeLowerBound, excludeUpperBound)) {
            return true;
        } else {
            return false;
        }
    }
}
