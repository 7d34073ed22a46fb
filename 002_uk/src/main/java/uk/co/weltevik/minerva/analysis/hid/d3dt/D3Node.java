/*
 * Holds one decision-tree node's evaluation state and writes the subtree below it as JSON. DT's
 * roll-back sets value, propagationCounter and linkOptimal while walking from the leaves up to the
 * root, and DT.compact clears them before it evaluates again. toD3JSON and toJSON both recurse
 * through linksOut, so calling either on the root gives the whole tree as nested JSON.
 */
package uk.co.weltevik.minerva.analysis.hid.d3dt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.tree.Node;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;

/**
 * Represents a node in the Decision Tree
 */
public class D3Node extends Node<DTLink, DTType> implements Comparable<D3Node>{
	public final int						id;
	protected Double						value					= null;	// The utility value or weighted probability to be used in the calculations of the decision tree evaluation.
	/**
	 * Roll-back compares this count with linksOut.size(). Once every child has reported, the value
	 * is complete and is passed on to the parent.
	 */
	private int								propagationCounter		= 0;							// Keeps track of the number of full backward propagations reaching this node during an evaluation
	private Object							nodeLogical				= null;							// Optional pointer to underlying node (e.g. ExtendedNode)
	private int								depthOriginal			= 0;					// Depth of node in the original tree
	private DTLink							linkOptimal				= null;					// The link out that represents the decision. Only relevant to decision nodes.
	private boolean							continuous				= false;				// Whether this node is continuous
	private String							shortName				= "X";					// Short name
	private boolean							highlightOptimalDecisions	= false;				// Whether optimal decision arcs are drawn in bold


	public D3Node(final DTType typeCategory, final int id) {
		super(typeCategory);
		this.id = id;
	}


	public Double getValue() {
		return value;
	}


	public void setValue(final Double value) {
		this.value = value;
	}


	public Object getNodeLogical() {
		return nodeLogical;
	}


	public void setNodeLogical(final Object nodeLogical) {
		this.nodeLogical = nodeLogical;
	}


	public int getDepthOriginal() {
		return depthOriginal;
	}


	public void setDepthOriginal(final int depth_original) {
		this.depthOriginal = depth_original;
	}


	public boolean isContinuous() {
		return continuous;
	}


	public void setContinuous(final boolean continuous) {
		this.continuous = continuous;
	}


	public String getShortName() {
		return shortName;
	}


	public void setShortName(final String shortName) {
		this.shortName = shortName;
	}


	/**
	 * Builds the nested hierarchy used for drawing. A non-root node reads its parent, arc label,
	 * arc value and style from its first inbound link only, so it needs at least one entry in
	 * linksIn.
	 */
	public JSONObject toD3JSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", "" + id);
		if (isRoot()) {
			json.put("parent", "null");
			json.put("arc_label", "");
			json.put("arc_value", "");
			json.put("arc_style", highlightOptimalDecisions ? "bold" : "");
		} else {
			json.put("parent", linksIn.get(0).getFrom().id);
			json.put("arc_label", linksIn.get(0).getLabel());
			// Values of zero or below leave the arc_value key out entirely rather than writing it
			// empty.
			if (linksIn.get(0).getValue() > 0d)
				json.put("arc_value", linksIn.get(0).getValue());
			String arc_style = "";
			// An arc is bold only if the inbound link is marked optimal and this node's own flag
			// is set. The flag is not taken from the root.
			if (linksIn.get(0).isOptimal() && highlightOptimalDecisions)
				arc_style = "bold";
			json.put("arc_style", arc_style);
		}

		// The type code picks the drawn shape. Code 3 puts the value in name and sets no label,
		// and any code other than 1 to 3 gets no shape at all.
		if (type.type == 2) {
			json.put("shape", "rectangle");
			json.put("label", value);
			json.put("name", label);
		}
		if (type.type == 1) {
			json.put("shape", "ellipse");
			json.put("label", value);
			json.put("name", label);
		}
		if (type.type == 3) {
			json.put("shape", "diamond");
			json.put("name", value);
		}
		json.put("depth_original", depthOriginal);

		final JSONArray children = new JSONArray();
		for (final DTLink link : linksOut)
			children.put(link.getTo().toD3JSON());
		json.put("children", children);
		return json;
	}


	/**
	 * A flatter export: the node's own fields, plus each outgoing link's label and value with its
	 * serialised target.
	 */
	public JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", "" + id);
		json.put("label", label);
		json.put("value", value);
		json.put("depth_original", depthOriginal);
		json.put("continuous", continuous);
		json.put("short_name", shortName);

		switch (type.type) {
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

		final JSONArray links_out = new JSONArray();
		for (final DTLink link : linksOut) {
			final JSONObject link_out = new JSONObject();
			link_out.put("label", link.getLabel());
			link_out.put("value", link.getValue());
			link_out.put("to", link.getTo().toJSON());
			links_out.put(link_out);
		}
		json.put("links_out", links_out);
		return json;
	}


	public int getPropagationCounter() {
		return propagationCounter;
	}


	public void increasePropagationCounter() {
		this.propagationCounter++;
	}


	/**
	 * DT.compact calls this before evaluating again, so counts left from the earlier roll-back
	 * cannot meet the size check too soon.
	 */
	public void resetPropagationCounter() {
		this.propagationCounter = 0;
	}


	public DTLink getLinkOptimal() {
		return linkOptimal;
	}


	public void setLinkOptimal(final DTLink link_optimal) {
		this.linkOptimal = link_optimal;
	}


	@Override
	public String toString() {
		final JSONObject json = new JSONObject();
		try {
			json.put("label", label);
			json.put("value", value);
			json.put("type", type);
		} catch (final JSONException e) {
			e.printStackTrace(Logger.err());
		}
		return json.toString();
	}


	@Override
	public int compareTo(D3Node o) {
		// Orders nodes by the joined string of id, label, value and type code, so the order is by
		// text, not by number. For example, ids 10 and 9 with label A give "10A…", which sorts
		// before "9A…".
		return (id+getLabel()+getValue()+type.type).compareTo(o.id+o.getLabel()+o.getValue()+o.type.type);
	}


	public void setHighlightOptimalDecisions(final boolean highlightOptimalDecisions) {
		this.highlightOptimalDecisions = highlightOptimalDecisions;
	}
}
