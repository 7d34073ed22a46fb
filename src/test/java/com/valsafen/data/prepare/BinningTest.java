/*
 * Checks how bin rules treat edges and degenerate columns. The checks build bins with
 * Preparation.bucketBins from a value array and a JSON bin spec, then look them up with
 * Discretizer.binIndexOf and label them with Discretizer.binLabel.
 */
package com.valsafen.data.prepare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BinningTest {

    @Test
    void aSharedEdgeBelongsToTheLowerBinAndTheLastBinIsOpenAbove() {
        List<Bin> bins = Preparation.bucketBins(new double[] {0, 5, 10, 10, 15, 20},
                new JSONObject("{\"mode\":\"manual\",\"bounds\":[[0,10],[10,20]]}"), true);
        // The shared edge 10 falls in the lower bin, so bin 0 counts 0, 5, 10 and 10, which makes
        // 4, and bin 1 counts 15 and 20, which makes 2.
        assertEquals(4, bins.get(0).getCount());
        assertEquals(2, bins.get(1).getCount());
        assertEquals(0, Discretizer.binIndexOf(bins, 10));
        // 25 lies past every bound yet maps to the last bin, while -1 lies below the first and
        // gets -1.
        assertEquals(1, Discretizer.binIndexOf(bins, 25));
        assertEquals(-1, Discretizer.binIndexOf(bins, -1));
        assertEquals("10 - 20", Discretizer.binLabel(bins.get(1), true));
    }

    @Test
    void equalWidthBinsOfAConstantColumnAreNotInverted() {
        List<Bin> bins = Preparation.bucketBins(new double[] {5, 5, 5, 5},
                new JSONObject("{\"mode\":\"equalWidth\",\"numberBins\":2}"), true);
        // With every value equal to 5, two equal-width bins must still have lower no greater than
        // upper, and a failure reports the bin's label.
        for (Bin b : bins) assertTrue(b.getLower() <= b.getUpper(), Discretizer.binLabel(b, true));
    }
}
