package com.valsafen.learning.structure.utility;

import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.logger.BLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves columns the expression language reserves off of the names they are known
 * by, before any of them can reach a node.
 *
 * <p>A reserved word cannot be told from a function by the expression parser, so
 * a column called {@code parents} breaks any expression that uses it. It is
 * renamed here, once, and the model learns no column that will not compile.
 *
 * <p>That is a second renaming, on top of the one that already happens when a
 * column is written out as a node — the id has to be a legal one
 * ({@link NodeIds}).
 *
 * <p>Every rename is printed. Each file with a reserved column gets a renamed copy,
 * {@code <label>.columns-renamed.csv} (a shared label is made unique per node), in
 * the output directory; the design the
 * caller passed is never touched — a rewritten copy of it reads the renamed files
 * and names the renamed columns.
 */
public final class ReservedHeaders {

    private ReservedHeaders() { }

    /** Node types whose {@code path} option names a delimited file to check. */
    private static final List<String> PATH_TYPES = Arrays.asList("dataSource", "validationData");

    /** What a header line can be separated by. */
    private static final String SEPARATORS = ",;\t|";

    /**
     * Renames the reserved columns of every CSV the design reads in this run,
     * writing a renamed copy of each file that has any, and returns the design
     * rewritten to read the copies.
     *
     * @param jGraph    the authored design
     * @param resolver  maps a configured {@code path} to the file it names
     * @param outputDir where the copies are written
     * @return the design the run should read — the same instance, untouched, when
     *         nothing is reserved
     */
    public static JSONObject apply(JSONObject jGraph, Function<String, Path> resolver, Path outputDir) {
        return apply(jGraph, resolver, outputDir, RunFiles.disk());
    }

    /** As {@link #apply(JSONObject, Function, Path)}, of one run's files. */
    public static JSONObject apply(JSONObject jGraph, Function<String, Path> resolver, Path outputDir, RunFiles files) {
        JSONArray jNodes = jGraph.optJSONArray("nodes");
        // A design with no node list has nothing to read, so it is returned as is.
        if (jNodes == null) return jGraph;

        // Full column name -> node id, across every file the run reads. One map for
        // the design: an expression may reference a column owned by any file.
        Map<String, String> renames = new LinkedHashMap<>();

        // Node index -> the renamed copy that node will read instead.
        Map<Integer, Path> copies = new LinkedHashMap<>();

        // Labels already given a copy, so two nodes never write the same target file.
        Set<String> usedLabels = new HashSet<>();

        for (int i = 0; i < jNodes.length(); i++) {
            JSONObject jNode = jNodes.optJSONObject(i);
            // Only data-reading node types carry a path worth checking; every other node is left
            // to the rewrite pass below.
            if (jNode == null || !PATH_TYPES.contains(jNode.optString("type"))) continue;
            JSONObject jOptions = jNode.optJSONObject("options");
            String configured = jOptions == null ? "" : jOptions.optString("path", "");
            if (configured.isEmpty()) continue;

            Path path = resolver.apply(configured);
            // A path that does not resolve to a file is skipped, not reported, so a later stage
            // decides what a missing file means.
            if (!Files.isRegularFile(path)) continue;

            // An unreadable first line yields null, which renamesFor turns into no renames.
            Map<String, String> own = renamesFor(firstLine(files, path));
            if (own.isEmpty()) continue;

            // Later files overwrite earlier entries for the same column name; since each file
            // picks its own suffix, the last file's choice is the one the expressions get.
            renames.putAll(own);
            String label = jNode.optString("label", "data");
            while (!usedLabels.add(label)) label = label + "-" + i;
            copies.put(i, writeCopy(files, path, own, outputDir, label));
        }

        // Returning the original instance, not a copy, when nothing was renamed lets a caller tell
        // that no rewrite happened.
        if (renames.isEmpty()) return jGraph;

        for (Map.Entry<String, String> e : renames.entrySet()) {
            BLogger.out.println("Column '" + e.getKey() + "' is a reserved word of the expression language; "
                + "its node is '" + e.getValue() + "'");
        }

        // A deep copy through text, so the caller's design is never modified by the puts below.
        JSONObject out = new JSONObject(jGraph.toString());
        JSONArray outNodes = out.getJSONArray("nodes");
        for (int i = 0; i < outNodes.length(); i++) {
            JSONObject jNode = outNodes.optJSONObject(i);
            if (jNode == null) continue;
            JSONObject jOptions = jNode.optJSONObject("options");
            if (jOptions == null) continue;

            // Keyed by index, which matches because the copy has the same node order as the
            // source.
            if (copies.containsKey(i)) {
                jOptions.put("path", copies.get(i).toAbsolutePath().toString());
            }
            if ("preparedData".equals(jNode.optString("type"))) {
                // Prepared-data options name columns in their own layout, which
                // PrepareOptions knows how to rename.
                jNode.put("options", PrepareOptions.renameColumns(jOptions, renames));
            } else {
                translateOptions(jOptions, renames);
            }
        }
        return out;
    }

