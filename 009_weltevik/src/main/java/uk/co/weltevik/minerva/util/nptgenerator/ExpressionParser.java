package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.PrintVisitor;
import com.singularsys.jep.functions.List;
import com.singularsys.jep.parser.Node;
import com.singularsys.jep.walkers.SerializableExpression;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DecisionUniform;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.IntCont;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Internal_IntContDiscretePoint;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Max;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Min;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Val;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.XOr;

/**
 * This JEP convenience class is a singleton for managing the JEP/NPT expression parsing
 * process.
 *
 */
public class ExpressionParser extends Jep {

    /**
     * Cache of parsed expressions, keyed by cache id and then by expression text.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, SerializableExpression>> cache = new ConcurrentHashMap<>();

    /**
     * Shared singleton with no synchronisation, so two threads making the first call at the same
     * time can each create an instance.
     */
    private static ExpressionParser instance = null;

    /**
     * @return an instance of initialised ExpressionParser.
     */
    public static ExpressionParser getInstance() {
        if (instance == null) {
            instance = new ExpressionParser();
        }
        return instance;
    }

    /**
     * @return will get a new instance of a new ExpressionParser everytime.
     */
    public static ExpressionParser getNewInstance() {
        // Replaces the shared instance, so callers of getInstance receive this new parser from now
        // on.
        instance = new ExpressionParser();
        return instance;
    }

    /**
     * Construct the parser
     */
    public ExpressionParser() {

        // Every parser gets the same fixed id, so all instances share one expression cache.
        String cache_id = getUniqueCacheID();
        if (!cache.containsKey(cache_id)) {
            cache.put(cache_id, new ConcurrentHashMap<>());
        }

        //default is to allow undeclared variable
        //we will use strings and find variable values using a lookup
        setAllowUndeclared(false);

        // Add custom functions.
        addFunction("min", new Min());
        // These names are what expressions may call; a name registered here must match the text in
        // stored node expressions.
        addFunction("max", new Max());
        addFunction("xor", new XOr());
        addFunction("noisyor", new NoisyOr());
        addFunction("noisyand", new NoisyAnd());
        addFunction("val", new Val());
        addFunction("mfromn", new MFromN());
        addFunction("wmin", new WMin());
        addFunction("wmax", new WMax());
        addFunction("wmean", new WMean());
        addFunction("mixminmax", new MixMinMax());
        addFunction("intcont", new IntCont());
        addFunction("internal_int_contDiscretePoint", new Internal_IntContDiscretePoint());
        addFunction("DecisionUniform", new DecisionUniform());

    }

    private final String getUniqueCacheID() {
        return "unique_id";
    }

    /**
     * Adds placeholder arithmetic and comparative functions.
     */
    public void addArithmeticComparativeFunctions() {
        // Add an empty arithmetic/equality functions then override with our own so that
        //we use "tokens" for the evaluate of the dataset and not variable values.
        //The evaluate of the dataset can have string values but in the strategies --> toParseString
        //we may include comparative operators. This stops incorrect errors from being thrown.
        //This also depends on addVariables. I.e. for the numeric functions you'd have to
        //declare the variables in the function as there not being used as strings.
        addFunction(Arithmetic.displayName, new List());
        // A List function accepts any arguments, so these calls parse as plain tokens instead of
        // being evaluated as arithmetic.
        addFunction(Comparative.displayName, new List());
    }

    /**
     * Adds placeholder distribution functions, named by display name without spaces.
     */
    public void addDistributionFunctions() {
        // Add an empty distribution functions then override with our own so that
        //we use "tokens" for the evaluate of the dataset and not variable values.
        for (String fname : parsed_functions) {
            // Registered names have no spaces, so "Negative Binomial" is registered as
            // NegativeBinomial; parseFunctionFromString relies on this when it maps that name back
            // to a class.
            addFunction(fname.replace(" ", ""), new List());
        }
    }

