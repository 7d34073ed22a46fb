package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.LogicGate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.XOr;

/**
 * Factorisation of high-arity Boolean comparative NPL functions.
 *
 * A node whose function is a comparative over at least {@link #MIN_ARGS} parents
 * is rewritten into an equivalent chain or tree of generated nodes, each with a
 * small CPT, and its own CPT is set directly from the parsed function (never
 * enumerated over all original parents). Every generated node id starts with "bool_".
 *
 * <h2>Shapes</h2>
 * <ul>
 *   <li><b>if(condition, "A", "B")</b> where the condition is an and / or / xor /
 *       not tree (or an nand / nor / xnor gate) whose leaves are parents or
 *       literal comparisons — a binary chain over the condition's groups.</li>
 *   <li><b>if-chain rule cascade</b> (if(c1,"A",if(c2,"B",...,"D"))) — one
 *       indicator node per condition feeding one K-parent selector CPT. The first
 *       firing condition wins; if none fires the final else state is selected.</li>
 *   <li><b>mfromn(m, ...)</b> — an OR chain for m == 1, an AND chain for m == n,
 *       otherwise a chain of saturating counter nodes.</li>
 *   <li><b>noisy-OR / noisy-AND</b> (noisyor(a,p(a),b,p(b),..,leak) /
 *       noisyand(..,leak)) — a chain over the survival state, folding one
 *       argument at a time. A noisy-OR argument triggers when it is true, a
 *       noisy-AND argument when it is false.</li>
 * </ul>
 */
public class BooleanFactoriser
{
    public static final String CHAIN_PREFIX = "bool_chain_";
    public static final String NOISY_PREFIX = "bool_noisy_";
    /** Prefix for the saturating integer counter nodes of an mfromn. */
    public static final String COUNT_PREFIX = "bool_count_";
    /** Prefix for the nodes materialising condition sub-groups. */
    public static final String GROUP_PREFIX = "bool_group_";
    /** Prefix for the auto-generated nodes of an if-chain rule cascade. */
    public static final String RULE_PREFIX = "bool_rule_";

    /**
     * Expansion-size gate. Unless the gate is ignored, a node is expanded only when
     * its clique cost |Y| × Π|parent cardinalities| exceeds this threshold.
     */
    private static final long CLIQUE_COST_THRESHOLD = 32768L;

    /** A node is only rewritten with at least this many parents / condition leaves. */
    private static final int MIN_ARGS = 3;

    /** Largest if-chain length the indicator factorisation handles (2^MAX_RULES rows). */
    private static final int MAX_RULES = 12;

    private enum Kind { AND, OR, XOR, MFROMN, NOISYOR, NOISYAND, RULES }

    /**
     * Parsed decomposition spec for one node.
     * tree (root set): binary chain over the root condition's children.
     * rules (kind==RULES): K condition indicators + one selector CPT.
     * flat (root null): the argument masks for the mfromn / noisy-OR / noisy-AND chain.
     */
    private static final class Spec {
        Kind kind;
        final List<ExtendedNode> args = new ArrayList<>();   // chain arguments, in order
        final List<boolean[]> argTrue = new ArrayList<>();   // sized to the argument's cardinality

        double[] strengths;      // per-argument strength for noisyor/noisyand
        double leak;             // noisyor/noisyand leak

        int m;                   // mfromn threshold: fires when at least m inputs are positive
        int onRow, offRow;       // state rows the fired / unfired arm writes to
        Cond root;               // Boolean condition tree of an if(...)
        final List<Cond> rules = new ArrayList<>();          // RULES: c_1..c_K
        final List<Integer> ruleRows = new ArrayList<>();
        int otherwiseRow;

        void negate() { int t = onRow; onRow = offRow; offRow = t; }

        int size() { return args.size(); }
    }

    /** @return true if any node was rewritten */
    public static boolean factorise(Model model) throws Exception
    {
        return factorise(model, false);
    }

    /**
     * @param ignoreCostGate if true, factorise regardless of whether the clique
     *        it replaces is large. {@code factorise(model)} keeps the gate on.
     */
    public static boolean factorise(Model model, boolean ignoreCostGate) throws Exception
    {
        boolean grown = false;
        for (Object o : model.getExtendedBNList().getExtendedBNs())
        {
            ExtendedBN ebn = (ExtendedBN) o;
            // qualify against the ORIGINAL graph first, then rewrite, so adding a
            // chain node can never make a sibling node look qualifying mid-pass
            Map<ExtendedNode, Spec> targets = new LinkedHashMap<>();
            for (Object n : ebn.getExtendedNodes())
            {
                ExtendedNode en = (ExtendedNode) n;
                Spec spec = qualifies(ebn, en, ignoreCostGate);
                if (spec != null)
                    targets.put(en, spec);
            }
            for (Map.Entry<ExtendedNode, Spec> e : targets.entrySet())
            {
                expand(ebn, e.getKey(), e.getValue());
                grown = true;
            }
        }
        return grown;
    }

    /**
     * True if the model has at least one node that WOULD be factorised right now —
     * qualifies as an NPL comparative AND its clique is large enough to expand
     * (see {@link #CLIQUE_COST_THRESHOLD}).
     */
    public static boolean anyQualifies(Model model)
    {
        try
        {
            for (Object o : model.getExtendedBNList().getExtendedBNs())
            {
                ExtendedBN ebn = (ExtendedBN) o;
                for (Object n : ebn.getExtendedNodes())
                    if (qualifies(ebn, (ExtendedNode) n, false) != null)
                        return true;
            }
        }
        catch (Exception e)
        {
            Logger.printThrowableIfDebug(e);
        }
        return false;
    }

    /** True if THIS node would be factorised right now. */
    public static boolean qualifiesNode(ExtendedBN ebn, ExtendedNode y)
    {
        return qualifies(ebn, y, false) != null;
    }

