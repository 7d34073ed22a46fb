/*
 * Stand-in for com.jidesoft.utils.Lm, which jide-oss does not include. It accepts the
 * verifyLicense call and does nothing else.
 */
package com.jidesoft.utils;

public final class Lm {

    private Lm() {
    }

    /**
     * Ignores its arguments; JIDE's own Lm checks the licence key.
     */
    public static void verifyLicense(String companyName, String projectName, String licenseKey) {
    }
}
