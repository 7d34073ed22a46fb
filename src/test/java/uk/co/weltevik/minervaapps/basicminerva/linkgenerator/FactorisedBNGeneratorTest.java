/*
 * Builds two continuous nodes, each with one interval state, in a fresh model, and combines them
 * with FactorisedBNGenerator of the given type. It then checks the range of the output node's
 * first state against the interval arithmetic of the two inputs. AnalysisModels.init runs once, on
 * a temporary folder, before any test.
 */
package uk.co.weltevik.minervaapps.basicminerva.linkgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/** The range of the node that combines two aggregated nodes, as a metadata aggregation builds it. */
class FactorisedBNGeneratorTest {

	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		// Run once for the class, before any model is created.
		AnalysisModels.init(dir);
	}

	/** The combined range of a node over [lower1, upper1] and one over [lower2, upper2]. */
	private static Range combined(int type, double lower1, double upper1, double lower2, double upper2) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN a = ebn.addContinuousIntervalNode("a", "a"), b = ebn.addContinuousIntervalNode("b", "b");
		DataSet da = new DataSet(), db = new DataSet();
		da.addIntervalDataPoint(lower1, upper1);
		db.addIntervalDataPoint(lower2, upper2);
		a.createExtendedStates(da);
		b.createExtendedStates(db);
		FactorisedBNGenerator gen = new FactorisedBNGenerator(List.of(a, b), type);
		gen.generateBinaryFactorisedEBN(m, false);
		// The output node's first state carries the combined range.
		return ((ExtendedState) gen.getOutputNode().getExtendedStates().get(0)).getRange();
	}

	@Test
	void aDifferenceRunsFromLowerMinusUpperToUpperMinusLower() throws Exception {
		// The lowest difference is 0 - 20 = -20 and the highest is 10 - 5 = 5.
		Range r = combined(FactorisedBNGenerator.FACTORISATION_TYPE_SUBTRACTION, 0, 10, 5, 20);
		assertEquals(-20, r.getLowerBound(), 1e-9);
		assertEquals(5, r.getUpperBound(), 1e-9);
	}

	@Test
	void aProductWithANegativeRangeCoversTheLeastAndGreatestProducts() throws Exception {
		// The end products are -2*1 = -2, -2*4 = -8, 3*1 = 3 and 3*4 = 12, so the range runs from
		// -8 to 12.
		Range r = combined(FactorisedBNGenerator.FACTORISATION_TYPE_MULTIPLICATION, -2, 3, 1, 4);
		assertEquals(-8, r.getLowerBound(), 1e-9);
		assertEquals(12, r.getUpperBound(), 1e-9);
	}
}
