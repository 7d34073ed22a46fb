package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.utility.CmpxStructureExtractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Compares a candidate structure to a reference, ignoring the tables.
 *
 * <p>It works on structure alone, so it needs no data. Variables are matched either by
 * name or by identifier, whichever matches more of them.
 */
public final class ModelComparison {

	/**
	 * One model's structure: its variables, by identifier, with readable names, and its
	 * edges written in those identifiers.
	 */
	public static final class Structure {

		private final Map<String, String> names;
		private final List<String[]> links;

		/**
		 * Assembles a structure directly, for callers that already hold the links.
		 * @param names identifier to readable name, in a stable order
		 * @param links {@code [tail, head]} pairs of variable identifiers
		 */
		public Structure(Map<String, String> names, List<String[]> links) {
			this.names = new LinkedHashMap<>(names);
			this.links = new ArrayList<>(links);
			for (String[] link : links) {
				// An endpoint without a name is added with its identifier as its name, so every
				// link endpoint can be looked up when matching.
				this.names.putIfAbsent(link[0], link[0]);
				this.names.putIfAbsent(link[1], link[1]);
			}
		}

		/**
		 * Reads a built model's structure.
		 * @param model the model
		 * @return its structure
		 */
		public static Structure of(Model model) {
			Map<String, String> names = new LinkedHashMap<>();
			List<Network> networks = model.getNetworkList();
			if (!networks.isEmpty()) {
				for (Node node : networks.get(0).getNodes().values()) {
					String name = node.getName();
					// A blank name falls back to the identifier, so name matching never compares
					// empty keys.
					names.put(node.getId(), name == null || name.isBlank() ? node.getId() : name.trim());
				}
			}
			List<String[]> links = new ArrayList<>();
			// Only rows with at least four fields are used; fields 1 and 3 are taken as the tail
			// and head identifiers.
			for (List<Object> row : CmpxStructureExtractor.extract(model, null)) {
				if (row.size() >= 4) {
					links.add(new String[] { String.valueOf(row.get(1)), String.valueOf(row.get(3)) });
				}
			}
			return new Structure(names, links);
		}
	}

	private final List<String> onlyInModel = new ArrayList<>();
	private final List<String> onlyInReference = new ArrayList<>();
	private final List<String[]> same = new ArrayList<>();
	private final List<String[]> reversed = new ArrayList<>();
	private final List<String[]> extra = new ArrayList<>();
	private final List<String[]> missing = new ArrayList<>();
	private final List<String[]> unshared = new ArrayList<>();
	private int sharedVariables;
	private StructureMetrics.Result metrics;

	private ModelComparison() {
	}

	/**
	 * Compares two models.
	 * @param model the candidate
	 * @param reference the model to revise towards
	 * @return the comparison
	 */
	public static ModelComparison of(Model model, Model reference) {
		return of(Structure.of(model), Structure.of(reference));
	}

