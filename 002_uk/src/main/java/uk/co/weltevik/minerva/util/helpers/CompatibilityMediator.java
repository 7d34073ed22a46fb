package uk.co.weltevik.minerva.util.helpers;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;

/**
 * Allows MINERVA GUI-mode specific functionality to be accessed when running a
 * command-line application which has MINERVA dependencies but where the
 * necessary classes may not be on the classpath.
 *
 * <p>
 * In practice these methods use reflection to attempt to get the requested
 * component ({@code MonitorPanelGC}, for instance) which is then accessed in
 * some way. Note that a failure to find these components is not necessarily
 * an error condition.
 * </p>
 */
public class CompatibilityMediator {

    /**
     * Get the <code>Model</code>, if any, that is currently active in the GUI.
     *
     * @return the current model if there is one; <code>null</code> otherwise
     */
    public static Model getCurrentModel() {
        //get the instance of the MINERVA window
        Component mmf = getTopComponent();
        if (mmf == null) {
            return null;
        }
        Object object;
        try {
            // Reflection keeps this class loadable when the GUI classes are absent; any failure is
            // read as "no model".
            Class mmfClass = Class.forName("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
            Method mmfMethod = mmfClass.getMethod("getCurrentModel");
            object = mmfMethod.invoke(mmf);
        } catch (Exception ex) {
            return null;
        }
        if (object instanceof Model) {
            return (Model) object;
        }
        return null;
    }

    /**
     * Get the top-level <code>Component</code> that contains all the MINERVA
     * GUI elements: a
     * {@code uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame}.
     * @return the top-level component, or <code>null</code> if not in GUI mode
     * or the MINERVA GUI is not available
     */
    public static Component getTopComponent() {
        if (!Environment.isGuiMode()) {
            return null;
        }
        Object object;
        try {
            Class mmfClass = Class.forName("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
            Method mmfMethod = mmfClass.getDeclaredMethod("getInstance");
            // getInstance is static, so the receiver passed to invoke is ignored.
            object = mmfMethod.invoke(mmfClass);
        } catch (Exception ex) {
            return null;
        }
        if (object instanceof Component) {
            return (Component) object;
        }
        return null;
    }

    /**
     * A compatibility method that shows the EULA (if applicable), subject to
     * running in GUI mode.
     *
     * @throws MinervaInitializationException if the EULA dialog cannot be
     * invoked or indicates that the EULA has not been accepted.
     */
    public static void showEula() throws MinervaInitializationException {
        if (!Environment.isGuiMode()) {
            //no EULA action is possible
            return;
        }
        try {
            //invoke EULADialog method to show EULA
            Class mmfClass = Class.forName("uk.co.weltevik.minerva.guicomponents.util.EULADialog");
            Method mmfMethod = mmfClass.getDeclaredMethod("showEula");
            try {
                // invoke wraps exceptions thrown by the dialog in InvocationTargetException, so
                // the cause is checked below.
                mmfMethod.invoke(null);
                return;
            } catch (Exception ex) {
                // pass on a refusal thrown by the dialog itself, unwrapped
                if (ex instanceof MinervaInitializationException) {
                    throw (MinervaInitializationException) ex;
                }
                if (ex.getCause() instanceof MinervaInitializationException) {
                    throw (MinervaInitializationException) ex.getCause();
                }
                // Rethrows other failures to the outer catch; unchecked exceptions bypass it and
                // propagate as they are.
                throw ex;
            }
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException ex) {
            // Missing dialog classes are treated as refusal, so GUI startup fails rather than
            // skipping the EULA.
            throw new MinervaInitializationException("EULA not accepted", ex);
        }
    }

    public static int getOpenMonitorCount() {
        // Outside GUI mode no monitors can be open.
        if (!Environment.isGuiMode()) {
            return 0;
        }
        try {
            Class mmfClass = Class.forName("uk.co.weltevik.minerva.guicomponents.monitors.MonitorPanelGC");
            Field field = mmfClass.getDeclaredField("monitorsOpen");
            // Read as a static field; the text conversion throws on a non-numeric value, which
            // then gives 0.
            return Integer.valueOf("" + field.get(null));
        } catch (Exception ex) {
            return 0;
        }
    }

}
