package com.valsafen.sidecar;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.product.ProductInstance;

/**
 * The real gate: the Developer edition with a valid, non-trial licence.
 *
 * <p>{@link #watch} reports a loss told by the engine, signalled by a {@link ProductInstance} listener, or
 * found by a periodic recheck.</p>
 */
public final class LicenceGate implements Licence {

    /** The gate the service uses. */
    public static final LicenceGate MACHINE = new LicenceGate();

    private LicenceGate() {}

    @Override
    public String refusal() {
        final ProductInstance product = Environment.getProductInstance();
        // The edition is checked first, so a non-Developer machine is refused for that reason even
        // with a valid licence.
        if (!product.isDeveloper()) return "The engine service needs the Developer edition; this machine has "
                + product.getInfoProduct() + '.';
        // A trial or an invalid licence is refused, naming the licence mode.
        if (product.isFreeTrial() || !product.isLicenseValid())
            return "There is no valid licence on this machine (" + product.getInfoLicenseMode() + ").";
        return null;
    }

    /** How often the licence is re-read. */
    static final Duration RECHECK = Duration.ofMinutes(5);

    @Override
    public AutoCloseable watch(final Consumer<String> onLoss) {
        final ProductInstance product = Environment.getProductInstance();
        final AtomicBoolean reported = new AtomicBoolean();
        // Latches so onLoss runs at most once, whichever of the three sources reports first.
        final Consumer<String> once = reason -> { if (reported.compareAndSet(false, true)) onLoss.accept(reason); };

        // Told by the engine when it decides the licence is lost.
        ProductInstance.setLicenceLoss(once::accept);

        // Re-evaluated whenever the product changes.
        final ProductInstance.Callback changed = () -> {
            final String reason = refusal();
            if (reason != null) once.accept(reason);
        };
        product.addListener(changed);

        // The engine's own check, forced periodically.
        final ScheduledExecutorService timer =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    final Thread t = new Thread(r, "sidecar-licence");
                    t.setDaemon(true);                 // never the thing keeping the service alive
                    return t;
                });
        timer.scheduleWithFixedDelay(() -> {
            // The engine's recheck reason takes priority; the gate's own refusal is checked only
            // when the recheck finds nothing.
            String reason = product.recheck();
            if (reason == null) reason = refusal();
            // Reported only once (`once` latches).
            if (reason != null) once.accept(reason);
        }, RECHECK.toMillis(), RECHECK.toMillis(), TimeUnit.MILLISECONDS);

        // Closing stops the timer, drops the listener and clears the engine's loss callback,
        // undoing all three sources.
        return () -> {
            timer.shutdownNow();
            product.removeListener(changed);
            ProductInstance.setLicenceLoss(null);
        };
    }
}
