package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model;

import org.w3c.dom.Element;

/**
 * An element of the taxonomy document as it stands in the editor's trees and lists, shown by its
 * name attribute.
 */
public class XMLElementWrapper {

    private final Element element;

    public XMLElementWrapper(Element element) {
        this.element = element;
    }

    public Element getXMLElement() {
        return element;
    }

    @Override
    public String toString() {
        // A missing name attribute shows as empty text rather than null.
        return element.getAttribute(TaxonomyDocument.ATTRIBUTE_VALUE_NAME);
    }
}
