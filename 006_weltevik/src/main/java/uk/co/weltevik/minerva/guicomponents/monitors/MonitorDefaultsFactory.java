/*
 * Adds axis and graph-type defaults to an ObjectDefaults, chosen by the integer node-type code of
 * an ExtendedNode. Codes 1 and 2 add the same eleven continuous-axis entries, codes 3 and 4 add
 * the same two horizontal, non-continuous entries, and code 0 adds only a vertical-graph flag.
 * Entries are stored under literal string keys, so they can be found only by those exact
 * spellings.
 */
package uk.co.weltevik.minerva.guicomponents.monitors;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

public class MonitorDefaultsFactory
 {
    
    /**
     * Static method to set up the defaults for a particular node type. Note that
     * these are not independent of the graph type - just
     * axis-specific stuff
     * @param en The node whose default settings are being set up
     * @param defaults The ObjectDefaults to hold the defaults
     */
    public static void setupDefaults(ExtendedNode en, ObjectDefaults defaults)
     {
        // There is no default branch, so a node type outside 0 to 4 adds no entries.
        switch (en.getNodeType())
         {
             // Type 0 sets only the horizontal-graph flag and adds no X-axis or graph-type keys.
             case 0:  defaults.addDefaultToMap("horizontal graph", new Boolean(false)); break;
                 
             case 1:   
                                    defaults.addDefaultToMap("horizontal graph", new Boolean(false));
                                    defaults.addDefaultToMap("Continuous X Axis", new Boolean(true));  
                                    // Graph type 1 is stored for all four dataset cases: small,
                                    // large, multiple and single datapoint.
                                    defaults.addDefaultToMap("Graph type -small dataset", new Integer(1));
                                    defaults.addDefaultToMap("Graph type -large dataset", new Integer(1));                                   
                                    defaults.addDefaultToMap("Graph type -multiple datasets", new Integer(1));
                                    defaults.addDefaultToMap("Graph type -single datapoint", new Integer(1));
                                    defaults.addDefaultToMap("Treat min max x as percentile", new Boolean(true));
                       
                                    // The bounds go in as lock/value pairs: min X is locked at 0.0
                                    // and max X is locked at 100.0.
                                    defaults.addDefaultToMap("lock min X", new Boolean(true));
                                    defaults.addDefaultToMap("min X", new Double(0.0));
                                    defaults.addDefaultToMap("lock max X", new Boolean(true));
                                    defaults.addDefaultToMap("max X", new Double(100.0));
                                    break;
                 
             // These are the same eleven entries as case 1, kept as a separate copy, so a change
             // to one branch does not carry over to the other.
             case 2:   
                                    defaults.addDefaultToMap("horizontal graph", new Boolean(false));
                                    defaults.addDefaultToMap("Continuous X Axis", new Boolean(true));  
                                    defaults.addDefaultToMap("Graph type -small dataset", new Integer(1));
                                    defaults.addDefaultToMap("Graph type -large dataset", new Integer(1));
                                    defaults.addDefaultToMap("Graph type -multiple datasets", new Integer(1));
                                    defaults.addDefaultToMap("Graph type -single datapoint", new Integer(1));
                                    defaults.addDefaultToMap("Treat min max x as percentile", new Boolean(true));
                       
                                    defaults.addDefaultToMap("lock min X", new Boolean(true));
                                    defaults.addDefaultToMap("min X", new Double(0.0));
                                    defaults.addDefaultToMap("lock max X", new Boolean(true));
                                    defaults.addDefaultToMap("max X", new Double(100.0));
                                    break;
                 
             // Unlike types 1 and 2, this type is drawn horizontally with a non-continuous X axis,
             // and it gets no graph-type or bound entries.
             case 3:         defaults.addDefaultToMap("horizontal graph", new Boolean(true)); 
                                    defaults.addDefaultToMap("Continuous X Axis", new Boolean(false)); 
                                    break;  
                                    
             // These are the same two entries as case 3.
             case 4:   
                                    defaults.addDefaultToMap("horizontal graph", new Boolean(true)); 
                                    defaults.addDefaultToMap("Continuous X Axis", new Boolean(false)); 
                                    break;
         }
        
        
    }
}