    /**
     * The renames for one header line: full column name to node id, in column order.
     *
     * <p>Every candidate is checked against the header's own columns — a column is
     * never renamed onto one that is already there.
     */
    static Map<String, String> renamesFor(String headerLine) {
        Map<String, String> renames = new LinkedHashMap<>();
        if (headerLine == null) return renames;

        List<String> headers = new ArrayList<>();
        // The BOM is stripped first, otherwise the first column name would not match a reserved
        // word; the -1 keeps trailing empty fields.
        for (String field : headerLine.replace("\uFEFF", "").split("[" + Pattern.quote(SEPARATORS) + "]", -1)) {
            // Surrounding quotes and the spaces inside them are stripped, so " \"parents\" " is
            // compared as parents.
            headers.add(field.trim().replaceAll("^\"|\"$", "").trim());
        }
        // Seeded with every header up front, so a rename cannot land on a column that appears
        // later in the line.
        Set<String> taken = new HashSet<>(headers);

        for (String header : headers) {
            // A reserved name repeated in one header is renamed once, and every occurrence maps to
            // that one id.
            if (!NodeIds.isReserved(header) || renames.containsKey(header)) continue;
            String candidate = NodeIds.reservedRename(header, taken);
            // Recorded straight away, so two different reserved columns cannot be given the same
            // candidate.
            taken.add(candidate);
            renames.put(header, candidate);
        }
        return renames;
    }

    /**
     * The header line rewritten with the renames applied, with a leading BOM
     * dropped and separators and quoting untouched. Only whole fields are
     * replaced, so a column whose name merely contains a reserved word keeps it.
     */
    static String renameHeaderLine(String headerLine, Map<String, String> renames) {
        String line = headerLine.startsWith("\uFEFF") ? headerLine.substring(1) : headerLine;
        for (Map.Entry<String, String> e : renames.entrySet()) {
            // Groups 1–3 keep the preceding separator and any quote and spacing, so only the name
            // itself is swapped.
            Pattern field = Pattern.compile("(^|[" + Pattern.quote(SEPARATORS) + "])(\\s*\"?\\s*)"
                + Pattern.quote(e.getKey()) + "(\\s*\"?\\s*)(?=[" + Pattern.quote(SEPARATORS) + "]|$)");
            line = field.matcher(line).replaceAll("$1$2" + Matcher.quoteReplacement(e.getValue()) + "$3");
        }
        return line;
    }

