/*
 * Lets a configurer switch logging on or off, returning a configurer.
 */
package com.valsafen.learning.structure.config;

public interface Loggable<T extends Configurer> {

    public T setLoggingEnabled(boolean value);
    
}
