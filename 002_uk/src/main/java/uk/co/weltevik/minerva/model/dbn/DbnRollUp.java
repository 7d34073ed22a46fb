package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rolls a chain of per-step networks, or one network written out over indexed steps,
 * into one dynamic network.
 *
 * Each node is read as an address -- {@code (key, step)} -- and every parent is rewritten
 * to {@code key}, {@code Previous(key)}, {@code Previous(key, k)} or {@code key_start},
 * depending on how many steps back it reaches and whether there is a step to reach.
 * Steps that differ from the last step beyond the first-step form are refused.
 */
public final class DbnRollUp {

    private DbnRollUp() { }

    /** A node at a step is its id with one trailing index peeled, then the index. */
    static final Pattern INDEXED = Pattern.compile("^(.*?[A-Za-z][A-Za-z0-9]*?)_?(\\d+)$");

    /**
     * An identifier in an expression. Those that name a parent and are not followed by
     * '(' are rewritten; calls are left alone.
     */
    static final Pattern IDENT = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\b");

    /** Prefix of the extra parent that carries a value fed from an earlier slice. */
    static final String CARRY = "__carried__";

    /** Node types whose values are states. */
    static final Set<String> DISCRETE = new HashSet<>(Arrays.asList(new String[]{"Labelled", "Boolean", "Ranked",
            "DiscreteReal"}));

    /**
     * A node at one step: its network, id, key in the rolled-up network and step
     * (-1 for a static node).
     */
    static final class At {
        final JSONObject node; final String net, id, key; final int t;
        At(JSONObject node, String net, String key, int t) {
            this.node = node; this.net = net; this.id = node.getString("id"); this.key = key; this.t = t; }
    }

    /**
     * How a parent is written from a given step: itself, some steps back, or the start
     * node of the chain.
     */
    static final class Ref {
        final String key; final int lag; final boolean start;
        Ref(String key, int lag, boolean start) { this.key = key; this.lag = lag; this.start = start; }
        /**
         * Lag 0 writes the bare key, lag 1 Previous(key), lag 3 Previous(key, 3); a start ref
         * ignores the lag.
         */
        String text() {
            if (start) return key + "_start";
            return lag == 0 ? key
                    : lag == 1 ? "Previous(" + key + ")"
                    : "Previous(" + key + ", " + lag + ")"; }
    }

    /**
     * Roll the networks up: one network written out over indexed steps, or a chain of
     * networks, one per step.
     */
    public static JSONObject rollUp(JSONObject model, List<String> networkIds, int caseIndex) {
        final Map<String, JSONObject> nets = new LinkedHashMap<>();
        for (Object o : model.getJSONArray("networks")) {
            final JSONObject n = (JSONObject) o;
            nets.put(n.getString("id"), n);
        }
        for (final String id : networkIds) if (!nets.containsKey(id))
            throw new IllegalArgumentException("No network " + id + " in the model.");

        // A model without links is treated as having none.
        final JSONArray links = model.optJSONArray("links") == null
                ? new JSONArray() : model.getJSONArray("links");
        final List<String> notes = new ArrayList<>();

        // A single id means the steps are written out inside one network; two or more mean a chain
        // of networks.
        final Build b = networkIds.size() == 1
                ? oneNetwork(nets.get(networkIds.get(0)))
                : slices(nets, networkIds, links, notes);

        return finish(model, nets, networkIds, links, b, caseIndex, notes);
    }

    /** What the roll-up collects before the network is written. */
    static final class Build {
        // dynamic nodes: timeline key => step => occurrence
        final Map<String, TreeMap<Integer, At>> dyn = new LinkedHashMap<>();
        // static nodes: one fact each
        final Map<String, At> statics = new LinkedHashMap<>();
        // how every parent is written, per occurrence
        final Map<String, Map<String, Ref>> refs = new HashMap<>();
        // start nodes by key, the outside links into the network and those into start nodes
        final Map<String, JSONObject> startNodes = new LinkedHashMap<>();
        final Map<String, String[]> linkedIn = new LinkedHashMap<>();
        final Map<String, String[]> startLinks = new LinkedHashMap<>();
        // occurrence => the carried parent its table reads beyond the network's links
        final Map<String, String> extraParents = new HashMap<>();
        int steps; String netName; String stepWord = "step";
    }

    // =========================================================================
    // One network: indexed names mark the steps
    // =========================================================================

    static Build oneNetwork(JSONObject net) {
        final Build b = new Build();
        b.netName = net.optString("name", net.getString("id"));
        final String nid = net.getString("id");

        final Map<String, Integer> idx = new HashMap<>();
        final Map<String, String> base = new HashMap<>();
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (Object o : net.getJSONArray("nodes")) {
            final JSONObject n = (JSONObject) o;
            final Matcher m = INDEXED.matcher(n.getString("id"));
            if (m.matches()) {
                final int k = Integer.parseInt(m.group(2));
                idx.put(n.getString("id"), k);
                // The trailing underscore is dropped so 'x_1' and 'x1' share the base 'x'.
                base.put(n.getString("id"), m.group(1).replaceAll("_$", ""));
                lo = Math.min(lo, k); hi = Math.max(hi, k);
            }
        }
        if (idx.isEmpty()) throw new IllegalArgumentException(
                "No node of " + b.netName + " carries a step index in its id "
                + "(level0, level1, .. or level_0, ..): it is not written out over steps.");

        // A base name reached at two indices is a node that changes from step to step;
        // a base reached at one index alone is a fixed node wearing a number.
        final Map<String, Integer> count = new HashMap<>();
        for (String id : idx.keySet()) count.merge(base.get(id), 1, Integer::sum);
        // A changing node whose base is the id of a fixed node is keyed apart from that node.
        final Set<String> ids = new HashSet<>();
        for (Object o : net.getJSONArray("nodes")) ids.add(((JSONObject) o).getString("id"));
        final Set<String> taken = new HashSet<>(ids);
        taken.addAll(base.values());
        final Map<String, String> moved = new HashMap<>();
        for (String id : idx.keySet()) {
            final String k = base.get(id);
            if (count.get(k) > 1 && ids.contains(k) && (!idx.containsKey(k) || count.get(base.get(k)) == 1))
                moved.computeIfAbsent(k, x -> { final String u = uniqueId(taken, x); taken.add(u); return u; });
        }
        for (Map.Entry<String, String> e : moved.entrySet()) count.put(e.getValue(), count.get(e.getKey()));
        base.replaceAll((id, v) -> moved.getOrDefault(v, v));

        for (Object o : net.getJSONArray("nodes")) {
            final JSONObject n = (JSONObject) o;
            final String id = n.getString("id");
            // A base seen at a single index is kept whole under its own id as a static node.
            if (idx.containsKey(id) && count.get(base.get(id)) > 1) {
                b.dyn.computeIfAbsent(base.get(id), k -> new TreeMap<>())
                    .put(idx.get(id) - lo, new At(n, nid, base.get(id), idx.get(id) - lo));
            } else {
                b.statics.put(id, new At(n, nid, id, -1));
            }
        }
        // Gaps in the indices still count as steps: indices 1 and 4 give four steps.
        b.steps = hi - lo + 1;
        // a fixed node is written as itself, a dynamic node as its key lag steps back
        final Map<String, Ref> fixed = new HashMap<>();
        for (String k : b.statics.keySet()) fixed.put(k, new Ref(k, 0, false));
        for (TreeMap<Integer, At> s : b.dyn.values())
            for (At a : s.values()) {
                final Map<String, Ref> r = new HashMap<>(fixed);
                for (Map.Entry<String, Integer> e : idx.entrySet()) {
                    final String k = base.get(e.getKey());
                    // Indexed nodes whose base appears once are static and already in fixed under
                    // their own id.
                    if (!b.dyn.containsKey(k)) continue;   // a fixed node, handled above
                    // The lag is how many steps back the parent sits from this occurrence; e.g. at
                    // step 3 a parent at step 1 has lag 2.
                    final int lag = a.t - (e.getValue() - lo);
                    // A parent at a later step gets no ref, so generic later refuses it as reading
                    // a later step.
                    if (lag >= 0) r.put(e.getKey(), new Ref(k, lag, false));
                }
                b.refs.put(nid + "|" + a.id, r);
            }
        for (At a : b.statics.values()) b.refs.put(nid + "|" + a.id, new HashMap<>(fixed));
        return b;
    }