    /**
     * @param ignoreCostGate true = factorise regardless of clique size;
     *        false = only when the clique cost exceeds {@link #CLIQUE_COST_THRESHOLD}.
     */
    private static Spec qualifies(ExtendedBN ebn, ExtendedNode y, boolean ignoreCostGate)
    {
        try
        {
            if (y.getFunctionMode() != 1) return null;
            if (!y.containsFunctionOfType("Comparative")) return null;
            List parents = ebn.getParentNodes(y);
            if (parents == null || parents.size() < MIN_ARGS) return null;
            for (Object p : parents)
                if (isSynthesised(((ExtendedNode) p).getConnNodeId())) return null;
            Spec spec = parse(ebn, y);
            if (spec == null || specArgCount(spec) < MIN_ARGS) return null;
            // Size gate: only a large-clique comparative is expanded unless the gate is ignored.
            if (!ignoreCostGate && estimatedClique(ebn, y) <= CLIQUE_COST_THRESHOLD) return null;
            return spec;
        }
        catch (Exception e)
        {
            Logger.printThrowableIfDebug(e);
            return null;
        }
    }

    /** True for ids generated by this class; nodes with such parents are skipped. */
    private static boolean isSynthesised(String id)
    {
        return id != null && (id.startsWith(CHAIN_PREFIX) || id.startsWith(NOISY_PREFIX)
                || id.startsWith(COUNT_PREFIX) || id.startsWith(GROUP_PREFIX)
                || id.startsWith(RULE_PREFIX));
    }

    /**
     * Clique cost of a node: {@code |Y| × Π|parent cardinalities|}, the dense NPT size.
     * Saturates at Long.MAX_VALUE rather than overflowing.
     */
    private static long estimatedClique(ExtendedBN ebn, ExtendedNode y) throws ExtendedBNException
    {
        long cost = y.getExtendedStates().size();
        for (Object p : ebn.getParentNodes(y))
        {
            int card = ((ExtendedNode) p).getExtendedStates().size();
            // A parent with no states counts as 1 so the product is never zero.
            if (card <= 0) card = 1;
            // Division guards the multiply; the cost saturates to Long.MAX_VALUE rather than
            // wrapping negative.
            if (cost > Long.MAX_VALUE / card) return Long.MAX_VALUE;
            cost *= card;
        }
        return cost;
    }

    // ---------------- parse ----------------

    private static Spec parse(ExtendedBN ebn, ExtendedNode y) throws ExtendedBNException
    {
        List<String> params = y.getCurrentNodeFunction().getParameters();
        if (params == null || params.isEmpty()) return null;   // no arguments -> nothing to factor
        String expr = params.get(0).trim();

        Map<String, ExtendedNode> parentById = new LinkedHashMap<>();
        for (Object p : ebn.getParentNodes(y))
        {
            ExtendedNode pn = (ExtendedNode) p;
            parentById.put(pn.getConnNodeId(), pn);
        }

        String inner;
        if ((inner = innerOf(expr, NoisyOr.getOperatorName())) != null)
            return parseNoisy(y, parentById, inner, Kind.NOISYOR);
        if ((inner = innerOf(expr, NoisyAnd.getOperatorName())) != null)
            return parseNoisy(y, parentById, inner, Kind.NOISYAND);
        if ((inner = innerOf(expr, "mfromn")) != null)
            return parseMFromN(y, parentById, inner);
        if ((inner = innerOf(expr, "if")) != null)
            return parseIf(y, parentById, inner);
        return null;   // not a shape we decompose
    }

    private static Spec parseNoisy(ExtendedNode y, Map<String, ExtendedNode> parentById, String inner, Kind kind)
    {
        List<String> args = splitArgs(inner);
        // Each argument is a parent and strength pair, plus one trailing leak, so a valid count is
        // always odd, at least 3.
        if (args.size() < MIN_ARGS || args.size() % 2 == 0) return null;   // odd: p/strength pairs + leak
        Double leak = asProbability(args.get(args.size() - 1));
        if (leak == null) return null;
        int n = (args.size() - 1) / 2;
        Spec spec = new Spec();
        spec.kind = kind;
        spec.leak = leak;
        spec.strengths = new double[n];
        for (int i = 0; i < n; i++)
        {
            ExtendedNode p = parentById.get(args.get(2 * i));
            Double strength = asProbability(args.get(2 * i + 1));
            if (p == null || strength == null) return null;
            if (!(p instanceof BooleanEN) || p.getExtendedStates().size() != 2) return null;   // plain Boolean parents only
            spec.args.add(p);
            spec.argTrue.add(positiveMask(p));
            spec.strengths[i] = strength;
        }
        if (!assignRowsByPolarity(y, spec)) return null;
        return spec;
    }

    /**
     * mfromn(m, term, term, ...): fires when at least {@code m} of the terms hold.
     * A term is a 2-state Boolean parent ("p") or a comparison between a parent and
     * a state literal ("target == \"High\"" / "target != \"High\"").
     * The child must have two states; its positive state is the fired row.
     */
    private static Spec parseMFromN(ExtendedNode y, Map<String, ExtendedNode> parentById, String inner)
    {
        List<String> args = splitArgs(inner);
        if (args.size() < 3) return null;
        double mv;
        try
        {
            mv = Double.parseDouble(args.get(0).trim());
            // m must be a whole number; a fractional or out-of-int value rejects the node before
            // the cast.
            if (mv != Math.rint(mv) || Math.abs(mv) > Integer.MAX_VALUE) return null;
        }
        catch (NumberFormatException e) { return null; }
        int m = (int) mv;

        Spec spec = new Spec();
        spec.kind = Kind.MFROMN;
        spec.m = m;
        for (int i = 1; i < args.size(); i++)
            if (!addCondition(spec, parentById, args.get(i))) return null;
        // The range is checked only after the terms are parsed, since n is the number of accepted
        // terms.
        if (m < 1 || m > spec.size()) return null;
        if (!assignRowsByPolarity(y, spec)) return null;
        return spec;
    }

