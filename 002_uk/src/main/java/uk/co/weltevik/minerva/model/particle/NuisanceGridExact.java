package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Concurrency;

/**
 * The nuisance-grid route, and the parallel runner the routes share. This
 * build holds no nuisance grid: the route declines every scope, so the
 * sampler takes the component.
 */
final class NuisanceGridExact {

	private NuisanceGridExact() {
	}

	static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			Map<ExtendedNode, Double> contEv, int n, long seed, Scope sc) {
		// The refusal is logged in the route ledger, and returning false hands the scope to the
		// next route or the sampler.
		RouteLedger.refused("NuisanceGridExact", "no nuisance grid in this build");
		return false;
	}

	/** Runs the tasks on the engine pool; the results in task order, the first failure thrown. */
	static List<Object[]> parallel(List<Callable<Object[]>> tasks) throws Exception {
		List<Object[]> out = new ArrayList<>();
		try {
			// invokeAll waits for every task, so the results come back in task order; f.get throws
			// a task's failure wrapped in an ExecutionException.
			for (Future<Object[]> f : Concurrency.enginePool().invokeAll(tasks)) out.add(f.get());
		} catch (ExecutionException e) {
			// A cause that is an Exception is rethrown unwrapped; an Error cause stays wrapped in
			// the ExecutionException.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		return out;
	}
}
