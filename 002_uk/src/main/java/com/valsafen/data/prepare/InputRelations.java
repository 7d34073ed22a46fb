package com.valsafen.data.prepare;

import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.DeterministicSystem;
import com.valsafen.data.relations.IdentityOptions;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RelationsJson;
import com.valsafen.data.table.CsvTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import org.json.JSONObject;

/**
 * Finds the relations of a CSV after cleaning and presents them in the shared relation schema
 * ({@link RelationsJson}). Two methods: "system" solves a deterministic system and finds column
 * identities; "per-column" searches each column on its own.
 *
 * <p>The search goes through {@link Preparation}, so repeated requests for the same CSV and cleaning
 * reuse the earlier result.</p>
 */
public final class InputRelations {
    private final String method;
    private final CsvTable cleaned;
    private final DeterministicSystem system;
    private final List<DeterministicIdentity> identities;
    private final List<PartitionedIdentity> partitioned;

    private InputRelations(String method, CsvTable cleaned, DeterministicSystem system,
            List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned) {
        this.method = method;
        this.cleaned = cleaned;
        this.system = system;
        this.identities = identities;
        this.partitioned = partitioned;
    }

    /**
     * method: "system" when forced or when the cleaned table has at most 40 columns; wider inputs
     * search per column. {@code progress} receives the search's completed fraction; null when not needed.
     */
    public static InputRelations find(CsvTable input, PrepareOptions.Cleaning cleaning, double sensitivity,
            boolean forceSystem, DoubleConsumer progress) {
        // The cleaned table is what gets searched and returned, so the column count below is the
        // count after cleaning.
        CsvTable cleaned = Preparation.applyCleaning(input, cleaning, true);
        // Detection always treats the empty string as missing, even when the cleaning's own tokens
        // leave it out.
        List<String> tokens = detectionTokens(cleaning);
        IdentityOptions base = IdentityOptions.DEFAULTS.withMissingTokens(tokens).withSensitivity(sensitivity)
                .withProgress(progress);
        // Forty columns is the widest table the system method takes unless forced; wider tables go
        // per column.
        boolean systemOk = forceSystem || cleaned.columnCount() <= 40;
        // With no content key there is no cache key, so the lookup is passed null; otherwise the
        // key joins the content key and the cleaning part of the searched key, with rows left
        // null.
        Preparation.KnownRelations found = Preparation.findRelations(cleaned,
                input.contentKey() == null ? null : input.contentKey() + "|" + PrepareOptions.searchedKey(null, cleaning), base, systemOk);
        // The method label follows systemOk, not whether a system was actually found, so getSystem
        // may still be null.
        return new InputRelations(systemOk ? "system" : "per-column", cleaned, found.system,
                found.identities, found.partitioned);
    }

    /** The missing tokens used for detection: the empty string plus the cleaning's own tokens. */
    public static List<String> detectionTokens(PrepareOptions.Cleaning cleaning) {
        List<String> tokens = new ArrayList<>();
        tokens.add("");
        tokens.addAll(cleaning.missingTokens);
        return tokens;
    }

    public String getMethod() { return method; }

    public CsvTable getCleaned() { return cleaned; }

    public DeterministicSystem getSystem() { return system; }

    public List<DeterministicIdentity> getIdentities() { return identities; }

    public List<PartitionedIdentity> getPartitioned() { return partitioned; }

    public JSONObject toJson() {
        return new JSONObject()
                .put("method", method)
                .put("system", system == null ? JSONObject.NULL : RelationsJson.system(system))
                .put("identities", RelationsJson.identities(identities))
                .put("partitioned", RelationsJson.partitionedList(partitioned));
    }
}
