/*
 * Calls License.floatingLicenseLease, then prints a confirmation.
 */
package licensing;

import uk.co.weltevik.minerva.util.License;

public class DeveloperUseFloatingServer {

	public static void main(String[] args) throws Exception {
		// Both arguments are needed to pass them; a single argument is ignored and the no-argument
		// lease runs.
		if (args.length>1) {
			License.floatingLicenseLease(args[0], args[1]);
		} else {
			License.floatingLicenseLease();
		}
		System.out.println("\nFloating licence acquired successfully");

	}

}
