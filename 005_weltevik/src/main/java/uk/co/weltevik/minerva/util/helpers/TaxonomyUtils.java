/*
 * Thin wrappers that read a named attribute, or the full text content including descendants' text,
 * from a DOM element.
 */
package uk.co.weltevik.minerva.util.helpers;

import org.w3c.dom.Element;

public class TaxonomyUtils {

	
	public static String getTaxonomyElementAttribute(String attribute, Element element){
		return element.getAttribute(attribute);
	}
	
	public static String getTaxonomyElementTagValue(Element element) {
        return element.getTextContent();
	}
	
}
