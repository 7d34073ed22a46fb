package unittests.uk.co.weltevik.minerva.model.scenario;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

/**
 * A test package to test all classes in the scenario package.
 */
public class LocalTestPackage extends TestSuite {

    /**
     * Run the tests to ensure all classes in the scenario package work.
     *
     * @param anArgArray an array of <code>String</code> containing the arguments
     *                   to be passed to <code>main</code>.
     */
    public static void main(String[] anArgArray) {
        // Opens the Swing JUnit runner, so this entry point needs a graphical display.
        TestRunner.run(LocalTestPackage.class);
    }


    /**
     * Compile the tests.
     *
     * @return the <code>Test</code>.
     */
    public static Test suite() {
        // Each test class registered here runs under this suite's name; a test class left out of
        // the list is never run from this entry point.
        TestSuite suite = new TestSuite("LocalTestPackage test suite");

        suite.addTestSuite(TestObservation.class);
        suite.addTestSuite(TestScenario.class);


        return suite;
    }
}
