/*
 * Builds the dialog from stored defaults that include a transparency, and checks that the
 * transparency combo box opens on index 3.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;

class PluginMonitorDefaultsTest
{
  @Test
  void theTransparencyAppliedIsShownAgainOnReopening()
  {
    ObjectDefaults od = new ObjectDefaults();
    od.addDefaultToMap("Graph type -large dataset", new Integer(2));
    od.addDefaultToMap("Graph type -multiple datasets", new Integer(2));
    od.addDefaultToMap("plottype", new Integer(0));
    // "30%" as applyButtonPressed stores it
    od.addDefaultToMap("transparancy", new Double((float) (1 - 3 * 0.1)));
    od.addDefaultToMap("Space Taken By Graph", new Double(0.5));

    // The transparency was stored as 0.7 narrowed to float and widened back to double, so the
    // dialog must match it despite the float rounding.
    PluginMonitorDefaults plugin = new PluginMonitorDefaults(od, false);

    assertEquals(3, plugin.jComboTransparancy.getSelectedIndex());
  }
}
