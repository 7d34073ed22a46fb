package uk.co.weltevik.minerva.model.querymodel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a query-model XML file. A value is read by name from the element's attribute of
 * that name and then from its child elements of that name, one more on each call, so repeated
 * values (such as a query's parameters) are read in turn until null.
 */
public class XmlHelper {
	private final Element element;
	private final List<Element> children = new ArrayList<>();
	private final Map<String, Integer> read = new HashMap<>();

	/** Reads the root element of the file. */
	public XmlHelper(String filename) throws IOException, QueryException {
		Element root;
		try (InputStream in = new FileInputStream(filename)) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// The parser fails on any DOCTYPE, so such a file is reported as a QueryException.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			// IOException passes through unchanged, so only parser and configuration errors become
			// QueryException.
			throw e;
		} catch (Exception e) {
			throw new QueryException("Could not read " + filename + ": " + e.getMessage(), e);
		}
		element = root;
		collect();
	}

	private XmlHelper(Element element) {
		this.element = element;
		collect();
	}

	private void collect() {
		// Only element children are kept, so the subnode indexes skip text and comments.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) children.add((Element) n);
	}

	/** The next value of that name not read yet, trimmed, or null. */
	public String getValue(String name) {
		// k counts earlier calls for this name: 0 on the first call, 1 on the second, and so on.
		int k = read.merge(name, 1, Integer::sum) - 1;
		int i = 0;
		if (element.hasAttribute(name)) {
			if (k == 0) return element.getAttribute(name).trim();
			// The attribute takes the first slot. For example, attribute p plus two p children
			// give the attribute, then each child, then null.
			i = 1;
		}
		// Child tags match without regard to case, but the attribute name must match exactly.
		for (Element c : children)
			if (c.getTagName().equalsIgnoreCase(name) && i++ == k) return c.getTextContent().trim();
		return null;
	}

	public int getsubnodecount() {
		return children.size();
	}

	public String getSubnodeName(int i) {
		return children.get(i).getTagName();
	}

	public XmlHelper getHelper(int i) {
		// Each call gives a new helper with its own read counts, which start again at the first
		// value.
		return new XmlHelper(children.get(i));
	}

	/** The first child element of that name, or null. */
	public XmlHelper getHelper(String name) {
		for (Element c : children)
			if (c.getTagName().equalsIgnoreCase(name)) return new XmlHelper(c);
		return null;
	}
}