    // =========================================================================
    // Several networks: the chain is the thing that is indexed
    // =========================================================================

    static Build slices(Map<String, JSONObject> nets, List<String> ids, JSONArray links,
                        List<String> notes) {
        final Build b = new Build();
        final Set<String> sel = new LinkedHashSet<>(ids);
        final Map<String, Set<String>> next = new HashMap<>(), prev = new HashMap<>();
        for (Object o : links) {
            final JSONObject l = (JSONObject) o;
            final String s = l.getString("sourceNetwork"), t = l.getString("targetNetwork");
            if (sel.contains(s) && sel.contains(t)) {
                next.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(t);
                prev.computeIfAbsent(t, k -> new LinkedHashSet<>()).add(s);
            }
        }
        // the start of the chain: a network nothing inside the set feeds
        final List<String> order = new ArrayList<>();
        String first = null;
        // Exactly one chosen network may have no feeder inside the set; two such are two chains.
        for (String id : ids) if (!prev.containsKey(id)) {
            if (first != null) throw new IllegalArgumentException(
                "The chosen networks are not one chain: "
                + nets.get(first).optString("name") + " and "
                + nets.get(id).optString("name") + " both start one.");
            first = id;
        }
        if (first == null) throw new IllegalArgumentException(
            "The chosen networks form a loop, not a chain of steps.");
        final Set<String> seen = new HashSet<>();
        for (String cur = first; cur != null; ) {
            // Walking into a network already seen means the links loop back.
            if (!seen.add(cur)) throw new IllegalArgumentException(
                "The chosen networks form a loop, not a chain of steps.");
            order.add(cur);
            // one successor is the chain; two successors that are not one after another
            // are not one chain either
            final Set<String> nx = next.getOrDefault(cur, Collections.emptySet());
            String n1 = null;
            for (String x : nx) if (!seen.contains(x)) {
                // Two unvisited successors are accepted only if one feeds the other directly;
                // otherwise the chain forks.
                if (n1 != null && !next.getOrDefault(x, Collections.emptySet()).contains(n1)
                        && !next.getOrDefault(n1, Collections.emptySet()).contains(x))
                    throw new IllegalArgumentException(
                        nets.get(cur).optString("name") + " feeds two later networks that "
                        + "are not one after the other: the chosen networks are not one chain.");
                // Of two successors, the one the other feeds is kept as next, so the walk takes
                // the nearer network first.
                if (n1 == null || next.getOrDefault(x, Collections.emptySet()).contains(n1)) n1 = x;
            }
            cur = n1;
        }
        // Networks the walk never reached are not on the chain.
        if (order.size() != ids.size()) throw new IllegalArgumentException(
            "The chosen networks are not one chain: "
            + (ids.size() - order.size()) + " of them are not linked into it.");
        if (order.size() < 2) throw new IllegalArgumentException(
            "Choose at least two networks, one per step.");
        b.steps = order.size();
        b.netName = commonName(order, nets);

        // each network's position in the chain
        final Map<String, Integer> sliceOf = new HashMap<>();
        for (int s = 0; s < order.size(); s++) sliceOf.put(order.get(s), s);

        // nodes fed by another network of the chain; they are left out when counting
        // stripped ids
        final Set<String> fedFromChain = new HashSet<>();
        for (Object o : links) {
            final JSONObject l = (JSONObject) o;
            if (sel.contains(l.getString("sourceNetwork")) && sel.contains(l.getString("targetNetwork")))
                fedFromChain.add(l.getString("targetNetwork") + "|" + l.getString("targetNode"));
        }

        // the key each node has in the rolled-up network
        final Map<String, String> keyOf = new HashMap<>();   // net|nodeId => key
        for (int s = 0; s < order.size(); s++) {
            final String nid = order.get(s);
            final JSONObject net = nets.get(nid);
            final Map<String, Integer> stripped = new HashMap<>();
            for (Object o : net.getJSONArray("nodes")) {
                final String id = ((JSONObject) o).getString("id");
                // Nodes fed from another network are not counted, so a carried copy does not make
                // a stripped id look shared.
                if (fedFromChain.contains(nid + "|" + id)) continue;
                stripped.merge(strip(id), 1, Integer::sum);
            }
            // a node takes its stripped id as key when that is unique in the network and
            // is not another node's id; otherwise it keeps its own id
            for (Object o : net.getJSONArray("nodes")) {
                final String id = ((JSONObject) o).getString("id");
                final String k = strip(id);
                // A node takes its stripped id only when that stripped id is counted once in the
                // network and is not itself counted as a stripped id there; e.g. 'a1' alone
                // becomes 'a', but stays 'a1' if 'a2' also strips to 'a'.
                keyOf.put(nid + "|" + id,
                    !k.equals(id) && stripped.getOrDefault(k, 0) == 1
                            && (!stripped.containsKey(id) || k.equals(id)
                                    || stripped.get(id) <= 0)
                        ? k : id);
            }
        }
        // When every slice after the first has the same set of unique node names, nodes
        // are matched by name to the keys of the second slice.
        final Map<String, String> byName = new HashMap<>();
        // later stays null if there is one slice, so matching by name is skipped.
        boolean namesWork = true; Set<String> later = null;
        for (int s = 0; s < order.size() && namesWork; s++) {
            final Set<String> names = new LinkedHashSet<>();
            for (Object o : nets.get(order.get(s)).getJSONArray("nodes")) {
                final JSONObject n = (JSONObject) o;
                // A repeated name in a slice makes names ambiguous, so matching by name is turned
                // off.
                if (!names.add(n.optString("name", n.getString("id")))) namesWork = false;
            }
            if (s >= 1) {
                if (later == null) later = names;
                else if (!later.equals(names)) namesWork = false;
            }
        }
        if (namesWork && later != null) {
            // The second slice gives the keys because the first slice may differ from the steady
            // slices.
            for (Object o : nets.get(order.get(1)).getJSONArray("nodes")) {
                final JSONObject n = (JSONObject) o;
                byName.put(n.optString("name", n.getString("id")),
                    keyOf.get(order.get(1) + "|" + n.getString("id")));
            }
            for (int s = 0; s < order.size(); s++)
                for (Object o : nets.get(order.get(s)).getJSONArray("nodes")) {
                    final JSONObject n = (JSONObject) o;
                    final String k = byName.get(n.optString("name", n.getString("id")));
                    // Nodes whose name the second slice lacks keep the key from their id.
                    if (k != null) keyOf.put(order.get(s) + "|" + n.getString("id"), k);
                }
        }

        final Map<String, Ref> inputRef = new HashMap<>();   // target node -> parent ref
        for (Object o : links) {
            final JSONObject l = (JSONObject) o;
            final String sn = l.getString("sourceNetwork"), tn = l.getString("targetNetwork");
            if (!sel.contains(tn)) continue;
            final String tk = tn + "|" + l.getString("targetNode");
            if (sel.contains(sn)) {
                // The lag is the distance along the chain; a link to the same or an earlier slice
                // is refused.
                final int lag = sliceOf.get(tn) - sliceOf.get(sn);
                if (lag <= 0) throw new IllegalArgumentException(
                    "A link runs backwards in time, from " + nets.get(sn).optString("name")
                    + " to " + nets.get(tn).optString("name") + ".");
                final String type = l.optString("type", "Marginals");
                if (!"Marginals".equals(type) && !"MarginalForward".equals(type))
                    throw new IllegalArgumentException(
                        "The link from " + nets.get(sn).optString("name") + "."
                        + l.getString("sourceNode") + " to " + nets.get(tn).optString("name")
                        + " passes a " + type + " (a single number), not the value: the next "
                        + "step would read a statistic of the step before, which a dynamic "
                        + "network does not write as Previous(..).");
                // A node fed twice from the chain keeps only the last link read.
                inputRef.put(tk, new Ref(keyOf.get(sn + "|" + l.getString("sourceNode")), lag, false));
            } else {
                // Links from outside the chain are held by target and resolved below, since what
                // they become depends on the node.
                b.linkedIn.put(tk, new String[]{sn, l.getString("sourceNode"),
                                                l.optString("type", "Marginals")});
            }
        }
        // keys of nodes fed from an earlier slice under a different key
        final Set<String> fedKeys = new HashSet<>();
        for (String tk : inputRef.keySet())
            if (!inputRef.get(tk).key.equals(keyOf.get(tk))) fedKeys.add(keyOf.get(tk));

        for (int s = 0; s < order.size(); s++) {
            final String nid = order.get(s);
            final JSONObject net = nets.get(nid);
            final Set<String> hasParent = new HashSet<>();
            for (Object o : net.optJSONArray("links") == null ? new JSONArray() : net.getJSONArray("links"))
                hasParent.add(((JSONObject) o).getString("child"));
            final Map<String, Ref> r = new HashMap<>();
            final List<At> here = new ArrayList<>();   // this slice's dynamic nodes
            for (Object o : net.getJSONArray("nodes")) {
                final JSONObject n = (JSONObject) o;
                final String id = n.getString("id");
                final String key = keyOf.get(nid + "|" + id);
                final boolean input = n.getJSONObject("configuration").optBoolean("input", false);
                final Ref in = inputRef.get(nid + "|" + id);
                // The node is the same key one or more slices on, so it is simply its own earlier
                // value.
                if (in != null && in.key.equals(key)) {
                    // the value arrives from the slice before under its own key
                    r.put(id, in);
                } else if (in != null) {
                    // The value arrives under another key: the node is re-emitted as the
                    // identity on its own states (or an expression) over a carried parent.
                    final JSONObject carry = new JSONObject(n.toString());
                    final JSONObject cc = carry.getJSONObject("configuration");
                    cc.remove("input");
                    if (DISCRETE.contains(cc.optString("type"))) {
                        final int k = cc.optJSONArray("states") == null ? 0
                                : cc.getJSONArray("states").length();
                        final JSONArray identity = new JSONArray();
                        // A k-by-k identity matrix copies the carried state unchanged; a node with
                        // no states gets an empty table.
                        for (int i = 0; i < k; i++) {
                            final JSONArray row = new JSONArray();
                            for (int j = 0; j < k; j++) row.put(i == j ? 1.0 : 0.0);
                            identity.put(row);
                        }
                        cc.put("table", new JSONObject().put("type", "Manual")
                                .put("probabilities", identity));
                    } else {
                        cc.put("table", new JSONObject().put("type", "Expression")
                                .put("expressions", new JSONArray().put("Arithmetic(" + CARRY + id + ")")));
                    }
                    r.put(id, new Ref(key, 0, false));
                    // The carried parent's ref is the feeder some steps back, and it is added as a
                    // parent in generic.
                    r.put(CARRY + id, in);
                    b.extraParents.put(nid + "|" + id, CARRY + id);
                    here.add(new At(carry, nid, key, s));
                } else if (input && s == 0 && b.linkedIn.containsKey(nid + "|" + id)
                        && !fedLater(b.linkedIn, nid + "|" + id, order)) {
                    // fed from outside at the first step only: it enters at the start
                    r.put(id, new Ref(key, 0, true));
                    b.startNodes.put(key + "_start", n);
                    b.startLinks.put(key + "_start", b.linkedIn.get(nid + "|" + id));
                } else if (input && b.linkedIn.containsKey(nid + "|" + id)) {
                    // fed from outside beyond the first step: one static node for the run
                    final String[] src = b.linkedIn.get(nid + "|" + id);
                    final String lk = key;
                    // Several slices feeding the same key share one static node, the first one
                    // seen.
                    if (!b.statics.containsKey(lk))
                        b.statics.put(lk, new At(n, nid, lk, -1));
                    r.put(id, new Ref(lk, 0, false));
                    b.linkedIn.put(lk, src);
                } else if (input && s == 0 && fedKeys.contains(key)) {
                    // an input of the first step whose key later steps are fed under:
                    // it becomes the first occurrence of that node
                    final JSONObject starting = new JSONObject(n.toString());
                    starting.getJSONObject("configuration").remove("input");
                    r.put(id, new Ref(key, 0, false));
                    here.add(new At(starting, nid, key, s));
                } else if (input && s == 0) {
                    // an input of the first step that nothing feeds: it is read at the start
                    r.put(id, new Ref(key, 0, true));
                    b.startNodes.put(key + "_start", n);
                } else if (input) {
                    throw new IllegalArgumentException(n.optString("name", id)
                        + " in " + net.optString("name") + " is an input fed by nothing: "
                        + "every slice after the first must take it from the slice before.");
                } else {
                    r.put(id, new Ref(key, 0, false));
                    here.add(new At(n, nid, key, s));
                }
            }
            for (At a : here) {
                // A key may appear only once per slice; two nodes sharing a stripped or
                // name-matched key at one step are refused.
                if (b.dyn.computeIfAbsent(a.key, k -> new TreeMap<>()).put(s, a) != null)
                    throw new IllegalArgumentException("Two nodes of " + net.optString("name")
                        + " are the same node of the step (" + a.key + ").");
                // All of a slice's dynamic nodes share one ref map.
                b.refs.put(nid + "|" + a.id, r);
            }
        }
        // keep only the outside links keyed by a static node's key
        final Map<String, String[]> byKey = new LinkedHashMap<>();
        // Only entries moved to a bare key by the static branch above survive; entries still keyed
        // by net|id were handled as start links or not at all.
        for (Map.Entry<String, String[]> e : b.linkedIn.entrySet())
            if (!e.getKey().contains("|")) byKey.put(e.getKey(), e.getValue());
        b.linkedIn.clear(); b.linkedIn.putAll(byKey);
        // putIfAbsent keeps an empty map, so generic finds a map for statics; statics then have no
        // parent refs.
        for (At a : b.statics.values()) b.refs.putIfAbsent(a.net + "|" + a.id, new HashMap<>());
        return b;
    }

