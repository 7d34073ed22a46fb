package uk.co.weltevik.minerva.util.concurrency;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.LongAdder;

/**
 * A thread-carried CPU accumulator. Each thread binds the accumulator of the work it is running
 * ({@link #call(CpuMeter, java.util.concurrent.Callable)}), and the thread CPU consumed meanwhile is attributed to it.
 *
 * <p>Degrades gracefully to no measurement when the platform does not support per-thread CPU time.</p>
 */
public final class CpuMeter {

	private static final ThreadMXBean MX = ManagementFactory.getThreadMXBean();
	/**
	 * Evaluated once when the class loads; it may switch thread CPU timing on for the whole JVM.
	 */
	private static final boolean SUPPORTED = enable();

	/** The accumulator of the task this thread is currently running, or null. */
	private static final ThreadLocal<CpuMeter> CURRENT = new ThreadLocal<>();

	/**
	 * Per-thread timestamp of the last transition (start / re-entry /
	 * exit).
	 */
	private static final ThreadLocal<long[]> SINCE = ThreadLocal.withInitial(() -> new long[1]);

	private final LongAdder nanos = new LongAdder();

	private static boolean enable() {
		try {
			if (!MX.isCurrentThreadCpuTimeSupported()) {
				return false;
			}
			if (!MX.isThreadCpuTimeEnabled()) {
				MX.setThreadCpuTimeEnabled(true);
			}
			return MX.isThreadCpuTimeEnabled();
		}
		catch (UnsupportedOperationException | SecurityException e) {
			return false;
		}
	}

	public static boolean isSupported() {
		return SUPPORTED;
	}

	private static long now() {
		// When unsupported, every reading is 0, so all deltas and totals stay 0.
		return SUPPORTED ? MX.getCurrentThreadCpuTime() : 0L;
	}

	/**
	 * CPU nanoseconds attributed to this accumulator (totalled across all
	 * threads that ran bound to it).
	 */
	public long getNanos() {
		return nanos.sum();
	}

	public long getMillis() {
		return getNanos() / 1_000_000L;
	}

	/** The accumulator bound to this thread, or null if none. */
	public static CpuMeter current() {
		return CURRENT.get();
	}

	/**
	 * Runs {@code body} with {@code meter} bound to this thread,
	 * attributing the thread CPU consumed meanwhile to it. CPU consumed
	 * before the call is first attributed to the previously bound
	 * accumulator, which is restored afterwards.
	 *
	 * @param <T> result type
	 * @return the body's result
	 * @throws Exception if the body throws
	 */
	public static <T> T call(CpuMeter meter, Callable<T> body) throws Exception {
		final CpuMeter prev = CURRENT.get();
		final long[] since = SINCE.get();
		// Time since the last transition is charged to the outer accumulator before switching, so
		// nesting never double-counts.
		long t = now();
		if (prev != null) {
			prev.nanos.add(t - since[0]);
		}
		CURRENT.set(meter);
		since[0] = t;
		try {
			return body.call();
		}
		finally {
			// Runs even if the body throws, so the CPU spent is still charged and the previous
			// binding restored.
			t = now();
			if (meter != null) {
				meter.nanos.add(t - since[0]);
			}
			if (prev == null) {
				// Removing rather than setting null avoids leaving a ThreadLocal entry behind on
				// pooled threads.
				CURRENT.remove();
			}
			else {
				CURRENT.set(prev);
			}
			// Resets the mark so the restored outer meter is charged only from this point on.
			since[0] = t;
		}
	}

	/**
	 * Wraps {@code task} so that every invocation runs bound to
	 * {@code meter}.
	 *
	 * @param <T> result type
	 * @param task the work to wrap
	 * @param meter the accumulator to bind while it runs (nullable)
	 * @return a callable that binds {@code meter} around {@code task.call()}
	 */
	public static <T> Callable<T> wrap(Callable<T> task, CpuMeter meter) {
		return () -> call(meter, task);
	}

	/**
	 * Binds the accumulator of THIS thread (if any) to a payload handed
	 * off to other threads.
	 *
	 * @param <T> result type
	 * @param task the work to wrap
	 * @return a callable bound to the current thread's accumulator
	 */
	public static <T> Callable<T> bind(Callable<T> task) {
		// Captured now on the submitting thread; the worker thread then charges its CPU to the
		// submitter's accumulator.
		return wrap(task, CURRENT.get());
	}
}
