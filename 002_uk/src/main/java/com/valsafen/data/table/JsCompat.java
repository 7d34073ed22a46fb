package com.valsafen.data.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * JavaScript's number and string rules, so the engine reads, rounds and prints values the way the
 * JavaScript side of the product does ({@code Number(s)}, {@code String(x)}, {@code toFixed} ...).
 */
public final class JsCompat {

    private JsCompat() {
    }

    /** A JavaScript sort comparator: negative, zero or positive; NaN counts as zero. */
    @FunctionalInterface
    public interface Comparator<T> {
        double compare(T a, T b);
    }

    /** {@code Number.isFinite}. */
    public static boolean isFinite(double x) {
        return !Double.isNaN(x) && !Double.isInfinite(x);
    }

    /** {@code Number.isInteger}. */
    public static boolean isInteger(double x) {
        return isFinite(x) && Math.floor(x) == x;
    }

    /** {@code Math.round}: halves round up, towards +Infinity; NaN stays NaN. */
    public static double round(double x) {
        if (!isFinite(x) || Math.abs(x) >= 0x1p52) {
            return x;
        }
        double r = Math.floor(x);
        if (x - r >= 0.5) {
            r += 1;
        }
        // -0.4 and -0 round to -0, as in JavaScript.
        return r == 0 && (x < 0 || 1 / x < 0) ? -0.0 : r;
    }

    /** {@code Math.pow} (fdlibm, as the JavaScript engines compute it). */
    public static double pow(double x, double y) {
        return StrictMath.pow(x, y);
    }

