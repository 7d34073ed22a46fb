package uk.co.weltevik.minerva.util.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTML resource items of a report, looked up by the object they belong to.
 */
public class HTMLResourceBundle {

	private final List htmlResourceItems = new ArrayList();

	/** The items themselves, not a copy; callers add to it. */
	public List getHtmlResourceItems() {
		return htmlResourceItems;
	}

	/** The HTML of every item belonging to the object, in the order added; "" when there is none. */
	public String getResourcesToHTMLForObject(Object object) {
		StringBuilder html = new StringBuilder();
		for (Object o : htmlResourceItems) {
			HTMLResourceItem item = (HTMLResourceItem) o;
			if (item.getConnObject() == object) html.append(item.getRequiredInsertedHTML());
		}
		return html.toString();
	}
}
