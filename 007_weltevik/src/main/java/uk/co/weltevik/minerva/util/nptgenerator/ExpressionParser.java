/*
 * Parses expressions with the Jep library, adds this program's own functions and distribution
 * names to it, and keeps parse trees in a static cache. Every parser instance uses the same fixed
 * cache id, so all instances share one map from expression text to serialized tree, and a repeated
 * expression is rebuilt from that map instead of parsed again. Undeclared symbols are rejected, so
 * callers must add variables with the add methods before parsing and can drop them with the
 * matching remove methods. Static helpers build sorted state-name lists for nodes and walk parsed
 * trees to collect names or print them with values.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.ParseException;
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
 * This Class extends JEP adding support for the distribution functions.
 * 
 *
 */
public class ExpressionParser extends Jep {
	
	// Cache of serialized parse trees, keyed by cache id and expression
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, 
	                       SerializableExpression>> cache = new ConcurrentHashMap<String, 
	                       ConcurrentHashMap<String, SerializableExpression>>();
	
	/**
	 * The shared instance handed out by getInstance and replaced by getNewInstance.
	 */
	private static ExpressionParser instance = null;
	public static ExpressionParser getInstance() {
		
		// Creates the parser only on the first call; later calls return the same object until
		// getNewInstance swaps it.
		if (instance == null) {
			instance = new ExpressionParser();
		}
		
		return instance;
	}
	
	public static ExpressionParser getNewInstance() {		
		// Replaces the shared instance, so later getInstance calls return this new parser rather
		// than the old one.
		instance = new ExpressionParser();		
		return instance;
	}
	
	public ExpressionParser() {
		
		super();

		String cache_id = getUniqueCacheID();
		// Creates the inner map only if missing, so a second parser reuses the trees already
		// cached by the first.
		if (!cache.containsKey(cache_id)) {
			cache.put(cache_id, new ConcurrentHashMap<String, 
				SerializableExpression>());
		}
		
		// With undeclared symbols disallowed, any name not added as a variable or function makes
		// parsing fail.
		setAllowUndeclared(false);
        
        addFunction("min", new Min());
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

        // The registered names here are what expressions must use, and case and spelling must
        // match exactly.
        addFunction("internal_int_contDiscretePoint", 
        		new Internal_IntContDiscretePoint());
        addFunction("DecisionUniform", 
        		new DecisionUniform());	
        
	}
	
	private final String getUniqueCacheID() {
		return "unique_id";
	}
	
	/**
	 * Registers both names with Jep's List function, which only lets the parser accept calls to
	 * them.
	 */
	public void addArithmeticComparativeFunctions() {
		
		addFunction(Arithmetic.displayName, new List());
		addFunction(Comparative.displayName, new List());
		
	}
	
	public void addDistributionFunctions() {
		
		// Spaces are removed because the parser cannot read them in a function name, so "Extreme
		// Value" is registered as "ExtremeValue".
		for (String fname : parsed_functions) {
			addFunction(fname.replace(" ", ""), new List());
		}
		
	}
	
	// Parses the expression, reusing a cached serialized parse tree when available
	@Override
	public Node parse(String expression) throws ParseException {
		
		// The cache id is constant, so the inner map is keyed only by expression text, whatever
		// variables are declared.
		String cache_id = getUniqueCacheID();
		
		ConcurrentHashMap<String, SerializableExpression> epc = cache.get(cache_id);
		if (!epc.containsKey(expression)) {
			// A first-time expression is parsed by Jep, then stored as a serializable tree and
			// returned directly.
			Node parsedExpression = super.parse(expression);
			try {
				// If building the serializable form throws JepException, nothing is stored and
				// control falls to the lookup below.
				epc.put(expression, new SerializableExpression(parsedExpression));
				return parsedExpression;
			} catch (JepException je) {
				
			}
		}
		
		try {
			// Rebuilds a fresh node tree for this parser from the cached form and keeps it as the
			// last root node.
			lastRootNode = epc.get(expression).toNode(this);
		} catch (NullPointerException | JepException je) {
			// When the entry is absent, which happens after the serialization failure above, or
			// cannot be rebuilt, the expression is parsed again and the method returns
			// lastRootNode, so the result depends on the superclass parse setting that field.
			super.parse(expression);
		}
		return lastRootNode;
		
		
	}
	