    // whether a later slice's node of the same id is fed from the same outside node
    static boolean fedLater(Map<String, String[]> linkedIn, String firstKey, List<String> order) {
        final String[] src = linkedIn.get(firstKey);
        final String id = firstKey.substring(firstKey.indexOf('|') + 1);
        for (int s = 1; s < order.size(); s++) {
            final String[] o = linkedIn.get(order.get(s) + "|" + id);
            // A later slice counts only if its node of the same id reads the same outside network
            // and node.
            if (o != null && o[0].equals(src[0]) && o[1].equals(src[1])) return true;
        }
        return false;
    }

    static String strip(String id) {
        final Matcher m = INDEXED.matcher(id);
        if (!m.matches()) return id;
        final String k = m.group(1).replaceAll("_$", "");
        // A match with nothing before the index keeps the id whole, so the key is never empty.
        return k.isEmpty() ? id : k;
    }

    static Integer ownIndex(JSONObject net) {
        final Map<Integer, Integer> c = new HashMap<>();
        for (Object o : net.getJSONArray("nodes")) {
            final Matcher m = INDEXED.matcher(((JSONObject) o).getString("id"));
            if (m.matches()) c.merge(Integer.parseInt(m.group(2)), 1, Integer::sum);
        }
        Integer best = null;
        for (Map.Entry<Integer, Integer> e : c.entrySet())
            if (best == null || e.getValue() > c.get(best)) best = e.getKey();
        // The index used by at least two nodes wins; a tie keeps the one met first, and a lone
        // indexed node gives null.
        return best != null && c.get(best) >= 2 ? best : null;
    }

