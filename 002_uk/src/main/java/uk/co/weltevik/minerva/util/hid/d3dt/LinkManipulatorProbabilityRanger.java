package uk.co.weltevik.minerva.util.hid.d3dt;

import java.util.Map;

import uk.co.weltevik.minerva.util.tree.Link;
import uk.co.weltevik.minerva.util.tree.LinkManipulatorSimple;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;

/**
 * Allows link.getValue() of compounds to add up all contained values.
 * Similarly .setLabel(String) sets the first component.
 */
public class LinkManipulatorProbabilityRanger extends LinkManipulatorSimple<DTLink, D3Node> {

     @Override
     public synchronized Link setLabel(DTLink link, final String label) {
          // With fewer than two composites the link is treated as simple.
          if(link.getComposites().size() < 2) return super.setLabel(link, label);
          final Map.Entry<String, Double> entry = getEntryFirst(link);

          // Must remove first as otherwise putting does nothing (we already
          // have a key=label)
          link.getComposites().remove(entry.getKey());

          // Add at top.
          final Map<String, Double> copy = (Map<String, Double>) link.getComposites().clone();
          link.getComposites().clear();
          link.getComposites().put(label, entry.getValue());
          link.getComposites().putAll(copy);

          return link;
     }

     
     /**
     * For a compound, the label will end up being the range spanned by all
     * composite labels, something like "40 - 42.3"
     */
     @Override
     public synchronized String getLabel(DTLink link) {
          // Every composite key must parse as a number or a "a - b" range, or parseDouble throws.
          // For example, keys "40 - 41" and "42.3" give "40.0 - 42.3".
          if(link.getComposites().size() < 2) return super.getLabel(link);
          double min = Double.POSITIVE_INFINITY;
          double max = Double.NEGATIVE_INFINITY;

          for(final String key : link.getComposites().keySet()) {
               final Double[] vkeys;

               if(key.contains(" - ")) {
                    // Labels are numerical ranges
                    final String[] splits = key.split(" - ");
                    vkeys = new Double[splits.length];
                    for(int i = 0; i < splits.length; i++) {
                         vkeys[i] = Double.parseDouble(splits[i]);
                    }
               } else {
                    // Labels are plain numerical values
                    vkeys = new Double[] { Double.parseDouble(key) };
               }

               for(final Double vkey : vkeys) {
                    if(vkey < min) min = vkey;
                    if(vkey > max) max = vkey;
               }
          }

          return min + " - " + max;
     }


     @Override
     public synchronized double getValue(DTLink link) {
          // This is the sum of every composite probability; with no composites it is 0.
          double value = 0;
          for(final Map.Entry<String, Double> entry : link.getComposites().entrySet())
               value += entry.getValue();
          return value;
     }

}
