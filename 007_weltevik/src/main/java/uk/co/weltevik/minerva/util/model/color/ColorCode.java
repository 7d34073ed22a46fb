/*
 * Pairs a label and a MinervaColor with a numeric Range, plus flags saying whether each end of the
 * range is excluded. hasValue reports whether a label and value fall inside this code. compareTo
 * orders codes by descending lower bound, breaking ties by reversed label order. write and read
 * convert a code to and from a single tilde-separated line, and writeXML and readXML use a
 * "color_code" element. In both forms the read order mirrors the write order field by field.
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

public class ColorCode implements Comparable<ColorCode>, Writable {

    /**
     * the range that needs to be exceeded (or equal to) for this value to be
     * relevant
     */
    protected Range range;
    protected MinervaColor color;

    /**
     * the optional label for this color code
     */
    protected String label;
    /**
     * With these defaults the range is half-open: the lower bound is included and the upper bound
     * is excluded.
     */
    protected boolean excludeUpperBound = true;
    protected boolean excludeLowerBound = false;
    /**
     * Stays 0.0 until setVersion or a read sets it. It is written out in both forms.
     */
    private double version;

    /**
     * The defaults are label "True", BLUE and the range 0.0 to 0.1. If Range rejects those bounds,
     * the error is logged and range stays null.
     */
    public ColorCode() {
        try {
            this.label = "True";
            this.color = MinervaColor.BLUE;
            this.range = new Range(0.0, 0.1);
        } catch (MinervaRangeException ex) {
            Logger.getLogger(ColorCode.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates a new instance of ColorCode holding a numerical range and color
     * value, with an optional label.
     *
     * @param color the color of this color code
     * @param range the numerical range this color code applies to
     * @param label a label that can be assigned to this color code (optional)
     */
    public ColorCode(MinervaColor color, Range range, String label){
        this.color=color;
        this.range = range;
        this.label = label;
    }

    public void setColor(MinervaColor color) {
        this.color = color;
    }
    
    /**
     * Returns the AWT colour held by the MinervaColor; getMinervaColor returns the enum constant
     * itself.
     */
    public Color getColor() {
        return this.color.getColor();
    }

    public double getLowerBound() {
        return this.range.getLowerBound();
    }

    public boolean isExcludeLowerBound() {
        return excludeLowerBound;
    }
    
    public void setExcludeLowerBound(boolean value){
        this.excludeLowerBound=value;
    }

    public double getUpperBound() {
        return this.range.getUpperBound();
    }

    public boolean isExcludeUpperBound() {
        return excludeUpperBound;
    }
    
    public void setExcludeUpperBound(boolean value){
        this.excludeUpperBound=value;
    }
    
    public String getLabel(){
        return this.label;
    }
    @Override
    public int compareTo(ColorCode colorCode) {
        // A code whose lower bound is 0.5 compared with one at 0.2 gives 0.3, which is above zero,
        // so -1 is returned and the higher lower bound sorts first. Equal lower bounds fall back
        // to the negated label comparison, which puts "b" before "a".
        double results = this.range.getLowerBound() - ((ColorCode) colorCode).range.getLowerBound();
        if (results == 0) {
            return -this.label.compareTo(((ColorCode) colorCode).label);
        }
        if (results > 0) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object object) {
        // Two codes are equal when their label, both bounds, both exclusion flags and the RGB
        // value of their colours all match.
        ColorCode colorCode = (ColorCode) object;
        if (!this.label.equals(colorCode.label)) {
            return false;
        }
        if (this.range.getLowerBound() != colorCode.range.getLowerBound()) {
            return false;
        }
        if (this.range.getUpperBound() != colorCode.range.getUpperBound()) {
            return false;
        }
        if (this.excludeLowerBound != colorCode.excludeLowerBound) {
            return false;
        }
        if (this.excludeUpperBound != colorCode.excludeUpperBound) {
            return false;
        }
        if (this.color.getColor().getRGB() != colorCode.color.getColor().getRGB()) {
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
    
    /**
     * Builds a string such as "0.0 <= P(X = True) < 0.1", where each comparison sign reflects
     * whether that bound is excluded.
     */
    @Override
    public String toString(){
        StringBuilder results = new StringBuilder();
        results.append(range.getLowerBound()).append(" ");
        if(this.excludeLowerBound){
            results.append("< ");
        } else{
            results.append("<= ");
        }
        results.append("P(X = ").append(this.label).append(") ");
       if(this.excludeUpperBound){
            results.append("< ");
        } else{
            results.append("<= ");
        }
        results.append(range.getUpperBound());
        
        return results.toString();
    }

    /**
     * Changes the bound on the shared Range object rather than replacing it.
     */
    public void setUpperBound(double parseDouble) {
        this.range.setUpperBound(parseDouble);
    }

    public void setLowerBound(double parseDouble) {
        this.range.setLowerBound(parseDouble);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void writeXML(Element parentElement) {
        // The range element is always written, but it gets its bound children only when a range
        // exists. readXML treats a missing lower_bound as no range.
        Element colorCodeElement = XMLUtilities.createElement(parentElement, "color_code", "");
        colorCodeElement.addAttribute("class", getClass().getName());
        colorCodeElement.addAttribute("version", version + "");
        XMLUtilities.createElement(colorCodeElement, "label", this.label);
        XMLUtilities.createElement(colorCodeElement, "exclude_lower_bound", excludeLowerBound + "");
        XMLUtilities.createElement(colorCodeElement, "exclude_upper_bound", excludeUpperBound + "");
        // The element named color_rgb holds the enum constant's name, which readXML turns back
        // into a constant with MinervaColor.valueOf.
        XMLUtilities.createElement(colorCodeElement, "color_rgb", this.color.name() + "");
        Element rangeElement = XMLUtilities.createElement(colorCodeElement, "range", "");
        if(this.range!=null) {
            XMLUtilities.createElement(rangeElement, "lower_bound", this.range.getLowerBound() + "");
            XMLUtilities.createElement(rangeElement, "upper_bound", this.range.getUpperBound() + "");
        }
    }

    @Override
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(label).append("~");
        fields.append(excludeLowerBound).append("~");
        fields.append(excludeUpperBound).append("~");
        fields.append(color.name()).append("~");
        // When there is no range, the placeholder "$0$" is written for both bounds. A typical line
        // is
        // "uk.co.weltevik.minerva.util.model.color.ColorCode~0.0~True~false~true~BLUE~0.0~0.1~";
        // StringTokenizer ignores the trailing tilde.
        String lowerBound="$0$";
        String upperBound="$0$";
        if(this.range != null) {
            lowerBound = Double.toString(this.range.getLowerBound());
            upperBound = Double.toString(this.range.getUpperBound());
        }
        fields.append(lowerBound).append("~");
        fields.append(upperBound).append("~");
        objects.add(fields.toString());
        return objects;
    }
 
    @Override
    public void readXML(Element colorCodeElement) throws MinervaClassMismatchException, Exception {
        //verify class match
        String classType = XMLUtilities.getStringAttributeValue(colorCodeElement, "class");
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        // The version comes from the element's attribute, not from a child element.
        this.version = XMLUtilities.getDoubleAttributeValue(colorCodeElement, "version");
        this.label = XMLUtilities.getStringValue(colorCodeElement, "label");
        this.excludeLowerBound = XMLUtilities.getBooleanValue(colorCodeElement, "exclude_lower_bound");
        this.excludeUpperBound = XMLUtilities.getBooleanValue(colorCodeElement, "exclude_upper_bound");
        String enumColorName = XMLUtilities.getStringValue(colorCodeElement, "color_rgb");
        this.color = MinervaColor.valueOf(enumColorName);
        try {
            Element rangeElement = XMLUtilities.getSingleNodeElement(colorCodeElement, "range");
            // Whether a lower_bound child exists decides between building a Range and setting
            // range to null.
            if (rangeElement.element("lower_bound") != null) {
                double lowerBound = XMLUtilities.getDoubleValue(rangeElement, "lower_bound");
                double upperBound = XMLUtilities.getDoubleValue(rangeElement, "upper_bound");
                this.range = new Range(lowerBound, upperBound);
            } else {
                this.range = null;
            }
        } catch (MinervaRangeException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            // Skips the class-name token.
            st.nextToken();
            this.version = Double.parseDouble(st.nextToken());
            this.label = st.nextToken();
            String excludeLower = st.nextToken();
            // Any text other than exactly "false" sets the flag to true.
            if (excludeLower.equals("false")) {
                this.excludeLowerBound = false;
            } else {
                this.excludeLowerBound = true;
            }
            String excludeUpper = st.nextToken();
            if (excludeUpper.equals("false")) {
                this.excludeUpperBound = false;
            } else {
                this.excludeUpperBound = true;
            }

            String enumColorName = st.nextToken();
            // MinervaColor.valueOf throws for an unknown name, and the catch below wraps that
            // error.
            this.color = MinervaColor.valueOf(enumColorName);
            String lowerBound = st.nextToken();
            String upperBound = st.nextToken();
            // If either bound is "$0$", a no-argument Range is used in place of null, unlike
            // readXML.
            if(!lowerBound.equals("$0$") && !upperBound.equals("$0$")) {
                this.range = new Range(Double.parseDouble(lowerBound),Double.parseDouble(upperBound));        
            } else {
                this.range = new Range();
            }
        } catch (Exception e) {
            // Any parse failure is reported with the 1-based line index.
            throw new MinervaReadWriteException("Problem reading ColorCode at line" + (currentLineNumber + 1), e);
        }
        // Each code takes up exactly one line, so the returned index points to the line after it.
        currentLineNumber++;
        return currentLineNumber;
    }

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        this.version=version;
    }

    public MinervaColor getMinervaColor() {
        return this.color;
    }


    /**
     * True only when the label matches this code's label and the range accepts the value under the
     * two exclusion flags.
     */
    boolean hasValue(String state_Statistic, Double value) {
        if(state_Statistic.equals(this.label)) {
            if(this.range.contains(value.doubleValue(), excludeLowerBound, excludeUpperBound)) {
                return true;
            }
        }
        return false;            
    }
}
