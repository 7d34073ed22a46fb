/*
 * Calls License.keyActivate, passing the first command-line argument if one is given.
 */
package licensing;

import uk.co.weltevik.minerva.util.License;

public class DeveloperKeyActivate {

	public static void main (String[] args) {
		if (args.length>0) {
			License.keyActivate (args[0]);
		} else {
			License.keyActivate ();
		}
		// Printed only when the activation call returns without throwing.
		System.out.println("\nKey activated successfully");
	}

}