    private static Spec parseIf(ExtendedNode y, Map<String, ExtendedNode> parentById, String inner)
    {
        List<String> args = splitArgs(inner);
        if (args.size() != 3) return null;
        String onLabel = unquote(args.get(1));
        if (onLabel == null) return null;
        int onRow = stateIndex(y, onLabel);
        if (onRow < 0) return null;

        // else arm is either a final literal or a nested if( (-> rules mode chain)
        String offLabel = unquote(stripOuterParens(args.get(2).trim()));
        // A non-literal else arm is read as a nested if and the whole expression is re-parsed as a
        // rule cascade from the start.
        if (offLabel == null) return parseRuleChain(y, parentById, inner);
        int offRow = stateIndex(y, offLabel);
        if (offRow < 0 || onRow == offRow) return null;

        Cond root = parseCondition(args.get(0), parentById);
        // A single leaf has no structure worth splitting, so it is left as a plain CPT.
        if (root == null || root.isLeaf()) return null;   // bare parent / comparison -> nothing to factorise

        Spec spec = new Spec();
        spec.kind = root.kind;
        spec.root = root;
        spec.onRow = onRow;
        spec.offRow = offRow;
        // A negated root swaps the on and off rows, so the chain computes the un-negated operator.
        if (root.negate) spec.negate();
        return spec;
    }

    /** if(c1, "A", if(c2, "B", ... if(cK, "Z", "D"))) — one indicator per condition. */
    private static Spec parseRuleChain(ExtendedNode y, Map<String, ExtendedNode> parentById, String inner)
    {
        Spec spec = new Spec();
        spec.kind = Kind.RULES;
        String cursor = inner;
        while (true)
        {
            List<String> args = splitArgs(cursor);
            if (args.size() != 3) return null;
            String thenLabel = unquote(args.get(1));
            if (thenLabel == null) return null;
            int thenRow = stateIndex(y, thenLabel);
            if (thenRow < 0) return null;
            Cond cond = parseCondition(args.get(0), parentById);
            if (cond == null) return null;
            spec.rules.add(cond);
            spec.ruleRows.add(thenRow);
            // Checked after each rule is added, so a cascade of MAX_RULES rules is still accepted.
            if (spec.rules.size() > MAX_RULES) return null;   // refuse over-long cascades

            String tail = stripOuterParens(args.get(2).trim());
            String elseLabel = unquote(tail);
            if (elseLabel != null)
            {
                int elseRow = stateIndex(y, elseLabel);
                if (elseRow < 0) return null;
                spec.otherwiseRow = elseRow;
                // A single rule is just if(c, A, B), which the plain if path already covers.
                return spec.rules.size() < 2 ? null : spec;   // needs at least two rules
            }
            String nested = innerOf(tail, "if");
            if (nested == null) return null;
            cursor = nested;
        }
    }

    /**
     * Append one binary condition as a boolean argument.
     *   "a"            2-state Boolean parent, positive polarity
     *   "a == \"S\""   true when the parent is in state S; "a != \"S\"" for the negated polarity
     * The literal may also stand on the left-hand side.
     */
    private static boolean addCondition(Spec spec, Map<String, ExtendedNode> parentById, String text)
    {
        String t = text.trim();
        ExtendedNode bare = parentById.get(t);
        if (bare != null)
        {
            if (!(bare instanceof BooleanEN) || bare.getExtendedStates().size() != 2) return false;
            spec.args.add(bare);
            spec.argTrue.add(positiveMask(bare));
            return true;
        }
        boolean negate;
        // indexOfTopLevel returns -1 for several "==", so an ambiguous comparison falls through to
        // "!=" and is then rejected.
        int op = indexOfTopLevel(t, "==");
        if (op >= 0)
            negate = false;
        else
        {
            op = indexOfTopLevel(t, "!=");
            if (op < 0) return false;
            negate = true;
        }
        String lhs = t.substring(0, op).trim();
        String rhs = t.substring(op + 2).trim();
        // Parent on the left is tried first; if that fails, the sides are swapped so "\"S\" == a"
        // also works.
        ExtendedNode p = parentById.get(lhs);
        String label = unquote(rhs);
        if (p == null || label == null)
        {
            p = parentById.get(rhs);
            label = unquote(lhs);
        }
        if (p == null || label == null) return false;
        int idx = stateIndex(p, label);
        if (idx < 0) return false;
        int states = p.getExtendedStates().size();
        boolean[] mask = new boolean[states];
        for (int i = 0; i < states; i++)
            mask[i] = negate ? (i != idx) : (i == idx);
        spec.args.add(p);
        spec.argTrue.add(mask);
        return true;
    }

    /**
     * Map the fired / unfired rows to the positive / negative state of a 2-state child.
     */
    private static boolean assignRowsByPolarity(ExtendedNode y, Spec spec)
    {
        if (y.getExtendedStates().size() != 2) return false;
        int pos = positiveStateIndex(y);
        if (pos < 0) return false;
        spec.onRow = pos;
        spec.offRow = 1 - pos;
        return true;
    }

    private static int specArgCount(Spec spec)
    {
        if (spec.kind == Kind.RULES)
        {
            int n = 0;
            for (Cond c : spec.rules) n += leafCount(c);
            return n;
        }
        return spec.root != null ? leafCount(spec.root) : spec.size();
    }

    // ---------------- expansion ----------------

    private static void expand(ExtendedBN ebn, ExtendedNode y, Spec spec) throws Exception
    {
        switch (spec.kind)
        {
            case AND: case OR: case XOR:
                expandAssociative(ebn, y, spec);
                break;
            case MFROMN:
                // m == 1 and m == n reduce to OR and AND chains, which need only Boolean links
                // instead of counters.
                if (spec.m == 1)
                {   // at least one of n == OR
                    spec.kind = Kind.OR;
                    expandAssociative(ebn, y, spec);
                }
                else if (spec.m == spec.size())
                {   // all n == AND
                    spec.kind = Kind.AND;
                    expandAssociative(ebn, y, spec);
                }
                else
                    expandCounter(ebn, y, spec);   // genuine 1<m<n threshold counter
                break;
            case NOISYOR: case NOISYAND:
                expandNoisy(ebn, y, spec);
                break;
            case RULES:
                expandRules(ebn, y, spec);
                break;
        }
    }

