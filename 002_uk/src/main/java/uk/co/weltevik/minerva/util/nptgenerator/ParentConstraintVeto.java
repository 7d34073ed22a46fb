package uk.co.weltevik.minerva.util.nptgenerator;

import uk.co.weltevik.minerva.util.Config;

/**
 * Flag for the parent-constraint veto in the DD NPT path.
 * <p>
 * The default is read from the {@code WELTEVIK_ENGINE_DD_PARENT_CONSTRAINT_VETO}
 * setting (true when unset). {@link #setEnabledForTesting(Boolean)} overrides
 * it at runtime; passing {@code null} restores the default.
 */
public final class ParentConstraintVeto {

    /**
     * Read once at class load; later changes to the setting take effect only through the override.
     */
    private static final boolean ENABLED_DEFAULT = Boolean
            .parseBoolean(Config.getSetting(Config.ENV.WELTEVIK_ENGINE_DD_PARENT_CONSTRAINT_VETO, "true"));

    /**
     * The volatile read in enabled() copies the field once, so a concurrent reset to null between
     * check and use cannot produce a NullPointerException.
     */
    private static volatile Boolean enabledOverride = null;

    private ParentConstraintVeto() {
    }

    public static boolean enabled() {
        Boolean o = enabledOverride;
        return (o != null) ? o : ENABLED_DEFAULT;
    }

    public static void setEnabledForTesting(Boolean value) {
        enabledOverride = value;
    }
}
