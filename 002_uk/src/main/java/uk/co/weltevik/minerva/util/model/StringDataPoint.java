package uk.co.weltevik.minerva.util.model;

/**
 * A data point whose value is a string, such as the state of a labelled parent when an
 * expression is evaluated.
 */
public class StringDataPoint extends DataPoint {

	private String stringValue;

	public StringDataPoint(String label, int connObjectId, String stringValue) {
		super(label, 0.0, connObjectId);
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	@Override
	public Object clone() {
		return new StringDataPoint(label, connObjectId, stringValue);
	}
}
