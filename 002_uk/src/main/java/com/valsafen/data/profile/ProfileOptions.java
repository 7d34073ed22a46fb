/*
 * Holds the immutable settings for a profiling run, starting from DEFAULTS. Each with method
 * builds a new instance that copies every field and replaces one. The constructor stores the
 * missing-token list as an unmodifiable copy, so the options never share a mutable list with the
 * caller. fromJson starts from DEFAULTS and applies only the keys present in the object, one with
 * call per key. The identityMethod string is mapped to a constant through IdentityMethod.of.
 */
package com.valsafen.data.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable profiling options; each {@code with} method returns a modified copy.
 */
public final class ProfileOptions {

    /**
     * How identities are detected.
     * */
    public enum IdentityMethod {
    /** Per-column detection. */

        PER_COLUMN("per-column"),
    /** Default detection. */

        DEFAULT("default"),
    /** No identity detection. */

        NONE("none");

        /**
         * The spelling read from and written to JSON, which differs from the constant name; for
         * example PER_COLUMN is "per-column".
         */
        private final String jsName;

        IdentityMethod(String jsName) {
            this.jsName = jsName;
        }

        /**
         * @return the name used in JSON
         */
        public String jsName() {
            return jsName;
        }

        /**
         * Scans the constants in order and compares names exactly and case-sensitively, so
         * "Per-Column" does not match. A null name never matches and reaches the throw.
         */
        static IdentityMethod of(String name) {
            for (IdentityMethod m : values()) {
                if (m.jsName.equals(name)) {
                    return m;
                }
            }
            throw new IllegalArgumentException(
                    "identityMethod must be per-column, default or none, not " + name);
        }
    }

    /** Profiling defaults. */
    public static final ProfileOptions DEFAULTS = new ProfileOptions(
            Collections.singletonList(""), 0.05, 5_000, 40, 12, 1.0, 3,
            IdentityMethod.PER_COLUMN);

    /**
     * Never mutable after construction, so getMissingTokens can return it directly without callers
     * altering the options.
     */
    final List<String> missingTokens;
    final double alpha;
    final int maxPairRows;
    final int maxPairColumns;
    final int continuousDistinctThreshold;
    final double identitySensitivity;
    final int identityMaxTerms;
    final IdentityMethod identityMethod;

    /**
     * Every argument is positional, and five of them are int or double. Swapping two same-typed
     * values, such as maxPairRows and maxPairColumns, in any with method would still compile.
     */
    private ProfileOptions(List<String> missingTokens,
                           double alpha,
                           int maxPairRows,
                           int maxPairColumns,
                           int continuousDistinctThreshold,
                           double identitySensitivity,
                           int identityMaxTerms,
                           IdentityMethod identityMethod) {
        // The copy is taken first, so edits to the caller's list after this call do not reach
        // these options. A null list throws NullPointerException here.
        this.missingTokens = Collections.unmodifiableList(new ArrayList<>(missingTokens));
        this.alpha = alpha;
        this.maxPairRows = maxPairRows;
        this.maxPairColumns = maxPairColumns;
        this.continuousDistinctThreshold = continuousDistinctThreshold;
        this.identitySensitivity = identitySensitivity;
        this.identityMaxTerms = identityMaxTerms;
        this.identityMethod = identityMethod;
    }

    /**
     * @param v tokens to treat as missing. Default: {@code [""]}.
     * @return New.
     */
    public ProfileOptions withMissingTokens(List<String> v) {
        // Passes all eight fields in constructor order and substitutes v in the first position.
        // The other with methods follow the same pattern for their own field.
        return new ProfileOptions(v, alpha, maxPairRows, maxPairColumns,
                continuousDistinctThreshold, identitySensitivity, identityMaxTerms,
                identityMethod);
    }

    /**
     * @param v default 0.05.
     * @return New.
     */
    public ProfileOptions withAlpha(double v) {
        // Stores v as given; none of the with methods check a range.
        return new ProfileOptions(missingTokens, v, maxPairRows, maxPairColumns,
                continuousDistinctThreshold, identitySensitivity, identityMaxTerms,
                identityMethod);
    }

