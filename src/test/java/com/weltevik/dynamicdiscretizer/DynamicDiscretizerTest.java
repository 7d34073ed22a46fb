/*
 * Runs DynamicDiscretizer.main on generated one-column CSVs and parses the bins it writes. The
 * checks cover dynamic bins that tile the data, fixed-width bins of equal width, fixed bounds read
 * from a file, and integer data where each bin's lower bound must not exceed its upper.
 */
package com.weltevik.dynamicdiscretizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicDiscretizerTest {

    @TempDir
    Path dir;

    /**
     * The 400 values are normal with mean 10 and sd 2 from seed 7, so the dynamic and fixed-width
     * runs see the same data.
     */
    private List<double[]> run(String mode, int bins, String... extra) throws Exception {
        Path in = dir.resolve("in.csv");
        StringBuilder sb = new StringBuilder("value\n");
        Random r = new Random(7);
        for (int i = 0; i < 400; i++) sb.append(10 + 2 * r.nextGaussian()).append('\n');
        Files.writeString(in, sb);
        Path out = dir.resolve(mode + ".csv");
        // Positional arguments: input, output, a flag that is false here and true in the integer
        // check, mode, bin count, 0.01, then any extras.
        List<String> args = new ArrayList<>(List.of(in.toString(), out.toString(), "false", mode, "" + bins, "0.01"));
        args.addAll(List.of(extra));
        DynamicDiscretizer.main(args.toArray(new String[0]));
        List<double[]> rows = new ArrayList<>();
        // The header line is skipped, and columns 1 to 4 of each row are read as lower, upper,
        // count and probability, the way the checks below use them.
        for (String line : Files.readAllLines(out).subList(1, Files.readAllLines(out).size())) {
            String[] f = line.split(",");
            rows.add(new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])});
        }
        return rows;
    }

    @Test
    void dynamicBinsCoverTheDataContiguously() throws Exception {
        List<double[]> bins = run("dynamic", 10);
        assertTrue(bins.size() > 2);
        double count = 0, prob = 0;
        for (int i = 0; i < bins.size(); i++) {
            count += bins.get(i)[2];
            prob += bins.get(i)[3];
            // Each bin's lower bound must equal the previous bin's upper bound, so there are no
            // gaps or overlaps.
            if (i > 0) assertEquals(bins.get(i - 1)[1], bins.get(i)[0], 1e-9);
        }
        assertEquals(400, count);
        // The counts must add up to all 400 values, while the probabilities only need to sum to 1
        // within 0.01.
        assertEquals(1.0, prob, 1e-2);
    }

    @Test
    void fixedWidthBinsAreEqualAndFixedBoundsAreKept() throws Exception {
        List<double[]> bins = run("fixedwidth", 4);
        double w = bins.get(0)[1] - bins.get(0)[0];
        for (double[] b : bins) assertEquals(w, b[1] - b[0], 1e-5);
        Path bounds = dir.resolve("bounds.csv");
        // Two bounds rows, 0 to 10 and 10 to 20, are passed as the extra argument for fixedbounds
        // mode.
        Files.writeString(bounds, "lower,upper\n0,10\n10,20\n");
        List<double[]> fixed = run("fixedbounds", 2, bounds.toString());
        assertEquals(10.0, fixed.get(0)[1], 1e-9);
        // The data is centred on 10 with sd 2, so each half should hold well over 150 of the 400
        // values.
        assertTrue(fixed.get(0)[2] > 150 && fixed.get(1)[2] > 150);
    }

    @Test
    void integerFixedWidthBinsStayWithinTheData() throws Exception {
        Path in = dir.resolve("ints.csv");
        StringBuilder sb = new StringBuilder("value\n");
        // The integers 0 to 11, twelve values, go into 5 fixed-width bins with the integer flag
        // set to true.
        for (int i = 0; i <= 11; i++) sb.append(i).append('\n');
        Files.writeString(in, sb);
        Path out = dir.resolve("ints-out.csv");
        DynamicDiscretizer.main(new String[] {in.toString(), out.toString(), "true", "fixedwidth", "5", "0.01"});
        List<String> lines = Files.readAllLines(out);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            // Bounds are parsed as integers, and each bin's lower bound must be no greater than
            // its upper.
            assertTrue(Integer.parseInt(f[1]) <= Integer.parseInt(f[2]), line);
        }
    }
}
