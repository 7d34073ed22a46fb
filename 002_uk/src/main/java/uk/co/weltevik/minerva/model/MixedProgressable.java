package uk.co.weltevik.minerva.model;

import java.util.List;

import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Progress wrapper that does <b>not</b> propagate anything itself. It reports
 * <em>overall</em> progress across several phases by showing which phase is
 * running and delegating the live fraction and message to whichever real
 * propagation algorithm the model is currently running.
 *
 * <p>Phase budgets are weights per phase; the wrapper converts completed phases
 * plus the running phase's fraction into a fraction of {@link #totalBudget}.
 *
 * <p>Strictly monotone (never decreases even if a child re-reports), and capped at
 * {@link #SCALE} (100,000).
 */
public final class MixedProgressable extends Propagation {

	/**
	 * Progress is reported out of this fixed length. For example, half of all budget with no tail
	 * share gives 50,000.
	 */
	private static final int SCALE = 100_000;
	// Upper bound on the model's tail-share hint that is held back from the reported progress.
	private static final double TAIL_SHARE_MAX = 0.6;

	private final Model model;
	private final long[] phaseBudget;
	private final String[] phaseEngine;
	private final long totalBudget;

	private volatile int activePhase = 0;
	private volatile boolean cancelled = false;
	private volatile int highWater = 0; // monotone guard

	MixedProgressable(Model model, long[] phaseBudget, String[] phaseEngine) {
		super(model);
		this.model = model;
		this.phaseBudget = phaseBudget;
		this.phaseEngine = phaseEngine;
		long t = 0;
		for (long b : phaseBudget) {
			t += b;
		}
		// An all-zero or empty budget array is treated as a total of 1, so the division below
		// never divides by zero.
		this.totalBudget = Math.max(1, t);
	}

	/** Set by the engine as it advances to a new phase. */
	void setActivePhase(int phase) {
		this.activePhase = phase;
	}

	/**
	 * Whether the user has cancelled this propagation.
	 *
	 * @return {@code true} once {@link #terminateProgressableTask()} has been called
	 */
	boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The engine currently running: the model's active algorithm if it isn't this
	 * wrapper, else {@code null}.
	 */
	private Propagation activeReal() {
		Propagation alg = model.getPropagationAlgorithm();
		// While the model reports this wrapper as its algorithm, there is no child, which stops it
		// from calling itself without end.
		return (alg == this) ? null : alg;
	}

	public int getLengthOfProgressableTask() {
		return SCALE;
	}

	public boolean isProgressableTaskDone() {
		return false;
	}

	public int getCurrentProgress() {

		// Budget completed = sum of all fully finished earlier phases.
		long done = 0;
		// Both bounds matter, because activePhase can run past the last index once all phases are
		// done. In that case everything counts as finished.
		for (int i = 0; i < activePhase && i < phaseBudget.length; i++) {
			done += phaseBudget[i];
		}
		// In-progress part: the running phase's child fraction.
		double frac = 0;
		Propagation child = activeReal();
		if (child != null) {
			try {
				int clen = child.getLengthOfProgressableTask();
				int cprog = child.getCurrentProgress();
				if (clen > 0) {
					// The child's fraction is clamped to 0..1, so a child that over-reports or
					// reports a negative value cannot push a phase beyond its budget.
					frac = Math.max(0, Math.min(1.0, cprog / (double) clen));
				}
			} catch (Throwable ignored) {
				// Child doesn't expose progress, or is mid-transition — treat as no progress.
			}
		}
		if (activePhase < phaseBudget.length) {
			done += (long) (phaseBudget[activePhase] * frac);
		}
		// Scale down to leave headroom for the tail share hinted by the model.
		double keep = 1.0 - Math.max(0, Math.min(TAIL_SHARE_MAX, model.tailShareHint));
		int val = (int) Math.round(SCALE * keep * (done / (double) totalBudget));
		// The minimum is 1, not 0, so the task never looks unstarted once it is polled.
		if (val < 1) {
			val = 1;
		}
		if (val > SCALE) {
			val = SCALE;
		}
		// Guard against a child whose progress snaps backwards.
		if (val < highWater) {
			return highWater;
		}
		highWater = val;
		return val;
	}

	public String getProgressMessage() {
		String eng = (activePhase < phaseEngine.length) ? phaseEngine[activePhase] : "";
		// Phase header (always), then the running child's own message.
		StringBuilder sb = new StringBuilder();
		// Phase numbers are shown starting from 1.
		sb.append("Phase ").append(activePhase + 1).append(" of ").append(phaseBudget.length);
		if (!eng.isEmpty()) {
			sb.append(" \u00b7 ").append(eng);
		}
		Propagation child = activeReal();
		if (child != null) {
			String cm = null;
			try {
				cm = child.getProgressMessage();
			} catch (Throwable ignored) {
			}
			if (cm != null && !cm.trim().isEmpty()) {
				sb.append('\n').append(cm);
			}
		}
		return sb.toString();
	}

	public void terminateProgressableTask() {
		// Remember it's cancelled and forward to the running engine so it stops early.
		cancelled = true;
		Propagation child = activeReal();
		if (child != null) {
			try {
				child.terminateProgressableTask();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	protected void propagateScenario(List extendedbns, Scenario scenario, boolean propagate, int propagationExclusivity) {
		// This wrapper only reports progress. It cannot be run as a propagation.
		throw new UnsupportedOperationException("MixedProgressable is a progress wrapper, not a runnable propagation");
	}
}
