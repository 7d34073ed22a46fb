package uk.co.weltevik.minerva.util.concurrency;

/**
 * A flag that one thread sets to ask the calculations checking it on other threads to stop.
 */
public class CancellationToken {

	/**
	 * volatile, so a cancel made on one thread is seen by the other threads.
	 */
	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