    /**
     * Makes a file's reserved columns legal, in place.
     *
     * <p>Only the header line is read; the body is streamed across in chunks, so
     * this holds 64 KB at a time no matter how large the file. The body, including
     * the header's line terminator, is copied byte for byte.
     *
     * @param path the CSV file; its reserved headers are edited in place
     * @return the renames applied, empty when the header line had no reserved names
     * @throws IOException if the file cannot be read or rewritten
     */
    public static Map<String, String> renameInPlace(Path path) throws IOException {
        Map<String, String> renames;
        Path temp;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            // A mark before each read lets the stream step back one byte, leaving the first
            // terminator for the body copy.
            in.mark(1);
            int b;
            while ((b = in.read()) != -1 && b != '\n' && b != '\r') {
                header.write(b);
                in.mark(1);    // the terminator is left unread, for the copy
            }
            // Only rewinds when a terminator was read; at end of file there is nothing to give
            // back.
            if (b != -1) in.reset();

            String line = new String(header.toByteArray(), StandardCharsets.UTF_8);
            renames = renamesFor(line);
            // Returns before any temp file exists, so a file with no reserved names is never
            // rewritten.
            if (renames.isEmpty()) return renames;

            // Written next to the source, then moved over it, so the move stays on
            // one file system and can be atomic where that is supported.
            Path dir = path.toAbsolutePath().getParent();
            temp = Files.createTempFile(dir, path.getFileName().toString(), ".renaming");
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temp))) {
                out.write(renameHeaderLine(line, renames).getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } catch (IOException ex) {
                // The partial temp file is removed before the error propagates, leaving the source
                // as it was.
                Files.deleteIfExists(temp);
                throw ex;
            }
        }
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // Falls back to a plain replace where the file system cannot move atomically.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            Files.deleteIfExists(temp);
            throw ex;
        }
        return renames;
    }

    /** The first line of a file, or null when it cannot be read. */
    private static String firstLine(RunFiles files, Path path) {
        try (BufferedReader reader = files.reader(path)) {
            return reader.readLine();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Writes the renamed copy of a file: the renamed header line, then every byte
     * of the source from the header's line terminator on.
     *
     * <p>The body is only ever carried across, never interpreted — a cell
     * containing a quoted separator or a newline survives without the file being
     * parsed.
     */
    private static Path writeCopy(RunFiles files, Path source, Map<String, String> renames, Path outputDir, String label) {
        Path target = outputDir.resolve(label + ".columns-renamed.csv");
        try {
            Files.createDirectories(outputDir);
            // Whole file in memory here, unlike renameInPlace, because the copy goes through the
            // run's file sink.
            byte[] bytes = files.read(source);

            // The header line, however it ends — the body joins straight back on
            // with whatever line ending it came with.
            int end = 0;
            while (end < bytes.length && bytes[end] != '\n' && bytes[end] != '\r') end++;

            String header = new String(bytes, 0, end, StandardCharsets.UTF_8);
            byte[] renamed = renameHeaderLine(header, renames).getBytes(StandardCharsets.UTF_8);

            // Sized for the rewritten header, which may be longer than the original, plus the
            // untouched rest.
            byte[] copy = new byte[renamed.length + (bytes.length - end)];
            System.arraycopy(renamed, 0, copy, 0, renamed.length);
            System.arraycopy(bytes, end, copy, renamed.length, bytes.length - end);
            files.write(target, copy);
            return target;
        } catch (IOException ex) {
            // Wrapped unchecked, so a failed copy stops the whole apply rather than leaving a node
            // pointed at a missing file.
            throw new StructureLearningException("Could not write the renamed copy of " + source + ": " + ex.getMessage(), ex);
        }
    }

    /** The configuration keys that carry node names rather than expressions. */
    private static final List<String> NAME_LISTS = Arrays.asList("targets", "observedNodes");
    private static final List<String> NAME_STRINGS = Arrays.asList("target");
    private static final List<String> KEYED_BY_NAME = Arrays.asList("variables", "mappings");

    /**
     * Translates every place a column is named in a node's options — including
     * the nested knowledge document, the expressions and the parameters.
     */
    static void translateOptions(JSONObject jOptions, Map<String, String> renames) {
        if (jOptions.has("knowledge")) {
            jOptions.put("knowledge", translateDeep(jOptions.get("knowledge"), renames));
        }

        for (String key : NAME_STRINGS) {
            if (jOptions.opt(key) instanceof String) {
                // Exact-match lookup; a name not in the map is kept unchanged.
                jOptions.put(key, renames.getOrDefault(jOptions.getString(key), jOptions.getString(key)));
            }
        }
        for (String key : NAME_LISTS) {
            if (jOptions.opt(key) instanceof JSONArray) {
                jOptions.put(key, translateDeep(jOptions.get(key), renames));
            }
        }
        for (String key : KEYED_BY_NAME) {
            if (jOptions.opt(key) instanceof JSONObject) {
                jOptions.put(key, renameKeys(jOptions.getJSONObject(key), renames));
            }
        }

        // Expressions, and a predictive update's single target.
        translateDeterministic(jOptions, renames);
        if (jOptions.opt("parameters") instanceof JSONObject) {
            JSONObject jParameters = jOptions.getJSONObject("parameters");
            if (jParameters.opt("predictiveTarget") instanceof String) {
                String t = jParameters.getString("predictiveTarget");
                // The lookup key is trimmed, but an unmatched value is stored back with its
                // original spacing.
                jParameters.put("predictiveTarget", renames.getOrDefault(t.trim(), t));
            }
            if (jParameters.opt("categorical") instanceof JSONArray) {
                jParameters.put("categorical", translateDeep(jParameters.get("categorical"), renames));
            }
            translateDeterministic(jParameters, renames);
        }
    }

    /** Rewrites the deterministic expressions held by an options or parameters object. */
    private static void translateDeterministic(JSONObject owner, Map<String, String> renames) {
        if (!(owner.opt("deterministicExpressions") instanceof JSONObject)) return;

        // Keys are renamed first, so the loop below walks the new key names.
        JSONObject renamed = renameKeys(owner.getJSONObject("deterministicExpressions"), renames);
        for (String key : renamed.keySet()) {
            Object declaration = renamed.get(key);
            if (declaration instanceof String) {
                renamed.put(key, renameInExpression((String) declaration, renames));
                continue;
            }
            if (declaration instanceof JSONObject) {
                JSONObject d = (JSONObject) declaration;
                if (d.opt("partitionedOn") instanceof String) {
                    d.put("partitionedOn", renames.getOrDefault(d.getString("partitionedOn"), d.getString("partitionedOn")));
                }
                if (d.opt("byState") instanceof JSONObject) {
                    JSONObject byState = d.getJSONObject("byState");
                    for (String state : byState.keySet()) {
                        if (byState.get(state) instanceof String) {
                            byState.put(state, renameInExpression(byState.getString(state), renames));
                        }
                    }
                }
            }
        }
        owner.put("deterministicExpressions", renamed);
    }

    /** Renames every string value and object key in the structure that the map names exactly. */
    static Object translateDeep(Object value, Map<String, String> renames) {
        if (value instanceof String) {
            String s = (String) value;
            return renames.getOrDefault(s, s);
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) out.put(translateDeep(a.get(i), renames));
            return out;
        }
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            JSONObject out = new JSONObject();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(renames.getOrDefault(key, key), translateDeep(o.get(key), renames));
            }
            return out;
        }
        return value;
    }

    private static JSONObject renameKeys(JSONObject in, Map<String, String> renames) {
        JSONObject out = new JSONObject();
        // Only the keys change; values are carried over as the same objects.
        for (String key : in.keySet()) out.put(renames.getOrDefault(key, key), in.get(key));
        return out;
    }

    /**
     * Renames the column tokens of an expression.
     *
     * <p>A column is replaced only as a whole word of {@code [A-Za-z0-9_]}, so a
     * longer name that contains it is left alone. A word followed by an opening
     * parenthesis is a function call and is left alone too.
     */
    static String renameInExpression(String expression, Map<String, String> renames) {
        String out = expression;
        for (Map.Entry<String, String> e : renames.entrySet()) {
            Pattern token = Pattern.compile(
                "(?<![A-Za-z0-9_])" + Pattern.quote(e.getKey()) + "(?![A-Za-z0-9_])(?!\\s*\\()");
            // quoteReplacement keeps a $ or \ in a new name from being read as a group reference.
            out = token.matcher(out).replaceAll(Matcher.quoteReplacement(e.getValue()));
        }
        return out;
    }
}
