package com.valsafen.sidecar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * Divides a budget of threads between the model runs in progress.
 *
 * <p>The budget is first divided between the clients, each asking for the sum of its runs' caps,
 * and each client's part is then divided between its own runs by their caps.</p>
 */
final class ThreadShares {

    private final int budget;

    /** The open shares, by the client that holds them; guarded by this. */
    private final Map<Object, List<Share>> byClient = new LinkedHashMap<>();

    /**
     * @param budget the most threads shared out at once; at least one
     */
    ThreadShares(final int budget) {
        // A budget below one is raised to one.
        this.budget = Math.max(1, budget);
    }

    int budget() {
        return budget;
    }

    /**
     * Opens a share for a model about to be run and divides the budget again.
     *
     * @param cap the most threads it is owed; zero or less means the whole budget
     */
    synchronized Share open(final Object client, final int cap) {
        // For example, with a budget of 8, a cap of 12 gives 8 and a cap of 0 gives 8.
        final Share share = new Share(client, cap > 0 ? Math.min(cap, budget) : budget);
        byClient.computeIfAbsent(client, k -> new ArrayList<>()).add(share);
        divide();
        return share;
    }

    private synchronized void close(final Share share) {
        final var shares = byClient.get(share.client);
        // Closing a second time finds nothing to remove and does nothing, so double closing is
        // harmless.
        if (shares == null || !shares.remove(share)) return;
        if (shares.isEmpty()) byClient.remove(share.client);
        divide();
    }

    private void divide() {
        /* The budget shared between the clients, each asking for the sum of its runs' caps. */
        final var clients = new ArrayList<List<Share>>(byClient.values());
        final int[] asked = new int[clients.size()];
        for (int i = 0; i < asked.length; i++) {
            long sum = 0;
            for (final Share s : clients.get(i)) sum += s.cap;
            // Summed as a long and clamped to the budget, so many large caps cannot overflow an
            // int.
            asked[i] = (int) Math.min(budget, sum);
        }
        final int[] perClient = fill(budget, asked);

        /* And each client's part among its runs by their caps. */
        for (int i = 0; i < asked.length; i++) {
            final var shares = clients.get(i);
            final int[] caps = new int[shares.size()];
            for (int j = 0; j < caps.length; j++) caps[j] = shares.get(j).cap;
            final int[] parts = fill(perClient[i], caps);
            // Every share is resized each time, including shares of clients that did not change.
            for (int j = 0; j < parts.length; j++) shares.get(j).allocation.resize(parts[j]);
        }
    }

    /**
     * Divides {@code total} between those asking: whoever asks no more than an even share gets what
     * it asked, and what is left is shared evenly between the rest.
     */
    static int[] fill(final int total, final int[] asked) {
        final int n = asked.length;
        final int[] parts = new int[n];
        final boolean[] satisfied = new boolean[n];
        int left = total;
        int open = n;

        // When total is zero every part stays 0, and a share resized to 0 is left that way.
        while (open > 0 && left > 0) {
            final int each = left / open;

            // For example, total 2 over 3 open askers gives 1, 1, 0 in order, whatever each one
            // asked.
            if (each == 0) {
                /* Fewer left than those still asking: one each, in order, as far as it reaches. */
                for (int i = 0; i < n && left > 0; i++) {
                    if (!satisfied[i]) {
                        parts[i]++;
                        left--;
                    }
                }
                break;
            }

            /* Give everyone asking no more than an even share what it asked, then share again. */
            boolean anySatisfied = false;
            for (int i = 0; i < n; i++) {
                // For example, total 10 with asks 2, 9, 9: each is 3, so the first gets 2 and 8
                // are left; next round each is 4 and both remaining askers get 4.
                if (!satisfied[i] && asked[i] - parts[i] <= each) {
                    left -= asked[i] - parts[i];
                    parts[i] = asked[i];
                    satisfied[i] = true;
                    open--;
                    anySatisfied = true;
                }
            }

            if (anySatisfied) continue;

            /* Everyone left asks for more than an even share: an even share each, and the
               remainder one each to as many as it reaches. */
            int extra = left - each * open;
            for (int i = 0; i < n; i++) {
                if (!satisfied[i]) {
                    parts[i] += each + (extra > 0 ? 1 : 0);
                    extra--;
                }
            }
            break;
        }
        return parts;
    }

    /**
     * A run's standing in the division of the threads. Closing returns its threads to the others.
     */
    final class Share implements AutoCloseable {

        private final Object client;

        private final int cap;

        private final ParallelismAllocation allocation = ParallelismAllocation.of(1);

        private Share(final Object client, final int cap) {
            this.client = client;
            this.cap = cap;
        }

        /** The allocation resized whenever the threads are divided again. */
        ParallelismAllocation allocation() {
            return allocation;
        }

        @Override
        public void close() {
            ThreadShares.this.close(this);
        }
    }
}
