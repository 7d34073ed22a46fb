package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JsCompatTest {

    @Test
    void printsNumbersAsJavaScriptDoes() {
        double[] x = {0.1 + 0.2, 1e21, 1e20, 1e-7, 1e-6, 1.5e-6, 123e-20, 2.82879384806159e17, -0.0, 100, -1.5,
            Double.NaN, Double.NEGATIVE_INFINITY, 5e-324, Double.MAX_VALUE};
        String[] js = {"0.30000000000000004", "1e+21", "100000000000000000000", "1e-7", "0.000001", "0.0000015",
            "1.23e-18", "282879384806159000", "0", "100", "-1.5", "NaN", "-Infinity", "5e-324",
            "1.7976931348623157e+308"};
        for (int i = 0; i < x.length; i++) {
            assertEquals(js[i], JsCompat.numberToString(x[i]), "String(" + x[i] + ")");
        }
    }

    @Test
    void fixedAndExponentRoundTheExactBinaryValueHalfAwayFromZero() {
        assertEquals("1.00", JsCompat.toFixed(1.005, 2)); // 1.005 is 1.00499999...
        assertEquals("3", JsCompat.toFixed(2.5, 0));
        assertEquals("-3", JsCompat.toFixed(-2.5, 0));
        assertEquals("-0.00", JsCompat.toFixed(-0.0001, 2));
        assertEquals("1e+21", JsCompat.toFixed(1e21, 2));
        assertEquals("1.2e-4", JsCompat.toExponential(0.00012, 1));
        assertEquals("1.0e+1", JsCompat.toExponential(9.96, 1));
        assertEquals(-2.0, JsCompat.round(-2.5));
        assertEquals(0.0, JsCompat.round(0.49999999999999994));
    }

    @Test
    void readsNumbersAsNumberOfAStringDoes() {
        String[] in = {" 12 ", "", "\u00a07\u2028", "0x1F", "0b101", "1e3", ".5", "5.", "-Infinity",
            "infinity", "NaN", "1,000", "12px", "-0x1", "1d", "+", "1e"};
        double[] out = {12, 0, 7, 31, 5, 1000, 0.5, 5, Double.NEGATIVE_INFINITY,
            Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (int i = 0; i < in.length; i++) {
            assertEquals(out[i], JsCompat.toNumber(in[i]), "Number('" + in[i] + "')");
        }
    }
}