	//TODO ensure this array stays up-to-date
    public static final String[] parsed_functions = new String[] {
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
	
    // Builds the sorted list of state names of the node and its parents
    public static java.util.List<String> buildNodeAndParentStatesList(ExtendedBN ebn,
    		ExtendedNode node) throws ParseException {
    	
    	// Only labelled and ranked nodes yield state names; any other node kind gives an empty
    	// list.
    	if (node instanceof LabelledEN || node instanceof RankedEN) {
	    	
	    	// The TreeSet removes duplicate names and sorts them, so node states "Low","High" plus
	    	// a parent's "High" give ["High","Low"].
	    	Set<String> allowed_state_tokens = new TreeSet<String>();
	    	
	    	node.getExtendedStates().stream().forEach(s -> 
	    		allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription()));
	    	
	    	try {
		    	ebn.getParentNodes(node).stream().forEach(parent -> 
		    		((ExtendedNode) parent).getExtendedStates().stream().forEach(s -> 
		    			allowed_state_tokens.add(((ExtendedState) s).getName().getShortDescription())));
	    	} catch (ExtendedBNException e) {
	    		// A failure to read the parents is rethrown as a ParseException so callers handle
	    		// one exception type.
	    		throw new ParseException("Can't build list of state tokens", e);
	    	}
	    	
	    	return new ArrayList<String>(allowed_state_tokens);
	    	
    	} else {
    		return new ArrayList<String>();
    	}
    	
    }
    
    public void addDataSetVars(DataSet dataSet) throws JepException {

        //Add the variables to the ExpressionParser
        java.util.List variables = dataSet.getDataPoints();
        for (int i = 0; i < variables.size(); i++) {
             
           DataPoint variable = (DataPoint) variables.get(i);
           String variableName = variable.getLabel();
           
         
           //If it's a string parameter, then add the string value to the variable
           if (variable instanceof StringDataPoint) {
              
              // The alias check sits inside the string branch, so a StringAliasDataPoint is only
              // seen here if it is also a StringDataPoint, and it is bound to its extended string
              // rather than its plain string value.
              if (variable instanceof StringAliasDataPoint) {
                 StringAliasDataPoint stringAliasVariable = 
                    (StringAliasDataPoint) variable;                  
                 addVariable(variableName, 
                    stringAliasVariable.getExtendedString());
                 
              } else {
                 StringDataPoint stringVariable = 
                    (StringDataPoint) variable;
                 addVariable(variableName, 
                    stringVariable.getStringValue());  
                 
              } //END IF - check if STringAliasDatapoint
             
           } else {
        	   
        	   //Else add the value to the paramter
        	   addVariable(variableName, variable.getValue());   
           }  //END IF - check if StringDataPoint
           
           
        } //END FOR
	    
     }
    
    public void removeDataSetVars(DataSet dataSet) {

        //Remove the variables from the ExpressionParser
        java.util.List variables = dataSet.getDataPoints();
        for (int i = 0; i < variables.size(); i++) {
             
           DataPoint variable = (DataPoint) variables.get(i);
           String variableName = variable.getLabel();
           
           // Removes each variable by the same label that addDataSetVars used, so passing the same
           // data set undoes that call.
           getVariableTable().remove(variableName);
        }
	    
     }
    
    public void addVariableVars(java.util.List variables) throws JepException {

        //Add the variables to the ExpressionParser
        for (int i = 0; i < variables.size(); i++) {
           
           Variable variable = (Variable) variables.get(i);
           String variableName = variable.getName();
	       
           // An unset variable is bound to its default value, so every variable in the list gets
           // some value.
           double variableValue = (variable.isValueSet()) ? 
        		   variable.getValue() : variable.getDefaultValue();
             
           addVariable(variableName, variableValue);   
           
        } //END FOR
	    
     }
    
    public void removeVariableVars(java.util.List variables) {

        //Remove the variables from the ExpressionParser
        for (int i = 0; i < variables.size(); i++) {
           
           Variable variable = (Variable) variables.get(i);
           String variableName = variable.getName();
	       
           getVariableTable().remove(variableName);
        }
	    
     }
    
    public void addStringVars(java.util.List variables) throws JepException {

        //Add the variables to the ExpressionParser
        for (int i = 0; i < variables.size(); i++) {
           
           String variable = (String) variables.get(i);
	       
           double variableValue = 0.0d;
             
           // Each string is declared with the value 0.0 so that parsing accepts the string as a
           // known symbol.
           addVariable(variable, variableValue);   
           
        } //END FOR
	    
     }
    