    private static void expandAssociative(ExtendedBN ebn, ExtendedNode y, Spec spec) throws Exception
    {
        String yId = y.getConnNodeId();

        // A condition root is first turned into chain arguments: each child becomes
        // either its own parent (a leaf) or a generated group node. This must happen
        // before spec.size() is taken.
        if (spec.root != null)
        {
            int[] counter = new int[] { 0 };
            for (Cond kid : spec.root.children)
            {
                Spec one = materialise(ebn, GROUP_PREFIX, yId, kid, counter);
                // A failed child leaves y unchanged, though group nodes made for earlier children
                // stay in the network.
                if (one == null) return;
                spec.args.add(one.args.get(0));
                spec.argTrue.add(one.argTrue.get(0));
            }
            spec.root = null;
        }

        int k = spec.size();
        ExtendedNode prev = null;
        // Links 1..k-2 fold arguments 0..k-2; the child itself takes the last link and argument
        // k-1, so k arguments need k-2 extra nodes and k == 2 needs none.
        for (int i = 1; i <= k - 2; i++)
        {
            String id = uniqueId(ebn, CHAIN_PREFIX + yId + "_" + i);
            BooleanEN link = ebn.addBooleanNode(id, id);
            List<ExtendedNode> ordered = new ArrayList<>();
            double[][] npt;
            // Intermediate links always write true to state 1, the column prevAndArgTable reads as
            // "previous true" via ip == 1.
            if (prev == null) { ordered.add(spec.args.get(0)); ordered.add(spec.args.get(1)); npt = twoArgTable(spec, 0, 1, 1, 0); }
            else              { ordered.add(prev);              ordered.add(spec.args.get(i)); npt = prevAndArgTable(spec, i, 1, 0); }
            attachAndSet(ebn, link, ordered, npt);
            prev = link;
        }

        List<ExtendedNode> ordered = new ArrayList<>();
        double[][] npt;
        // Only the final table uses the child's on/off rows, which is where nand / nor / xnor
        // negation is applied.
        if (prev == null) { ordered.add(spec.args.get(0)); ordered.add(spec.args.get(1)); npt = toChildRows(twoArgTable(spec, 0, 1, 1, 0), states(y), spec.onRow, spec.offRow); }
        else              { ordered.add(prev);              ordered.add(spec.args.get(k - 1)); npt = toChildRows(prevAndArgTable(spec, k - 1, 1, 0), states(y), spec.onRow, spec.offRow); }
        rewriteChild(ebn, y, ordered, npt);
    }

    /** Spread a two-column (F, T) table over the child's states: T to onRow, F to offRow. */
    private static double[][] toChildRows(double[][] table, int ny, int onRow, int offRow)
    {
        double[][] out = new double[table.length][ny];
        for (int r = 0; r < table.length; r++)
        {
            out[r][onRow] = table[r][1];
            out[r][offRow] = table[r][0];
        }
        return out;
    }

    /** Apply a binary operator to the two argument truth values. */
    private static boolean apply(Kind kind, boolean a, boolean b)
    {
        switch (kind)
        {
            case AND: return a && b;
            case OR:  return a || b;
            case XOR: return a ^ b;
            default: throw new IllegalStateException("not an associative kind: " + kind);
        }
    }

    private static double[][] twoArgTable(Spec spec, int a, int b, int onRow, int offRow)
    {
        int na = states(spec.args.get(a)), nb = states(spec.args.get(b));
        double[][] npt = new double[na * nb][2];
        for (int ia = 0; ia < na; ia++)
            for (int ib = 0; ib < nb; ib++)
            {
                boolean v = apply(spec.kind, spec.argTrue.get(a)[ia], spec.argTrue.get(b)[ib]);
                put(npt, ia * nb + ib, onRow, offRow, v ? 1.0 : 0.0);
            }
        return npt;
    }

    private static double[][] prevAndArgTable(Spec spec, int arg, int onRow, int offRow)
    {
        int nb = states(spec.args.get(arg));
        double[][] npt = new double[2 * nb][2];
        for (int ip = 0; ip < 2; ip++)
            for (int ib = 0; ib < nb; ib++)
            {
                boolean v = apply(spec.kind, ip == 1, spec.argTrue.get(arg)[ib]);
                put(npt, ip * nb + ib, onRow, offRow, v ? 1.0 : 0.0);
            }
        return npt;
    }

    /**
     * Noisy-OR / noisy-AND as a chain over the SURVIVAL state. The first link holds
     * the leak and the first argument; each further link takes the previous survival
     * node and one argument, surviving only if the previous one survived and the
     * argument's trigger did not fire. For noisy-OR the child is the complement of
     * the final survival state.
     */
    private static void expandNoisy(ExtendedBN ebn, ExtendedNode y, Spec spec) throws Exception
    {
        boolean invertTerminal = (spec.kind == Kind.NOISYOR);   // OR: fire = NOT survive
        int k = spec.size();
        String yId = y.getConnNodeId();
        ExtendedNode prev = null;
        // Links 0..k-2 cover arguments 0..k-2; the child covers argument k-1 directly.
        for (int i = 0; i < k - 1; i++)
        {
            String id = uniqueId(ebn, NOISY_PREFIX + yId + "_" + i);
            BooleanEN link = ebn.addBooleanNode(id, id);
            List<ExtendedNode> ordered = new ArrayList<>();
            double[][] npt;
            if (prev == null)
            {
                ordered.add(spec.args.get(0));
                int n0 = states(spec.args.get(0));
                npt = new double[n0][2];
                for (int i0 = 0; i0 < n0; i0++)
                {
                    // The leak folds into the first link: survival is (1 - leak) times (1 -
                    // strength) when the first argument triggers; e.g. leak 0.1 and strength 0.8
                    // give 0.9 × 0.2 = 0.18.
                    double survive = (1.0 - spec.leak) * (triggered(spec, 0, i0) ? (1.0 - spec.strengths[0]) : 1.0);
                    put(npt, i0, 1, 0, survive);
                }
            }
            else
            {
                ordered.add(prev);
                ordered.add(spec.args.get(i));
                npt = noisyLinkTable(spec, i, 1, 0, false);
            }
            attachAndSet(ebn, link, ordered, npt);
            prev = link;
        }
        List<ExtendedNode> ordered = new ArrayList<>();
        ordered.add(prev);
        ordered.add(spec.args.get(k - 1));
        rewriteChild(ebn, y, ordered, noisyLinkTable(spec, k - 1, spec.onRow, spec.offRow, invertTerminal));
    }

