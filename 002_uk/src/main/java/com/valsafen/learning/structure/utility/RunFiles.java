package com.valsafen.learning.structure.utility;

import com.valsafen.api.exception.AdapterException;
import com.valsafen.api.exception.FileIOException;
import com.valsafen.api.exception.ModelException;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.model.Model;
import com.valsafen.api.util.CsvReader;
import com.valsafen.data.table.Csv;
import com.valsafen.data.table.CsvTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One run's working files: CSVs, models and scratch files.
 *
 * <p>An instance that keeps files holds the bytes and a parsed table per file, so
 * a file read twice costs one read and one parse:
 * <ul>
 * <li>{@link #read}/{@link #reader}/{@link #readText} serve the retained bytes
 * <li>{@link #table(Path)} parses once and serves the same table afterwards
 * </ul>
 *
 * <p>{@link #modelLoads()}, {@link #parses()} and {@link #diskReads()} report what
 * the instance did, for checking.
 */
public class RunFiles {

    /**
     * The shared disk sink: reads and writes go straight to the disk and nothing is kept.
     */
    private static final RunFiles DISK = new RunFiles(false, true);

    private final boolean keep;
    private final boolean toDisk;
    private final Map<Path, byte[]> files = new ConcurrentHashMap<>();
    private final Map<Path, CsvTable> tables = new ConcurrentHashMap<>();
    private final Map<Path, Object> locks = new ConcurrentHashMap<>();
    private final List<Path> diskReads = Collections.synchronizedList(new ArrayList<Path>());
    private final List<Path> parses = Collections.synchronizedList(new ArrayList<Path>());
    private final List<Path> modelLoads = Collections.synchronizedList(new ArrayList<Path>());

    /** A new run sink that keeps files in memory and also writes them to the disk. */
    public RunFiles() {
        this(true, true);
    }

    private RunFiles(boolean keep, boolean toDisk) {
        this.keep = keep;
        this.toDisk = toDisk;
    }

    /** A sink that keeps every file in memory and writes nothing to the disk. */
    public static RunFiles memoryOnly() {
        return new RunFiles(true, false);
    }

    /** The sink that reads through to the disk and keeps nothing. */
    public static RunFiles disk() {
        return DISK;
    }

    private static Path key(Path path) {
        // Absolute and normalised, so a/../b.csv and b.csv share one cache entry.
        return path.toAbsolutePath().normalize();
    }

    /**
     * Reads a file, serving a kept one from memory.
     *
     * @param path the file
     * @return its bytes
     * @throws IOException if nothing is kept under that path and the file cannot be read
     */
    public byte[] read(Path path) throws IOException {
        // The disk sink keeps and serves nothing; an absent key then simply reads through to the file.
        Path k = key(path);
        // The disk sink never looks in its maps, so the shared instance never holds any state.
        byte[] bytes = keep ? files.get(k) : null;
        if (bytes == null) {
            bytes = Files.readAllBytes(k);
            if (keep) {
                diskReads.add(k);
                // Two threads may both read the disk; the first bytes stored win, so every caller
                // sees the same array.
                byte[] raced = files.putIfAbsent(k, bytes);
                if (raced != null) bytes = raced;
            }
        }
        return bytes;
    }

    /** {@link #read} decoded as UTF-8. */
    public String readText(Path path) throws IOException {
        return new String(read(path), StandardCharsets.UTF_8);
    }

    /** {@link #read} presented as a {@link BufferedReader} over the same bytes. */
    public BufferedReader reader(Path path) throws IOException {
        return new BufferedReader(
            new InputStreamReader(
                new ByteArrayInputStream(read(path)),
                StandardCharsets.UTF_8.newDecoder()));
    }

    /**
     * The file parsed into a table.
     *
     * <p>When files are kept the parsed table is cached, so the bytes are not parsed a second time.
     * With nothing kept ({@link #disk()}) the file is read and parsed fresh on every call.
     */
    public CsvTable table(Path path) throws IOException {
        Path k = key(path);
        CsvTable table = keep ? tables.get(k) : null;
        // Unlocked fast path; the second lookup under the lock stops two threads parsing the same
        // file twice.
        if (table != null) return table;

        synchronized (lockFor(k)) {
            table = keep ? tables.get(k) : null;
            if (table == null) {
                byte[] bytes = read(k);
                // Fingerprinted from the bytes read.
                table = Csv.parse(bytes).withContentKey(CsvTable.contentKeyOf(bytes));
                parses.add(k);
                if (keep) tables.put(k, table);
            }
        }
        return table;
    }

    private Object lockFor(Path key) {
        // One lock object per path, so parses of different files do not wait on each other.
        return locks.computeIfAbsent(key, k -> new Object());
    }

    /**
     * Serialises a table to the file and remembers the table for later readers.
     */
    public void writeTable(Path path, CsvTable table) throws IOException {
        // Enter the cache under the digest of the bytes written.
        byte[] bytes = Csv.serialize(table).getBytes(StandardCharsets.UTF_8);
        write(path, bytes);
        // Set after the write, so a failed write does not leave a fingerprint for bytes that never
        // landed.
        table.withContentKey(CsvTable.contentKeyOf(bytes));
        // Stored after write, which has just cleared any older table for this path.
        if (keep) tables.put(key(path), table);
    }

    /**
     * {@link CsvReader#readCsv} that reads through this sink.
     */
    public List<List<String>> readCsv(Path path, String separator) throws IOException {
        // A comma-separated read is served from the parsed table; other separators are read afresh.
        if (!",".equals(separator)) {
            // Recorded as a parse because this path bypasses the table cache and parses each call.
            parses.add(key(path));
            try (BufferedReader reader = reader(path)) {
                return CsvReader.readCsv(reader, separator);
            }
        }
        CsvTable table = table(path);
        return new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                // Row 0 is the header line, so data row i sits at index i+1, and size is one more
                // than rowCount.
                return index == 0 ? table.headers() : table.row(index - 1);
            }

            @Override
            public int size() {
                return table.rowCount() + 1;
            }
        };
    }

    /**
     * {@link CsvReader#readHeaders} that reads through this sink.
     */
    public List<String> readHeaders(Path path, String separator) throws IOException {
        try (BufferedReader reader = reader(path)) {
            return CsvReader.readHeaders(reader, separator);
        }
    }

    /**
     * Writes the bytes to the disk when this sink writes to the disk, and keeps them when it keeps files.
     */
    public void write(Path path, byte[] bytes) throws IOException {
        if (toDisk) {
            Files.write(path, bytes,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        }
        if (keep) {
            files.put(key(path), bytes);
            // Dropped so the next table call parses the new bytes rather than serving a stale
            // table.
            tables.remove(key(path));
        }
    }

    /**
     * Removes whatever lives at the path: the disk file when this sink writes to the disk, and anything kept.
     */
    public void delete(Path path) throws IOException {
        if (toDisk) Files.deleteIfExists(path);
        // Kept entries are cleared even on a memory-only sink, where there is no disk file to
        // remove.
        files.remove(key(path));
        tables.remove(key(path));
    }

    /**
     * Whether the file exists: a kept entry counts, every other path is examined on the disk.
     */
    public boolean isFile(Path path) {
        // Kept entries count first, so a memory-only file exists without any disk file.
        return (keep && files.containsKey(key(path))) || Files.isRegularFile(path);
    }

    /**
     * Loads a model, reading it through this sink's memory when files are kept.
     *
     * <p>{@code .cmp} files, {@code .ast} and {@code .net} files this sink does not hold (a held one
     * is the JSON {@link #saveModel} wrote), and every file of a sink that keeps nothing, are loaded
     * from the disk as usual.
     * <p>Every load is recorded, so a caller can check which models a service loaded.
     */
    public Model loadModel(Path path) throws ModelException {
        modelLoads.add(key(path));
        String lower = path.toString().toLowerCase();
        // These formats, and every load of a sink that keeps nothing, go to the model loader by
        // path.
        if (!keep || lower.endsWith(".cmp")
                || ((lower.endsWith(".ast") || lower.endsWith(".net")) && !files.containsKey(key(path)))) {
            return Model.loadModel(path.toString());
        }
        byte[] bytes;
        try {
            bytes = read(path);
        } catch (IOException ex) {
            throw new ModelException("File does not exist or is not readable: " + path.toAbsolutePath());
        }
        // Decoded with the platform default charset, unlike the UTF-8 readers above.
        String contents = new String(bytes).trim();
        Model model;
        try {
            JSONObject json = null;
            if (contents.startsWith("{")) {
                json = new JSONObject(contents);
            } else if (contents.startsWith("<")) {
                json = XMLAdapter.xmlToJson(contents);
            }
            // Content starting with neither brace nor angle bracket leaves json null for the model
            // factory.
            model = Model.createModel(json);
        } catch (AdapterException ex) {
            throw new ModelException("Model data is malformed or inacessible", ex);
        } catch (JSONException ex) {
            throw new ModelException("Model data is invalid", ex);
        }
        if (model == null) {
            throw new ModelException("Failed to load model from path");
        }
        // A loaded model always has at least one data set, named "Case 1" when none came with it.
        if (model.getDataSets().isEmpty()) {
            model.createDataSet("Case 1");
        }
        return model;
    }

    /**
     * Paths {@link #loadModel(Path)} was asked to load, diagnostic data.
     */
    public List<Path> modelLoads() {
        // Copied under the list's own lock, since iterating a synchronized list needs it.
        synchronized (modelLoads) {
            return new ArrayList<Path>(modelLoads);
        }
    }

    /**
     * Paths parsed by {@link #table(Path)} or by a non-comma {@link #readCsv}, diagnostic data.
     */
    public List<Path> parses() {
        synchronized (parses) {
            return new ArrayList<Path>(parses);
        }
    }

    /**
     * Paths {@link #read(Path)} fetched from the disk while keeping files, diagnostic data.
     *
     * <p>Recorded so a caller can check how often the disk was read.
     */
    public List<Path> diskReads() {
        synchronized (diskReads) {
            return new ArrayList<Path>(diskReads);
        }
    }

    /**
     * Saves a model as JSON through {@link #write} when files are kept.
     *
     * <p>{@code .cmp} and {@code .xml} files, and every file of a sink that keeps nothing,
     * are saved by the model as usual.
     */
    public void saveModel(Model model, Path path) throws FileIOException {
        String lower = path.toString().toLowerCase();
        if (keep && !lower.endsWith(".cmp") && !lower.endsWith(".xml")) {
            try {
                // Encoded with the platform default charset, matching the decode in loadModel.
                write(path, model.toJson().toString().getBytes());
            } catch (IOException | JSONException ex) {
                throw new FileIOException("Failed to save the model", ex);
            }
            return;
        }
        model.save(path.toString());
    }

}