	/**
	 * Compares two structures.
	 *
	 * <p>Variables are matched by name, ignoring case and surrounding blanks, when more of
	 * the model's variables match the reference that way than by identifier; otherwise
	 * they are matched by identifier.
	 * @param model the candidate
	 * @param reference the model to revise towards
	 * @return the comparison
	 */
	public static ModelComparison of(Structure model, Structure reference) {
		Set<String> refIds = reference.names.keySet();
		Set<String> refNames = new LinkedHashSet<>();
		reference.names.values().forEach(n -> refNames.add(nameKey(n)));
		long byId = model.names.keySet().stream().filter(refIds::contains).count();
		long byName = model.names.values().stream().filter(n -> refNames.contains(nameKey(n))).count();
		// A tie goes to identifiers, since byName must be strictly greater.
		boolean useNames = byName > byId;

		Map<String, String> modelKey = keys(model, useNames);
		Map<String, String> refKey = keys(reference, useNames);
		// With name matching, two variables whose names differ only in case or surrounding blanks
		// share one key and collapse into a single variable.
		Set<String> shared = new LinkedHashSet<>(modelKey.values());
		shared.retainAll(new LinkedHashSet<>(refKey.values()));

		ModelComparison comparison = new ModelComparison();
		comparison.sharedVariables = shared.size();
		model.names.forEach((id, name) -> {
			if (!shared.contains(modelKey.get(id))) {
				comparison.onlyInModel.add(name);
			}
		});
		reference.names.forEach((id, name) -> {
			if (!shared.contains(refKey.get(id))) {
				comparison.onlyInReference.add(name);
			}
		});

		List<String> variables = new ArrayList<>(shared);
		CausalGraph modelGraph = new CausalGraph(variables);
		CausalGraph refGraph = new CausalGraph(variables);
		for (String[] link : model.links) {
			int from = modelGraph.indexOf(modelKey.get(link[0]));
			int to = modelGraph.indexOf(modelKey.get(link[1]));
			if (from < 0 || to < 0) {
				// Only the model's unshared links are recorded; the reference's links to unshared
				// variables are dropped without a record.
				comparison.unshared.add(named(model, link));
				continue;
			}
			modelGraph.addDirected(from, to);
		}
		for (String[] link : reference.links) {
			int from = refGraph.indexOf(refKey.get(link[0]));
			int to = refGraph.indexOf(refKey.get(link[1]));
			if (from >= 0 && to >= 0) {
				refGraph.addDirected(from, to);
			}
		}

		for (String[] link : model.links) {
			int from = modelGraph.indexOf(modelKey.get(link[0]));
			int to = modelGraph.indexOf(modelKey.get(link[1]));
			if (from < 0 || to < 0) {
				continue;
			}
			// A link that is in the reference in both directions counts as the same, since the
			// same direction is checked first.
			List<String[]> into = refGraph.isDirected(from, to) ? comparison.same
					: refGraph.isDirected(to, from) ? comparison.reversed : comparison.extra;
			into.add(named(model, link));
		}
		for (String[] link : reference.links) {
			int from = refGraph.indexOf(refKey.get(link[0]));
			int to = refGraph.indexOf(refKey.get(link[1]));
			if (from < 0 || to < 0) {
				continue;
			}
			// Adjacency is tested in either direction, so a reversed link is counted as reversed
			// and never also as missing.
			if (!modelGraph.isAdjacent(from, to)) {
				comparison.missing.add(named(reference, link));
			}
		}

		// The reference is passed first and the model second.
		comparison.metrics = StructureMetrics.compare(refGraph, modelGraph);
		return comparison;
	}

	private static String nameKey(String name) {
		return name.trim().toLowerCase(Locale.ROOT);
	}

	private static Map<String, String> keys(Structure s, boolean useNames) {
		Map<String, String> keys = new LinkedHashMap<>();
		s.names.forEach((id, name) -> keys.put(id, useNames ? nameKey(name) : id));
		return keys;
	}

	private static String[] named(Structure s, String[] link) {
		return new String[] { s.names.get(link[0]), s.names.get(link[1]) };
	}

	/** @return variables the model has that the reference does not. */
	public List<String> getOnlyInModel() {
		return onlyInModel;
	}

	/** @return variables the reference has that the model does not. */
	public List<String> getOnlyInReference() {
		return onlyInReference;
	}

	/** @return the number of shared variables. */
	public int getSharedVariables() {
		return sharedVariables;
	}

	/** @return links in the same direction in both. */
	public List<String[]> getSame() {
		return same;
	}

	/** @return links in the wrong direction. */
	public List<String[]> getReversed() {
		return reversed;
	}

	/** @return links the model has and the reference does not. */
	public List<String[]> getExtra() {
		return extra;
	}

	/** @return links the reference has and the model does not. */
	public List<String[]> getMissing() {
		return missing;
	}

	/** @return model links involving a variable the reference does not share. */
	public List<String[]> getUnshared() {
		return unshared;
	}

	/** @return the number of missing, extra and reversed links. */
	public int getDifferences() {
		return missing.size() + extra.size() + reversed.size();
	}

	/** @return the confusion-matrix metrics over the shared variables. */
	public StructureMetrics.Result getMetrics() {
		return metrics;
	}
}
