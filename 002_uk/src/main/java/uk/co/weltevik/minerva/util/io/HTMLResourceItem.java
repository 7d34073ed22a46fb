package uk.co.weltevik.minerva.util.io;

/**
 * A piece of HTML, such as a link to an image, to be inserted into a report next to the object
 * it belongs to.
 */
public class HTMLResourceItem {

	private final Object connObject;
	private final String requiredInsertedHTML;

	public HTMLResourceItem(Object connObject, String requiredInsertedHTML) {
		this.connObject = connObject;
		this.requiredInsertedHTML = requiredInsertedHTML;
	}

	/** An item for the object holding a link, with the given text, to the JPEG image at imagePath. */
	public static HTMLResourceItem generateJPGToObjectHTML(Object connObject, String imagePath, String linkText) {
		return new HTMLResourceItem(connObject, "<A HREF=\"" + imagePath + "\">" + linkText + "</A>");
	}

	public Object getConnObject() {
		return connObject;
	}

	public String getRequiredInsertedHTML() {
		return requiredInsertedHTML;
	}
}