    /** Whitespace and line terminators as {@code String.prototype.trim} removes them. */
    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000b' || c == '\f'
                || c == '\u00a0' || c == '\ufeff' || c == '\u2028' || c == '\u2029'
                || (c > 127 && Character.getType(c) == Character.SPACE_SEPARATOR);
    }

    /** {@code String.prototype.trim}. */
    public static String trim(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && isSpace(s.charAt(a))) {
            a++;
        }
        while (b > a && isSpace(s.charAt(b - 1))) {
            b--;
        }
        return a == 0 && b == s.length() ? s : s.substring(a, b);
    }

    /** {@code String.prototype.toLowerCase} (locale-independent). */
    public static String toLowerCase(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * {@code Number(s)}: surrounding whitespace is ignored, blank is 0, {@code 0x}/{@code 0o}/
     * {@code 0b} integers, {@code [+-]Infinity} and decimal literals are read; anything else is NaN.
     */
    public static double toNumber(String s) {
        String t = trim(s);
        int n = t.length();
        if (n == 0) {
            return 0;
        }
        if (n > 2 && t.charAt(0) == '0') {
            char p = Character.toLowerCase(t.charAt(1));
            int radix = p == 'x' ? 16 : p == 'o' ? 8 : p == 'b' ? 2 : 0;
            if (radix > 0) {
                for (int i = 2; i < n; i++) {
                    if (t.charAt(i) > 127 || Character.digit(t.charAt(i), radix) < 0) {
                        return Double.NaN;
                    }
                }
                return new BigInteger(t.substring(2), radix).doubleValue();
            }
        }
        int i = t.charAt(0) == '+' || t.charAt(0) == '-' ? 1 : 0;
        if (t.startsWith("Infinity", i) && n == i + 8) {
            return t.charAt(0) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        int digits = 0;
        while (i < n && isDigit(t.charAt(i))) {
            i++;
            digits++;
        }
        if (i < n && t.charAt(i) == '.') {
            i++;
            while (i < n && isDigit(t.charAt(i))) {
                i++;
                digits++;
            }
        }
        if (digits == 0) {
            return Double.NaN;
        }
        if (i < n && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            i++;
            if (i < n && (t.charAt(i) == '+' || t.charAt(i) == '-')) {
                i++;
            }
            int e = i;
            while (i < n && isDigit(t.charAt(i))) {
                i++;
            }
            if (i == e) {
                return Double.NaN;
            }
        }
        // The text is now a plain decimal literal, which Java rounds the same way.
        return i == n ? Double.parseDouble(t) : Double.NaN;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * {@code String(x)}: the shortest digits that read back as {@code x}, plain from 1e-7 up to
     * 1e21 and in exponent form ({@code 1e+21}, {@code 1e-7}) outside; -0 prints as "0".
     */
    public static String numberToString(double x) {
        if (Double.isNaN(x)) {
            return "NaN";
        }
        if (x == 0) {
            return "0";
        }
        if (Double.isInfinite(x)) {
            return x > 0 ? "Infinity" : "-Infinity";
        }
        if (Math.abs(x) < 0x1p53 && x == Math.rint(x)) {
            return Long.toString((long) x);
        }
        BigDecimal d = shortest(Math.abs(x));
        String digits = d.unscaledValue().toString();
        int k = digits.length();
        int e = k - d.scale(); // the value is 0.digits × 10^e
        String out;
        if (k <= e && e <= 21) {
            out = digits + "0".repeat(e - k);
        } else if (0 < e && e <= 21) {
            out = digits.substring(0, e) + "." + digits.substring(e);
        } else if (-6 < e && e <= 0) {
            out = "0." + "0".repeat(-e) + digits;
        } else {
            out = exponent(digits, e - 1);
        }
        return x < 0 ? "-" + out : out;
    }

    /** The shortest decimal (fewest significant digits, then nearest) that reads back as x > 0. */
    private static BigDecimal shortest(double x) {
        BigDecimal exact = new BigDecimal(x);
        // Java 17's Double.toString always reads back but may carry a digit too many: start there
        // and shorten while the shorter form still reads back.
        String s = Double.toString(x);
        int cut = s.indexOf('E');
        String mantissa = (cut < 0 ? s : s.substring(0, cut)).replace(".", "");
        int p = new BigDecimal(mantissa).stripTrailingZeros().precision();
        BigDecimal best = exact.round(new MathContext(p, RoundingMode.HALF_EVEN));
        if (best.doubleValue() != x) {
            best = exact.round(new MathContext(++p, RoundingMode.HALF_EVEN));
        }
        while (p > 1) {
            BigDecimal shorter = exact.round(new MathContext(p - 1, RoundingMode.HALF_EVEN));
            if (shorter.doubleValue() != x) {
                break;
            }
            best = shorter;
            p--;
        }
        return best.stripTrailingZeros();
    }

    private static String exponent(String digits, int e) {
        String m = digits.length() == 1 ? digits : digits.charAt(0) + "." + digits.substring(1);
        return m + "e" + (e < 0 ? "-" : "+") + Math.abs(e);
    }

    /** {@code Number.prototype.toFixed}: halves round away from zero on the exact binary value. */
    public static String toFixed(double x, int digits) {
        if (!isFinite(x) || Math.abs(x) >= 1e21) {
            return numberToString(x);
        }
        String s = new BigDecimal(Math.abs(x)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
        return x < 0 ? "-" + s : s;
    }

    /** {@code Number.prototype.toExponential(digits)}. */
    public static String toExponential(double x, int digits) {
        if (!isFinite(x)) {
            return numberToString(x);
        }
        String sign = x < 0 ? "-" : "";
        if (x == 0) {
            return exponent("0".repeat(digits + 1), 0);
        }
        BigDecimal d = new BigDecimal(Math.abs(x)).round(new MathContext(digits + 1, RoundingMode.HALF_UP));
        String u = d.unscaledValue().toString();
        String m = u + "0".repeat(digits + 1 - u.length());
        return sign + exponent(m, u.length() - d.scale() - 1);
    }

    /** {@code JSON.stringify} of an array of strings (null as {@code null}). */
    public static String jsonArray(List<?> items) {
        StringBuilder out = new StringBuilder("[");
        for (Object o : items) {
            if (out.length() > 1) {
                out.append(',');
            }
            if (o == null) {
                out.append("null");
                continue;
            }
            out.append('"');
            for (char c : o.toString().toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    case '\b': out.append("\\b"); break;
                    case '\f': out.append("\\f"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
        return out.append(']').toString();
    }

    /** The values without repeats, first occurrences in order ({@code [...new Set(values)]}). */
    public static double[] distinct(double... values) {
        double[] out = new double[values.length];
        int n = 0;
        for (double v : values) {
            boolean seen = false;
            for (int i = 0; i < n && !seen; i++) {
                // SameValueZero: NaN matches NaN and -0 matches 0.
                seen = out[i] == v || (Double.isNaN(v) && Double.isNaN(out[i]));
            }
            if (!seen) {
                out[n++] = v;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** {@code Array.prototype.sort} with a comparator: stable, in place, never throws on an
     *  inconsistent comparator. */
    public static <T> void sort(List<T> list, Comparator<? super T> order) {
        List<T> a = new ArrayList<>(list);
        List<T> b = new ArrayList<>(list);
        for (int width = 1; width < a.size(); width *= 2) {
            for (int lo = 0; lo < a.size(); lo += 2 * width) {
                int mid = Math.min(lo + width, a.size());
                int hi = Math.min(lo + 2 * width, a.size());
                int i = lo;
                int j = mid;
                for (int k = lo; k < hi; k++) {
                    // Take from the right only when it sorts strictly first, which keeps ties stable.
                    b.set(k, j < hi && (i >= mid || order.compare(a.get(j), a.get(i)) < 0) ? a.get(j++) : a.get(i++));
                }
            }
            List<T> t = a;
            a = b;
            b = t;
        }
        for (int k = 0; k < a.size(); k++) {
            list.set(k, a.get(k));
        }
    }
}