    static String commonName(List<String> order, Map<String, JSONObject> nets) {
        final String a = nets.get(order.get(0)).optString("name", order.get(0));
        final String z = nets.get(order.get(order.size() - 1)).optString("name", "");
        int i = 0;
        while (i < a.length() && i < z.length() && a.charAt(i) == z.charAt(i)) i++;
        // The shared prefix is cut back past a trailing counter such as ' 1', '_t2' or '-', so
        // 'Year 1' and 'Year 5' give 'Year'.
        final String p = a.substring(0, i).replaceAll("[\\s_\\-]*[A-Za-z]?\\d*$", "").trim();
        // Under three characters the prefix says too little, so both end names are used.
        return p.length() >= 3 ? p : a + " to " + z;
    }

    // =========================================================================
    // Reading an occurrence as a form, for comparison and for substitution
    // =========================================================================

    /** The generic derivation: its kind, states, table shape, parent refs, rewritten expressions. */
    static JSONObject generic(Build b, At a, JSONArray netLinks) {
        final Map<String, Ref> r = b.refs.get(a.net + "|" + a.id);
        final JSONObject c = a.node.getJSONObject("configuration");
        final JSONObject g = new JSONObject();
        g.put("type", c.optString("type"));
        if (c.has("states")) g.put("states", c.getJSONArray("states"));
        g.put("simulated", c.optBoolean("simulated", false));
        final JSONObject tb = c.optJSONObject("table");
        final String tt = tb == null ? "" : tb.optString("type", "Expression");
        g.put("tableType", tt);
        JSONArray parents = new JSONArray();
        for (Object o : netLinks) {
            final JSONObject l = (JSONObject) o;
            if (!l.getString("child").equals(a.id)) continue;
            final Ref pr = r.get(l.getString("parent"));
            if (pr == null) throw new IllegalArgumentException(
                name(a) + " reads " + l.getString("parent")
                + ", which is a later step or not part of the step.");
            parents.put(pr.text());
        }
        // The carried parent comes last in the list, after the network's own links.
        if (b.extraParents.containsKey(a.net + "|" + a.id))
            parents.put(r.get(b.extraParents.get(a.net + "|" + a.id)).text());
        // a manual matrix names its parents in fixed axes: their order is the table
        if (!"Manual".equals(tt)) {
            final List<String> ps = new ArrayList<>();
            for (Object p : parents) ps.add(String.valueOf(p));
            Collections.sort(ps);
            parents = new JSONArray(ps);
        }
        g.put("parents", parents);
        if (tb != null) {
            if (tb.has("expressions")) {
                final JSONArray ex = new JSONArray();
                for (Object e : tb.getJSONArray("expressions"))
                    ex.put(rewrite(String.valueOf(e), r, a));
                g.put("expressions", ex);
            }
            if (tb.has("partitions")) {
                final JSONArray ps = new JSONArray();
                for (Object p : tb.getJSONArray("partitions")) {
                    final Ref pr = r.get(String.valueOf(p));
                    ps.put(pr == null ? String.valueOf(p) : pr.text());
                }
                g.put("partitions", ps);
            }
            if ("Manual".equals(tt) && tb.has("probabilities")) {
                final JSONArray rows = new JSONArray();
                for (Object row : tb.getJSONArray("probabilities")) {
                    final JSONArray rr = new JSONArray();
                    for (Object v : (JSONArray) row)
                        rr.put(Math.round(((Number) v).doubleValue() * 1e6) / 1e6);
                    rows.put(rr);
                }
                g.put("probabilities", rows);
            }
        }
        return g;
    }

    /**
     * The rewriting rule, stated once: every identifier that is a parent is the address
     * it now has, and nothing else is touched.
     */
    static String rewrite(String expr, Map<String, Ref> r, At a) {
        final StringBuffer out = new StringBuffer();
        final Matcher mm = IDENT.matcher(expr);
        while (mm.find()) {
            final String id = mm.group(1);
            final Ref ref = r.get(id);
            // a call is not a parent, and a parent is a bare name
            int after = mm.end();
            while (after < expr.length() && expr.charAt(after) == ' ') after++;
            final boolean call = after < expr.length() && expr.charAt(after) == '(';
            mm.appendReplacement(out, Matcher.quoteReplacement(
                ref == null || call ? id : ref.text()));
        }
        mm.appendTail(out);
        // All spaces are removed so forms that differ only in spacing compare equal.
        return out.toString().replace(" ", "");
    }

    static String name(At a) {
        return a.node.optString("name", a.id) + (a.t >= 0 ? " (step " + (a.t + 1) + ")" : "");
    }

    static int maxLag(JSONObject g) {
        int k = 0;
        final Matcher m = Pattern.compile(
            "Previous\\([A-Za-z_][A-Za-z0-9_]*(?:,\\s*(\\d+))?\\)").matcher(g.toString());
        while (m.find()) k = Math.max(k, m.group(1) == null ? 1 : Integer.parseInt(m.group(1)));
        return k;
    }

    // =========================================================================
    // Producing the network
    // =========================================================================

