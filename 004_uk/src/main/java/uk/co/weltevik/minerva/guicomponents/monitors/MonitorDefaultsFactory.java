package uk.co.weltevik.minerva.guicomponents.monitors;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * <p>Title: MonitorDefaultsFactory</p>
 * <p>Description: A class used to create all defaults for all monitors
 * that will be used by the GUI. see <code>ObjectDefaults</code></p>
 */
public class MonitorDefaultsFactory {
	public MonitorDefaultsFactory() {
	}

	/**
	 * Method to setup the defaults map for a given <code>ObjectDefaults</code>.
	 * E.g. define defaults for things like...
	 *  <ul>
	 *  <li>Orientation of the graph for <code>en.getNodeType()</code></li>
	 *  <li>Default graph type for various dataset sizes</li>
	 *  </ul>
	 * @param en the extended node for which the monitor is being created
	 * @param defaults ObjectDefaults that will contain the retrievable defaults
	 * for the given monitor.
	 */
	public static void setupDefaults(final ExtendedNode en, ObjectDefaults defaults) {

		// Node types with no case here, and any type above 4, add no entries to the map, so the
		// monitor falls back on whatever ObjectDefaults gives for a missing key.
		switch (en.getNodeType()) {

			case 0: {
				defaults.addDefaultToMap("horizontal graph", new Boolean(false));
				break;
			}

			// Types 1 and 2 set an identical key set. Keep their keys and values in step, or the
			// two kinds of node will draw differently.
			case 1: {
				defaults.addDefaultToMap("horizontal graph", new Boolean(false));

				//graph defaults for multiple states for various data line number of lines
				defaults.addDefaultToMap("Continuous X Axis", new Boolean(true));

				//graph type
				defaults.addDefaultToMap("Graph type -small dataset",
										 new Integer(3));
				// Graph types are stored as bare integers. One dataset point maps to 2 and every
				// other dataset size maps to 3.
				defaults.addDefaultToMap("Graph type -large dataset",
										 new Integer(3));
				defaults.addDefaultToMap("Graph type -multiple datasets",
										 new Integer(3));
				defaults.addDefaultToMap("Graph type -single datapoint",
										 new Integer(2));

				//x axis
				//lock min max x and and treat as percent
				defaults.addDefaultToMap("Treat min max x as percentile",
										 new Boolean(true));
				// Locking min X to 0 and max X to 100 while "Treat min max x as percentile" is
				// true pins the axis to the 0th and 100th percentiles, so the full range is shown.
				defaults.addDefaultToMap("lock min X", new Boolean(true));
				defaults.addDefaultToMap("min X", new Double(0));
				defaults.addDefaultToMap("lock max X", new Boolean(true));
				defaults.addDefaultToMap("max X", new Double(100));

				break;
			}

			case 2: {
				defaults.addDefaultToMap("horizontal graph", new Boolean(false));

				//continuous x axis
				defaults.addDefaultToMap("Continuous X Axis", new Boolean(true));

				//graph type
				defaults.addDefaultToMap("Graph type -small dataset",
										 new Integer(3));
				defaults.addDefaultToMap("Graph type -large dataset",
										 new Integer(3));
				defaults.addDefaultToMap("Graph type -multiple datasets",
										 new Integer(3));
				defaults.addDefaultToMap("Graph type -single datapoint",
										 new Integer(2));
				//x axis
				//lock min max x and and treat as percent
				defaults.addDefaultToMap("Treat min max x as percentile",
										 new Boolean(true));
				defaults.addDefaultToMap("lock min X", new Boolean(true));
				defaults.addDefaultToMap("min X", new Double(0));
				defaults.addDefaultToMap("lock max X", new Boolean(true));
				defaults.addDefaultToMap("max X", new Double(100));
				break;
			}

			// Types 3 and 4 default to a horizontal graph with no continuous X axis.
			case 3: {
				//horizontal chart as default.
				defaults.addDefaultToMap("horizontal graph", new Boolean(true));
				defaults.addDefaultToMap("Continuous X Axis", new Boolean(false));
				break;
			}

			case 4: {
				//horizontal chart as default.
				defaults.addDefaultToMap("horizontal graph", new Boolean(true));
				defaults.addDefaultToMap("Continuous X Axis", new Boolean(false));
				break;
			}
		}
	}
}
