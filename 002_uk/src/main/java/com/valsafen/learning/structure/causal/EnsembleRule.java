package com.valsafen.learning.structure.causal;

/**
 * The rules by which edges survive into an ensemble of learned structures.
 */
public enum EnsembleRule {

    ORIGINAL,
    PRESERVED,
    HIGHEST,
    MAJORITY;

    /**
     * Parses a rule name, ignoring case and surrounding whitespace; a null or blank name gives
     * {@link #ORIGINAL}.
     */
    public static EnsembleRule parse(String name) {
        // Matching ignores case, so "majority" and "MAJORITY" both give MAJORITY.
        if (name == null || name.trim().isEmpty()) {
            return ORIGINAL;
        }
        String trimmed = name.trim();
        for (EnsembleRule rule : values()) {
            if (rule.name().equalsIgnoreCase(trimmed)) {
                return rule;
            }
        }
        throw new IllegalArgumentException("Unknown ensemble rule '" + name
                + "'. Accepted: Original, Preserved, Highest, Majority.");
    }
}