    /** Rows: previous survival (F, T) x arg state; values are the survive prob, or its complement if inverted. */
    private static double[][] noisyLinkTable(Spec spec, int arg, int onRow, int offRow, boolean invert)
    {
        int nb = states(spec.args.get(arg));
        double[][] npt = new double[2 * nb][2];
        for (int ip = 0; ip < 2; ip++)
            for (int ib = 0; ib < nb; ib++)
            {
                // Survival can never come back once lost, so a false previous link forces survival
                // 0 whatever the argument is.
                double survive = ip == 1   // previous link must have survived; otherwise survive 0
                        ? (triggered(spec, arg, ib) ? (1.0 - spec.strengths[arg]) : 1.0)
                        : 0.0;
                // For noisy-OR the child's fired probability is 1 - survive; noisy-AND writes
                // survival itself to the fired row.
                put(npt, ip * nb + ib, onRow, offRow, invert ? (1.0 - survive) : survive);
            }
        return npt;
    }

    /** Noisy-OR triggers when the argument is true, noisy-AND when it is false. */
    private static boolean triggered(Spec spec, int arg, int stateIdx)
    {
        boolean argTrue = spec.argTrue.get(arg)[stateIdx];
        return (spec.kind == Kind.NOISYOR) ? argTrue : !argTrue;
    }

    /** Saturating counter over the arguments — never enumerates the 2^k parents. */
    private static void expandCounter(ExtendedBN ebn, ExtendedNode y, Spec spec) throws Exception
    {
        int k = spec.size(), m = spec.m;
        String yId = y.getConnNodeId();
        ExtendedNode prev = null;
        int prevCap = 0;
        // Counter j has seen arguments 0..j-1 and holds min(count, m), so it never needs more than
        // min(j, m)+1 states; e.g. k=5, m=3 gives caps 1,2,3,3.
        for (int j = 1; j <= k - 1; j++)
        {
            int cap = Math.min(j, m);
            String id = uniqueId(ebn, COUNT_PREFIX + yId + "_" + j);
            LabelledEN counter = addCounterNode(ebn, id, cap);
            List<ExtendedNode> ordered = new ArrayList<>();
            double[][] npt;
            if (prev == null)
            {
                ordered.add(spec.args.get(0));
                int n0 = states(spec.args.get(0));
                npt = new double[n0][cap + 1];
                for (int i0 = 0; i0 < n0; i0++)
                    npt[i0][Math.min(spec.argTrue.get(0)[i0] ? 1 : 0, cap)] = 1.0;
            }
            else
            {
                ordered.add(prev);
                ordered.add(spec.args.get(j - 1));
                int nb = states(spec.args.get(j - 1));
                npt = new double[(prevCap + 1) * nb][cap + 1];
                for (int ip = 0; ip <= prevCap; ip++)
                    for (int ib = 0; ib < nb; ib++)
                    {
                        // Saturating at m loses nothing, because the terminal test only asks
                        // whether the total reached m.
                        int next = Math.min(ip + (spec.argTrue.get(j - 1)[ib] ? 1 : 0), m);
                        npt[ip * nb + ib][Math.min(next, cap)] = 1.0;
                    }
            }
            attachAndSet(ebn, counter, ordered, npt);
            prev = counter;
            prevCap = cap;
        }

        List<ExtendedNode> ordered = new ArrayList<>();
        ordered.add(prev);
        ordered.add(spec.args.get(k - 1));
        int nb = states(spec.args.get(k - 1));
        double[][] npt = new double[(prevCap + 1) * nb][2];
        for (int ip = 0; ip <= prevCap; ip++)
            for (int ib = 0; ib < nb; ib++)
            {
                // The last argument is folded straight into the child, so total >= m decides fired
                // versus unfired.
                int total = ip + (spec.argTrue.get(k - 1)[ib] ? 1 : 0);
                put(npt, ip * nb + ib, spec.onRow, spec.offRow, total >= m ? 1.0 : 0.0);
            }
        rewriteChild(ebn, y, ordered, npt);
    }

    // ---------------- arbitrary Boolean conditions (and/or/xor/not/==) ----------------

    private static final class Cond
    {
        Kind kind;            // leaf: null, or the operator of children
        boolean negate;       // group result negated (nand / nor / xnor / not)
        List<Cond> children;  // groups only
        ExtendedNode parent;  // leaf only
        boolean[] mask;       // leaf only

        boolean isLeaf() { return parent != null; }

        static Cond leaf(ExtendedNode p, boolean[] m)
        {
            Cond c = new Cond();
            c.parent = p;
            c.mask = m;
            return c;
        }

        static Cond group(Kind k, boolean neg, List<Cond> kids)
        {
            Cond c = new Cond();
            c.kind = k;
            c.negate = neg;
            c.children = kids;
            return c;
        }
    }

