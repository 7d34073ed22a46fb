package com.valsafen.data.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StatsTest {

    @Test
    void quantilesInterpolateBetweenOrderStatistics() {
        double[] s = Stats.sorted(new double[] {4, 1, 3, 2});
        assertEquals(2.5, Stats.quantileSorted(s, 0.5));
        assertEquals(1.75, Stats.quantileSorted(s, 0.25));
        assertEquals(4, Stats.quantileSorted(s, 1));
    }

    @Test
    void testsGiveTheTextbookTails() {
        assertEquals(0.05, Stats.chiSquareP(3.841459, 1), 1e-6);
        assertEquals(0.05, Stats.chiSquareP(11.0705, 5), 1e-5);
        assertEquals(1.959964, Stats.normalQuantileStd(0.975), 1e-6);
        // r = 0.3 over 50 rows: z = atanh(0.3) * sqrt(47) = 2.1220, p = 0.0338
        assertEquals(0.0338, Stats.fisherZ(0.3, 50, 0)[1], 1e-4);
        // The detectable |r| is the one whose test lands exactly on alpha.
        assertEquals(0.05, Stats.fisherZ(Stats.detectableR(50, 0.05, 3), 50, 3)[1], 1e-6);
    }

    @Test
    void falseDiscoveryControlStepsUpAndKeepsOrder() {
        assertArrayEquals(new double[] {0.04, 0.02, 0.04, 0.04},
                Stats.benjaminiHochberg(new double[] {0.04, 0.005, 0.03, 0.02}), 1e-12);
    }

    @Test
    void partialCorrelationRemovesTheCommonCause() {
        // X and Y both follow Z (r = 0.6 each) and share nothing else: r(X,Y) = 0.36, partial 0.
        double[][] corr = {{1, 0.36, 0.6}, {0.36, 1, 0.6}, {0.6, 0.6, 1}};
        assertEquals(0, Stats.partialCorrelationFromCorr(corr, 1e-6)[0][1], 1e-12);
        assertNull(Stats.partialCorrelationFromCorr(new double[][] {{1, 1}, {1, 1}}, 1e-6));
    }
}
