package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.HashSet;
import java.util.Set;

import uk.co.weltevik.minerva.util.Config;

/**
 * Expression sandbox / allowlist for resolving expression function classes.
 *
 * <p>The parser derives a class name from an expression token and loads it from
 * the {@code uk.co.weltevik.minerva.util.nptgenerator} package. When the sandbox is
 * enforcing, resolution is restricted to tokens found in
 * {@link NPTGenerator#getFunctionParametersMap()}, and the resolved class must be
 * a {@link Function}.</p>
 */
public final class ExpressionSandbox {

    /**
     * Function classes are only ever resolved from this package. The trailing dot is needed for
     * plain concatenation with the class name.
     */
    private static final String PKG = "uk.co.weltevik.minerva.util.nptgenerator.";

    /** Cached effective flag; invalidated via {@link #invalidateEnforcing()}. */
    private static volatile Boolean enforcing;

    /** Lazily-built set of tokens considered expression functions. */
    private static volatile Set<String> allowed;

    private ExpressionSandbox() {
    }

    /** Whether the sandbox is in force (flag read once and cached). */
    public static boolean enforcing() {
        // Racing threads may each read the config, but they all store the same flag, so no locking
        // is used.
        Boolean e = enforcing;
        if (e == null) {
            enforcing = e = Config.isSandboxExpressions();
        }
        return e;
    }

    /** Re-read the flag on next use. */
    public static void invalidateEnforcing() {
        enforcing = null;
    }

    /** Built-in expression tokens: the function table plus its spaceless forms. */
    private static Set<String> allowedTokens() {
        // The set is published only after it is fully built. A concurrent first call may build it
        // twice, but either copy is complete.
        Set<String> a = allowed;
        if (a == null) {
            a = new HashSet<String>();
            for (Object key : NPTGenerator.getFunctionParametersMap().keySet()) {
                String s = String.valueOf(key);
                a.add(s);
                // Both forms are stored so that a multi-word name such as "Extreme Value" matches
                // with or without its spaces.
                a.add(s.replace(" ", ""));
            }
            allowed = a;
        }
        return a;
    }

    private static boolean isAllowed(String rawToken) {
        // A null token is never allowed, even if the allowlist is otherwise open.
        if (rawToken == null) {
            return false;
        }
        Set<String> a = allowedTokens();
        return a.contains(rawToken) || a.contains(rawToken.replace(" ", ""));
    }

    /**
     * Resolve the {@code Function} class backing {@code rawToken}.
     *
     * <p>{@code classNameSuffix} is the name the parser derived (via
     * {@link #classNameForToken(String)}); {@code rawToken} is the original
     * (possibly multi-word) token used for the allowlist check.</p>
     *
     * <p>With the sandbox enforcing, the token must appear in the allowlist,
     * otherwise {@link ClassNotFoundException} is thrown. The class is loaded
     * without initialisation and must be a {@link Function}, otherwise
     * {@link ClassNotFoundException} is thrown.</p>
     */
    public static Class<?> resolveFunctionClass(String classNameSuffix, String rawToken)
            throws ClassNotFoundException {
        // The allowlist check runs before any class loading, so a token that is refused never
        // causes a class lookup.
        if (enforcing() && !isAllowed(rawToken)) {
            throw new ClassNotFoundException(
                    "Expression function not permitted by the sandbox: " + rawToken);
        }
        // Passing initialize=false means no static initialiser runs before the Function type check
        // below.
        Class<?> c = Class.forName(PKG + classNameSuffix, false,
                ExpressionSandbox.class.getClassLoader());
        // This check applies whether or not the sandbox is enforcing.
        if (!Function.class.isAssignableFrom(c)) {
            throw new ClassNotFoundException("Not an expression function: " + rawToken);
        }
        return c;
    }

    /**
     * The class-name token for an expression fragment: the matching special
     * function class name if one recognises the token, otherwise the token
     * with spaces removed.
     */
    public static String classNameForToken(String rawToken) {
        // The special-function checks run in this order, and the first match wins. Reordering them
        // can change which class a token maps to.
        if (rawToken == null) {
            return null;
        }
        if (NFold.isNFold(rawToken)) {
            return NFold.class.getSimpleName();
        }
        if (PointAvailability.isPointAvailability(rawToken)) {
            return PointAvailability.class.getSimpleName();
        }
        if (PState.isPState(rawToken)) {
            return PState.class.getSimpleName();
        }
        if (PTrue.isPTrue(rawToken)) {
            return PTrue.class.getSimpleName();
        }
        if (PFalse.isPFalse(rawToken)) {
            return PFalse.class.getSimpleName();
        }
        if (Pgt.isPgt(rawToken)) {
            return Pgt.class.getSimpleName();
        }
        if (Plt.isPlt(rawToken)) {
            return Plt.class.getSimpleName();
        }
        if (Pbetween.isPbetween(rawToken)) {
            return Pbetween.class.getSimpleName();
        }
        if (Nps.isNps(rawToken)) {
            return Nps.class.getSimpleName();
        }
        if (Mean.isMean(rawToken)) {
            return Mean.class.getSimpleName();
        }
        if (Median.isMedian(rawToken)) {
            return Median.class.getSimpleName();
        }
        if (Mode.isMode(rawToken)) {
            return Mode.class.getSimpleName();
        }
        if (Sd.isSd(rawToken)) {
            return Sd.class.getSimpleName();
        }
        if (Variance.isVariance(rawToken)) {
            return Variance.class.getSimpleName();
        }
        if (Percentile.isPercentile(rawToken)) {
            return Percentile.class.getSimpleName();
        }
        if (ValueAtRisk.isValueAtRisk(rawToken)) {
            return ValueAtRisk.class.getSimpleName();
        }
        if (CondValueAtRisk.isCondValueAtRisk(rawToken)) {
            return CondValueAtRisk.class.getSimpleName();
        }
        // Example: "Extreme Value" becomes "ExtremeValue".
        return rawToken.replace(" ", "");
    }

    /**
     * Derive the class-name token from {@code rawToken} and resolve it.
     * Equivalent to
     * {@code resolveFunctionClass(classNameForToken(rawToken), rawToken)}.
     */
    public static Class<?> resolveFunctionClass(String rawToken) throws ClassNotFoundException {
        return resolveFunctionClass(classNameForToken(rawToken), rawToken);
    }
}