    static JSONObject finish(JSONObject model, Map<String, JSONObject> nets, List<String> ids,
                             JSONArray links, Build b, int caseIndex, List<String> notes) {
        final String dbnId = uniqueId(nets.keySet(), slug(b.netName) + "_dbn");
        final JSONArray outNodes = new JSONArray(), outLinks = new JSONArray();
        final List<String> notReady = new ArrayList<>();
        final Map<String, JSONArray> netLinks = new HashMap<>();
        for (String id : ids)
            netLinks.put(id, nets.get(id).optJSONArray("links") == null
                    ? new JSONArray() : nets.get(id).getJSONArray("links"));

        final Set<String> linkSeen = new LinkedHashSet<>();
        // At least lag 1 is assumed for every node.
        int maxLagAll = 1;
        // Numbers that change from step to step become t plus a constant, or an input
        // fed each step from the time table.
        final Map<String, double[]> liftedInputs = new LinkedHashMap<>();
        final Map<String, JSONObject> liftedNodes = new LinkedHashMap<>();

        for (Map.Entry<String, TreeMap<Integer, At>> e : b.dyn.entrySet()) {
            final String key = e.getKey();
            final TreeMap<Integer, At> s = e.getValue();
            final At last = s.lastEntry().getValue();
            JSONObject general = generic(b, last, netLinks.get(last.net));
            final Map<Integer, JSONObject> lifted = liftNumbers(
                b, s, netLinks, general, key, liftedInputs, liftedNodes);
            // Once numbers are lifted, both the steady form and each step's form come from the
            // lifted versions.
            if (lifted != null) general = lifted.get(s.lastKey());
            // L is how many first steps may still lack enough history; e.g. a node reading
            // Previous(x, 2) gives L = 2.
            final int L = Math.max(1, maxLag(general));
            maxLagAll = Math.max(maxLagAll, L);

            JSONObject initial = null;
            final int firstStep = s.firstKey();

            // Every step from L on must have the last step's form; the earlier steps that
            // differ from it must share one first-step form.
            for (Map.Entry<Integer, At> st : s.entrySet()) {
                final JSONObject g = lifted != null ? lifted.get(st.getKey())
                                         : generic(b, st.getValue(), netLinks.get(st.getValue().net));
                if (g.similar(general)) continue;
                // A step at or past L has full history, so any difference there means the steps do
                // not repeat.
                if (st.getKey() >= L) {
                    throw new IllegalArgumentException(
                        name(st.getValue()) + " differs from the same node at step "
                        + (s.lastKey() + 1) + ": " + difference(g, general)
                        + ". The steps are not one repeated step, so nothing is rolled up.");
                }
                // All differing early steps must share one form, because a node has only one set
                // of initial fields.
                if (initial == null) initial = g;
                else if (!g.similar(initial))
                    throw new IllegalArgumentException(
                        name(st.getValue()) + " differs from step " + (firstStep + 1)
                        + " as well as from the later steps: one first-step form covers the first "
                        + L + " step" + (L > 1 ? "s" : "") + ".");
            }
            // a node that starts late may not be read before its first step
            if (firstStep > 0) {
                for (TreeMap<Integer, At> o : b.dyn.values()) for (At a : o.values())
                    if (a.t < firstStep && generic(b, a, netLinks.get(a.net)).toString()
                            .matches(".*\\b" + Pattern.quote(key) + "\\b.*"))
                        throw new IllegalArgumentException(name(a) + " reads " + key
                            + ", which has no node at that step.");
            }

            final JSONObject node = stepNode(last, key, stepName(s), general, initial, notReady, b);
            outNodes.put(node);
            for (Object pv : general.getJSONArray("parents"))
                addLink(outLinks, linkSeen, String.valueOf(pv), key);
            for (Object pv : refsInExpressions(general))
                addLink(outLinks, linkSeen, String.valueOf(pv), key);
            // An input is linked only when its name appears as a whole word in the node's steady
            // expressions.
            for (String in : liftedInputs.keySet())
                if (general.optJSONArray("expressions") != null
                        && general.getJSONArray("expressions").toString().matches(".*\\b" + in + "\\b.*"))
                    addLink(outLinks, linkSeen, in, key);
            // Parents read only by the first-step form still need links so the initial table can
            // use them.
            if (initial != null) {
                for (Object pv : initial.getJSONArray("parents"))
                    addLink(outLinks, linkSeen, String.valueOf(pv), key);
                for (Object pv : refsInExpressions(initial))
                    addLink(outLinks, linkSeen, String.valueOf(pv), key);
            }
        }

        // Static nodes: one definition each, re-linked to whatever survives.
        for (At a : b.statics.values()) {
            final JSONObject g = generic(b, a, netLinks.getOrDefault(a.net, new JSONArray()));
            final JSONObject node = new JSONObject(a.node.toString());
            node.put("id", a.key);
            node.put("timeRole", "static");
            final JSONObject c = node.getJSONObject("configuration");
            // a static node fed from outside stays an input
            final boolean linked = b.linkedIn.containsKey(a.key);
            // A static node with no outside feed loses input so it is computed from its own table.
            if (!linked) c.remove("input");
            c.remove("output");
            outNodes.put(node);
            for (Object pv : g.getJSONArray("parents"))
                addLink(outLinks, linkSeen, String.valueOf(pv), a.key);
        }

        // A discrete start node that only one first-step table reads is marginalised into
        // that table instead of being written out.
        final Set<String> marginalised = marginaliseStarts(b, outNodes, outLinks);
        // the numbers that are fed in, and the nodes that carry them
        for (Map.Entry<String, JSONObject> e : liftedNodes.entrySet()) outNodes.put(e.getValue());
        // start nodes: read at the first step only
        for (Map.Entry<String, JSONObject> e : b.startNodes.entrySet()) {
            final JSONObject node = new JSONObject(e.getValue().toString());
            node.put("id", e.getKey());
            node.put("name", node.optString("name", e.getKey()) + " (at the start)");
            node.put("timeRole", "static");
            if (!b.startLinks.containsKey(e.getKey()))
                node.getJSONObject("configuration").remove("input");
            else node.getJSONObject("configuration").put("input", true);
            node.getJSONObject("configuration").remove("output");
            // The node is built before this check, but a start folded into its reader is not
            // written out.
            if (marginalised.contains(e.getKey())) continue;
            outNodes.put(node);
        }

        final JSONObject network = new JSONObject()
            .put("id", dbnId).put("name", b.netName).put("kind", "dynamic")
            .put("nodes", outNodes).put("links", outLinks)
            .put("settings", new JSONObject().put("engine", "particle"))
            .put("description", "Rolled up from "
                + (ids.size() == 1 ? nets.get(ids.get(0)).optString("name")
                   + ", written out over " + b.steps + " steps"
                   : ids.size() + " networks, one per step")
                + ". Unroll it again from the network's bar.");

        // The time table is built first; the lifted inputs are then added as extra columns.
        final JSONObject table = timeTable(model, ids, b, caseIndex, dbnId, notes);
        // each lifted input is a column of the time table, valued per step
        for (Map.Entry<String, double[]> e : liftedInputs.entrySet()) {
            table.getJSONArray("columns").put(e.getKey());
            JSONArray rows = table.getJSONArray("rows");
            for (int t = 0; t < rows.length(); t++) {
                // Steps beyond the sequence, or outside the region, get an empty cell.
                double v = t < e.getValue().length ? e.getValue()[t] : Double.NaN;
                rows.getJSONArray(t).put(Double.isNaN(v) ? "" : num(v));
            }
        }
        if (!liftedInputs.isEmpty())
            notes.add("Numbers that changed from step to step in the written-out expressions are now input"
                + (liftedInputs.size() > 1 ? "s " : " ") + String.join(", ", liftedInputs.keySet())
                + ", set each step from the time table.");

        // the dynamic settings: the time table and its step column
        network.put("dbn", new JSONObject()
            .put("tableId", table.getString("id")).put("horizon", 0).put("timeColumn", "step"));

        // links from outside networks into the rolled-up network
        final JSONArray inLinks = new JSONArray();

        // columns of probabilities whose sums drift from 1 are rescaled
        for (Object o : outNodes) {
            final JSONObject t = ((JSONObject) o).getJSONObject("configuration").optJSONObject("table");
            if (t == null) continue;
            for (final String f : new String[]{"probabilities", "initialProbabilities"})
                if (t.optJSONArray(f) != null) t.put(f, normalised(t.getJSONArray(f)));
        }
        for (Map.Entry<String, String[]> e : b.startLinks.entrySet()) {
            final String[] src = e.getValue();
            inLinks.put(new JSONObject()
                .put("sourceNetwork", src[0]).put("sourceNode", src[1])
                .put("targetNetwork", dbnId).put("targetNode", e.getKey())
                .put("type", src[2]));
        }
        for (Map.Entry<String, String[]> e : b.linkedIn.entrySet()) {
            final String[] src = e.getValue();
            inLinks.put(new JSONObject()
                .put("sourceNetwork", src[0]).put("sourceNode", src[1])
                .put("targetNetwork", dbnId).put("targetNode", e.getKey())
                .put("type", src[2]));
        }

        return new JSONObject()
            .put("network", network).put("dataTable", table).put("links", inLinks)
            .put("replaces", new JSONArray(ids)).put("steps", b.steps)
            .put("notes", new JSONArray(notes)).put("notReady", new JSONArray(notReady));
    }

