package uk.co.weltevik.minerva.util.EM;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * Contains data from the file, provides functions to deal with the data
 *
 */
public class Data {

    /**
     * Data stored in the file
     */
    public String[][] obsDataArray;
    /**
     * Columns' names
     */
    public List<String> dataVariables = new ArrayList<String>();
    /**
     * Characters and words that correspond with missing data
     */
    public String missingType;
    /**
     * Delimiter
     */
    public String valueDelimeter;
    /**
     * Rows in data matrix
     */
    private int counterRow;
    /**
     * Columns in data matrix
     */
    private int counterColumn;
    /**
     * Sample size
     */
    private int sampleSize;
    /**
     * Missing values in each column
     */
    public int[] missingValues;
    /**
     * Number of states for each node
     */
    public int[] numberOfStatesInData;
    /**
     * List of used states of nodes
     */
    public SortedSet<String>[] statesInData;

    /**
     * Charset to use to read the data file
     */
    private Charset encoding = StandardCharsets.UTF_8;

    /**
     * Path of the data file
     */
    private final Path filepath;

    /**
     * The in-memory representation of the data.
     */
    private final List<List<String>> rows;

    /**
     * Supported options for the BOM marks.
     */
    private final ArrayList<String> supportedBOMs = new ArrayList<>();

    /**
     * Object that controls data initializing
     */
    private DataInitialiser dataInitialiser;

    /**
     * Public tuning values kept on the data object; nothing in this class reads or changes them.
     */
    public double dataMagnitude = 1E06;

    public double globalmin = 0.0;

    public double globalmax = 0.0;

    /**
     * Constructor. Calls initializeData().
     *
     * @param filename path of the file + name of the file + file extension
     * @param missingType string or char missing values. e.g. ?
     * @param valueDelimeter comma, etc.
     * @param dataInitialiser controlling object (can be null if no controlling
     * needed)
     * @throws IOException when file reading exceptions occur (file not found,
     * incorrect format, etc.)
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException
     */
    public Data(final String filename, final String missingType, final String valueDelimeter, final DataInitialiser dataInitialiser)
            throws IOException, EMLearningException {
        this.missingType = missingType;
        this.valueDelimeter = valueDelimeter;

        // File-based data reads lazily from this path; rows stays null to select the file reader
        // in initialiseData.
        this.filepath = Paths.get(filename);
        this.rows = null;
        this.dataInitialiser = dataInitialiser;
        initialiseData();
    }

    /**
     * Constructor used for storing the data in memory.
     *
     * @param filePath path of the (virtual) file
     * @param rows the data
     * @param missingType string or char missing values. e.g. ?
     * @param valueDelimeter comma, etc.
     * @throws IOException when file reading exceptions occur (file not found,
     * incorrect format, etc.)
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException
     */
    public Data(final Path filePath, final List<List<String>> rows, final String missingType, final String valueDelimeter)
            throws IOException, EMLearningException {
        this.missingType = missingType;
        this.valueDelimeter = valueDelimeter;

        this.filepath = filePath;
        // In-memory data is read from rows; the path is kept but never opened.
        this.rows = rows;
        this.dataInitialiser = null;
        initialiseData();
    }

    /**
     * Constructor. Calls Data(filename, missingType, valueDelimeter, null). No
     * observers are necessary.
     *
     * @param filename path of the file + name of the file + file extension
     * @param missingType string or char missing values. e.g. ?
     * @param valueDelimeter comma, etc.
     * @throws IOException when file reading exceptions occur (file not found,
     * incorrect format, etc.)
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException
     */
    public Data(final String filename, final String missingType, final String valueDelimeter)
            throws IOException, EMLearningException {
        this(filename, missingType, valueDelimeter, null);
    }

    /**
     * Constructor. Calls Data(filename, missingType, ",", null). Using default
     * delimeter "," - comma
     *
     * @param filename path of the file + name of the file + file extension
     * @param missingType string or char missing values. e.g. "?"
     * @throws IOException when file reading exceptions occur (file not found,
     * incorrect format, etc.)
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException
     */
    public Data(final String filename, final String missingType) throws IOException, EMLearningException {
        this(filename, missingType, ",");
    }

