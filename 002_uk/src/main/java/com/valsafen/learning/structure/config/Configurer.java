package com.valsafen.learning.structure.config;

/**
 * A step's settings on top of the shared structure learning {@link Config}.
 *
 * @param <T> the configurer itself, returned by the chained setters
 */
public abstract class Configurer<T extends Configurer<T>> implements Loggable<T> {

    private final Config config;

    protected Configurer(Config config) {
        this.config = config;
    }

    /**
     * The default shares the single Config instance with other configurers.
     */
    protected Configurer() {
        this(Config.getInstance());
    }

    public Config getConfig() {
        return config;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setLoggingEnabled(boolean value) {
        // Changes the shared config, so every configurer on it sees the change.
        config.setLoggingEnabled(value);
        return (T) this;
    }
}
