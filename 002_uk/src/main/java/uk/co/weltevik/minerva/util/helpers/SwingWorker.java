package uk.co.weltevik.minerva.util.helpers;

import javax.swing.SwingUtilities;

import uk.co.weltevik.minerva.util.Logger;

/**
 * Runs construct() on a new thread once start() is called, then finished() on the event
 * dispatch thread. An exception from construct() is printed and finished() still runs.
 */
public abstract class SwingWorker {

	/** The work to do off the calling thread; the result is not kept. */
	public abstract Object construct() throws Exception;

	/** Called on the event dispatch thread after construct() returns; does nothing by default. */
	public void finished() {
	}

	/**
	 * Each call starts a new thread, so calling it twice runs construct() twice.
	 */
	public void start() {
		Thread worker = new Thread(() -> {
			try {
				construct();
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			} finally {
				SwingUtilities.invokeLater(this::finished);
			}
		}, "SwingWorker");
		// A daemon thread does not keep the JVM running once the other threads have ended.
		worker.setDaemon(true);
		worker.start();
	}
}