    /**
     *
     * @return string with information about rows, columns, missing values
     */
    private String dataOutputInfo() {

        // Expects obsDataArray to hold at least the header row, and recounts missing values as a
        // side effect.
        return "\n\n ---------- Database details ----------"
                + "\n\n"
                + "Data matrix: [" + obsDataArray.length + "x" + obsDataArray[0].length + "]"
                + "\n"
                + "Variables: [" + Integer.toString(counterColumn) + "]"
                + "\n"
                + "Sample size: [" + Integer.toString(sampleSize) + "]"
                + "\n"
                + "Missing values: [" + Integer.toString(countMissValues(obsDataArray)) + "]"
                + "\n"
                + "\n"
                + "STEP 2" + ": " + "Load BN Model.";
    }

    /**
     * Reads the header row of the data and stores it as the variable names
     *
     * @param i String[] with the header row of the data
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException if a variable
     * name appears more than once
     */
    public void readDataVariables(String[] i) throws EMLearningException {

        dataVariables.clear();

        for (int col = 0; col < i.length; col++) { //first row of data has variables'names

            dataVariables.add(i[col]);

        }

        // Duplicate header names are rejected, since later lookups use indexOf and would only find
        // the first.
        checkMultipleOccurrences();

    }

    private void checkMultipleOccurrences()
            throws EMLearningException {
        final List<String> multipleOccurrences = new ArrayList<>();
        for (final String variable : dataVariables) {
            if (!multipleOccurrences.contains(variable)) {
                // Each duplicate name is reported once even if it appears three or more times.
                if (Collections.frequency(dataVariables, variable) > 1) {
                    multipleOccurrences.add(variable);
                }
            }
        }

        if (!multipleOccurrences.isEmpty()) {
            throw new EMLearningException("The following variables appear in a data file "
                    + "more than once:\n"
                    + multipleOccurrences.stream()
                            .reduce((acc, item) -> acc + ", " + item).get() + ".");
        }
    }

    /**
     * Counts missing values
     *
     * @param data str[][] with string data read from the file
     * @return integer total number of missing values in all columns (see
     * missingValues[col] for individual columns)
     */
    private int countMissValues(String[][] data) {
        // Reallocates per call so the counts always match the current column count.
        missingValues = new int[counterColumn];
        int counter = 0;
        for (int col = 0; col < missingValues.length; col++) {
            missingValues[col] = 0;
        }

        // Row 0 holds the header names and is never counted as data.
        for (int row = 1/*the first line is the variable names*/; row < data.length; row++) {

            for (int col = 0; col < data[row].length; col++) {

                // Only an exact match to missingType counts; empty cells are not missing until
                // setEmptyValuesAsMissing runs.
                if (data[row][col].equals(missingType)) {

                    missingValues[col]++;
                    counter++;
                }
            }
        }

        return counter;
    }

