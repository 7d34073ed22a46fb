package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes a step to its engine, as a class name:
 * "A"/"A'"/"B"/"B'" exact, "E" the sequential and unrolled routes.
 */
public final class DbnRouter {

	private DbnRouter() {
	}

	public static JSONObject classify(JSONObject step) {
		// A series recognised with its own class resolves before the step
		// is judged for its form.
		JSONObject series = SeriesRecognition.classification(step);
		if (series != null && series.has("class")) {
			return series;
		}
		// Otherwise the step resolves by its form; the series recognition
		// rides along where the step carries none of its own.
		JSONObject cls = classifyStep(step);
		if (series != null && !cls.has("recognition")) {
			cls.put("recognition", series.getString("recognition"));
		}
		return cls;
	}

	/**
	 * Decides the class in a fixed order: special constructs, a particle prior, all-discrete
	 * dynamics, mixed discrete, then the compiled continuous class. The first match wins, so
	 * reordering the checks changes which route a step gets.
	 */
	private static JSONObject classifyStep(JSONObject step) {
		// A written table is classified through its materialised equivalent,
		// so both the class and the route read the same step.
		step = DiscreteTables.materialise(step);
		// From here on, ns and step both refer to the materialised step, so later checks see the
		// materialised nodes and not the written ones.
		JSONArray ns = step.getJSONArray("nodes");
		List<String> constructs = new ArrayList<String>();
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			String id = n.optString("id", "?");
			// A node with no role counts as dynamic, both here and in the count further down.
			String role = n.optString("role", "dynamic");
			
			// Each node adds at most one construct, and the partitions check comes before any role
			// check.
			if (n.has("partitions")) {
				constructs.add(id + ": a partitioned expression");
				continue;
			}
			if ("dynamic".equals(role) && n.has("states") && !n.has("probabilities")) {
				constructs.add(id + ": a discrete node defined by an expression");
				continue;
			}
			if ("static".equals(role) && n.has("states")) {
				constructs.add(id + ": a discrete node fixed for the whole run");
				continue;
			}
			if ("link".equals(role) && n.has("states")) {
				constructs.add(id + ": a discrete value linked in from another network");
				continue;
			}
		}
		if (!constructs.isEmpty()) {
			// A step holding these constructs can still be a mixture of
			// Kalman filters when its discrete nodes are fixed for the run;
			// otherwise it rolls out for the particle engine.
			JSONObject mix = KalmanMixture.eligible(step);
			if (mix != null) {
				return new JSONObject().put("class", "A").put("route", "kalman mixture")
				.put("mixture", mix).put("method", "a mixture of Kalman filters: one exact chain per configuration of the "
				+ mix.getJSONArray("statics").length() + " discrete node(s) fixed for the run ("
				+ mix.getInt("configurations") + " configurations), weighted by prior x evidence (exact)");
			}
		}
		// Reached with constructs only when no Kalman mixture applies. The particle prior and
		// discrete checks below never see such a step.
		if (!constructs.isEmpty()) {
			return new JSONObject().put("class", "E").put("route", "unrolled")
			.put("method", "the steps written out for the particle engine")
			.put("reason", "The step holds " + String.join("; ", constructs)
			+ ": written out over its steps for the particle engine, which takes them (exact where its routes apply).");
		}
		if (step.has("particlePrior")) {
			// The statics arrive as a joint particle population: the
			// sequential route takes them where the step allows it,
			// otherwise the steps are unrolled.
			final String why = NonlinearDbn.unsupportedReason(step);
			if (why != null) {
				return new JSONObject().put("class", "E").put("route", "unrolled")
				.put("method", "the steps written out for the particle engine")
				.put("reason", "The statics come in as a joint particle population, but the step is not on the sequential route: " + why);
			}
			return new JSONObject().put("class", "E").put("route", "sequential").put("fromDraws", true)
				.put("method", "the steps in sequence from the series' particles: each draw of the statics with the series' end state re-filtered for it (exact given the draw where the step is linear-Gaussian)")
				.put("reason", "The statics come in as a joint particle population (a series' posterior): nothing to fit.");
		}
		// Only dynamic nodes are counted. Static and link nodes with states were already caught as
		// constructs above, so they never get this far.
		int discrete = 0;
		int dynamic = 0;
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			if (!"dynamic".equals(n.optString("role", "dynamic"))) {
				continue;
			}
			dynamic++;
			if (n.has("states")) {
				discrete++;
			}
		}
		// Every dynamic node has states, and there is at least one. A step with no dynamic nodes
		// falls through to the compiler.
		if (dynamic > 0 && discrete == dynamic) {
			try {
				// The route reports what the discrete engine itself accepts.
				DiscreteDbn d = new DiscreteDbn(step, new HashMap<>());
				if (!d.statIds.isEmpty()) {
					// The statics are handled per particle.
					return new JSONObject().put("class", "B'")
					.put("method", "forward-backward over the joint discrete state per particle of the learned statics (exact given them)")
					.put("statics", new JSONArray(d.statIds));
				}
				// Built as the exact engine builds it, so a step it refuses
				// fails here rather than later.
				new DiscreteDbn(step);
				return new JSONObject().put("class", "B")
				.put("method", "forward-backward over the joint discrete state (exact)");
			} catch (IllegalArgumentException e) {
				// Only the message text tells an exceeded limit apart from other refusals. A null
				// message or different wording is rethrown rather than routed as E.
				if (e.getMessage() != null && e.getMessage().contains("exact limit")) {
					// An exceeded exact limit is an ineligible route rather
					// than a broken model: the steps are unrolled instead.
					return new JSONObject().put("class", "E")
					.put("method", "the steps written out for the particle engine")
					.put("reason", e.getMessage());
				}
				// This rethrow is for the reader's benefit: every message other than the
				// exact-limit one is rethrown below anyway.
				if (e.getMessage() != null && e.getMessage().contains("is not a static of the step")) {
					// A misspelled learning target is a config fault, not an
					// ineligibility: surface it rather than mis-route.
					throw e;
				}
				throw e;
			}
		}
		// Some, but not all, dynamic nodes are discrete.
		if (discrete > 0) {
			return new JSONObject().put("class", "E").put("method", "the steps written out for the particle engine")
			.put("reason", "The step mixes discrete and continuous dynamic nodes (class C or a hybrid): not separated exactly yet.");
		}
		// From here on, no dynamic node has states, so the compiler sees only continuous dynamics.
		DbnCompiler.Compiled c = DbnCompiler.compile(step);
		if ("A".equals(c.stepClass)) {
			return new JSONObject().put("class", "A").put("method", "the general Kalman filter (exact)");
		}
		if ("A'".equals(c.stepClass)) {
			return new JSONObject().put("class", "A'")
			.put("method", "the Kalman filter per particle of the static nodes (exact given them)")
			.put("statics", new JSONArray(c.statics));
		}
		// Not exact: the sequential route where it applies, otherwise the
		// steps are unrolled for the particle engine.
		final String why = NonlinearDbn.unsupportedReason(step);
		if (why == null) {
			// Built only once unsupportedReason returns null, so the constructor is not handed a
			// step already known to be off the sequential route.
			NonlinearDbn d = new NonlinearDbn(step);
			return new JSONObject().put("class", "E").put("route", "sequential")
			.put("reason", c.reason)
			.put("method", "the steps in sequence: particles for the nodes read non-linearly, a Kalman filter per particle for the rest (exact given them)")
			.put("sampled", new JSONArray(d.sampled()))
			.put("exactGiven", new JSONArray(d.exactGiven()));
		}
		return new JSONObject().put("class", "E").put("route", "unrolled")
		.put("method", "the steps written out for the particle engine")
		.put("reason", c.reason + " (Not on the sequential route: " + why + ")");
	}
}
