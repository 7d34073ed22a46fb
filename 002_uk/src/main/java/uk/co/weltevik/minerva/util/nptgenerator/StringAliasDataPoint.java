package uk.co.weltevik.minerva.util.nptgenerator;

import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
 * A string data point whose value has aliases: the parser binds the variable to the
 * ExtendedString, which equals any of them. Its string value is the first alias.
 */
public class StringAliasDataPoint extends StringDataPoint {

	private final ExtendedString extendedString;

	public StringAliasDataPoint(String label, int connObjectId, ExtendedString extendedString) {
		super(label, connObjectId, extendedString.getValue());
		this.extendedString = extendedString;
	}

	public ExtendedString getExtendedString() {
		return extendedString;
	}

	@Override
	public Object clone() {
		return new StringAliasDataPoint(label, connObjectId, extendedString);
	}
}