    /**
     * Parse one BOOLEAN condition: a bare parent / literal comparison, a "!" prefix
     * negation, a gate call (not|and|nand|or|nor|xnor|xor)(...), or top-level
     * "||" / "&&" separated terms. Returns a leaf Cond for a unit condition (a single
     * parent or a literal equality / inequality), so a caller like parseIf can
     * decline a non-composite root.
     *
     * The separators are TOP-LEVEL: "||" is split first, then "&&", so
     * `a || (x == "High" && b != "Low")` becomes an OR of the leaf `a` and the
     * parenthesised AND group.
     */
    private static Cond parseCondition(String src, Map<String, ExtendedNode> parentById)
    {
        String s = stripOuterParens(src.trim());
        if (s.isEmpty()) return null;

        // "||" is split before "&&", giving "&&" the tighter binding: a && b || c is read as (a &&
        // b) || c.
        final Kind[] kinds = { Kind.OR, Kind.AND };
        final String[] ops = { "||", "&&" };
        for (int k = 0; k < ops.length; k++)
        {
            List<Integer> at = topLevelPositions(s, ops[k]);
            if (at.isEmpty()) continue;
            List<Cond> kids = new ArrayList<>();
            int from = 0;
            for (int pos : at)
            {
                Cond c = parseCondition(s.substring(from, pos), parentById);
                if (c == null) return null;
                kids.add(c);
                from = pos + 2;
            }
            Cond last = parseCondition(s.substring(from), parentById);
            if (last == null) return null;
            kids.add(last);
            return Cond.group(kinds[k], false, kids);
        }

        // Prefix negation: "! a" / "! x == 'S'". Only the operator `!`, never the `!=` infix.
        if (s.startsWith("!") && !s.startsWith("!="))
        {
            Cond inner = parseCondition(s.substring(1), parentById);
            if (inner == null) return null;
            return negated(inner);
        }

        for (LogicGate.Op op : LogicGate.Op.values())
        {
            String inner = innerOf(s, op.name().toLowerCase());
            if (inner == null) continue;
            List<String> args = splitArgs(inner);
            if (op == LogicGate.Op.NOT)
            {
                if (args.size() != 1) return null;
                Cond one = parseCondition(args.get(0), parentById);
                return one == null ? null : negated(one);
            }
            Kind kind;
            boolean negate;
            switch (op)
            {
                case AND:  kind = Kind.AND; negate = false; break;
                case NAND: kind = Kind.AND; negate = true; break;
                case OR:   kind = Kind.OR; negate = false; break;
                case NOR:  kind = Kind.OR; negate = true; break;
                case XNOR: kind = Kind.XOR; negate = true; break;
                // XOR and NOT are handled elsewhere, so a gate not listed here rejects the whole
                // condition.
                default: return null;
            }
            return gateGroup(kind, negate, args, parentById);
        }

        String xorInner = innerOf(s, XOr.getOperatorName());
        if (xorInner != null)
            return gateGroup(Kind.XOR, false, splitArgs(xorInner), parentById);

        Spec probe = new Spec();
        // A leaf needs exactly one argument; anything addCondition cannot read makes the condition
        // unparseable.
        if (addCondition(probe, parentById, s) && probe.size() == 1)
            return Cond.leaf(probe.args.get(0), probe.argTrue.get(0));
        return null;
    }

    private static Cond gateGroup(Kind kind, boolean negate, List<String> args, Map<String, ExtendedNode> parentById)
    {
        if (args.size() < 2) return null;
        List<Cond> kids = new ArrayList<>();
        for (String arg : args)
        {
            Cond c = parseCondition(arg, parentById);
            if (c == null) return null;
            kids.add(c);
        }
        return Cond.group(kind, negate, kids);
    }

    private static Cond negated(Cond c)
    {
        if (c.isLeaf())
        {
            boolean[] flipped = new boolean[c.mask.length];
            for (int i = 0; i < flipped.length; i++)
                flipped[i] = !c.mask[i];
            return Cond.leaf(c.parent, flipped);
        }
        // Negating a group only flips its flag; the children stay shared with the original Cond.
        return Cond.group(c.kind, !c.negate, c.children);
    }

    private static int leafCount(Cond c)
    {
        if (c.isLeaf()) return 1;
        int n = 0;
        for (Cond kid : c.children) n += leafCount(kid);
        return n;
    }

    /**
     * Turn a condition into a single chain argument: a leaf stays its own parent with
     * its mask; a group is materialised as one Boolean node whose y=T column is
     * "condition true". Returns null if the structure cannot be expanded.
     */
    private static Spec materialise(ExtendedBN ebn, String prefix, String ownerId, Cond c, int[] counter) throws Exception
    {
        Spec out = new Spec();
        if (c.isLeaf())
        {
            out.args.add(c.parent);
            out.argTrue.add(c.mask);
            return out;
        }
        // (x) == x: an identity group must not add a node
        if (c.children.size() == 1 && !c.negate)
            return materialise(ebn, prefix, ownerId, c.children.get(0), counter);

        ExtendedNode node = materialiseNode(ebn, prefix, ownerId, c, counter);
        if (node == null) return null;
        out.args.add(node);   // y=T is already "condition holds" (negation baked into rows)
        // A generated group node is Boolean with state 1 meaning the condition holds, so its mask
        // is {false, true}.
        out.argTrue.add(new boolean[] { false, true });
        return out;
    }

