/*
 * Holds a decision-tree link between two D3Node endpoints, with compound and optimal flags that
 * start false and change only through their setters. Both constructors lead to the three-argument
 * one, which passes the label to Link and installs a LinkManipulatorProbabilityRanger as the
 * link's lm manipulator.
 */
package uk.co.weltevik.minerva.util.tree.decision;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.hid.d3dt.D3Node;
import uk.co.weltevik.minerva.util.hid.d3dt.LinkManipulatorProbabilityRanger;
import uk.co.weltevik.minerva.util.tree.Link;

public class DTLink extends Link<D3Node> {

    protected boolean compound = false;
    protected boolean optimal = false;

    public DTLink(D3Node from, D3Node to) {
        this(from, to, "");
    }

    public DTLink(D3Node from, D3Node to, String label) {
        super(from, to, label);
        this.lm = new LinkManipulatorProbabilityRanger();
    }


    public boolean isOptimal() {
        return optimal;
    }

    public void setOptimal(boolean optimal) {
        this.optimal = optimal;
    }

    @Override
    public String toString() {
        // Renders the from label, this link's label, its value and the to label as one JSON
        // object; if a JSONException occurs, its trace goes to the error logger and the keys
        // already put are still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("from", from.getLabel());
            json.put("label", this.getLabel());
            json.put("value", this.getValue());
            json.put("to", to.getLabel());
        } catch (JSONException e) {
            e.printStackTrace(Logger.err());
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
