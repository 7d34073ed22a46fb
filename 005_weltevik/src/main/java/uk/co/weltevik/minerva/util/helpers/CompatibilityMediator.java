package uk.co.weltevik.minerva.util.helpers;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import uk.co.weltevik.minerva.util.Environment;

/**
 * Reaches GUI classes by reflection, so that the core does not depend on them directly
 */
public class CompatibilityMediator {

	/**
	 * Get current model
	 *
	 * @return current loaded model
	 */
	public static uk.co.weltevik.minerva.model.Model getCurrentModel() {

		// Null here covers both non-GUI mode and a frame that cannot be reached.
		Component mmf = getTopComponent();
		if (mmf == null) {
			return null;
		}

		Object object;

		try {
			Class MMFClass = Class.forName("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
			Method mmfMethod = MMFClass.getMethod("getCurrentModel");

			object = mmfMethod.invoke(mmf);
		} catch (Exception ex) {
			return null;
		}

		if(object instanceof uk.co.weltevik.minerva.model.Model){
			return (uk.co.weltevik.minerva.model.Model) object;
		}else{
			return null;
		}
	}


	public static java.awt.Component getTopComponent() {

		// skip this in non-gui mode
		if (Environment.isGuiMode() == false) {
			return null;
		}

		Object object;


		try {
			Class MMFClass = Class.forName("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
			Method mmfMethod = MMFClass.getDeclaredMethod("getInstance");

			object = mmfMethod.invoke(MMFClass);
		} catch (Exception ex) {
			return null;
		}

		if(object instanceof Component){
			return (Component) object;
		}else{
			return null;
		}
	}



	/**
	 * Showing EULA if needed
	 *
	 * @throws MinervaInitializationException throws this exception
	 */
	public static void showEula() throws MinervaInitializationException {

		// skip this in non-gui mode
		if (Environment.isGuiMode() == false) {
			return;
		}

		try {
			Class eulaDialogClass = Class.forName("uk.co.weltevik.minerva.guicomponents.util.EULADialog");
			Method showEulaMethod = eulaDialogClass.getDeclaredMethod("showEula");

			try {
				showEulaMethod.invoke(null);
			} catch (Exception ex) {
				// this is a bit nicer, exception comes nested under InvocationTargetException
				if (ex instanceof MinervaInitializationException) {
					throw (MinervaInitializationException) ex;
				} else if (ex.getCause() instanceof MinervaInitializationException) {
					// The dialog's own MinervaInitializationException is unwrapped so callers see
					// it, not the reflection wrapper.
					throw (MinervaInitializationException) ex.getCause();
				} else {
					throw ex;
				}
			}

		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException ex) {
			// A missing dialog class or method is also reported as the EULA not being accepted,
			// which stops initialisation.
			throw new MinervaInitializationException("EULA not accepted", ex);
		}


	}



	public static int getOpenMonitorCount() {
		// skip this in non-gui mode
		if (Environment.isGuiMode() == false) {
			return 0;
		}

		Object object;

			try {
				Class monitorPanelClass = Class.forName("uk.co.weltevik.minerva.guicomponents.monitors.MonitorPanelGC");
				Field xField = monitorPanelClass.getDeclaredField("monitorsOpen");

				// The field is read as static. Its value is parsed through its string form, so a
				// missing class, an inaccessible field or non-numeric text all give 0.
				object = xField.get(null);
				return Integer.valueOf(object + "");
			} catch (Exception ex) {
				return 0;
			}

	}




}
