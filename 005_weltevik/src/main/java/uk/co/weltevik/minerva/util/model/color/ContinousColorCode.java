package uk.co.weltevik.minerva.util.model.color;

/**
 * This class encompasses all properties that will accompany a color code
 * covering a continuous range of values.
 */
public class ContinousColorCode extends ColorCode {
    /**
     * Fields such as range, label and the exclusion flags come from ColorCode; nothing is set
     * here.
     */
    public ContinousColorCode() {
        super();
    }

    public String toString() {
        // construct a string which will represent the range of values currently
        // contained in this colorcode's range
        StringBuilder results = new StringBuilder();
        // Output reads "lower <= label < upper", with "<" used for each bound flagged as excluded;
        // the label sits between the two bounds.
        results.append(range.getLowerBound()).append(" ");
        if (excludeLowerBound) {
            results.append("< ");
        } else {
            results.append("<= ");
        }
        results.append(label).append(" ");
        if (excludeUpperBound) {
            results.append("< ");
        } else {
            results.append("<= ");
        }
        results.append(range.getUpperBound());
        return results.toString();
    }
}
