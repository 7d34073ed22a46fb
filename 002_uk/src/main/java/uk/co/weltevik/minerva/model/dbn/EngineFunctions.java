/*
 * Evaluates formulas through an ExpressionParser held per thread, so nothing parsed or bound here
 * is shared between threads. known asks the parser's function table whether a name exists;
 * evalNamed binds a map of variables and parses the given text on every call; eval calls one named
 * function on positional arguments and keeps the parsed call and its argument variables per
 * thread, keyed by name and argument count. Every failure, or a result that is not a Number, comes
 * back as NaN rather than an exception.
 */
package uk.co.weltevik.minerva.model.dbn;

import com.singularsys.jep.Variable;
import com.singularsys.jep.parser.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

final class EngineFunctions {

    private EngineFunctions() { }

    /**
     * Parsed call nodes for eval, keyed like "max/2"; VARS holds the matching argument variables
     * under the same key.
     */
    private static final ThreadLocal<Map<String, Node>> PARSED =
        ThreadLocal.withInitial(ConcurrentHashMap::new);

    private static final ThreadLocal<Map<String, Variable[]>> VARS =
        ThreadLocal.withInitial(ConcurrentHashMap::new);

    private static final ThreadLocal<ExpressionParser> PARSER =
        ThreadLocal.withInitial(ExpressionParser::new);

    /**
     * Returns false both for a null name and when the function-table lookup itself throws.
     */
    static boolean known(String name) {
        try {
            return name != null
                   && PARSER.get().getFunctionTable().containsKey(name);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Each map entry is added to this thread's shared parser, so variables bound by earlier calls
     * on the same thread stay defined for later expressions.
     */
    static double evalNamed(String expr, Map<String, Double> vals) {
        try {
            ExpressionParser p = PARSER.get();
            for (Map.Entry<String, Double> e : vals.entrySet()) {
                p.addVariable(e.getKey(), e.getValue());
            }
            Node n = p.parse(expr);
            Object r = p.evaluate(n);
            return r instanceof Number ? ((Number) r).doubleValue()
                                       : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static double eval(String fn, double[] args) {
        try {
            ExpressionParser p = PARSER.get();
            // The argument count is part of the key because a call with a different arity needs
            // its own parsed text and variables, for example "max/2" against "max/3".
            String key = fn + "/" + args.length;
            Node n = PARSED.get().get(key);
            Variable[] vars = VARS.get().get(key);
            if (n == null || vars == null) {
                // Builds text such as "max(g0,g1)"; the g-variables are created on the same parser
                // that later evaluates the node, so a cached node keeps referring to them.
                StringBuilder s = new StringBuilder(fn).append('(');
                vars = new Variable[args.length];
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) s.append(',');
                    s.append("g").append(i);
                    vars[i] = p.addVariable("g" + i, 0.0);
                }
                s.append(')');
                n = p.parse(s.toString());
                PARSED.get().put(key, n);
                VARS.get().put(key, vars);
            }
            // Only the variable values change between calls; the cached node is reused unparsed.
            for (int i = 0; i < args.length; i++) vars[i].setValue(args[i]);
            Object r = p.evaluate(n);
            return r instanceof Number ? ((Number) r).doubleValue()
                                       : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
