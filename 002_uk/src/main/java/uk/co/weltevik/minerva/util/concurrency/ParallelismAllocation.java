package uk.co.weltevik.minerva.util.concurrency;

import java.util.concurrent.Semaphore;

import uk.co.weltevik.minerva.util.Concurrency;

/**
 * A task's per-pass <b>permission</b> to parallelise, held as a resizable
 * count of permits backed by a {@link Semaphore}. Carried by a
 * {@code CalcContext} for the duration of one pass.
 */
public final class ParallelismAllocation {

	/**
	 * A {@link Semaphore} with an accessible permit reduction so the
	 * allocation can be shrunk.
	 */
	private static final class Resizable extends Semaphore {
		Resizable(int permits) {
			super(permits);
		}

		void reduce(int n) {
			// reducePermits may drive available permits negative; later acquires block until
			// enough permits are released.
			reducePermits(n);
		}
	}

	private final Resizable semaphore;
	/** Nominal number of permits this pass was granted. */
	private volatile int permits;

	private ParallelismAllocation(int permits) {
		this.permits = permits;
		this.semaphore = new Resizable(permits);
	}

	/**
	 * An allocation over an explicit number of permits (at least 1).
	 */
	public static ParallelismAllocation of(int permits) {
		// Zero or negative requests are raised to 1, so an allocation always allows at least one
		// worker.
		return new ParallelismAllocation(Math.max(1, permits));
	}

	/**
	 * An allocation of the whole process budget
	 * ({@link Concurrency#getProcessBudget()}).
	 *
	 * @return the whole-budget allocation
	 */
	public static ParallelismAllocation wholeBudget() {
		return of(Concurrency.getProcessBudget());
	}

	/**
	 * @return the per-pass parallelism permission
	 */
	public int permits() {
		return permits;
	}

	/**
	 * Move this permission to {@code next} (at least 1) permits. Growing
	 * releases permits; shrinking reduces the available count.
	 */
	public synchronized void resize(int next) {
		final int target = Math.max(1, next);
		// Resizing moves relative to the nominal count, not to the permits currently available, so
		// permits held by running work stay counted.
		final int delta = target - permits;
		if (delta > 0) {
			semaphore.release(delta);
		}
		else if (delta < 0) {
			semaphore.reduce(-delta);
		}
		// Written under the method lock; volatile so permits() sees it without that lock.
		permits = target;
	}

	/**
	 * Block for one parallelism permit.
	 *
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void acquire() throws InterruptedException {
		semaphore.acquire();
	}

	/**
	 * Non-blocking draw.
	 *
	 * @return true if a permit was available and is now drawn
	 */
	public boolean tryAcquire() {
		return semaphore.tryAcquire();
	}

	/**
	 * Return one parallelism permit to the pass.
	 */
	public void release() {
		semaphore.release();
	}
}
