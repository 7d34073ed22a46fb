/*
 * Calls License.keyRelease and prints a confirmation once it returns without throwing.
 */
package licensing;

import uk.co.weltevik.minerva.util.License;

public class DeveloperKeyRelease {

	public static void main(String[] args) {
		License.keyRelease();
		System.out.println("\nKey released successfully");
	}

}