    public void removeStringVars(java.util.List variables) {

        //Remove the variables from the ExpressionParser
        for (int i = 0; i < variables.size(); i++) {
           
           String variable = (String) variables.get(i);
	       
           // Drops the names declared by addStringVars from the variable table.
           getVariableTable().remove(variable);
        }
	    
     }
    
    public void checkForErrors(String nodeName)
	throws NPTGeneratorException {
		
		// error is always null here, so the message check is skipped.
		String error = null;
		
		//Strip out the error message
		if (error != null && error.indexOf("Unrecognized symbol") != -1) {
			error.substring(19, error.length() - 1);
			StringBuffer sb = new StringBuffer("In the Node \"");
			sb.append(nodeName);
			sb.append("\", ");
			sb.append(" the expression has the following errors:\n");
			sb.append(error.substring(0, error.length() -1));
			sb.append(".");
			throw new NPTGeneratorException(sb.toString());			
		}
	}
    /**
     * Expanded CheckforErrors to also return a String message
     * @param nodeName
     * @return
     */
    public String[] checkForErrorsAtStart(String nodeName)
	{
		// Element 0 holds the error text and element 1 a status word; these first values are
		// overwritten below.
		String[] ErrorAndMessage = new String[2];
		ErrorAndMessage[0] = "empty";
		ErrorAndMessage[1] = "ok";
		// error is null when the message check runs, so the check is skipped.
		String error = null;
		ErrorAndMessage[0] = error;
		ErrorAndMessage[1] = "notok";
    
		//Strip out the error message
		if (error != null && error.indexOf("Unrecognized symbol") != -1) {
			error.substring(19, error.length() - 1);
			StringBuffer sb = new StringBuffer("In the Node \"");
			sb.append(nodeName);
			sb.append("\", ");
			sb.append(" the expression has the following errors:\n");
			sb.append(error.substring(0, error.length() -1));
			sb.append(".");
			ErrorAndMessage[0] =  sb.toString();			
		}
		return ErrorAndMessage;
	}
	
	/**
	 * Returns a set of string tokens found within the parsed expression,
	 * e.g. state labels. 
	 * 
	 * @param parsedExpression
	 * @return
	 */
	public static Set<String> getAllParsedTokens(Node parsedExpression) {
		
		// A TreeSet keeps the collected names unique and sorted.
		Set<String> set = new TreeSet<String>();
		
		getAllParsedTokens(parsedExpression, set);
		
		return set;
		
	}
	
	/**
	 * Recursive method, main logic for {@link
	 * ExpressionParser#getAllParsedTokens(Node)}.
	 * 
	 * @param parsedExpression
	 * @return
	 */
	private static void getAllParsedTokens(Node parsedExpression, 
			Set<String> toSet) {
		
		// Stops the recursion at a missing node.
		if (parsedExpression == null) return;
		
		// Nodes with a null name are not added, and their children are still visited.
		if (parsedExpression.getName() != null) {
			toSet.add(parsedExpression.getName());
		}
		
		// Visits children depth-first, adding their names to the same set.
		parsedExpression.children().forEach(n -> 
			getAllParsedTokens(n, toSet));
		
	}
	
	/**
	 * Returns a String representation of the parsed expression with the
	 * node values in place of the leaves.
	 * 
	 * @param parsedExpression
	 * @return
	 * 
	 */
	public static String getParsedExpressionWithValues(Node parsedExpression) {
		
		// A null subtree contributes an empty string.
		if (parsedExpression == null) return "";
		
		// if there are 2 children both not null build a string from the
		// children split by name
		if (parsedExpression.jjtGetNumChildren() == 2
				&& parsedExpression.jjtGetChild(0) != null
				&& parsedExpression.jjtGetChild(1) != null) {
			// A binary node prints as left side, operator name, right side, so for x*2 with x
			// holding 3.0 the output is "3.0*2.0", with no parentheses.
			return getParsedExpressionWithValues(
					parsedExpression.jjtGetChild(0)) + 
					parsedExpression.getName() + 
					getParsedExpressionWithValues(
							parsedExpression.jjtGetChild(1));
			
		} else if (parsedExpression.jjtGetNumChildren() == 1
				&& parsedExpression.jjtGetChild(0) != null
				&& parsedExpression.getName() != null) {
			
			// A one-child node with a name prints the name in front of its child, as for a leading
			// minus sign.
			return parsedExpression.getName() + 
					getParsedExpressionWithValues(
							parsedExpression.jjtGetChild(0));
			
		} else {
			// Every other node prints its value, which for a variable leaf is the variable's
			// current value.
			return parsedExpression.getValue() + "";
		}
	}
}
