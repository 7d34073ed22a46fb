/*
 * Decision-tree link between two D3Node endpoints that adds compound and optimal flags, both false
 * until set, and renders itself as a JSON object of endpoint labels, its label and its value.
 */
package uk.co.weltevik.minerva.util.tree.decision;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.hid.d3dt.D3Node;
import uk.co.weltevik.minerva.util.hid.d3dt.LinkManipulatorProbabilityRanger;
import uk.co.weltevik.minerva.util.tree.Link;

public class DTLink extends Link<D3Node> {

  protected boolean compound = false;
  protected boolean optimal = false;

  public DTLink(D3Node from, D3Node to) {
    // Delegates to the labelled constructor with an empty label.
    this(from, to, "");
  }

  public DTLink(D3Node from, D3Node to, String label) {
    super(from, to, label);
lm = new LinkManipulatorProbabilityRanger();
  }

  public boolean isOptimal() {
    return optimal;
  }

  public void setOptimal(boolean optimal) {
    this.optimal = optimal;
  }

  public String toString() {
    JSONObject json = new JSONObject();
    // If a put throws, the stack trace goes to Environment.err and the object is still returned
    // with whichever keys were already added.
    try {
      json.put("from", from.getLabel());
      json.put("label", this.getLabel());
      json.put("value", this.getValue());
      json.put("to", to.getLabel());
    } catch (JSONException e) {
      e.printStackTrace(Environment.err());
    }
    return json.toString();
  }

  public boolean isCompound() {
    return compound;
  }

  public void setCompound(boolean compound) {
    this.compound = compound;
  }

}
