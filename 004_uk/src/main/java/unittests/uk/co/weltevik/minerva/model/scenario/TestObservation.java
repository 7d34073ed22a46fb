/*
 * Unit tests for Observation. JUnit runs setUp before each test method and tearDown after it, so
 * every test starts from a fresh observation built around a one-point DataSet with a short-answer
 * mapping and the answer "HelloState". Getter tests check the values that construction yields,
 * setter tests write a value and read it back, and the data-set tests expect an empty position to
 * be reported through MinervaIndexException.
 */
package unittests.uk.co.weltevik.minerva.model.scenario;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Tests the Observation class
 */
public class TestObservation extends TestCase {

	Observation observation;

	public TestObservation(String aName) {
		super(aName);
	}

	public void testGetId() {
		// Expects -1 straight after construction; testSetId then shows that setId overrides it.
		assertEquals( -1, observation.getId());
	}

	public void testSetId() {
		observation.setId(3);
		assertEquals(3, observation.getId());
	}

	public void testGetConnExtendedNodeId() {
		assertEquals(1, observation.getConnExtendedNodeId());
	}

	public void testSetConnExtendedNodeId() {
		observation.setConnExtendedNodeId(3);
		assertEquals(3, observation.getConnExtendedNodeId());
	}

	public void testGetDataSet() {
		try {
			DataSet ds = observation.getDataSet();
			// The DataSet passed to the constructor must come back with connected id 1, the single
			// point added in setUp and both names; its own id is expected to be 0.
			assertEquals(1, ds.getConnObjectId());
			assertEquals(1, ds.getDataPoints().size());
			assertEquals(0, ds.getId());
			assertEquals("shortname1", ds.getName().getShortDescription());
			assertEquals("long name 1", ds.getName().getLongDescription());

			// Position 0 is the only point added in setUp, so its label must be Half and its value
			// 0.5, with a tolerance of 0.0 requiring an exact match.
			DataPoint dp = ds.getDataPointAtOrderPosition(0);
			assertEquals("Half", dp.getLabel());
			assertEquals(dp.getConnObjectId(), 1);
			assertEquals(dp.getValue(), 0.5, 0.0);

		} catch (MinervaIndexException mie) {
			fail(mie.getMessage());
		}
	}

	public void testSetDataSet() {
		// A new DataSet with connected id 4 and no points replaces the fixture's one.
		DataSet entered = new DataSet(new NameDescription("shortname2",
				"long name 2"), 4);
		observation.setDataSet(entered);
		DataSet ds = observation.getDataSet();
		try {
			assertEquals(4, ds.getConnObjectId());
			assertEquals(0, ds.getDataPoints().size());
			assertEquals(0, ds.getId());
			assertEquals("shortname2", ds.getName().getShortDescription());
			assertEquals("long name 2", ds.getName().getLongDescription());
		}
		catch (Exception e) {
			fail(e.getMessage());
		}
		try {
			// The new set holds no points, so position 0 must throw MinervaIndexException, and the
			// empty catch is how the test passes.
			ds.getDataPointAtOrderPosition(0);
			fail("Shouldn't be able to reach this point");
		} catch (MinervaIndexException mie) {

		}
	}

	public void testIsDirectObservation() {
		try {
			assertEquals(true, observation.isDirectObservation());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testGetDirectObservation() {
		try {
			assertEquals(observation.getDirectObservation(), 1);
		}
		catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testGetUserEnteredAnswer() {
		assertEquals("HelloState", observation.getUserEnteredAnswer());
	}

	public void testSetUserEnteredAnswer() {
		observation.setUserEnteredAnswer("This is a test");
		assertEquals("This is a test", observation.getUserEnteredAnswer());
	}

	public void testGetUserEnteredAnswerMapping() {
    // The fixture was built with the short-answer mapping, so that is what must come back before
    // any set.
    assertEquals(observation.getUserEnteredAnswerMapping(), Observation.OBSERVATION_TYPE_SHORT_ANSWER);
  }

	public void testSetUserEnteredAnswerMapping() {
    observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_LONG_ANSWER);
    assertEquals(observation.getUserEnteredAnswerMapping(), Observation.OBSERVATION_TYPE_LONG_ANSWER);
  }

	/**
	 * Run this before each test - creates an Observation object holding a 
	 * DataSet with a single data point ("Half", 0.5), a short answer mapping 
	 * and the user entered answer "HelloState".
	 */
	protected void setUp() {
		try {
			DataSet dataset = new DataSet(new NameDescription("shortname1",
					"long name 1"), 1);
			DataPoint dp = new DataPoint("Half", .5, 1);
			dataset.addDataPoint(dp);

			// After the data set come the answer mapping, the user entered answer "HelloState", an
			// empty string and 0; the getter tests above depend on these values.
			observation = new Observation(1, 1, 1, dataset,
					Observation.OBSERVATION_TYPE_SHORT_ANSWER, "HelloState", "", 0);
		} catch (Exception e) {
			// Any exception fails the test here instead of leaving observation null for the test
			// method.
			e.printStackTrace();
			fail();
		}
	}

	protected void tearDown() {
		observation = null;
	}

	public static Test suite() {
		return new TestSuite(TestObservation.class);
  }

}