    public boolean hasMissingValues(final List<String> nodesExcluded) {
        for (int col = 0; col < missingValues.length; col++) {
            // Columns of excluded nodes are skipped even if they contain missing values.
            if (nodesExcluded != null && nodesExcluded.contains(dataVariables.get(col))) {
                continue;
            }

            if (missingValues[col] > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Initializes data class. Reads the data and counts missing
     * values. Progress is updated every now and again.
     *
     * @throws IOException if file reading exceptions occur
     * @throws uk.co.weltevik.minerva.util.EM.EMLearningException
     *
     */
    private void initialiseData() throws IOException, EMLearningException {
        // Encoding detection only applies to files; in-memory rows are already strings.
        if (rows == null) {
            encoding = checkEncoding(filepath);
        }

        // Each stage checks for termination so a cancelled load stops early, leaving later fields
        // unset.
        if (taskTerminated()) {
            return;
        }

        setProgress(10);

        if (rows != null) {
            readRows();
        } else {
            readData();
        }

        if (taskTerminated()) {
            return;
        }

        setProgress(70);

        countMissValues(obsDataArray);

        if (taskTerminated()) {
            return;
        }

        setProgress(85);

        buildUsedStates();

        if (taskTerminated()) {
            return;
        }

        setProgress(100);
    }

    /**
     * Function that actually reads the data file. Strips quotes from the
     * values and builds the data array.
     *
     * @throws IOException when file reading exceptions occur
     */
    private void readData() throws IOException, EMLearningException {
        List<String[]> rawData = new ArrayList<>();
        int rowindex = 0;
        try (Scanner scanner = new Scanner(filepath, encoding.name())) {
            // Termination ends reading, but the partial rows read so far are still stored below.
            while (scanner.hasNextLine() && !taskTerminated()) {
                String line = scanner.nextLine();
                // Space and tab delimiters keep leading and trailing whitespace, because trimming
                // would drop empty edge fields.
                if (!Objects.equals(valueDelimeter, " ") && !Objects.equals(valueDelimeter, "\t")) {
                    line = line.trim();
                }

                if ("".equals(line)) {
                    continue;
                }

                if (rowindex == 0) {
                    // A BOM only appears at the start of the file, so only the first non-empty
                    // line is cleaned.
                    line = removeBOMs(line);
                }

                // For the header counterColumn is still 0, which means no split limit; for data
                // rows the limit equals the header width, so extra delimiters stay in the last
                // value instead of adding fields.
                String[] tempRow = line.split(valueDelimeter, counterColumn);
                // A shorter row can still occur and is rejected here; row numbers in the message
                // count the header as row 0.
                if (rowindex != 0 && tempRow.length != dataVariables.size()) {
                    throw new EMLearningException("The header of the data file contains "
                            + dataVariables.size() + " variables but the data row #"
                            + rowindex + " contains " + tempRow.length + " values:\n"
                            + Arrays.toString(tempRow));
                }

                unquote(tempRow);
                // Rows with only missing or empty values are dropped, so they do not add to the
                // sample size.
                if (isEmptyRow(tempRow)) {
                    continue;
                }

                rawData.add(tempRow);
                // The first kept row becomes the header and fixes the column count for all later
                // rows.
                if (rowindex == 0) {
                    counterColumn = tempRow.length;
                    readDataVariables(tempRow);
                }

                rowindex++;
            }

            if (counterColumn == 0) {
                throw new EMLearningException("No variable names found in the header "
                        + "row of the dataset.");
            }

            obsDataArray = rawData.toArray(new String[rawData.size()][]);
            counterRow = obsDataArray.length;
            // The header row is excluded from the sample size; for example 101 stored rows give
            // 100 samples.
            sampleSize = counterRow - 1;
        }
    }

    private static void unquote(final String[] tempRow) {
        for (int i = 0; i < tempRow.length; i++) {
            tempRow[i] = tempRow[i].trim();
            // Strips one pair of matching-position quotes of either kind, for example "'a'"
            // becomes "a"; mixed pairs such as 'a" are also stripped.
            if (tempRow[i].matches("(\\'|\\\").*(\\'|\\\")")) {
                tempRow[i] = tempRow[i].substring(1, tempRow[i].length() - 1);
            }
            tempRow[i] = tempRow[i].trim();
        }
    }

    private void readRows()
            throws EMLearningException {
        List<String[]> rawData = new ArrayList<>();
        for (List<String> row : rows) {
            if (taskTerminated()) {
                return;
            }

            String[] tempRow = row.toArray(new String[0]);

            // Blank rows are skipped before the header is chosen, so leading blank rows never
            // become the header.
            if (isBlank(tempRow)) {
                continue;
            } else if (rawData.isEmpty()) {
                // Only the header's first cell can carry a BOM.
                tempRow[0] = removeBOMs(tempRow[0]);
            } else if (tempRow.length != dataVariables.size()) {
                throw new EMLearningException("The header of the data file contains "
                        + dataVariables.size() + " variables but the data row #"
                        + rawData.size() + " contains " + tempRow.length + " values:\n"
                        + Arrays.toString(tempRow));
            }

            unquote(tempRow);
            if (isEmptyRow(tempRow)) {
                continue;
            }

            rawData.add(tempRow);
            if (rawData.size() == 1) {
                counterColumn = tempRow.length;
                readDataVariables(tempRow);
            }
        }

        if (counterColumn == 0) {
            throw new EMLearningException("No variable names found in the header "
                    + "row of the dataset.");
        }

        obsDataArray = rawData.toArray(new String[rawData.size()][]);
        counterRow = obsDataArray.length;
        sampleSize = counterRow - 1;
    }

    private static boolean isBlank(final String[] row) {
        for (final String cell : row) {
            if (!cell.trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the sets of states used in each column
     */
    private void buildUsedStates() {

        // Row 0 is skipped below, so header names never count as states.
        statesInData = new TreeSet[counterColumn];
        numberOfStatesInData = new int[statesInData.length];
        for (int col = 0; col < statesInData.length; col++) {
            statesInData[col] = new TreeSet<>();
        }

        for (int row = 1; row < obsDataArray.length; row++) {
            for (int col = 0; col < obsDataArray[row].length; col++) {
                // Missing markers are not states, so a column of all missing values has zero
                // states.
                if (!missingType.equals(obsDataArray[row][col])) {
                    statesInData[col].add(obsDataArray[row][col]);
                }
            }
        }

        for (int col = 0; col < numberOfStatesInData.length; col++) {
            numberOfStatesInData[col] = statesInData[col].size();
        }

    }

    public boolean hasEmptyValues() {
        for (int row = 1/*the first line is the variable names*/; row < obsDataArray.length; row++) {
            for (int col = 0; col < obsDataArray[row].length; col++) {
                if ("".equals(obsDataArray[row][col])) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setEmptyValuesAsMissing() {
        for (int row = 1/*the first line is the variable names*/; row < obsDataArray.length; row++) {
            for (int col = 0; col < obsDataArray[row].length; col++) {
                if ("".equals(obsDataArray[row][col])) {
                    obsDataArray[row][col] = missingType;
                }
            }
        }

        // Counts and states are rebuilt because newly missing cells change both.
        countMissValues(obsDataArray);
        buildUsedStates();
    }

    public void removeCols(final List<String> colsToRemove) {
        for (String col : colsToRemove) {
            removeCol(col);
        }
    }

    public void removeCol(final String variable) {
        // Unknown names are ignored, so removing a column twice is harmless.
        int index = dataVariables.indexOf(variable);
        if (index == -1) {
            return;
        }

        dataVariables.remove(variable);

        // 1. Create a new array with one fewer column
        String[][] data = new String[obsDataArray.length][obsDataArray[0].length - 1];
        for (int row = 0; row < obsDataArray.length; row++) {
            int newCol = 0;
            for (int col = 0; col < obsDataArray[0].length; col++) {
                if (col == index) {
                    // Skip copying the column being removed
                    continue;
                }
                data[row][newCol] = obsDataArray[row][col];
                newCol++;
            }
        }
        // Keeps counterColumn in step with the new width before the counts are rebuilt.
        counterColumn--;
        
        obsDataArray = data;
        
        buildUsedStates();
        countMissValues(obsDataArray);
    }

    public List<String> addBlankColumnsForExtendedBN(final ExtendedBN ebn) {
        // Nodes are matched to data columns by their connection node id.
        final List<String> nodesInEBN = ((List<ExtendedNode>) ebn.getExtendedNodes())
                .stream()
                .map(e -> e.getConnNodeId())
                .collect(Collectors.toList());

        final List<String> nodesAbsentInData = nodesInEBN.stream()
                .filter(e -> !dataVariables.contains(e))
                .collect(Collectors.toList());

        final int oldSize = obsDataArray[0].length;
        if (!nodesAbsentInData.isEmpty()) {
            // 1. Create a new array with a column for each absent node
            final int newSize = obsDataArray[0].length + nodesAbsentInData.size();
            String[][] tempData = new String[obsDataArray.length][newSize];
            for (int row = 0; row < obsDataArray.length; row++) {
                // copyOf pads each row with nulls, which the loop below replaces.
                tempData[row] = Arrays.copyOf(obsDataArray[row], newSize);

                for (int col = oldSize; col < newSize; col++) {
                    if (row == 0) {
                        // The header row gets the node name so the new column is addressable like
                        // any other.
                        tempData[row][col] = nodesAbsentInData.get(col - oldSize);
                    } else {
                        tempData[row][col] = missingType;
                    }
                }
            }
            
            obsDataArray = tempData;
            counterColumn = newSize;
            dataVariables.addAll(nodesAbsentInData);
            buildUsedStates();
            
            // The counts are extended instead of recounted: every data row of a new column is
            // missing, for example 100 for 101 stored rows.
            missingValues = Arrays.copyOf(missingValues, newSize);
            for (int col = oldSize; col < newSize; col++) {
                missingValues[col] = obsDataArray.length - 1;
            }
        }
        
        return nodesAbsentInData;
    }

    /**
     * Removes a leading byte order mark from the line
     *
     * @param line the line to clean
     * @return the line without a leading byte order mark
     */
    private String removeBOMs(String line) {
        line.getBytes();
        if (line.isEmpty()) {
            return line;
        }
        // Only U+FEFF at position 0 is removed; any later occurrence is kept.
        if (line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }

        return line;
    }

    /**
     * Skips a leading byte order mark in the reader
     *
     * @param reader
     * @throws IOException
     */
    private static void skip(final Reader reader)
            throws IOException {
        // Marks one character so the read can be undone when it is not a BOM; the reader has to
        // support mark.
        reader.mark(1);
        char[] possibleBOM = new char[1];
        reader.read(possibleBOM);
        if (possibleBOM[0] != '\ufeff') {
            reader.reset();
        }
    }

    private Charset checkEncoding(Path filePath) {
        try {
            try (FileInputStream fis = new FileInputStream(filePath.toFile());
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader in = new BufferedReader(isr);) {
                byte bom[] = new byte[4];
                // Reads up to four bytes; a shorter file leaves the rest zero, so it only matches
                // the shorter patterns.
                fis.read(bom);
                return encodingOf(bom);
            }
        } catch (Exception ex) {
            // Any failure here falls back to UTF-8; reading the file later reports the real error.
            return StandardCharsets.UTF_8;
        }
    }

    /**
     *
     * @param bom bytes
     * @return unicode charset type
     */
    private static Charset encodingOf(final byte[] bom) {
        // The two-byte UTF-16LE test comes before the UTF-32LE one and also matches its first two
        // bytes, so the UTF-32LE branch is never reached.
        if (bom.length >= 3 && (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)) {
            //utf-8
            return StandardCharsets.UTF_8;
        } else if (bom.length >= 2 && (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)) {
            //utf-16, big-endian
            return StandardCharsets.UTF_16BE;
        } else if (bom.length >= 2 && (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE)) {
            //utf-16, little-endian
            return StandardCharsets.UTF_16LE;
        } else if (bom.length >= 4 && (bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF)) {
            //utf-32, big-endian
            return Charset.forName("UTF-32BE");
        } else if (bom.length >= 4 && (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00)) {
            //utf-32, little-endian
            return Charset.forName("UTF-32LE");
        }

        //default to UTF-8 encoding.
        return StandardCharsets.UTF_8;
    }
    
    /**
     *
     * @param s row in data file
     * @return true if every value in the row is missing or empty
     */
    private boolean isEmptyRow(final String[] s) {
        for (final String tmp : s) {
            if (!missingType.equals(tmp) && !"".equals(tmp)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Getting functions Getting row's number
     *
     * @return int number of rows in the table
     */
    public int getCounterRow() {
        return counterRow;
    }
    
    /**
     *
     * @return int number of columns in the table
     */
    public int getCounterColumn() {
        return counterColumn;
    }
    
    
    
    /**
     * Gets the sample size
     *
     * @return
     */
    public int getsampleSize() {
        return sampleSize;
    }

    /**
     * Convenience factory for creating DataInitializers
     *
     * @param fileName the filename of the data file to be imported
     * @param missingValueIdentifier the identifier in the data file that implies that data is missing
     * @param delimeter the character delimeter that is used in the data file to separate datapoints
     * @return a new DataInitialiser object
     */
    public static DataInitialiser getDataInitialiser(final String fileName, final String missingValueIdentifier, final String delimeter) {
        return new DataInitialiser(fileName, missingValueIdentifier, delimeter);
    }

    private boolean taskTerminated() {
        if (dataInitialiser == null) {
            return false;
        } else {
            return dataInitialiser.taskTerminated;
        }
    }

    private void setProgress(final int progress) {
        if (dataInitialiser != null) {
            dataInitialiser.progress = progress;
        }
    }

    /**
     * DataInitialiser class
     *
     */
    public static class DataInitialiser implements Progressable {

        private Data data;
        private final String filename;
        private final String missingType;
        private final String valueDelimeter;
        private int progress;
        private boolean taskTerminated;

        public DataInitialiser(final String filename, final String missingType, final String valueDelimeter) {
            this.filename = filename;
            this.missingType = missingType;
            this.valueDelimeter = valueDelimeter;
        }

        public void initializeData() throws IOException, EMLearningException {
            try {
                // The initialiser passes itself so the loader can report progress and see a cancel
                // request.
                data = new Data(filename, missingType, valueDelimeter, this);
            } catch (IOException | EMLearningException ex) {
                // A failed load marks the task terminated, so getData then returns null.
                terminateProgressableTask();
                throw ex;
            } finally {
                // Progress always reaches 100 so observers see the task as done even after a
                // failure.
                progress = 100;
            }
        }

        public Data getData() {
            if (taskTerminated) {
                return null;
            } else {
                return data;
            }
        }

        @Override
        public int getCurrentProgress() {
            return progress;
        }

        @Override
        public int getLengthOfProgressableTask() {
            return 100;
        }

        @Override
        public void terminateProgressableTask() {
            taskTerminated = true;
        }

        @Override
        public boolean isProgressableTaskDone() {
            return progress == 100;
        }

        @Override
        public void resetProgressableTask() {
            // no implementation
        }
    }
}