    /**
     * Parse expression
     */
    @Override
    public Node parse(String str) throws ParseException {

        // Parse results are cached by the exact expression text only, not by which functions or
        // constants the parser has; text that parsed on one parser is rebuilt from the cache on
        // another parser.
        String cache_id = getUniqueCacheID();
        //parsing the expression is expensive, cache the result if not previously parsed.
        ConcurrentHashMap<String, SerializableExpression> epc = cache.get(cache_id);
        if (!epc.containsKey(str)) {
            // A syntax error throws from here before anything is cached, so failed expressions are
            // never stored.
            Node parsedExpression = super.parse(str);
            try {
                epc.put(str, new SerializableExpression(parsedExpression));
                // The first parse returns the freshly built tree; later parses of the same text
                // rebuild a tree from the cached copy.
                return parsedExpression;
            } catch (JepException e) {
            }
        }
        try {
            // toNode rebuilds the tree against this parser's own functions and variables; if the
            // cached entry is missing or cannot be rebuilt, the text is parsed again, which sets
            // lastRootNode.
            lastRootNode = epc.get(str).toNode(this);
        } catch (NullPointerException | JepException e) {
            super.parse(str);
        }
        return lastRootNode;
    }
    /**
     * List of parsed functions to add to constants list (for distributions)
     */
    public static final String[] parsed_functions = {
        Beta.displayName,
        BetaPert.displayName,
        Binomial.displayName,
        ChiSquared.displayName,
        Exponential.displayName,
        ExtremeValue.displayName,
        Gamma.displayName,
        Geometric.displayName,
        Hypergeometric.displayName,
        LogNormal.displayName,
        Logistic.displayName,
        NegativeBinomial.displayName,
        Normal.displayName,
        Poisson.displayName,
        Student.displayName,
        TNormal.displayName,
        Triangle.displayName,
        Uniform.displayName,
        Weibull.displayName
    };