    /**
     * @param v default 5000.
     * @return New.
     */
    public ProfileOptions withMaxPairRows(int v) {
        return new ProfileOptions(missingTokens, alpha, v, maxPairColumns,
                continuousDistinctThreshold, identitySensitivity, identityMaxTerms,
                identityMethod);
    }

    /**
     * @param v default 40.
     * @return New.
     */
    public ProfileOptions withMaxPairColumns(int v) {
        return new ProfileOptions(missingTokens, alpha, maxPairRows, v,
                continuousDistinctThreshold, identitySensitivity, identityMaxTerms,
                identityMethod);
    }

    /**
     * @param v default 12.
     * @return New.
     */
    public ProfileOptions withContinuousDistinctThreshold(int v) {
        return new ProfileOptions(missingTokens, alpha, maxPairRows, maxPairColumns, v,
                identitySensitivity, identityMaxTerms, identityMethod);
    }

    /**
     * @param v default 1.
     * @return New.
     */
    public ProfileOptions withIdentitySensitivity(double v) {
        return new ProfileOptions(missingTokens, alpha, maxPairRows, maxPairColumns,
                continuousDistinctThreshold, v, identityMaxTerms, identityMethod);
    }

    /**
     * @param v default 3.
     * @return New.
     */
    public ProfileOptions withIdentityMaxTerms(int v) {
        return new ProfileOptions(missingTokens, alpha, maxPairRows, maxPairColumns,
                continuousDistinctThreshold, identitySensitivity, v, identityMethod);
    }

    /**
     * @param v default {@link IdentityMethod#PER_COLUMN}.
     * @return New.
     */
    public ProfileOptions withIdentityMethod(IdentityMethod v) {
        return new ProfileOptions(missingTokens, alpha, maxPairRows, maxPairColumns,
                continuousDistinctThreshold, identitySensitivity, identityMaxTerms, v);
    }

    /**
     * @return tokens to treat as missing
     */
    public List<String> getMissingTokens() {
        return missingTokens;
    }

    /**
     * @return identity detection method
     */
    public IdentityMethod getIdentityMethod() {
        return identityMethod;
    }

    /**
     * @param j options as JSON; {@code null} gives {@link #DEFAULTS}
     * @return options
     */
    public static ProfileOptions fromJson(JSONObject j) {
        // Absent keys keep their defaults. For example, {"alpha":0.01} yields DEFAULTS with only
        // alpha changed to 0.01.
        ProfileOptions o = DEFAULTS;
        if (j == null) {
            return o;
        }
        // optJSONArray gives null when the key is missing or its value is not an array, so such a
        // value is ignored. A non-string element makes getString throw JSONException. An empty
        // array replaces the default [""] with no tokens.
        JSONArray tokens = j.optJSONArray("missingTokens");
        if (tokens != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < tokens.length(); i++) {
                list.add(tokens.getString(i));
            }
            o = o.withMissingTokens(list);
        }
        // Checking has before reading means a key that is present but cannot be read as a number
        // throws JSONException instead of falling back to the default.
        if (j.has("alpha")) {
            o = o.withAlpha(j.getDouble("alpha"));
        }
        if (j.has("maxPairRows")) {
            o = o.withMaxPairRows(j.getInt("maxPairRows"));
        }
        if (j.has("maxPairColumns")) {
            o = o.withMaxPairColumns(j.getInt("maxPairColumns"));
        }
        if (j.has("continuousDistinctThreshold")) {
            o = o.withContinuousDistinctThreshold(j.getInt("continuousDistinctThreshold"));
        }
        if (j.has("identitySensitivity")) {
            o = o.withIdentitySensitivity(j.getDouble("identitySensitivity"));
        }
        if (j.has("identityMaxTerms")) {
            o = o.withIdentityMaxTerms(j.getInt("identityMaxTerms"));
        }
        if (j.has("identityMethod")) {
            // A string outside per-column, default and none makes of throw
            // IllegalArgumentException, and a non-string value makes getString throw
            // JSONException.
            o = o.withIdentityMethod(IdentityMethod.of(j.getString("identityMethod")));
        }
        return o;
    }
}
