/*
 * Treats a link's composite map as a single label/value pair: whichever entry the map's entry set
 * yields first stands for the label and the value. When the map is empty, Link.compositeDefault
 * supplies both the label and the value. Every method is synchronized on the manipulator instance.
 */
package uk.co.weltevik.minerva.util.tree;

import java.util.Map;

public class LinkManipulatorSimple<L extends Link<N>, N extends Node> implements LinkManipulator<L, N> {
    /**
     * Returns null for an empty map; which entry counts as first depends on the map's iteration
     * order.
     */
    protected synchronized Map.Entry<String, Double> getEntryFirst(L link) {
        if (link.getComposites().isEmpty()) {
            return null;
        }
        return (Map.Entry) link.getComposites().entrySet().toArray()[0];
    }

    @Override
    public synchronized Link setLabel(L link, String label) {
        Map.Entry<String, Double> entry = getEntryFirst(link);
        if (entry == null) {
            // With no entry yet, the new label is stored with the default value.
            link.getComposites().put(label, Link.compositeDefault.getValue());
        } else {
            // Relabels by removing and re-adding with the old value, e.g. {a=2.0} with label b
            // becomes {b=2.0}; an existing entry under the new label is overwritten.
            link.getComposites().remove(entry.getKey());
            link.getComposites().put(label, entry.getValue());
        }
        return link;
    }

    @Override
    public synchronized String getLabel(L link) {
        Map.Entry<String, Double> entry = getEntryFirst(link);
        if (entry == null) {
            return Link.compositeDefault.getKey();
        }
        return entry.getKey();
    }

    @Override
    public synchronized Link setValue(L link, double value) {
        Map.Entry entry = getEntryFirst(link);
        if (entry == null) {
            link.getComposites().put(Link.compositeDefault.getKey(), value);
        } else {
            // Updates the first entry in place through Map.Entry.setValue, leaving its label
            // unchanged.
            entry.setValue(value);
        }
        return link;
    }

    @Override
    public synchronized double getValue(L link) {
        Map.Entry<String, Double> entry = getEntryFirst(link);
        if (entry == null) {
            return Link.compositeDefault.getValue().doubleValue();
        }
        return entry.getValue().doubleValue();
    }
}