    /**
     * Used in the labelled and ranked ExtendedNodeFunction and parser
     * @param ebn
     * @param node
     * @return node and parents states tokens from Extended Node.
     * @throws ParseException 
     */
    public static java.util.List<String> buildNodeAndParentStatesList(ExtendedBN ebn, ExtendedNode node) throws ParseException {
        // Only labelled and ranked nodes have state names that can be used as tokens; other node
        // types get an empty list.
        if (!(node instanceof LabelledEN) && !(node instanceof RankedEN)) {
            return new ArrayList<>();
        }
        // A TreeSet removes state names shared between the node and its parents and returns them
        // in sorted order.
        Set<String> allowed_state_tokens = new TreeSet<>();
        node.getExtendedStates().stream()
                .forEach(s -> allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription()));
        try {
            ebn.getParentNodes(node).stream()
                    .forEach(parent -> ((ExtendedNode) parent).getExtendedStates().stream()
                            .forEach(s -> allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription())));
        } catch (ExtendedBNException e) {
            throw new ParseException("Can't build list of state tokens", e);
        }
        return new ArrayList<>(allowed_state_tokens);
    }

    /**
     * Add dataSet variables
     */
    public void addDataSetVars(DataSet dataSet) throws JepException {
        java.util.List variables = dataSet.getDataPoints();

        for (int i = 0; i < variables.size(); i++) {
            DataPoint variable = (DataPoint) variables.get(i);
            String variableName = variable.getLabel();
            // StringAliasDataPoint is checked inside the StringDataPoint branch, so it must stay a
            // subtype of StringDataPoint for its extended string to be used.
            if (variable instanceof StringDataPoint) {
                if (variable instanceof StringAliasDataPoint) {
                    StringAliasDataPoint stringAliasVariable = (StringAliasDataPoint) variable;
                    addVariable(variableName, stringAliasVariable.getExtendedString());
                } else {
                    StringDataPoint stringVariable = (StringDataPoint) variable;
                    addVariable(variableName, stringVariable.getStringValue());
                }
            } else {
                addVariable(variableName, variable.getValue());
            }
        }
    }

    /**
     * Remove dataSet variables
     */
    public void removeDataSetVars(DataSet dataSet) {
        java.util.List variables = dataSet.getDataPoints();

        for (int i = 0; i < variables.size(); i++) {
            DataPoint variable = (DataPoint) variables.get(i);
            String variableName = variable.getLabel();
            // Only the names are removed, so a variable that existed before addDataSetVars was
            // called is removed too.
            getVariableTable().remove(variableName);
        }
    }

    /**
     * Add numeric variables
     */
    public void addVariableVars(java.util.List variables) throws JepException {

        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.get(i);
            String variableName = variable.getName();
            // A variable with no value set falls back to its default, so every variable gets a
            // number.
            double variableValue = variable.isValueSet() ? variable.getValue() : variable.getDefaultValue();
            addVariable(variableName, variableValue);
        }
    }

    /**
     * Remove numeric variables
     */
    public void removeVariableVars(java.util.List variables) {
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.get(i);
            String variableName = variable.getName();
            getVariableTable().remove(variableName);
        }
    }

    /**
     * Add string variables
     */
    public void addStringVars(java.util.List variables) throws JepException {

        for (int i = 0; i < variables.size(); i++) {
            String var = (String) variables.get(i);
            // The value 0.0 only declares the name so that parsing accepts it; the value itself is
            // never used.
            addVariable(var, 0.0);
        }
    }

    /**
     * Remove string variables
     */
    public void removeStringVars(java.util.List variables) {
        for (int i = 0; i < variables.size(); i++) {
            String var = (String) variables.get(i);
            getVariableTable().remove(var);
        }
    }

    /**
     * Checks the current expression for errors.
     *
     * @param nodeName The name of the expression causing the error
     * @throws NPTGeneratorException If there is an error in the expression
     */
    public void checkForErrors(String nodeName) throws NPTGeneratorException {
        String error;
        error = null;
        if (error != null && error.indexOf("Unrecognized symbol") != -1) {
            error.substring(19, error.length() - 1);
            StringBuffer sb = new StringBuffer("In the Node \"");
            sb.append(nodeName);
            sb.append("\", ");
            sb.append(" the expression has the following errors:\n");
            sb.append(error.substring(0, error.length() - 1));
            sb.append(".");
            throw new NPTGeneratorException(sb.toString());
        }
    }

    /**
     * Checks the current expression for errors.
     *
     * @param nodeName The name of the expression causing the error
     * @return will return the error message if any.
     */
    public String[] checkForErrorsAtStart(String nodeName) {
        String[] ErrorAndMessage = new String[2];
        ErrorAndMessage[0] = "empty";
        ErrorAndMessage[1] = "ok";
        ErrorAndMessage[0] = null;
        ErrorAndMessage[1] = "notok";
        if (ErrorAndMessage[0] != null && ErrorAndMessage[0].indexOf("Unrecognized symbol") != -1) {
            ErrorAndMessage[0].substring(19, ErrorAndMessage[0].length() - 1);
            StringBuffer sb = new StringBuffer("In the Node \"");
            sb.append(nodeName);
            sb.append("\", ");
            sb.append(" the expression has the following errors:\n");
            sb.append(ErrorAndMessage[0].substring(0, ErrorAndMessage[0].length() - 1));
            sb.append(".");
            ErrorAndMessage[0] = sb.toString();
        }
        return ErrorAndMessage;
    }

    /**
     *
     * @param parsedExpression
     * @return the names of all nodes in the parsed expression tree.
     */
    public static Set<String> getAllParsedTokens(Node parsedExpression) {
        // The set is sorted and has no duplicates; it includes function and operator names as well
        // as variable names.
        Set<String> set = new TreeSet<>();
        getAllParsedTokens(parsedExpression, set);
        return set;
    }

    private static void getAllParsedTokens(Node parsedExpression, Set<String> toSet) {
        if (parsedExpression == null) {
            return;
        }
        if (parsedExpression.getName() != null) {
            toSet.add(parsedExpression.getName());
        }
        parsedExpression.children().forEach(n -> getAllParsedTokens(n, toSet));
    }

    /**
     *
     * @param parsedExpression
     * @return will return JEP parsed expression with values for recreating the
     * original expression.
     */
    public static String getParsedExpressionWithValues(Node parsedExpression) {

        if (parsedExpression == null) {
            return "";
        }

        // Binary nodes are rebuilt in infix order. For example, a+2 gives "a" + "+" + "2".
        if (parsedExpression.jjtGetNumChildren() == 2 && parsedExpression.jjtGetChild(0) != null && parsedExpression.jjtGetChild(1) != null) {
            return getParsedExpressionWithValues(parsedExpression.jjtGetChild(0)) + parsedExpression.getName() + getParsedExpressionWithValues(parsedExpression.jjtGetChild(1));
        }

        if (parsedExpression.jjtGetNumChildren() == 1 && parsedExpression.jjtGetChild(0) != null && parsedExpression.getName() != null) {
            return parsedExpression.getName() + getParsedExpressionWithValues(parsedExpression.jjtGetChild(0));
        }

        // Leaves print their value, and for a null value this gives the text "null".
        return parsedExpression.getValue() + "";
    }

    /**
     *
     * @param functionString
     * @return will return a Minerva ExtendedNodeFunction from string text
     * expression.
     * @throws ParseException
     */
    public static ExtendedNodeFunction parseFunctionFromString(String functionString) throws ParseException {
        return parseFunctionFromString(functionString, null);
    }

    /**
     *
     * @param functionString
     * @param allowedTokens
     * @return will return a Minerva ExtendedNodeFunction from string text
     * expression.
     * @throws ParseException
     */
    public static ExtendedNodeFunction parseFunctionFromString(String functionString, java.util.List<String> allowedTokens) throws ParseException {
        // A fresh parser is used so that the constants added here are not left on the shared
        // instance.
        ExpressionParser parser = new ExpressionParser();
        parser.addArithmeticComparativeFunctions();
        parser.addDistributionFunctions();
        if (allowedTokens != null) {
            try {
                for (String pid : allowedTokens) {
                    parser.addConstant(pid, pid);
                }
            } catch (JepException ex) {
                throw new ParseException("Failed to parse function expression: " + functionString, ex);
            }
        }
        Node parsedExpression = parser.parse(functionString);
        // The root node must be a function call whose name matches a class in this package, such
        // as NegativeBinomial, which is the display name without its space.
        String functionName = parsedExpression.getName();
        String functionDisplayName;

        //Invoke Function and get DisplayName.
        try {
            Class fcc = Class.forName("uk.co.weltevik.minerva.util.nptgenerator." + functionName);
            // The check against Function stops an expression from naming some other class in this
            // package.
            if (Function.class.isAssignableFrom(fcc)) {
                functionDisplayName = fcc.getField("displayName").get(null) + "";
            } else {
                throw new IllegalAccessException("Function class mismatch");
            }

        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException ex) {
            throw new ParseException("Invalid node expression function: " + functionName, ex);
        }
        java.util.List functionParameters = new ArrayList<>();
        // Each argument is kept as printed expression text rather than being evaluated, so the
        // parameters stay symbolic.
        parsedExpression.children().forEach(n -> functionParameters.add(flattenNode(n)));
        ExtendedNodeFunction enf = new ExtendedNodeFunction(functionDisplayName, functionParameters);
        return enf;
    }

    /**
     *
     * @param node
     * @return will return a flattened Parsed node using JEP Print Visitor.
     */
    public static String flattenNode(Node node) {
        PrintVisitor pv = new PrintVisitor();
        return pv.toString(node);
    }

}
