package uk.co.weltevik.minerva.model.querymodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named rewrite of the values a data source returns: {@code noObservation} values read as no
 * observation, and each {@code value} element maps its {@code from} text to its {@code to} text.
 */
public class Substitution {
	private final String name;
	private final Set<String> noObservation = new HashSet<>();
	private final Map<String, String> values = new HashMap<>();

	public Substitution(XmlHelper helper) {
		name = helper.getValue("name");
		// Each getValue call on the helper returns the next noObservation value, so this loop
		// gathers them all until null.
		for (String v = helper.getValue("noObservation"); v != null; v = helper.getValue("noObservation"))
			noObservation.add(v);
		for (int i = 0; i < helper.getsubnodecount(); i++) {
			// The tag name is matched without regard to case.
			if (helper.getSubnodeName(i).equalsIgnoreCase("value")) {
				XmlHelper h = helper.getHelper(i);
				// A repeated from keeps its last to. A missing from is stored under the null key.
				values.put(h.getValue("from"), h.getValue("to"));
			}
		}
	}

	public String getName() {
		return name;
	}

	public boolean isNoObservation(String value) {
		return noObservation.contains(value);
	}

	/** The replacement of a value, or null when it is kept. */
	public String getValue(String value) {
		return values.get(value);
	}
}
