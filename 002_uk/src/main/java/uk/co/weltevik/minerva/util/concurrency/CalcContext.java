package uk.co.weltevik.minerva.util.concurrency;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@code CalcContext} is the per-pass carrier of resource permission (the {@link ParallelismAllocation}) and cross-cutting infrastructure (cancellation, diagnostics, attributes).
 */
public final class CalcContext {

	private final ParallelismAllocation allocation;
	private final CancellationToken cancellation;

	private final DiagnosticsCollector diagnostics;
	/**
	 * Free-form pass-local attributes.
	 */
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

	public CalcContext(ParallelismAllocation allocation) {
		// A null allocation falls back to the whole process budget, so allocation() never returns
		// null.
		this.allocation = allocation == null ? ParallelismAllocation.wholeBudget() : allocation;
		// A fresh token and collector per context, so one pass cannot cancel or report into
		// another.
		this.cancellation = new CancellationToken();
		this.diagnostics = new DiagnosticsCollector();
	}

	/**
	 * A context whose allocation is the whole process budget.
	 */
	public static CalcContext wholeBudget() {
		return new CalcContext(ParallelismAllocation.wholeBudget());
	}

	/**
	 * The per-pass parallelism permission.
	 */
	public ParallelismAllocation allocation() {
		return allocation;
	}

	public CancellationToken cancellation() {
		return cancellation;
	}

	public DiagnosticsCollector diagnostics() {
		return diagnostics;
	}

	public ConcurrentHashMap<String, Object> attributes() {
		return attributes;
	}
}
