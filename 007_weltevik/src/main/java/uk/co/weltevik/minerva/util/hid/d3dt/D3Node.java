/*
 * A decision-tree node that carries a numeric value, display data and an optional chosen link, and
 * turns itself and its whole subtree into JSON in two shapes. toD3JSON builds a nested
 * parent/children object for the D3 layout, taking the parent id and the arc label, value and
 * style from the node's first incoming link. toJSON nests each child under its outgoing link's
 * "to" field. Both recurse over linksOut, so one call on the root covers the tree. The highlight
 * flag is held per node, and only a node's own flag bolds its arc.
 */
package uk.co.weltevik.minerva.util.hid.d3dt;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.tree.Node;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;

public class D3Node extends Node<DTLink,DTType> implements Comparable<D3Node> {
	
	public final int id;
	
	/**
	 * Null until set; written as "label" for type codes 1 and 2 but as "name" for code 3.
	 */
	protected Double value = null;
	
	/**
	 * Changed only by increase and reset; nothing else in this class reads it.
	 */
	private int propagationCounter = 0;
	
	private Object nodeLogical = null;
	
	/** Corresponds to the value of depth_count in the optimisation loop.
	 * Tells us how far from the root this node is in the original tree. */
	private int depthOriginal = 0;
	
	private DTLink linkOptimal = null;
	
	private boolean continuous = false;
	
	private String shortName = "X";
	
	public D3Node(DTType type, int id) {
		super(type);
		this.id = id;
	}
	
	public Double getValue() {
		return value;
	}
	
	public void setValue(Double value) {
		this.value = value;
	}
	
	public Object getNodeLogical() {
		return nodeLogical;
	}
	
	public void setNodeLogical(Object nodeLogical) {
		this.nodeLogical = nodeLogical;
	}
	
	public int getDepthOriginal() {
		return depthOriginal;
	}
	
	public void setDepthOriginal(int depth_original) {
		this.depthOriginal = depth_original;
	}
	
	public boolean isContinuous() {
		return continuous;
	}
	
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	/* We should use this format with the D3 library */
	public JSONObject toD3JSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("id", this.id+""); // id
		
		/* PARENT / ARC ATTRIBUTES */
		if(this.isRoot()) {
			// The root has no incoming link, so it gets the string "null" as parent and empty arc
			// fields.
			json.put("parent", "null"); // this is the root node
			
			json.put("arc_label",""); // N/A
			json.put("arc_value",""); // N/A
			
			if(highlightOptimalDecisions) {
				json.put("arc_style", "bold");
			} else {
				json.put("arc_style", "");
			}
			
		} else { // this node has a parent
			// Only the first incoming link counts; the parent id goes in as a number, while the
			// node's own id is a string.
			json.put("parent", this.linksIn.get(0).getFrom().id); // parent
			
			json.put("arc_label",this.linksIn.get(0).getLabel());
			
			// An arc value of zero or below is left out rather than written.
			if(this.linksIn.get(0).getValue() > 0) {
				json.put("arc_value",this.linksIn.get(0).getValue());
			}
			
			String arc_style = "";
			if(this.linksIn.get(0).isOptimal() && highlightOptimalDecisions) {
				arc_style = "bold";
			}
			json.put("arc_style", arc_style);
		}
		
		// Codes 2, 1 and 3 choose rectangle, ellipse and diamond; any other code gets no shape,
		// label or name.
		if(this.type.type == 2) {
			json.put("shape", "rectangle");
			json.put("label", this.value);
			json.put("name", this.label);
		}
		
		if(this.type.type == 1) {
			json.put("shape", "ellipse");
			json.put("label", this.value);
			json.put("name", this.label);
		}
		
		if(this.type.type == 3) {
			json.put("shape", "diamond");
			json.put("name", this.value);
		}
		
		json.put("depth_original", this.depthOriginal);
		
		JSONArray children = new JSONArray();
		for(DTLink link : linksOut) {
			children.put(link.getTo().toD3JSON());
		}
		json.put("children", children);
		
		return json;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("id", this.id+"");
		json.put("label", this.label);
		json.put("value", this.value);
		json.put("depth_original", this.depthOriginal);
		json.put("continuous", this.continuous);
		json.put("short_name", this.shortName);
		
		// Codes other than 1, 2 and 3 are written as type 0.
		switch(this.type.type) {
		case 1:
			json.put("type", 1);
			break;
			
		case 3:
			json.put("type", 3);
			break;
			
		case 2:
			json.put("type", 2);
			break;
			
		default:
			json.put("type", 0);
			break;
		}
		
		JSONArray links_out = new JSONArray();
		for(DTLink link : linksOut) {
			
			JSONObject link_out = new JSONObject();
			link_out.put("label", link.getLabel());
			// Unlike toD3JSON, the link value is written whatever its sign.
			link_out.put("value", link.getValue());
			
			JSONObject to_node_json = link.getTo().toJSON();
			link_out.put("to", to_node_json);
			
			links_out.put(link_out);
		}
		
		json.put("links_out", links_out);
		
		return json;
	}
	
	public int getPropagationCounter() {
		return propagationCounter;
	}
	
	public void increasePropagationCounter() {
		propagationCounter++;
	}
	
	public void resetPropagationCounter() {
		propagationCounter = 0;
	}
	
	public DTLink getLinkOptimal() {
		return linkOptimal;
	}
	
	public void setLinkOptimal(DTLink link_optimal) {
		this.linkOptimal = link_optimal;
	}
	
	public String toString() {
		
		JSONObject json = new JSONObject();
		
		try {
			
			json.put("label", label);
			json.put("value", value);
			json.put("type", type);
			
		} catch (JSONException e) {
			// On failure, the string keeps only the fields put before the exception.
			e.printStackTrace(Environment.err());
		}
		
		return json.toString();
	}

	/**
	 * Orders nodes by their id, label, value and type, concatenated as text.
	 */
	@Override
	public int compareTo(D3Node o) {
		// Comparison is on text, so ids order by their digits: a node with id 10 sorts before one
		// with id 9, and a null value takes part as "null".
		return (this.id + this.getLabel() + this.getValue() + this.type.type).compareTo(o.id + o.getLabel() + o.getValue() + o.type.type);
	}
	
	/** Highlight optimal links for DECISION */
	private boolean highlightOptimalDecisions = false;
	
	public void setHighlightOptimalDecisions(boolean highlightOptimalDecisions) {
		this.highlightOptimalDecisions = highlightOptimalDecisions;
	}

}
