/*
 * Unit tests for Scenario. Before each test, setUp builds a scenario named shortname1 holding one
 * observation, created with ids 0, 0, 0 and a one-point data set, and the lookup tests read that
 * entry back with (0, 0). testAddObservation shows that addObservation with true keeps one entry
 * when the ids match the existing observation and adds a second when they differ.
 */
package unittests.uk.co.weltevik.minerva.model.scenario;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Tests the Scenario class
 */
public class TestScenario extends TestCase {

	/**
	 * Each setUp replaces this, and tearDown leaves it alone.
	 */
	Scenario scenario;

	public TestScenario(String aName) {
		super(aName);
	}

	public void testGetId() {
		// The constructor is given no id, and the test expects 0.
		assertEquals(scenario.getId(), 0);
	}

	public void testSetId() {
		scenario.setId(1);
		assertEquals(1, scenario.getId());
	}

	public void testGetName() {
		assertEquals("shortname1", scenario.getName().getShortDescription());
		assertEquals("long name 1", scenario.getName().getLongDescription());
	}

	public void testSetName() {
		scenario.setName(new NameDescription("shortname2", "long name 2"));

		assertEquals("shortname2", scenario.getName().getShortDescription());
		assertEquals("long name 2", scenario.getName().getLongDescription());

	}

	public void testClearAllObservations() {
		try {
			// Clearing the single observation from setUp must leave an empty list and not throw.
			scenario.clearAllObservations();
			assertEquals(0, scenario.getObservations().size());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testGetObservation() {
		try {
			// The second lookup checks that the first one did not change what the pair (0, 0)
			// finds.
			Observation obs = scenario.getObservation(0, 0);
			assertEquals(obs.getDirectObservation(), 1);
			obs = scenario.getObservation(0,0);
			assertEquals(obs.getDirectObservation(), 1);
		} catch (Exception e) {
			fail(e.getMessage());
		}

	}

	public void testGetObservations() {
		assertEquals(scenario.getObservations().size(), 1);
	}

	public void testGetDirectObservation() {
		try {
			// Called twice, so that a repeated lookup must give the same result.
			assertEquals(scenario.getDirectObservation(0, 0), 1);
			assertEquals(scenario.getDirectObservation(0, 0), 1);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testAddObservation() {

	         DataPoint dp2 = new DataPoint("Two", 1, 1);
	            DataSet ds2 = new DataSet(new NameDescription("Added",
	                "Just Added For Test"), 2);
	            ds2.addDataPoint(dp2);

	            Observation ob2 = new Observation(0, 0, 0, ds2,
	                Observation.OBSERVATION_TYPE_SHORT_ANSWER, "");

	            // ob2 has the same ids 0, 0, 0 as the observation from setUp, and afterwards the
	            // list must still hold one entry, equal to ob2.
	            scenario.addObservation(ob2,true);
	            List l = scenario.getObservations();

	            assertEquals(l.size(), 1);
	            Observation o = (Observation) l.get(0);

	            assertEquals(o,ob2);

	            // Ids 1, 1, 1 differ from the stored entry, so this add must grow the list to two.
	            Observation ob = new Observation(1,1,1,new DataSet(new NameDescription(),0),-1,"");
	            scenario.addObservation(ob,true);

	            assertEquals(2,scenario.getObservations().size());
	}

	/**
	 * Run before each test - set up a Scenario named shortname1 (long name 1) 
	 * and add an Observation holding a DataSet named shortname2 (longname2) 
	 * with a single data point labelled One (value 1).
	 */
	protected void setUp() {
		try {
			scenario = new Scenario(new NameDescription("shortname1",
					"long name 1"));
			DataPoint dp = new DataPoint("One", 1, 1);
			DataSet ds = new DataSet(new NameDescription("shortname2",
					"longname2"), 2);
			ds.addDataPoint(dp);
			// The lookups by (0, 0) in the tests are expected to find this observation.
			Observation ob = new Observation(0, 0, 0, ds,
					Observation.OBSERVATION_TYPE_SHORT_ANSWER, "");
			scenario.addObservation(ob, true);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	protected void tearDown() {
	}

	public static Test suite() {
		return new TestSuite(TestScenario.class);
  }

}
