package com.valsafen.learning.structure.factor;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Fit latent factor structures to a continuous dataset and select one to draw.
 * 
 * <p>
 * Two candidate structures: a general (exploratory) one, and a clustered one built
 * from the exploratory fit. In auto mode whichever has the lower BIC is chosen. The
 * exploratory number of factors is selected by BIC across successive fits, unless a
 * number is forced.
 * </p>
 * 
 * <p>
 * The factor count is bounded by the cap and by the identifiability limit. When the
 * chosen count lands on the limit, a warning is added and the clustered structure is
 * not preferred; when it lands on the cap below the limit, a warning suggests raising
 * the cap.
 * </p>
 * 
 */
public final class FactorDiscovery {
	
	/**
	 * Which structures to consider.
	 */
	public enum Mode {
		/** General model against clustered structure, by BIC. */
		auto,
		/** The general model only. */
		exploratory,
		/** Clustered structure, built from this data. */
		clustered
	};
	
	private final FactorData data;
	private final Mode mode;
	private final int fixedFactors; // 0 unless forced
	private final int maxFactors;
	private final int maxIterations;
	private final double tolerance;

	private java.util.Map<Integer, FactorFit> path; // exploratory fits by number of factors
	private FactorFit exploratory;
	private FactorFit clustered;
	private FactorFit chosen;
	private final java.util.List<String> warnings = new java.util.ArrayList<String>();
	private boolean atIdentifiabilityLimit;

	private boolean atFactorCap;

	public FactorDiscovery(FactorData data, Mode mode, int fixedFactors, int maxFactors, int maxIterations, double tolerance) {
		this.data = data;
		this.mode = mode;
		this.fixedFactors = fixedFactors;
		this.maxFactors = maxFactors;
		this.maxIterations = maxIterations;
		this.tolerance = tolerance;
	}
	
	/** Run the fits and select. */
	public FactorFit run() {
		FactorAnalysis fa = new FactorAnalysis(data, maxIterations, tolerance);
		int p = data.columns();
		int limit = FactorAnalysis.identifiabilityLimit(p);
		if (fixedFactors > 0) {
			if (fixedFactors > limit) {
				throw new StructureLearningException(fixedFactors + " factors are not identifiable from " + p
						+ " columns; at most " + limit + " are");
			}
			path = new java.util.LinkedHashMap<Integer, FactorFit>();
			path.put(fixedFactors, fa.exploratory(fixedFactors));
			exploratory = path.get(fixedFactors);
		} else {
			// Each entry is one exploratory fit keyed by factor count; the lowest BIC wins, with
			// the earliest in iteration order kept on ties.
			path = fa.exploratoryPath(maxFactors);
			for (FactorFit f : path.values()) {
				if (exploratory == null || f.getBic() < exploratory.getBic()) {
					exploratory = f;
				}
			}
			// The largest count actually tried, given both the cap and identifiability; 0 when
			// none is tried.
			int top = FactorAnalysis.identifiableCounts(p, maxFactors).stream().mapToInt(Integer::intValue).max().orElse(0);
			// Landing on the limit takes precedence over landing on the cap, so at most one of the
			// two warnings is added.
			if (exploratory.getFactors() == limit && limit > 0) {
				atIdentifiabilityLimit = true;
				warnings.add("The factor count reached the most " + p + " columns can identify ("
						+ limit + "): the correlations do not look like a few common causes. Compare "
						+ "this model with Regression Discovery before trusting its factors.");
			} else if (exploratory.getFactors() == top && top < limit) {
				atFactorCap = true;
				warnings.add("The factor count reached the cap of " + top
						+ "; more factors might fit better. Raise the maximum to check.");
			}
		}
		// The clustered fit needs at least one factor to build clusters from, and is skipped when
		// only the exploratory one is wanted.
		if (exploratory.getFactors() > 0 && mode != Mode.exploratory) {
			clustered = fa.clustered(FactorAnalysis.clustersOf(exploratory));
		}
		switch (mode) {
			case exploratory:
				chosen = exploratory;
				break;
			case clustered:
				// With zero factors there is no clustered fit, so clustered mode falls back to the
				// exploratory one.
				chosen = clustered != null ? clustered : exploratory;
				if (clustered == null) {
					warnings.add("No factor was found, so there are no clusters: the model has independent columns.");
				}
				break;
			default:
				// ties go to the exploratory fit, as does everything at the identifiability limit
				chosen = clustered != null && clustered.getBic() < exploratory.getBic() && !atIdentifiabilityLimit
						? clustered : exploratory;
		}
		// Both fits are checked even when only one was chosen, since both appear in the report.
		for (FactorFit f : new FactorFit[] { exploratory, clustered }) {
			if (f != null && !f.isConverged()) {
				warnings.add("The " + f.getStructure() + " fit stopped at the iteration cap ("
						+ f.getIterations() + ") before converging.");
			}
		}
		for (int i = 0; i < p; i++) {
			// 0.0010001 sits just above a residual floor of 0.001, so a residual at the floor is
			// caught despite rounding.
			if (chosen.getResidualVariance(i) <= 0.0010001) {
				warnings.add("'" + data.headers().get(i) + "' is almost entirely explained by the factors "
						+ "(residual variance at its floor): it may be a near-copy of another column.");
			}
		}
		return chosen;
	}
	
