/*
 * Checks that the Arithmetic, Weibull and Geometric generators throw NPTGeneratorException when an
 * expression is incomplete. The test node is a continuous interval node in a fresh empty model,
 * with states built from the one interval 0 to 10. No parents are passed, so each
 * calculateProbability call gets an empty DataSet.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.util.model.DataSet;

/** The Arithmetic, Weibull and Geometric NPT generators' column for one parent combination. */
class ArithmeticTest {

	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		// Runs once for the class, so every test shares the models set up from this temporary
		// directory.
		AnalysisModels.init(dir);
	}

	private static ContinuousIntervalEN node() throws Exception {
		ContinuousIntervalEN x = Model.createEmptyModel().getExtendedBNAtIndex(0).addContinuousIntervalNode("x", "x");
		DataSet states = new DataSet();
		states.addIntervalDataPoint(0, 10);
		x.createExtendedStates(states);
		return x;
	}

	@Test
	void anExpressionThatFailsToEvaluateIsReportedRatherThanLeavingTheColumnAsItWas() throws Exception {
		// "1 +" has no right operand, so evaluating it must fail.
		Arithmetic f = new Arithmetic(node(), new ArrayList(), new String[] { "1 +" });
		assertThrows(NPTGeneratorException.class, () -> f.calculateProbability(new DataSet()));
	}

	@Test
	void aWeibullOrGeometricParameterThatFailsToEvaluateIsReportedRatherThanInterpolated() throws Exception {
		// Only the first Weibull parameter is malformed, so the exception comes from that
		// parameter alone.
		Weibull w = new Weibull(node(), new ArrayList(), new String[] { "1 +", "2" });
		assertThrows(NPTGeneratorException.class, () -> w.calculateProbability(new DataSet()));
		Geometric g = new Geometric(node(), new ArrayList(), new String[] { "1 +" });
		assertThrows(NPTGeneratorException.class, () -> g.calculateProbability(new DataSet()));
	}
}
