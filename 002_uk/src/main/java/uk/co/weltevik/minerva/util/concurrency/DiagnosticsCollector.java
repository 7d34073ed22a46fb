/*
 * Gathers diagnostic messages from many threads into one shared list; add skips null messages, and
 * snapshot returns a separate copy for readers.
 */
package uk.co.weltevik.minerva.util.concurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-pass diagnostics sink. A plain synchronized list of messages.
 */
public final class DiagnosticsCollector {

	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	public void add(String message) {
		if (message != null) {
			messages.add(message);
		}
	}

	public List<String> snapshot() {
		// Copying iterates the list, so it must hold the list's own lock to keep concurrent adds
		// out.
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}
}
