/*
 * Binds a Configurer type T to an apply step that returns an Executable.
 */
package com.valsafen.learning.structure.config;

public interface Configurable<T extends Configurer> {

   Executable apply();
}
