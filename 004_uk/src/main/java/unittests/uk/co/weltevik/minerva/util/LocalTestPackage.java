package unittests.uk.co.weltevik.minerva.util;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

import unittests.uk.co.weltevik.minerva.util.helpers.TestMathsHelper;
import unittests.uk.co.weltevik.minerva.util.helpers.TestTextHelper;

/**
 * A test package to test all classes in the uk.co.weltevik.minerva.util package.
 */
public class LocalTestPackage extends TestSuite {

	/**
	 * Run the tests to ensure all classes in the <code>weltevik.minerva.util</code>
	 * package work.
	 *
	 * @param anArgArray an array of <code>String</code> containing the arguments
	 *            to be passed to <code>main</code>.
	 */
	public static void main(String[] anArgArray) {
	    // Opens the Swing JUnit runner, so a graphical display is needed.
	    TestRunner.run(LocalTestPackage.class);
	}

	/**
	 * Compile the tests.
	 *
	 * @return the <code>Test</code>.
	 */
	public static Test suite() {
		// Only these two helper test classes run from this suite; the comparative and generic
		// helper tests in the helpers package are not listed.
		TestSuite suite = new TestSuite("LocalTestPackage test suite");

    suite.addTestSuite(TestMathsHelper.class);
    suite.addTestSuite(TestTextHelper.class);

		return suite;
	}
}
