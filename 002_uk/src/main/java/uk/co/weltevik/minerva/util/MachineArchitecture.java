package uk.co.weltevik.minerva.util;

/**
 * The data model of the running Java virtual machine.
 */
public class MachineArchitecture {

	private MachineArchitecture() {
	}

	/** 64 or 32 for the bits of the running JVM, -1 when it cannot be told. */
	public static int getApplicationArchitecture() {
		// Not every JVM sets this property, so os.arch serves as the fallback.
		String model = System.getProperty("sun.arch.data.model", "");
		if (model.equals("64") || model.equals("32")) return Integer.parseInt(model);
		String arch = System.getProperty("os.arch", "");
		if (arch.contains("64")) return 64;
		// For example, "amd64" gives 64, "x86" gives 32, and an unset os.arch gives -1.
		return arch.isEmpty() ? -1 : 32;
	}
}
