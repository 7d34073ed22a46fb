package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

/**
 * Shared Cox-Ross-Rubinstein binomial lattice pricer used by
 * 'BinomialCall', 'BinomialPut', 'BinomialCallAmerican',
 * and 'BinomialPutAmerican'.
 *
 * A European (isAmerican = false) option can only be exercised at
 * expiry, so the fair value is the risk-neutral discounted expected payoff
 * (e.g. 'max(0, S_T - K)' for a call). An American (isAmerican = true) option can be
 * exercised at any time, so at every node the option holder takes the larger
 * of the continuation value and the immediate exercise (intrinsic) value.
 *
 * With 'up = exp(sigma * sqrt(dt))', 'down = 1 / up',
 * 'disc = exp(-r * dt)' and 'q = (exp(r * dt) - down) / (up -
 * down)', values are walked back from the terminal spots
 * 'S * up^i * down^(n-i)' to node zero.
 */
final class BinomialOption {

    private BinomialOption() {
        // Utility class.
    }

    /**
     * Price a European ({@code isAmerican} false) or American (true)
     * vanilla option on a Cox-Ross-Rubinstein binomial lattice.
     *
     * @param s the spot price
     * @param k the strike
     * @param r the continuously compounded risk-free rate
     * @param sigma the volatility
     * @param t the time to expiry (years)
     * @param nSteps the number of binomial periods (rounded to an integer, at least 1)
     * @param isCall true for a call, false for a put
     * @param isAmerican true for American early exercise, false for European
     * @return the rolled-back option value at node zero
     */
    static double price(double s, double k, double r, double sigma, double t,
            double nSteps, boolean isCall, boolean isAmerican) {
        // Steps are rounded to the nearest integer, and anything under 1 becomes a single period.
        int n = (int) Math.round(nSteps);
        if (n < 1) {
            n = 1;
        }
        final double dt = t / n;
        final double u = Math.exp(sigma * Math.sqrt(dt));
        final double d = 1.0 / u;
        final double disc = Math.exp(-r * dt);
        // Risk-neutral up probability; it lies in 0..1 only while down < exp(r*dt) < up.
        final double q = (Math.exp(r * dt) - d) / (u - d);

        // Terminal (expiry) payoffs for each of the n+1 nodes.
        final double[] v = new double[n + 1];
        for (int j = 0; j <= n; j++) {
            // Node j has j up moves and n-j down moves; since d = 1/u this equals s * u^(2j-n).
            final double st = s * Math.pow(u, j) * Math.pow(d, n - j);
            v[j] = isCall ? Math.max(st - k, 0.0) : Math.max(k - st, 0.0);
        }

        // Roll back through the lattice.
        for (int i = n - 1; i >= 0; i--) {
            // v is reused in place: v[j] at level i reads only v[j] and v[j+1] from level i+1, and
            // j rises, so no value is overwritten before it is read.
            for (int j = 0; j <= i; j++) {
                final double cont = disc * (q * v[j + 1] + (1.0 - q) * v[j]);
                if (isAmerican) {
                    // Spot at node (i, j), needed for the intrinsic value at early exercise.
                    final double st = s * Math.pow(u, j) * Math.pow(d, i - j);
                    final double ex = isCall ? Math.max(st - k, 0.0) : Math.max(k - st, 0.0);
                    v[j] = Math.max(cont, ex);
                } else {
                    v[j] = cont;
                }
            }
        }

        return v[0];
    }
}