    /** Materialise a condition (leaf / and / or / xor, children recursively) as one Boolean node. */
    private static ExtendedNode materialiseNode(ExtendedBN ebn, String prefix, String ownerId, Cond c, int[] counter) throws Exception
    {
        Spec inner = new Spec();
        boolean negate = false;
        if (c.isLeaf())
        {   // a single literal becomes a one-parent indicator
            // A lone leaf is wrapped as a one-argument AND, which buildChainInto's k == 1 branch
            // turns into an indicator table.
            inner.kind = Kind.AND;
            inner.args.add(c.parent);
            inner.argTrue.add(c.mask);
        }
        else
        {
            inner.kind = c.kind;
            negate = c.negate;
            for (Cond kid : c.children)
            {
                Spec one = materialise(ebn, GROUP_PREFIX, ownerId, kid, counter);
                if (one == null) return null;
                inner.args.add(one.args.get(0));
                inner.argTrue.add(one.argTrue.get(0));
            }
        }
        if (inner.size() == 0) return null;
        // The shared counter keeps group ids distinct within one owner; uniqueId still resolves
        // any clash with existing nodes.
        String id = uniqueId(ebn, prefix + ownerId + "_" + (counter[0]++));
        BooleanEN node = ebn.addBooleanNode(id, id);
        // y=T must mean "condition true": a negated group flips it
        inner.onRow = negate ? 0 : 1;
        inner.offRow = negate ? 1 : 0;
        buildChainInto(ebn, node, inner);
        return node;
    }

    /**
     * Build the chain for a group INTO an existing target node, which receives the
     * final link's parents and CPT. Mutates `target`.
     */
    private static void buildChainInto(ExtendedBN ebn, ExtendedNode target, Spec spec) throws Exception
    {
        int k = spec.size();
        List<ExtendedNode> ordered = new ArrayList<>();
        // A single argument needs no chain: the target copies its mask as a deterministic table.
        if (k == 1)
        {
            ordered.add(spec.args.get(0));
            int n0 = states(spec.args.get(0));
            double[][] npt = new double[n0][2];
            for (int i = 0; i < n0; i++)
                put(npt, i, spec.onRow, spec.offRow, spec.argTrue.get(0)[i] ? 1.0 : 0.0);
            attachAndSet(ebn, target, ordered, npt);
            return;
        }
        ExtendedNode prev = null;
        for (int i = 1; i <= k - 2; i++)
        {
            String id = uniqueId(ebn, CHAIN_PREFIX + target.getConnNodeId() + "_" + i);
            BooleanEN link = ebn.addBooleanNode(id, id);
            List<ExtendedNode> linkParents = new ArrayList<>();
            double[][] npt;
            if (prev == null) { linkParents.add(spec.args.get(0)); linkParents.add(spec.args.get(1)); npt = twoArgTable(spec, 0, 1, 1, 0); }
            else              { linkParents.add(prev);             linkParents.add(spec.args.get(i)); npt = prevAndArgTable(spec, i, 1, 0); }
            attachAndSet(ebn, link, linkParents, npt);
            prev = link;
        }
        double[][] npt;
        if (prev == null) { ordered.add(spec.args.get(0)); ordered.add(spec.args.get(1)); npt = twoArgTable(spec, 0, 1, spec.onRow, spec.offRow); }
        else              { ordered.add(prev);             ordered.add(spec.args.get(k - 1)); npt = prevAndArgTable(spec, k - 1, spec.onRow, spec.offRow); }
        attachAndSet(ebn, target, ordered, npt);
    }

    // ---------------- if-chain rule cascade (indicators + selector) ----------------

    private static void expandRules(ExtendedBN ebn, ExtendedNode y, Spec spec) throws Exception
    {
        int[] counter = new int[] { 0 };
        String yId = y.getConnNodeId();
        int k = spec.rules.size();

        // one indicator node per condition
        List<ExtendedNode> args = new ArrayList<>();
        for (int i = 0; i < k; i++)
        {
            ExtendedNode ind = materialiseNode(ebn, RULE_PREFIX, yId + "_" + i, spec.rules.get(i), counter);
            if (ind == null) return;
            args.add(ind);
        }

        // one selector CPT: the first firing rule wins; if no rule fires, the
        // final else state (otherwiseRow) is selected.
        int ny = states(y);
        // The selector has 2^k rows, one per combination of indicator values; MAX_RULES of 12 caps
        // this at 4096 rows.
        int combos = 1 << k;
        double[][] npt = new double[combos][ny];
        for (int combo = 0; combo < combos; combo++)
        {
            // With no indicator true, the row falls through to the final else state.
            int row = spec.otherwiseRow;
            for (int i = 0; i < k; i++)
                if (((combo >>> (k - 1 - i)) & 1) == 1)
                {
                    row = spec.ruleRows.get(i);
                    break;
                }
            npt[combo][row] = 1.0;
        }
        rewriteChild(ebn, y, args, npt);
    }

    /** Drop all old edges from parents NOT in `ordered`, add missing edges, set the CPT. */
    private static void rewriteChild(ExtendedBN ebn, ExtendedNode y, List<ExtendedNode> ordered, double[][] npt) throws Exception
    {
        // The parent list is copied first because removing relationships changes it while looping.
        for (Object p : new ArrayList<>(ebn.getParentNodes(y)))
        {
            ExtendedNode pn = (ExtendedNode) p;
            // Parents that are kept stay wired, so only missing edges are added below.
            if (!ordered.contains(pn))
                ebn.removeRelationship(pn, y, false);
        }
        for (ExtendedNode p : ordered)
            if (!ebn.getParentNodes(y).contains(p))
                p.addChild(y);
        // The NPT is set against the given order, so rows must match ordered with the last parent
        // varying fastest.
        y.setNPT(npt, ordered);
    }

    /** Wire node as a child of each parent and set its CPT in `ordered` order. */
    private static void attachAndSet(ExtendedBN ebn, ExtendedNode node, List<ExtendedNode> ordered, double[][] npt) throws Exception
    {
        for (ExtendedNode p : ordered)
            p.addChild(node);
        node.setNPT(npt, ordered);
    }

    private static LabelledEN addCounterNode(ExtendedBN ebn, String id, int cap) throws Exception
    {
        LabelledEN node = ebn.addLabelledNode(id, id);
        DataSet states = new DataSet();
        for (int i = 0; i <= cap; i++)
            states.addLabelledDataPoint(String.valueOf(i));
        node.createExtendedStates(states);
        return node;
    }

    // ---------------- small helpers ----------------

