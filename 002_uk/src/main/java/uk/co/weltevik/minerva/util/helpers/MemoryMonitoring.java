/*
 * Records JVM heap snapshots in mebibytes and summarises them as formatted strings.
 * setMemoryStatistics appends a max/total/free triple to a shared static list, and
 * initialiseMemoryStatistics empties that list. getMemoryStatistics copies the list and reports
 * the largest max, the largest total and the smallest free across all snapshots. Every access to
 * the list synchronizes on the list itself, so several threads can take samples.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MemoryMonitoring {



    public double[] memoryStatistics = new double[3];

    static List MemoryStatistics = new ArrayList();

    public static void setMemoryStatistics(){

        Runtime runtime = Runtime.getRuntime();
        double[] currentMemory = new double[3];
        double maxMemory = (double)runtime.maxMemory();
        double totalMemory = (double)runtime.totalMemory();
        double freeMemory = (double)runtime.freeMemory();
        // Converts bytes to mebibytes by dividing by 1,048,576, so a 268,435,456-byte maximum is
        // stored as 256.0.
        int adjustment = 1024 * 1024;
        currentMemory[0] = maxMemory / adjustment;
        currentMemory[1] = totalMemory / adjustment;
        currentMemory[2] = freeMemory / adjustment;

        synchronized(MemoryStatistics){
            MemoryStatistics.add(currentMemory);
        }

    }

    public static void initialiseMemoryStatistics(){
        synchronized(MemoryStatistics){
            MemoryStatistics.clear();
        }
    }

    public static String[] getMemoryStatistics(){

        Object[] snapshot;

        synchronized(MemoryStatistics){
            // Copying under the lock lets the summary loop run without blocking threads that keep
            // sampling.
            snapshot = MemoryStatistics.toArray();
        }

        double[] Max = new double[snapshot.length];
        double[] Total = new double[snapshot.length];
        double[] Free = new double[snapshot.length];

        for(int i=0;i<snapshot.length;i++){
            double[] currentMemory = (double[])snapshot[i];
            if(currentMemory!=null){
                Max[i] = currentMemory[0];
                Total[i] = currentMemory[1];
                Free[i] = currentMemory[2];
            }
        }

        long max = (long)MathsHelper.max(Max);
        long total = (long)MathsHelper.max(Total);
        // Free takes the minimum, which gives the lowest free heap seen. The long casts truncate,
        // so 255.9 is reported as 255.
        long free = (long)MathsHelper.min(Free);

        String[] currentSummaryMemory = new String[3];

        currentSummaryMemory[0]= addCommasToNumber(max);
        currentSummaryMemory[1]= addCommasToNumber(total);
        currentSummaryMemory[2]= addCommasToNumber(free);

        return currentSummaryMemory;

    }

    private static String addCommasToNumber(long number){
        // Add commas to number
        long num = Long.valueOf(number);
        // Grouping follows the default locale, so 4096 becomes "4,096" in an English locale.
        return NumberFormat.getInstance().format(num);

    }


}
