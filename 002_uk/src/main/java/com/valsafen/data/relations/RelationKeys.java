package com.valsafen.data.relations;

import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Keys identify a dependency by what it relates, not where it was found, so they survive a rename. */
final class RelationKeys {

    private RelationKeys() {
    }

    static List<String> identityMembers(String child, List<IdentityTerm> terms) {
        List<String> out = new ArrayList<>();
        out.add(child);
        for (IdentityTerm t : terms) {
            out.add(t.getColumn());
        }
        return out;
    }

    /**
     * Sorting makes the key independent of term order, and putting the form first keeps different
     * forms over the same columns apart.
     */
    static String identityKey(IdentityForm form, String child, List<IdentityTerm> terms) {
        List<String> members = identityMembers(child, terms);
        Collections.sort(members);
        members.add(0, form.jsName());
        return JsCompat.jsonArray(members);
    }

    /**
     * The partition column sits outside the sort, because it plays a different role from the child
     * and the terms.
     */
    static String partitionedIdentityKey(PartitionedIdentity identity) {
        List<String> members = new ArrayList<>();
        members.add(identity.getChild());
        members.addAll(identity.getTerms());
        Collections.sort(members);
        members.add(0, identity.getPartitionColumn());
        members.add(0, "partitioned:" + identity.getForm().jsName());
        return JsCompat.jsonArray(members);
    }

    /**
     * The child, numerator and denominator are sorted together, so the key does not record which
     * column plays which role.
     */
    static String ratioKey(RatioRelation ratio) {
        List<String> members = new ArrayList<>();
        members.add(ratio.getChild());
        members.add(ratio.getNumerator());
        members.add(ratio.getDenominator());
        Collections.sort(members);
        members.add(0, "ratio");
        return JsCompat.jsonArray(members);
    }

    /** Rewrite a key whose column names follow {@code renames}; unmapped names are left alone. */
    static String renameColumns(String key, Map<String, String> renames) {
        JSONArray parts;
        try {
            parts = new JSONArray(key);
        } catch (JSONException ex) {
            // Text that is not a JSON array, or lacks a string family name, is returned unchanged.
            return key;
        }
        if (parts.length() == 0 || !(parts.opt(0) instanceof String)) {
            return key;
        }
        // The first element names the family; a partitioned key keeps its partition column second,
        // and everything after that is a sorted column list.
        int fixed = parts.getString(0).startsWith("partitioned:") ? 2 : 1;
        List<String> head = new ArrayList<>();
        List<String> members = new ArrayList<>();
        for (int i = 0; i < parts.length(); i++) {
            String part = parts.optString(i);
            if (i == 0) {
                head.add(part);
            } else if (i < fixed) {
                head.add(renames.getOrDefault(part, part));
            } else {
                members.add(renames.getOrDefault(part, part));
            }
        }
        // Members are sorted again after renaming, so the key equals the one that would be built
        // from the new names.
        Collections.sort(members);
        head.addAll(members);
        return JsCompat.jsonArray(head);
    }
}
