package com.valsafen.sidecar;

import java.util.function.Consumer;

/**
 * Decides whether this package may serve runs. Kept behind an interface so the gate can be replaced and
 * tested without a licence to hand.
 */
@FunctionalInterface
interface Licence {

    /**
     * Why the package may not serve, or {@code null} when it may.
     */
    String refusal();

    /**
     * Arranges for {@code onLoss} to be told when a licence that was good is no longer, so the caller can
     * stop the service. Returns what stops the watching; by default nothing is watched.
     */
    default AutoCloseable watch(Consumer<String> onLoss) { return () -> {}; }
}