    // =========================================================================
    // Numbers that a repeated step keeps changing, fed in from the table instead
    // =========================================================================

    static final java.util.regex.Pattern NUMBER =
        java.util.regex.Pattern.compile("(?<![A-Za-z_0-9.])\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?(?![A-Za-z_0-9(])");

    /**
     * If a node's expressions have the same shape at every step apart from some numbers,
     * write each number that changes as t plus a constant or, failing that, as an input
     * fed each step from the time table. Null if it does not fit.
     */
    static Map<Integer, JSONObject> liftNumbers(Build b, TreeMap<Integer, At> s,
            Map<String, JSONArray> netLinks, JSONObject general, String key,
            Map<String, double[]> inputs, Map<String, JSONObject> inputNodes) {
        // With fewer than three steps a varying number cannot be told apart from a first-step
        // form, so nothing is lifted.
        if (!general.has("expressions") || s.size() < 3) return null;
        final Map<Integer, JSONObject> gens = new TreeMap<>();
        final Map<Integer, String> skel = new TreeMap<>();      // step => generic w/ numbers as #
        final Map<Integer, List<Double>> nums = new TreeMap<>();
        for (Map.Entry<Integer, At> st : s.entrySet()) {
            final JSONObject g = generic(b, st.getValue(), netLinks.get(st.getValue().net));
            gens.put(st.getKey(), g);
            final String ex = g.optJSONArray("expressions") == null ? ""
                    : g.getJSONArray("expressions").toString();
            final java.util.regex.Matcher m = NUMBER.matcher(ex);
            final List<Double> v = new ArrayList<>();
            while (m.find()) v.add(Double.parseDouble(m.group()));
            nums.put(st.getKey(), v);
            final JSONObject rest = new JSONObject(g.toString());
            // Numbers become '#' so steps compare equal when they differ only in their numbers.
            rest.put("expressions", NUMBER.matcher(ex).replaceAll("#"));
            skel.put(st.getKey(), rest.toString());
        }
        final int L = Math.max(1, maxLag(general));
        final String sk = skel.get(s.lastKey());
        // the region: every step from L on, and the earlier steps sharing the last step's skeleton
        final List<Integer> region = new ArrayList<>();
        for (int t : skel.keySet()) {
            // Early steps with another skeleton are left to the first-step form and their numbers
            // are not lifted.
            if (t < L && !skel.get(t).equals(sk)) continue;   // a first-step form
            region.add(t);
        }
        // a later step of another skeleton does not fit
        for (int t : region) if (t >= L && !skel.get(t).equals(sk)) return null;
        final int n = nums.get(s.lastKey()).size();
        // a number is varying if it is not identical across the region
        final List<Integer> varying = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            final double v0 = nums.get(region.get(0)).get(k);
            // A step with a different count of numbers also marks the number as varying; the
            // region has the last step's skeleton, so at steps from L on the counts agree.
            for (int t : region) if (nums.get(t).size() != n
                    || Math.abs(nums.get(t).get(k) - v0) > 1e-12 * (1 + Math.abs(v0))) { varying.add(k); break; }
        }
        if (varying.isEmpty()) return null;
        // each varying number is either t plus a constant, or an arbitrary sequence fed
        // as an input column
        final Map<Integer, String> replacement = new HashMap<>();
        for (int k : varying) {
            // c is the offset that makes the first region step fit t + c; e.g. values 5, 6, 7 at
            // steps 2, 3, 4 give c = 3 and the text (t+3).
            final double c = nums.get(region.get(0)).get(k) - region.get(0);
            boolean isT = true;
            // The absolute 1e-9 test means only sequences rising by exactly one per step are
            // written in terms of t; anything else becomes an input column.
            for (int t : region) if (Math.abs(nums.get(t).get(k) - (t + c)) > 1e-9) { isT = false; break; }
            if (isT) {
                replacement.put(k, c == 0 ? "t" : (c > 0 ? "(t+" + num(c) + ")" : "(t-" + num(-c) + ")"));
            } else {
                // Steps outside the region stay NaN, so they become empty cells in the time table.
                final double[] seq = new double[b.steps];
                java.util.Arrays.fill(seq, Double.NaN);
                for (int t : region) seq[t] = nums.get(t).get(k);
                String found = null;
                // Two numbers with the same sequence, even in different nodes, share one input;
                // the last match wins if several are equal.
                for (Map.Entry<String, double[]> e : inputs.entrySet()) if (java.util.Arrays.equals(e.getValue(), seq)) found = e.getKey();
                if (found == null) {
                    // Inputs are numbered from 1 in the order they are first needed, across all
                    // nodes of the roll-up.
                    found = "input" + (inputs.size() + 1);
                    inputs.put(found, seq);
                    inputNodes.put(found, new JSONObject().put("id", found)
                        .put("name", "Input " + inputs.size() + " (set each step)")
                        .put("timeRole", "input")
                        .put("configuration", new JSONObject().put("type", "ContinuousInterval").put("simulated", true)
                            .put("table", new JSONObject().put("type", "Expression")
                                .put("expressions", new JSONArray().put("Arithmetic(0)")))));
                }
                replacement.put(k, found);
            }
        }
        // rewrite the region's steps; every varying number is now t or an input
        final Map<Integer, JSONObject> out = new TreeMap<>(gens);
        for (int t : region) {
            final JSONObject g = new JSONObject(gens.get(t).toString());
            final JSONArray ex = g.getJSONArray("expressions");
            final JSONArray nx = new JSONArray();
            final int[] count = {0};
            for (int i = 0; i < ex.length(); i++) {
                final java.util.regex.Matcher m = NUMBER.matcher(ex.getString(i));
                final StringBuffer bf = new StringBuffer();
                while (m.find()) {
                    // The count runs across all expressions of the node in order, matching the
                    // numbering of nums, which was taken from the same expressions joined as one
                    // array.
                    final String r = replacement.get(count[0]++);
                    m.appendReplacement(bf, java.util.regex.Matcher.quoteReplacement(r == null ? m.group() : r));
                }
                m.appendTail(bf);
                nx.put(bf.toString());
            }
            g.put("expressions", nx);
            out.put(t, g);
        }
        return out;
    }

    static String num(double v) {
        // Whole numbers under 1e15 print without a decimal part, so 3.0 reads as 3; larger or
        // fractional values keep Java's form.
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    // =========================================================================
    // A discrete start node read by one first-step table only is marginalised
    // into that table
    // =========================================================================

    static Set<String> marginaliseStarts(Build b, JSONArray outNodes, JSONArray outLinks) {
        final Set<String> done = new HashSet<>();
        for (Map.Entry<String, JSONObject> e : b.startNodes.entrySet()) {
            final String sk = e.getKey();
            final JSONObject sc = e.getValue().getJSONObject("configuration");
            // A start fed from an outside network keeps its value from that link, so it cannot be
            // folded into a fixed table.
            if (!DISCRETE.contains(sc.optString("type")) || b.startLinks.containsKey(sk)) continue;
            final JSONObject st = sc.optJSONObject("table");
            if (st == null || !"Manual".equals(st.optString("type")) || !st.has("probabilities")) continue;
            final JSONArray sp = st.getJSONArray("probabilities");       // start's states x 1
            // Only a single-column table (no parents of its own) is a plain marginal that can be
            // summed in.
            if (sp.length() == 0 || sp.getJSONArray(0).length() != 1) continue;
            // who reads it in the dbn
            JSONObject reader = null; int readers = 0;
            for (Object o : outNodes) {
                final JSONObject n = (JSONObject) o;
                final JSONObject t = n.getJSONObject("configuration").optJSONObject("table");
                if (t == null) continue;
                final boolean reads = (t.optJSONArray("initialParents") != null
                        && t.getJSONArray("initialParents").toList().contains(sk))
                        || (t.optJSONArray("initialExpressions") != null
                        && t.getJSONArray("initialExpressions").toString().matches(".*\\b" + sk + "\\b.*"));
                if (reads) { readers++; reader = n; }
            }
            // Only a sole reader that names the start in initialParents has an axis to sum out; a
            // start read only inside initialExpressions is kept as a node.
            if (readers != 1 || reader.getJSONObject("configuration").getJSONObject("table")
                    .optJSONArray("initialParents") == null) continue;
            final JSONObject t = reader.getJSONObject("configuration").getJSONObject("table");
            final JSONArray par = t.getJSONArray("initialParents");
            final JSONArray probs = t.getJSONArray("initialProbabilities");
            final int at = par.toList().indexOf(sk);
            final int[] sizes = new int[par.length()];
            for (int i = 0; i < par.length(); i++) sizes[i] = states(par.getString(i), outNodes, b);
            // The start's axis in the reader's table must have as many states as the start has
            // rows, or the marginal cannot be lined up with it.
            if (sizes[at] != sp.length()) continue;       // the start's states must match
            int cols = 1; for (int z : sizes) cols *= z;
            // The table width must equal the product of the parents' state counts; an unknown
            // count of -1 makes this fail and the start is left as it is.
            if (probs.length() == 0 || probs.getJSONArray(0).length() != cols) continue;
            // marginalise the start out of each row: P(node) = sum P(node | starts) * P(start)
            int after = 1;
            for (int i = at + 1; i < sizes.length; i++) after *= sizes[i];
            final int newCols = cols / sizes[at];
            final JSONArray np = new JSONArray();
            for (int r = 0; r < probs.length(); r++) {
                final double[] row = new double[newCols];
                for (int c = 0; c < cols; c++) {
                    // With sizes [2,3,2] and the start at index 1, after is 2: column c=7 has
                    // start state (7/2)%3 = 0 and lands in new column (7/6)*2 + 7%2 = 3.
                    final int sIdx = (c / after) % sizes[at];
                    // Dropping the start's axis keeps the higher axes (c / (after * size)) and the
                    // lower axes (c % after), so the new index is row-major over the remaining
                    // parents in their old order.
                    final int nc = (c / (after * sizes[at])) * after + (c % after);
                    // The start table is one column of probabilities, one row per state, so its
                    // state sIdx weights every column that fixes that state.
                    row[nc] += probs.getJSONArray(r).getDouble(c) * sp.getJSONArray(sIdx).getDouble(0);
                }
                final JSONArray rr = new JSONArray();
                // Rounding to 1e-9 drops float noise from the sum; the columns are rescaled later
                // in finish by normalised.
                for (double v : row) rr.put(Math.round(v * 1e9) / 1e9);
                np.put(rr);
            }
            final JSONArray npar = new JSONArray();
            for (int i = 0; i < par.length(); i++) if (i != at) npar.put(par.get(i));
            t.put("initialProbabilities", np);
            if (npar.length() > 0) t.put("initialParents", npar); else t.remove("initialParents");
            // Going from the end down keeps the indices of not-yet-checked links valid while
            // removing.
            for (int i = outLinks.length() - 1; i >= 0; i--)
                if (outLinks.getJSONObject(i).getString("parent").equals(sk)) outLinks.remove(i);
            done.add(sk);
        }
        return done;
    }

    static int states(String id, JSONArray outNodes, Build b) {
        for (Object o : outNodes) { final JSONObject n = (JSONObject) o; if (n.getString("id").equals(id))
            return n.getJSONObject("configuration").optJSONArray("states") == null ? -1
                : n.getJSONObject("configuration").getJSONArray("states").length(); }
        final JSONObject sn = b.startNodes.get(id);
        if (sn != null && sn.getJSONObject("configuration").optJSONArray("states") != null)
            return sn.getJSONObject("configuration").getJSONArray("states").length();
        return -1;
    }

    static JSONArray refsInExpressions(JSONObject g) {
        final JSONArray out = new JSONArray();
        final JSONArray ex = g.optJSONArray("expressions");
        if (ex == null) return out;
        final Matcher m = Pattern.compile("Previous\\(([A-Za-z_][A-Za-z0-9_]*)(?:,\\s*(\\d+))?\\)")
            .matcher(ex.toString());
        while (m.find()) out.put(m.group(0));
        return out;
    }

    static void addLink(JSONArray out, Set<String> seen, String ref, String child) {
        final Matcher m = Pattern.compile("^Previous\\(([A-Za-z_][A-Za-z0-9_]*)(?:,\\s*(\\d+))?\\)$")
            .matcher(ref);
        final String parent; final int lag;
        if (m.matches()) {
            parent = m.group(1); lag = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        } else { parent = ref; lag = 0; }
        // The parent, child and lag together make the key, so the same parent at two lags gives
        // two links.
        if (!seen.add(parent + ">" + child + "@" + lag)) return;
        final JSONObject l = new JSONObject().put("parent", parent).put("child", child);
        if (lag > 0) l.put("lag", lag);
        out.put(l);
    }

    /** One dynamic node: the last step's node, its table overridden by the steady form. */
    static JSONObject stepNode(At last, String key, String nm, JSONObject general,
                               JSONObject initial, List<String> notReady, Build b) {
        final JSONObject node = new JSONObject(last.node.toString());
        node.put("id", key);
        node.put("name", nm);
        node.remove("timeRole");
        final JSONObject c = node.getJSONObject("configuration");
        c.remove("input"); c.remove("output");
        final JSONObject tb = c.optJSONObject("table");
        if (tb != null) {
            // the table takes the steady form; a first-step form goes into the initial fields
            if (general.has("expressions")) tb.put("expressions", general.getJSONArray("expressions"));
            if (general.has("partitions")) {
                final JSONArray ps = new JSONArray();
                for (Object p : general.getJSONArray("partitions"))
                    ps.put(String.valueOf(p).replaceAll(
                        "^Previous\\(\\s*([^,)]+?)\\s*(,\\s*\\d+\\s*)?\\)$", "$1"));
                tb.put("partitions", ps);
            }
            if (initial != null) {
                // A partitioned first step keeps its expressions only through the probabilities
                // branch; with neither, the node is listed as not ready.
                if (initial.has("expressions")
                        && !"Partitioned".equals(initial.optString("tableType")))
                    tb.put("initialExpressions", initial.getJSONArray("expressions"));
                else if (initial.has("probabilities")) {
                    tb.put("initialProbabilities", initial.getJSONArray("probabilities"));
                    if (initial.getJSONArray("parents").length() > 0)
                        tb.put("initialParents", initial.getJSONArray("parents"));
                } else notReady.add(nm + ": its first step is a "
                        + initial.optString("tableType") + " table");
            }
        }
        return node;
    }

    static String stepName(TreeMap<Integer, At> s) {
        final String a = s.firstEntry().getValue().node.optString("name", s.firstEntry().getValue().key);
        final String z = s.lastEntry().getValue().node.optString("name", a);
        if (a.equals(z) || s.size() < 2) return z;
        // the names differ only where the counter does: keep the common part
        int p = 0, q = 0;
        while (p < a.length() && p < z.length() && a.charAt(p) == z.charAt(p)) p++;
        // The common suffix is measured only on what the prefix left, so the two never overlap.
        while (q < a.length() - p && q < z.length() - p
                && a.charAt(a.length() - 1 - q) == z.charAt(z.length() - 1 - q)) q++;
        while (p > 0 && Character.isDigit(a.charAt(p - 1))) p--;
        while (q > 0 && Character.isDigit(a.charAt(a.length() - q))) q--;
        final String out = (a.substring(0, p) + " " + a.substring(a.length() - q))
            .replaceAll("\\[\\s*\\]|\\(\\s*\\)", " ").replaceAll("\\s+", " ")
            .replaceAll("^[\\s,;:_-]+|[\\s,;:_-]+$", "").trim();
        // If nothing is left once the counter is removed, the key names the node.
        return out.isEmpty() ? s.lastEntry().getValue().key : out;
    }

    static String difference(JSONObject a, JSONObject b) {
        for (String k : new String[]{"type", "states", "tableType", "parents", "partitions",
                "expressions", "probabilities"}) {
            final Object x = a.opt(k), y = b.opt(k);
            final String sx = x == null ? "nothing" : x.toString(), sy = y == null ? "nothing" : y.toString();
            if (!sx.equals(sy)) {
                return "its " + (k.equals("tableType") ? "table type" : k)
                    + " is " + (sx.length() > 120 ? sx.substring(0, 117) + "..." : sx)
                    + " there and " + (sy.length() > 120 ? sy.substring(0, 117) + "..." : sy) + " later";
            }
        }
        return "its definition differs";
    }

    // =========================================================================
    // The one time table: one column per observed node, one row per step
    // =========================================================================

    static JSONObject timeTable(JSONObject model, List<String> ids, Build b, int caseIndex,
                                String dbnId, List<String> notes) {
        final JSONArray cases = model.optJSONArray("dataSets");
        final Map<String, Map<Integer, Object>> cols = new LinkedHashMap<>();   // key => step => value
        if (cases != null && cases.length() > 0) {
            // An out-of-range case index is clamped to the first or last case.
            final int ci = Math.max(0, Math.min(caseIndex, cases.length() - 1));
            if (cases.length() > 1) notes.add("The time table holds case " + (ci + 1)
                + " of " + cases.length() + " ("
                + cases.getJSONObject(ci).optString("id")
                + "): a dynamic network has one time table; the other cases are not carried.");
            final JSONArray obs = cases.getJSONObject(ci).optJSONArray("observations");
            // dynamic occurrences by network and node id
            final Map<String, At> byNetId = new HashMap<>();
            for (TreeMap<Integer, At> s : b.dyn.values()) for (At a : s.values())
                byNetId.put(a.net + "|" + a.id, a);
            for (int i = 0; obs != null && i < obs.length(); i++) {
                final JSONObject o = obs.getJSONObject(i);
                // An observation without a network is taken to be on the first chosen network.
                final String net = o.optString("network", ids.get(0));
                if (!ids.contains(net)) continue;
                final At a = byNetId.get(net + "|" + o.getString("node"));
                final JSONArray en = o.optJSONArray("entries");
                if (a == null) {
                    notes.add("The evidence on " + o.getString("node")
                        + " (a node fixed for the whole run, or an input) is not carried: enter it on the dynamic network.");
                } else if (en != null && en.length() == 1 && en.getJSONObject(0).has("value")) {
                    cols.computeIfAbsent(a.key, k -> new TreeMap<>())
                        .put(a.t, en.getJSONObject(0).get("value"));
                } else {
                    notes.add("The evidence on " + o.getString("node")
                        + " is not a single value (soft evidence) and is not carried into the time table.");
                }
            }
        }
        final JSONArray columns = new JSONArray().put("step");
        for (String c : cols.keySet()) columns.put(c);
        final JSONArray rows = new JSONArray();
        for (int t = 0; t < b.steps; t++) {
            // Steps are written 1-based in the step column.
            final JSONArray r = new JSONArray().put(String.valueOf(t + 1));
            for (Map<Integer, Object> v : cols.values())
                r.put(v.containsKey(t) ? String.valueOf(v.get(t)) : "");
            rows.put(r);
        }
        return new JSONObject().put("id", "dt_" + dbnId).put("name", b.netName + " time table")
            .put("columns", columns).put("rows", rows);
    }

    // =========================================================================
    // Small things
    // =========================================================================

    /** Each column whose sum is within 1e-6 of 1 is rescaled to sum to exactly 1. */
    static JSONArray normalised(JSONArray rows) {
        if (rows.length() == 0 || rows.optJSONArray(0) == null) return rows;
        final int cols = rows.getJSONArray(0).length();
        final double[] sum = new double[cols];
        for (int r = 0; r < rows.length(); r++)
            for (int c = 0; c < cols && c < rows.getJSONArray(r).length(); c++)
                sum[c] += rows.getJSONArray(r).optDouble(c, 0);
        final JSONArray out = new JSONArray();
        for (int r = 0; r < rows.length(); r++) {
            final JSONArray row = new JSONArray();
            for (int c = 0; c < cols; c++) {
                final double v = rows.getJSONArray(r).optDouble(c, 0);
                // Only columns already within 1e-6 of 1 are rescaled; others, and all-zero
                // columns, are left as they are.
                row.put(Math.abs(sum[c] - 1.0) < 1e-6 && sum[c] > 0 ? v / sum[c] : v);
            }
            out.put(row);
        }
        return out;
    }

    static String slug(String s) {
        final String x = s.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return x.isEmpty() ? "dbn" : x;
    }
    static String uniqueId(Set<String> taken, String base) {
        String id = base; int k = 2;
        while (taken.contains(id)) id = base + "_" + (k++);
        return id;
    }
}