	public FactorFit getChosen() {
		return chosen;
	}
	
	public java.util.List<String> getWarnings() {
		return warnings;
	}
	
	public boolean isAtIdentifiabilityLimit() {
		return atIdentifiabilityLimit;
	}
	
	/**
	 * The JSON account of the run.
	 * 
	 * @param columnIds the CPD ids, one per data column
	 * @param factorIds the CPD ids of the factors
	 * @return JSON account
	 */
	public org.json.JSONObject report(java.util.List<String> columnIds, java.util.List<String> factorIds) {
		org.json.JSONObject j = new org.json.JSONObject();
		j.put("mode", mode.name());
		j.put("structure", chosen.getStructure().name());
		j.put("factors", chosen.getFactors());
		j.put("columns", data.columns());
		j.put("rows", chosen.getRows());
		j.put("missingCells", data.getMissingCells());
		j.put("criterion", "BIC");
		j.put("identifiabilityLimit", FactorAnalysis.identifiabilityLimit(data.columns()));
		j.put("atIdentifiabilityLimit", atIdentifiabilityLimit);
		j.put("atFactorCap", atFactorCap);
		org.json.JSONArray candidates = new org.json.JSONArray();
		// In fixed mode this holds just the one forced fit.
		for (FactorFit f : path.values()) {
			candidates.put(summary(f));
		}
		j.put("exploratoryCandidates", candidates);
		j.put("exploratory", summary(exploratory));
		if (clustered != null) {
			j.put("clustered", summary(clustered));
			// Negative means the clustered fit has the lower BIC.
			j.put("bicGap", clustered.getBic() - exploratory.getBic());
		}
		// Complexity is always taken from the exploratory loadings, whichever fit was chosen.
		j.put("complexity", FactorAnalysis.complexity(exploratory.getLoadings()));
		org.json.JSONObject loadings = new org.json.JSONObject();
		org.json.JSONObject residual = new org.json.JSONObject();
		org.json.JSONObject clusters = new org.json.JSONObject();
		for (int i = 0; i < data.columns(); i++) {
			org.json.JSONObject row = new org.json.JSONObject();
			// factorIds must have at least as many entries as the chosen fit has factors, and
			// columnIds one per data column.
			for (int k = 0; k < chosen.getFactors(); k++) {
				row.put(factorIds.get(k), chosen.getLoading(i, k));
			}
			loadings.put(columnIds.get(i), row);
			residual.put(columnIds.get(i), chosen.getResidualVariance(i));
			// Only fits with a cluster assignment give columns an index of 0 or more; otherwise no
			// clusters key is written.
			if (chosen.getCluster(i) >= 0) {
				clusters.put(columnIds.get(i), factorIds.get(chosen.getCluster(i)));
			}
		}
		j.put("loadings", loadings);
		j.put("uniqueness", residual);
		if (clusters.length() > 0) {
			j.put("clusters", clusters);
		}
		org.json.JSONArray correlation = new org.json.JSONArray();
		for (int a = 0; a < chosen.getFactors(); a++) {
			org.json.JSONArray row = new org.json.JSONArray();
			for (int b = 0; b < chosen.getFactors(); b++) {
				row.put(chosen.getFactorCorrelation(a, b));
			}
			correlation.put(row);
		}
		j.put("factorCorrelation", correlation);
		org.json.JSONObject names = new org.json.JSONObject();
		for (int i = 0; i < data.columns(); i++) {
			names.put(columnIds.get(i), data.headers().get(i));
		}
		j.put("columnNames", names);
		j.put("warnings", new org.json.JSONArray(warnings));
		return j;
	}
	
	private static org.json.JSONObject summary(FactorFit f) {
		org.json.JSONObject s = new org.json.JSONObject();
		s.put("structure", f.getStructure().name());
		s.put("factors", f.getFactors());
		s.put("logLikelihood", f.getLogLikelihood());
		s.put("parameters", f.getParameters());
		s.put("bic", f.getBic());
		s.put("iterations", f.getIterations());
		s.put("converged", f.isConverged());
		return s;
	}
	
}
