package uk.co.weltevik.minerva.util.helpers;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;

/**
 * On macOS, files opened from the Finder reach the application as open-file events rather than
 * as arguments.
 */
public class MacUtils {

	/** How long to wait for the Finder's open-file event, in milliseconds. */
	private static final long WAIT_MILLIS = 1000;

	private MacUtils() {
	}

	/**
	 * Adds to args the paths of the files the application is asked to open, waiting up to a
	 * second for the event; nothing is added where the desktop offers no such events.
	 */
	public static void waitForFileHandles(ArrayList<String> args) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) return;
		final Object lock = new Object();
		final ArrayList<String> received = new ArrayList<String>();
		// The handler runs on another thread and hands over the files under lock.
		Desktop.getDesktop().setOpenFileHandler(e -> {
			synchronized (lock) {
				for (File f : e.getFiles()) received.add(f.getAbsolutePath());
				lock.notifyAll();
			}
		});
		synchronized (lock) {
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			// Loops against spurious wakeups; the wait is at least 1 ms, because wait(0) would
			// wait without limit.
			try {
				while (received.isEmpty() && System.currentTimeMillis() < end) lock.wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the files received so far are still added.
				Thread.currentThread().interrupt();
			}
			args.addAll(received);
		}
	}
}
