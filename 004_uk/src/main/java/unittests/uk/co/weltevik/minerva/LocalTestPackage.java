package unittests.uk.co.weltevik.minerva;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

/**
 ***********************************************************************
 * Test package for the util and model packages
 ***********************************************************************
 */
public class LocalTestPackage extends TestSuite
{
    //=================M A I N===================================
    /**
     * Runs this test suite
     */
    public static void main(String[] anArgArray)
    {
				TestRunner.run(LocalTestPackage.class);
    }

    //===================================================
    /**
     * Builds the combined test suite
     */
    public static Test suite() {
    		// Combines the util and model suites into one suite run by main.
    		TestSuite suite = new TestSuite("LocalTestPackage test suite");
        suite.addTest(unittests.uk.co.weltevik.minerva.util.LocalTestPackage.suite());
        suite.addTest(unittests.uk.co.weltevik.minerva.model.scenario.LocalTestPackage.suite());
        return suite;
    }

}
