/*
 * Writes a JSON object as XML text and parses that text back into an equal JSON object.
 * toXMLString feeds the object to write, which recurses over members and items and escapes text
 * through escape; xmlToJson parses with the JDK DOM parser and rebuilds values through read, which
 * picks each value's type from the t attribute. Both directions must use the same tag and
 * attribute names, so a change to one needs the same change to the other.
 */
package com.valsafen.api.io;

import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.valsafen.api.exception.AdapterException;

/**
 * Converts JSON to XML and back without loss. Each member is an element named by its key (or
 * {@code <e k="key">} when the key is no XML name); an array's items are {@code <i>} elements. The
 * attribute {@code t} marks every value that is not a string: {@code array}, {@code object},
 * {@code number}, {@code boolean} or {@code null}.
 */
public final class XMLAdapter {

    private static final String ROOT = "json";

    private XMLAdapter() {
    }

    /** The object as an XML document. */
    public static String toXMLString(JSONObject json) throws AdapterException {
        if (json == null) {
            throw new AdapterException("No JSON to convert to XML");
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The whole object becomes one json element, the single root XML requires; read ignores
        // that name and only looks at its t attribute.
        write(sb, ROOT, json);
        return sb.append('\n').toString();
    }

    /** The object an XML document of {@link #toXMLString} holds. */
    public static JSONObject xmlToJson(String xml) throws AdapterException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Parsing fails on any DOCTYPE, so no DTD or entity declaration in the input is
            // processed.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Trimmed because whitespace before an XML declaration is a parse error.
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            Object value = read(root);
            if (!(value instanceof JSONObject)) {
                throw new AdapterException("The XML does not hold a JSON object");
            }
            return (JSONObject) value;
        } catch (AdapterException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AdapterException("Failed to read XML: " + ex.getMessage(), ex);
        }
    }

    private static void write(StringBuilder sb, String key, Object value) {
        // Keys that are no XML name, or that start with the reserved xml in any case, move to a k
        // attribute: "2nd" becomes an e element with k="2nd", while "nodes" stays a nodes element.
        boolean named = key.matches("[A-Za-z_][A-Za-z0-9_.-]*") && !key.toLowerCase().startsWith("xml");
        String tag = named ? key : "e";
        sb.append('<').append(tag);
        if (!named) {
            sb.append(" k=\"").append(escape(key)).append('"');
        }
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            sb.append(" t=\"object\">");
            for (String k : o.keySet()) {
                write(sb, k, o.get(k));
            }
        } else if (value instanceof JSONArray) {
            sb.append(" t=\"array\">");
            for (Object item : (JSONArray) value) {
                write(sb, "i", item);
            }
        } else if (value == null || value == JSONObject.NULL) {
            sb.append(" t=\"null\">");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value instanceof Number ? " t=\"number\">" : " t=\"boolean\">").append(value);
        } else {
            // Strings get no t attribute; read reaches them through its default case.
            sb.append('>').append(escape(String.valueOf(value)));
        }
        sb.append("</").append(tag).append('>');
    }

    private static Object read(Element e) {
        String t = e.getAttribute("t");
        if ("object".equals(t) || "array".equals(t)) {
            JSONObject o = new JSONObject();
            JSONArray a = new JSONArray();
            NodeList children = e.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n instanceof Element) {
                    Element c = (Element) n;
                    if ("array".equals(t)) {
                        a.put(read(c));
                    } else {
                        // The k attribute wins over the tag name, undoing write's fallback for
                        // keys that are no XML name.
                        o.put(c.hasAttribute("k") ? c.getAttribute("k") : c.getTagName(), read(c));
                    }
                }
            }
            return "array".equals(t) ? a : o;
        }
        String text = e.getTextContent();
        switch (t) {
            case "null":
                return JSONObject.NULL;
            case "boolean":
                // Only "true", in any case, reads as true; any other text gives false.
                return Boolean.valueOf(text.trim());
            case "number":
                BigDecimal d = new BigDecimal(text.trim());
                // Whole numbers in long range come back as Long, others as Double: "42" gives 42L,
                // "1E+3" (scale -3, no dot) gives 1000L, and "4.0" gives 4.0.
                return d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                        && !text.contains(".") ? (Object) d.longValueExact() : (Object) d.doubleValue();
            // Also taken when t is absent, as getAttribute then returns an empty string.
            default:
                return text;
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                // Written as a character reference because the parser turns a raw carriage return
                // into a line feed.
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
