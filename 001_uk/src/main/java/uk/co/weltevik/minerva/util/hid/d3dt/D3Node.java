/*
 * Wraps a decision-tree node for JSON export. toD3JSON builds a nested tree for a D3 tree layout,
 * choosing the shape from the node's type code and taking the arc fields from the node's first
 * incoming link. toJSON writes a fuller nested form with every outgoing link's label and value.
 * Both recurse through linksOut, so each subtree nests under its parent, and a cycle in the links
 * would recurse without end. The value, logical node, original depth, optimal link and propagation
 * counter are plain state set by callers; the counter only changes through its increment and reset
 * methods.
 */
package uk.co.weltevik.minerva.util.hid.d3dt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.tree.Node;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;

public class D3Node extends Node<DTLink, DTType> implements Comparable<D3Node> {

	/**
	 * Written to JSON as a string through id + "", and used by child nodes as their parent
	 * reference.
	 */
	public final int id;

	protected Double value = null;
	private int propagationCounter = 0;
	private Object nodeLogical = null;
	private int depthOriginal = 0;
	private DTLink linkOptimal = null;

	private boolean continuous = false;
	private String shortName = "X";

	/**
	 * Read only by this node's own toD3JSON; children use their own flag, so every node on a path
	 * must be set for the whole path to be bold.
	 */
	private boolean highlightOptimalDecisions = false;

	public D3Node(final DTType type, final int id) {
		super(type);
		this.id = id;
	}

	/**
	 * @return the value
	 */
	public Double getValue() {
		return this.value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * @return the nodeLogical
	 */
	public Object getNodeLogical() {
		return this.nodeLogical;
	}

	/**
	 * @param nodeLogical
	 *            the nodeLogical to set
	 */
	public void setNodeLogical(Object nodeLogical) {
		this.nodeLogical = nodeLogical;
	}

	/**
	 * @return the depth_original
	 */
	public int getDepthOriginal() {
		return this.depthOriginal;
	}

	/**
	 * @param depth_original
	 *            the depth_original to set
	 */
	public void setDepthOriginal(int depth_original) {
		this.depthOriginal = depth_original;
	}

	/**
	 * @return the continuous
	 */
	public boolean isContinuous() {
		return this.continuous;
	}

	/**
	 * @param continuous
	 *            the continuous to set
	 */
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * @param shortName
	 *            the shortName to set
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public JSONObject toD3JSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", this.id + "");
		// A root writes the string "null" as its parent and empty arc fields; only the arc style
		// depends on the highlight flag.
		if (isRoot()) {
			json.put("parent", "null");
			json.put("arc_label", "");
			json.put("arc_value", "");
			if (this.highlightOptimalDecisions)
				json.put("arc_style", "bold");
			else
				json.put("arc_style", "");
		} else {
			// Non-root nodes need at least one incoming link, and only the first is used, so a
			// node with several parents is exported under the first of them.
			json.put("parent", this.linksIn.get(0).getFrom().id);
			json.put("arc_label", this.linksIn.get(0).getLabel());
			// arc_value is left out entirely, not written as zero, when the link value is zero or
			// negative.
			if (this.linksIn.get(0).getValue() > 0.0) {
				json.put("arc_value", this.linksIn.get(0).getValue());
			}

			String arc_style = "";
			// An arc is bold only when the incoming link is marked optimal and this node's flag is
			// on.
			if (this.linksIn.get(0).isOptimal() && this.highlightOptimalDecisions) {
				arc_style = "bold";
			}
			json.put("arc_style", arc_style);

		}

		// Shape and labels depend on the node type code
		if (this.type.type == 2) {
			json.put("shape", "rectangle");
			json.put("label", this.value);
			json.put("name", this.label);
		}

		if (this.type.type == 1) {
			json.put("shape", "ellipse");
			json.put("label", this.value);
			json.put("name", this.label);
		}

		// Type 3 puts the value under name and writes no label; any type code other than 1, 2 or 3
		// gets no shape, label or name.
		if (this.type.type == 3) {
			json.put("shape", "diamond");
			json.put("name", this.value);
		}

		json.put("depth_original", this.depthOriginal);

		// Process children
		final JSONArray children = new JSONArray();
		for (final DTLink link : this.linksOut) {
			children.put(link.getTo().toD3JSON());
		}
		json.put("children", children);

		return json;
	}

	public JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", this.id + "");
		json.put("label", this.label);
		json.put("value", this.value);
		json.put("depth_original", this.depthOriginal);
		json.put("continuous", this.continuous);
		json.put("short_name", this.shortName);

		// Codes 1 to 3 are copied through and any other code is written as 0.
		switch (this.type.type) {
		case 1:
			json.put("type", 1);
			break;
		case 2:
			json.put("type", 2);
			break;
		case 3:
			json.put("type", 3);
			break;
		default:
			json.put("type", 0);
		}

		// Process children
		final JSONArray links_out = new JSONArray();
		for (final DTLink link : this.linksOut) {
			final JSONObject link_out = new JSONObject();
			link_out.put("label", link.getLabel());
			link_out.put("value", link.getValue());
			// Each link embeds the full subtree of its target rather than just an id.
			link_out.put("to", link.getTo().toJSON());
			links_out.put(link_out);
		}
		json.put("links_out", links_out);

		return json;
	}

	/**
	 * @return the propagationCounter
	 */
	public int getPropagationCounter() {
		return this.propagationCounter;
	}

	/**
	 * Increments the propagationCounter by one.
	 */
	public void increasePropagationCounter() {
		this.propagationCounter++;
	}

	/**
	 * Resets the propagationCounter to zero.
	 */
	public void resetPropagationCounter() {
		this.propagationCounter = 0;
	}

	public DTLink getLinkOptimal() {
		return this.linkOptimal;
	}

	public void setLinkOptimal(final DTLink link_optimal) {
		this.linkOptimal = link_optimal;
	}

	@Override
	public String toString() {
		final JSONObject json = new JSONObject();
		// On a JSONException the trace goes to the error stream, and the fields put so far are
		// still returned.
		try {
			json.put("label", this.label);
			json.put("value", this.value);
			json.put("type", this.type);
		} catch (final JSONException e) {
			e.printStackTrace(Environment.err());
		}
		return json.toString();
	}

	@Override
	public int compareTo(final D3Node o) {
		// Compares concatenated strings of id, label, value and type code with the other node on
		// the left, so the order is lexicographic and descending. For ids 9 and 10 the strings
		// start "9" and "10", and because "9" sorts after "1" the node with id 9 comes first. A
		// null label or value joins the string as "null".
		return (o.id + o.getLabel() + o.getValue() + o.type.type).compareTo(this.id + this.getLabel() + this.getValue() + this.type.type);
	}

	/**
	 * @param highlightOptimalDecisions
	 *            the highlightOptimalDecisions to set
	 */
	public void setHighlightOptimalDecisions(boolean highlightOptimalDecisions) {
		this.highlightOptimalDecisions = highlightOptimalDecisions;
	}

}