    /** Set a binary row: {@code onProb} on {@code onRow}, the complement on {@code offRow}. */
    private static void put(double[][] npt, int combo, int onRow, int offRow, double onProb)
    {
        npt[combo][onRow] = onProb;
        npt[combo][offRow] = 1.0 - onProb;
    }

    private static int states(ExtendedNode n)
    {
        return n.getExtendedStates().size();
    }

    private static boolean[] positiveMask(ExtendedNode p)
    {
        List es = p.getExtendedStates();
        boolean[] mask = new boolean[es.size()];
        int positive = positiveStateIndex(p);
        for (int i = 0; i < es.size(); i++)
            mask[i] = (i == positive);
        return mask;
    }

    private static int positiveStateIndex(ExtendedNode p)
    {
        List es = p.getExtendedStates();
        // Positive names are tried first, then a numeric value of 1; a 2-state node falls back to
        // index 1, any other size to -1.
        for (int i = 0; i < es.size(); i++)
            if (GenericHelper.alreadyContains(((ExtendedState) es.get(i)).getName().getShortDescription(), BooleanEN.POSITIVE_STATE_NAMES))
                return i;
        for (int i = 0; i < es.size(); i++)
            if (((ExtendedState) es.get(i)).getNumericalValue() == 1.0)
                return i;
        // With no labelled or numeric positive state, a 2-state node treats index 1 as positive.
        return es.size() == 2 ? 1 : -1;
    }

    /** The state index whose label matches (exact, then positive/negative polarity). */
    private static int stateIndex(ExtendedNode n, String label)
    {
        List es = n.getExtendedStates();
        for (int i = 0; i < es.size(); i++)
            if (((ExtendedState) es.get(i)).getName().getShortDescription().equals(label))
                return i;
        if (n instanceof BooleanEN && es.size() == 2)
        {
            int positive = positiveStateIndex(n);
            if (positive >= 0)
            {
                // Polarity aliases apply only to 2-state BooleanEN nodes after no exact label
                // matches.
                if (GenericHelper.alreadyContains(label, BooleanEN.POSITIVE_STATE_NAMES)) return positive;
                if (GenericHelper.alreadyContains(label, BooleanEN.NEGATIVE_STATE_NAMES)) return 1 - positive;
            }
        }
        return -1;
    }

    private static String uniqueId(ExtendedBN ebn, String base)
    {
        String id = base;
        int n = 0;
        while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null)
            id = base + "_" + (n++);
        return id;
    }

    /** fnName(inner) -> inner (case-insensitive name), else null. Validates the matching close. */
    private static String innerOf(String expr, String fnName)
    {
        String t = expr.trim();
        String head = fnName + "(";
        if (t.length() < head.length() + 1 || !t.regionMatches(true, 0, head, 0, head.length()))
            return null;
        if (t.charAt(t.length() - 1) != ')') return null;
        // the paren that opened head must close at the very end
        int depth = 0;
        boolean inStr = false;
        // Starts at the opening paren of head, so depth reaches zero exactly when that paren
        // closes; a zero before the last character means the call is followed by more text and is
        // rejected.
        for (int i = head.length() - 1; i < t.length(); i++)
        {
            char ch = t.charAt(i);
            if (inStr)
            {
                // A quote preceded by a backslash does not end the string.
                if (ch == '"' && t.charAt(i - 1) != '\\') inStr = false;
            }
            else if (ch == '"') inStr = true;
            else if (ch == '(') depth++;
            else if (ch == ')') { depth--; if (depth == 0) return (i == t.length() - 1) ? t.substring(head.length(), t.length() - 1) : null; }
        }
        return null;
    }

    /** Split an argument list at top-level commas, respecting quotes and nested parens. */
    private static List<String> splitArgs(String inner)
    {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean inStr = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < inner.length(); i++)
        {
            char ch = inner.charAt(i);
            if (inStr)
            {
                cur.append(ch);
                if (ch == '"' && inner.charAt(i - 1) != '\\') inStr = false;
                continue;
            }
            if (ch == '"') inStr = true;
            else if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) { out.add(cur.toString().trim()); cur.setLength(0); continue; }
            cur.append(ch);
        }
        out.add(cur.toString().trim());
        return out;
    }

    /** Top-level start indices of {@code op} (depth 0, outside quotes). */
    private static List<Integer> topLevelPositions(String s, String op)
    {
        List<Integer> out = new ArrayList<>();
        int depth = 0;
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (inStr)
            {
                if (ch == '"' && s.charAt(i - 1) != '\\') inStr = false;
            }
            else if (ch == '"') inStr = true;
            else if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (depth == 0 && s.startsWith(op, i)) { out.add(i); i += op.length() - 1; }
        }
        return out;
    }

    /** The single depth-0 occurrence of {@code op}, or -1 if zero or ambiguous. */
    private static int indexOfTopLevel(String s, String op)
    {
        List<Integer> at = topLevelPositions(s, op);
        return at.size() == 1 ? at.get(0) : -1;
    }

    private static String stripOuterParens(String s)
    {
        String t = s.trim();
        while (t.length() > 1 && t.charAt(0) == '(' && t.charAt(t.length() - 1) == ')')
        {
            int depth = 0;
            boolean balanced = true;
            for (int i = 0; i < t.length() - 1; i++)
            {
                char ch = t.charAt(i);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                // Hitting depth zero before the final character means the first paren closes
                // early, as in "(a) && (b)", so the outer pair is not one wrapping group and must
                // be kept.
                if (depth == 0) { balanced = false; break; }
            }
            if (!balanced) break;
            t = t.substring(1, t.length() - 1).trim();
        }
        return t;
    }

    private static String unquote(String s)
    {
        String t = s.trim();
        if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"')
            return t.substring(1, t.length() - 1);
        return null;
    }

    private static Double asProbability(String s)
    {
        try
        {
            double v = Double.parseDouble(s.trim());
            return (v >= 0.0 && v <= 1.0) ? Double.valueOf(v) : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
