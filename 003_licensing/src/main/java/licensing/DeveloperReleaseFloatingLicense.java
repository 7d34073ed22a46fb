/*
 * Calls License.floatingLicenseRelease and prints a confirmation only if that call returns
 * normally.
 */
package licensing;

import uk.co.weltevik.minerva.util.License;

public class DeveloperReleaseFloatingLicense {

	public static void main(String[] args) {
		License.floatingLicenseRelease();
		System.out.println("\nFloating licence released successfully");
	}

}
