/*
 * Turns a .net text file into a CoreBN by driving one StreamTokenizer through a top-level loop
 * that dispatches on the keywords net, node or discrete node, and potential, with each branch
 * consuming its whole block and leaving the next token ready. Node blocks create nodes with their
 * state labels and type. Potential blocks may only name nodes defined earlier in the file; they
 * link parents to the child and fill its probability table. Layout data is gathered on the side in
 * four lists that are appended to the caller's positions list once the file has been read: IDs of
 * nodes with a potential, node positions, group numbers and net node sizes. Any syntax problem
 * stops the parse with a ParseException carrying the line number.
 */
package uk.co.weltevik.minerva.model.corebn;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.Logger;

/**
 * A parser for .net files, reading "net", "node", "discrete node" and "potential"
 * definitions into a <code>CoreBN</code>.
 * <P>
 * Continuous, utility and decision nodes are not supported.
 */

public class NetFileParser
{
    
    /**
     * Reads from a .net file called <code>filename</code> and returns the
     * network it defines.  Node IDs, positions, groups and node sizes are added to <code>positions</code>.
     * @return the <code>CoreBN</code> built from the file.
     */
    public static CoreBN loadFromNETFile(String filename, List positions) throws IOException,ParseException, CoreBNException
    {
    	// The network starts empty and nodes are added in file order, so a node's place in
    	// dimensions and softTypeID matches the order in which its block appears.
    	CoreBN bbn = new CoreBN(new CoreBNNodeList());    	
        
	    List coreIDs=new ArrayList(); //only add IDs of nodes that have a probability table in the file
	    List dimensions = new ArrayList(); // java.awt.Dimension objects holding the positions of nodes
	    List softTypeID = new ArrayList(); // the HR_Grp value of each node, -1 when absent
	    // One Dimension per node_size entry of the net block, in the order read, with width and
	    // height truncated to int.
	    List nodeSizes = new ArrayList();

        FileReader fileReader = new FileReader(filename);
        BufferedReader reader = new BufferedReader(fileReader);
        // The tokenizer is the single cursor shared by every branch below; the reader is closed in
        // the finally block whether parsing succeeds or fails.
        StreamTokenizer tokenizer = new StreamTokenizer(reader);

        try {

        	char quote = '"';

        	// '%' starts a comment to end of line, double quotes delimit string tokens whose text
        	// ends up in sval, and the punctuation made ordinary comes back as single-character
        	// tokens compared directly against the int token.
        	tokenizer.commentChar('%');
        	tokenizer.eolIsSignificant(false);
        	tokenizer.lowerCaseMode(false);
        	tokenizer.quoteChar(quote);
        	tokenizer.ordinaryChar('=');
        	tokenizer.ordinaryChar('{');
        	tokenizer.ordinaryChar('(');
        	tokenizer.ordinaryChar('}');
        	tokenizer.ordinaryChar(')');
        	tokenizer.ordinaryChar(';');
        	tokenizer.ordinaryChar('|');
        	// Because parseNumbers marks digits, '.' and '-' as numeric, and numeric handling is
        	// tried before word handling, digit-led text still becomes TT_NUMBER. The word
        	// characters let an exponent such as e-3 or E+2 arrive as one word token. A '-' not
        	// followed by a digit or '.' comes back as the ordinary '-' token, which is how
        	// -infinity arrives as '-' and then infinity.
        	tokenizer.parseNumbers();
        	tokenizer.wordChars('a', 'z');
        	tokenizer.wordChars('A', 'Z');
        	tokenizer.wordChars('0', '9');
        	tokenizer.wordChars('_', '_');
        	tokenizer.wordChars('-', '-');
        	tokenizer.wordChars('+', '+');
        	
        	// Each branch consumes its construct up to and including the closing '}' and then
        	// reads one more token, so the loop condition always tests the first token of the next
        	// construct.
        	int token = tokenizer.nextToken();
        	while (token != StreamTokenizer.TT_EOF) {
        		// These words only reach this test at the top level, so a block opening with
        		// decision, utility or continuous is rejected before any of its contents are read.
        		if (token == StreamTokenizer.TT_WORD &&
        				(tokenizer.sval.equals("decision") ||
        						tokenizer.sval.equals("utility") ||
        						tokenizer.sval.equals("continuous")))
        			throw new ParseException("Unsupported node type '" + tokenizer.sval
        					+ "' at line " + tokenizer.lineno(), tokenizer.lineno());

        		else if (token == StreamTokenizer.TT_WORD &&
        				(tokenizer.sval.equals("node") || tokenizer.sval.equals("discrete"))) {

        			// A node definition.
        			if (dimensions.size() != softTypeID.size()) {
        				// softTypeID lags dimensions only when the previous node had no HR_Grp
        				// entry, so a -1 is added for that node here before the new node's
        				// dimension is appended.
        				softTypeID.add(new Integer(-1));
        			}
        			// Stays (0, 0) unless a position attribute resizes it below; it is already in
        			// the list, so a later setSize is what the caller sees.
        			Dimension dimension = new Dimension(0, 0);
        			dimensions.add(dimension);
        			String altId = null;
        			String label = null;
        			// Labelled is kept when the block has no subtype attribute.
        			String type = "Labelled"; // default
        			List stateLabels = new ArrayList();
        			List stateValues = new ArrayList();
        			if (tokenizer.sval.equals("discrete")) {
        				token = tokenizer.nextToken();
        				if (token != StreamTokenizer.TT_WORD ||
        						!tokenizer.sval.equals("node"))
        					throw new ParseException("'node' keyword expected at line "
        							+ tokenizer.lineno(), tokenizer.lineno());
        			}

        			token = tokenizer.nextToken();
        			if (token != StreamTokenizer.TT_WORD)
        				throw new ParseException("Node identifier expected at line "
        						+ tokenizer.lineno(), tokenizer.lineno());
        			// altId is the identifier that potential blocks use to find this node through
        			// getNodeWithAltId.
        			altId = new String(tokenizer.sval);

        			token = tokenizer.nextToken();            
        			if (token != '{')
        				throw new ParseException("'{' expected at line "
        						+ tokenizer.lineno(), tokenizer.lineno());

        			token = tokenizer.nextToken();
        			// Each attribute has the form ident = value ; and the branch for ident must
        			// leave token on the last token of its value, so that the shared ';' check
        			// below follows.
        			while (token != '}' && token != StreamTokenizer.TT_EOF) {

        				if (token != StreamTokenizer.TT_WORD)
        					throw new ParseException("Unrecognised node contents at line "
        							+ tokenizer.lineno(), tokenizer.lineno());
        				String ident = new String(tokenizer.sval);

        				token = tokenizer.nextToken();
        				if (token != '=')
        					throw new ParseException("'=' expected at line "
        							+ tokenizer.lineno(), tokenizer.lineno());

        				token = tokenizer.nextToken();
        				if (ident.equals("states")) {
        					if (token != '(')
        						throw new ParseException("'(' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// Every token up to ')' must be a quoted string, and each one becomes
        					// a state label in order; () gives a node with no labels unless
        					// state_values replace them.
        					do {
        						token = tokenizer.nextToken();
        						if (token == quote)
        							stateLabels.add(new String(tokenizer.sval));
        						else if (token != ')') 
        							throw new ParseException("'\"' expected at line "
        									+ tokenizer.lineno(), tokenizer.lineno());
        					} while (token != ')' && token != StreamTokenizer.TT_EOF);
        					if (token != ')')
        						throw new ParseException("')' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        				} else if (ident.equals("state_values")) {
        					if (token != '(')
        						throw new ParseException("'(' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// Need to parse numbers onwards
        					String infinity = "";
        					// Set by a lone '-' token and used up by the next infinity word, which
        					// then becomes -inf.
        					boolean negativeInfinity = false;
        					do {
        						token = tokenizer.nextToken();
        						if (token == StreamTokenizer.TT_NUMBER) {
        							double nval = tokenizer.nval;

        							// numbers in scientific notation: the exponent arrives as a separate word

        							token = tokenizer.nextToken();
        							// A mantissa followed by a word starting with e or E is a
        							// number in scientific notation: 2.5 then e-3 gives 2.5 *
        							// 10^-3 = 0.0025. Any other following token is pushed back so
        							// the loop reads it next.
        							if (token == StreamTokenizer.TT_WORD &&
        									(tokenizer.sval.charAt(0) == 'e' ||
        											tokenizer.sval.charAt(0) == 'E')) {
        								String estring = tokenizer.sval.substring(1);
        								double expo;
        								try {
        									expo = Double.valueOf(estring).doubleValue();
        								} catch (NumberFormatException e) {
        									throw new ParseException("Malformed exponent '" +
        											tokenizer.sval +
        											"' on line " +
        											tokenizer.lineno(), tokenizer.lineno());
        								}
        								nval *= Math.pow(10,expo);
        							} else {
        								tokenizer.pushBack();
        							}
        							// Values are stored as Java double strings, so 10 becomes
        							// 10.0; these strings later become state labels for interval
        							// and number nodes.
        							stateValues.add(String.valueOf(nval));
        						} else if (token == '-') {
        							// a '-' before infinity marks negative infinity
        							negativeInfinity = true;
        						} else if (token == StreamTokenizer.TT_WORD) {
        							// the only word allowed is infinity
        							if (!tokenizer.sval.equals("infinity"))
        								throw new ParseException("Only non-numbers allowed are infinity and -infinity (line "
        										+ tokenizer.lineno() + ")", tokenizer.lineno());
        							// Infinity is recorded as the text inf or -inf.
        							infinity = "inf";
        							if (negativeInfinity) infinity = "-" + infinity;
        							stateValues.add(infinity);
        							negativeInfinity = false;
        						} else if (token != ')') { 
        							throw new ParseException("Number or infinity string expected at line "
        									+ tokenizer.lineno(), tokenizer.lineno());
        						}
        					} while (token != ')' && token != StreamTokenizer.TT_EOF);
        					// After the closing ')', the next token may be ';', which is pushed
        					// back for the shared check, or one more ')', which is consumed;
        					// anything else is an error.
        					token = tokenizer.nextToken();
        					if (token == ';')
        						tokenizer.pushBack();
        					else if (token != ')')
        						throw new ParseException("')' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        				} else if (ident.equals("label")) {
        					if (token != quote)
        						throw new ParseException("'\"' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					label = new String(tokenizer.sval);
        				} else if (ident.equals("subtype")) {
        					if (token != StreamTokenizer.TT_WORD)
        						throw new ParseException("Illegal node subtype at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// interval and number change how state_values are turned into labels
        					// after the block; label and boolean keep the default.
        					if (tokenizer.sval.equals("interval"))
        						type = "ContinuousInterval";
        					else if (tokenizer.sval.equals("number"))
        						type = "DiscreteReal";
        					else if (tokenizer.sval.equals("label") ||
        							tokenizer.sval.equals("boolean"))
        						type = "Labelled";
        					else
        						throw new ParseException("Illegal node subtype "
        								+ tokenizer.sval
        								+ " at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        				} else if (ident.equals("position")) {
        					if (token != '(')
        						throw new ParseException("'(' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					token = tokenizer.nextToken();
        					if (token != StreamTokenizer.TT_NUMBER)
        						throw new ParseException("Ill-formed node position at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					double xpos = tokenizer.nval;
        					token = tokenizer.nextToken();
        					if (token != StreamTokenizer.TT_NUMBER)
        						throw new ParseException("Ill-formed node position at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					double ypos = tokenizer.nval;
        					// Both coordinates are truncated to int, so (120.7 45.2) is stored as
        					// width 120 and height 45; the Dimension serves only as an x, y pair.
        					dimension.setSize(new Double(xpos).intValue(), new Double(ypos).intValue());
        					token = tokenizer.nextToken();
        					if (token != ')')
        						throw new ParseException("')' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					
        				} else if (ident.equals("HR_Grp")){
        					if (token != quote)
        						throw new ParseException("'\"' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// The quoted text must be an integer; otherwise the Integer
        					// constructor throws NumberFormatException, which is not turned into a
        					// ParseException.
        					Integer color_Group =new Integer(tokenizer.sval);
        					softTypeID.add(color_Group);
        				}    
        				
        				else if (token != quote) 

        					throw new ParseException("'\"' expected at line "
        							+ tokenizer.lineno(), tokenizer.lineno());

        				// Other attributes are accepted if their value is a quoted string, and ignored

        				token = tokenizer.nextToken();
        				// Every attribute, recognised or not, must end with ';'.
        				if ( token!= ';')
        					throw new ParseException("';' expected on line "
        							+ tokenizer.lineno(), tokenizer.lineno());
        				// Reads the next identifier or the block's closing '}'.
        				token = tokenizer.nextToken();
        			}

        			// Also reached on end of file inside the block, which is reported here.
        			if (token != '}')
        				throw new ParseException("'}' expected at line "
        						+ tokenizer.lineno(), tokenizer.lineno());

        			if (label == null || label.equalsIgnoreCase(""))
        				// Fall back to the identifier when no label is given
        				label = new String(altId);

        			// Interval and number nodes hold their values in their state labels: n + 1
        			// state_values give n ranges such as "0.0 - 10.0", and each number gives one state.
        			if (!stateValues.isEmpty() && type.equals("ContinuousInterval")) {
        				// Any states entries are discarded. state_values 0, 10, infinity give the
        				// two labels 0.0 - 10.0 and 10.0 - inf, while a single value gives no
        				// labels at all.
        				stateLabels.clear();
        				for (int i = 1; i < stateValues.size(); i++)
        					stateLabels.add(stateValues.get(i - 1) + " - " + stateValues.get(i));
        			} else if (!stateValues.isEmpty() && type.equals("DiscreteReal"))
        				stateLabels = stateValues;

        			// Finally add the node into the BBN
        			CoreBNNode node = new CoreBNNode(label, altId);
        			// The label array fixed here sets the column count of this node's table and
        			// the number of rows this node contributes to any child's table.
        			node.setStateLabels((String[]) stateLabels.toArray(new String[0]));
        			node.setType(type);
        			bbn.addNode(node); 
        			// Steps past '}' to the next top-level keyword.
        			token = tokenizer.nextToken();
        		} else
        			if (token == StreamTokenizer.TT_WORD && tokenizer.sval.equals("potential")) {
        				// A potential definition.
        				token = tokenizer.nextToken();
        				if (token != '(')
        					throw new ParseException("'(' expected at line "
        							+ tokenizer.lineno(), tokenizer.lineno());

        				List firstVars = new ArrayList();
        				List secondVars = new ArrayList();
        				// Names before '|' go to firstVars and names after it go to secondVars; a
        				// second '|' is rejected.
        				List currentVars = firstVars;

        				do {
        					token = tokenizer.nextToken();
        					if (token == StreamTokenizer.TT_WORD) {
        						currentVars.add(new String(tokenizer.sval));
        						try {
        							// Only checks that the name is already defined, which is why a
        							// potential must come after every node block it names.
        							bbn.getNodeWithAltId(tokenizer.sval);
        						} catch (CoreBNNodeNotFoundException cbnnfe) {
        							throw new ParseException("Node " + tokenizer.sval + " has not yet been defined on line "
        										+ tokenizer.lineno(), tokenizer.lineno());
        						}
        					} else if (token == '|') {
        						if (currentVars == secondVars)
        							throw new ParseException("Duplicate '|' on line "
        									+ tokenizer.lineno(), tokenizer.lineno());
        							currentVars = secondVars;
        					} else if (token != ')')
        						throw new ParseException("Illegal entry in potential expression at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        				} while (token != ')');

        				// Exactly one variable is allowed before '|': it is the node whose table
        				// follows, and the rest are its parents.
        				if (firstVars.size() != 1)
        					throw new ParseException("Illegal number of conditioned variables on line "
        							+ tokenizer.lineno() 
        							+ " (note that only directed graphs are currently supported)",
        							tokenizer.lineno());
        				// Identify the node the potential belongs to.
        				String varName = (String)firstVars.get(0);
        				CoreBNNode thisNode = null;                    
     					try {
     						// The earlier check means this lookup finds the node; its altId is
     						// recorded in coreIDs so the caller learns which nodes had a table in
     						// the file.
     						thisNode = bbn.getNodeWithAltId(varName);
     						coreIDs.add(thisNode.getAltId());
     					} catch(CoreBNNodeNotFoundException e) {
     						e.printStackTrace(Logger.err());
     					}

        				token = tokenizer.nextToken();

        				if (token != '{')
        					throw new ParseException("'{' expected at line " + tokenizer.lineno(), tokenizer.lineno());

        				// One table column per state of this node.
        				int numStates = thisNode.getStateLabels().length;

        				// Generate the node parents                
        				int npv = 1;
        				// npv becomes the product of the parents' state counts, one row per
        				// combination: parents with 2 and 3 states give 6 rows, and with no
        				// parents it stays 1.
        				int[] parentInds = new int[secondVars.size()];
        				for (int i = 0; i < secondVars.size(); i++) {

        					String parname = (String)secondVars.get(i);
        					CoreBNNode parent = null;
         					try {
         						parent = bbn.getNodeWithAltId(parname);
         					} catch(CoreBNNodeNotFoundException e) {
         						e.printStackTrace(Logger.err());
         					}        					
        					// Each parent in secondVars is linked to this node through addChild,
        					// in the order the parents are listed.
        					parent.addChild(thisNode);                        
        					parentInds[i] = parent.getNodeID();
        					npv *= parent.getStateLabels().length;
        				}

        				// Parse the NPT for this node.
        				double[][] cp = new double[npv][numStates];
        				token = tokenizer.nextToken();
        				if (token == '}')
        					// Empty potential - just create uniform NPT
        				{
        					// Every cell gets 1 / numStates, for example 1/4 for a 6 x 4
        					// table.
        					for (int i=0; i<npv; ++i)

        						for (int j=0; j<numStates; ++j)

        							cp[i][j] = 1.0 / (double)numStates;

        				}
        				else { // We have a non-empty potential - go ahead and parse it                    
        					// A non-empty block must start with data = (. The nextToken calls
        					// inside the condition run only while the earlier parts match, and
        					// they consume the '=' and '('.
        					if (token != StreamTokenizer.TT_WORD ||
        							!tokenizer.sval.equals("data") ||
        							tokenizer.nextToken() != '=' ||
        							tokenizer.nextToken() != '(')
        						throw new ParseException("Syntax error on line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// Reads and pushes back the first token, so the loop below sees the
        					// same token again.
        					tokenizer.nextToken();
        					tokenizer.pushBack();
        					int j = 0;
        					int i = 0;
        					// Starts at 1 for the '(' after data =, and the loop ends when the
        					// matching ')' brings it to 0. Inner brackets change only the depth,
        					// not where numbers go.
        					int bracketDepth = 1;
        					do {
        						token = tokenizer.nextToken();
        						if (token == StreamTokenizer.TT_NUMBER) {
        							double nval = tokenizer.nval;

        							// numbers in scientific notation: the exponent arrives as a separate word

        							token = tokenizer.nextToken();
        							if (token == StreamTokenizer.TT_WORD &&
        									(tokenizer.sval.charAt(0) == 'e' ||
        											tokenizer.sval.charAt(0) == 'E')) {
        								String estring = tokenizer.sval.substring(1);
        								double expo;
        								try {
        									expo = Double.valueOf(estring).doubleValue();
        								} catch (NumberFormatException e) {
        									throw new ParseException("Malformed exponent '" +
        											tokenizer.sval +
        											"' on line " +
        											tokenizer.lineno(), tokenizer.lineno());
        								}
        								nval *= Math.pow(10,expo);
        							} else {
        								tokenizer.pushBack();
        							}
        							// Numbers fill the table row by row: with 6 rows of 4 states,
        							// the fifth number goes to cp[1][0], and a 25th number fails
        							// because i has reached npv.
        							if (i < npv && j < numStates) {
        								cp[i][j] = nval;
        								if (++j == numStates) {
        									j = 0;
        									++i;
        								}
        							} else {
        								throw new ParseException("Too many conditional probabilities entered on line "
        										+ tokenizer.lineno(),
        										tokenizer.lineno());
        							}
        						} else if (token == '(') {
        							++bracketDepth;
        						} else if (token == ')') {
        							--bracketDepth;
        						} else {
        							throw new ParseException("Unexpected symbol at line "
        									+ tokenizer.lineno(), tokenizer.lineno());
        						}
        					} while (bracketDepth > 0);

        					// The table is complete only when the last row was exactly finished:
        					// 24 numbers for a 6 x 4 table leave i = 6 and j = 0.
        					if (j != 0 || i != npv)
        						throw new ParseException("Not enough conditional probabilities entered on line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// The data entry must end with ';' and the block with '}'.
        					token = tokenizer.nextToken();
        					if (token != ';')
        						throw new ParseException("';' expected at line "
        								+ tokenizer.lineno(),
        								tokenizer.lineno());
        					token = tokenizer.nextToken();
        					if (token != '}')
        						throw new ParseException("'}' expected at line "
        								+ tokenizer.lineno(),
        								tokenizer.lineno());
        				}

        				// The parsed or uniform table is passed to the node with its current
        				// parent list, and the returned array replaces cp.
        				cp = thisNode.setNPT(cp, thisNode.getParentNodes(), false);
        				token = tokenizer.nextToken();
        			} else
        				if (token == StreamTokenizer.TT_WORD &&
        						tokenizer.sval.equals("net")) {                    
        					// only node_size is read from the net block; other entries are skipped
        					token = tokenizer.nextToken();
        					if (token != '{')
        						throw new ParseException("'{' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					// Every token in the net block is read and skipped except node_size
        					// entries; the loop stops at the first '}' token or at end of file.
        					do {
        						token = tokenizer.nextToken();
        						if (token == StreamTokenizer.TT_WORD && tokenizer.sval.equals("node_size")) {
        							// A node size definition.
        							token = tokenizer.nextToken();
        							if (token != '=')
        								throw new ParseException("'=' expected at line "
        										+ tokenizer.lineno(),tokenizer.lineno());
        							token = tokenizer.nextToken();
        							if (token != '(')
        								throw new ParseException("'(' expected at line "
        										+ tokenizer.lineno(), tokenizer.lineno());
        							token = tokenizer.nextToken();
        							if (token != StreamTokenizer.TT_NUMBER)
        								throw new ParseException("Ill-formed node position at line "
        										+ tokenizer.lineno(), tokenizer.lineno());
        							double width = tokenizer.nval;
        							token = tokenizer.nextToken();
        							if (token != StreamTokenizer.TT_NUMBER)
        								throw new ParseException("Ill-formed node position at line "
        										+ tokenizer.lineno(), tokenizer.lineno());
        							double height = tokenizer.nval;
        							// Truncated to int, so (80.5 40) becomes 80 by 40. The ';'
        							// after node_size is skipped by the loop like any other token.
        							Dimension nodesize = new Dimension(new Double(width).intValue(), new Double(height).intValue());
        							nodeSizes.add(nodesize);
        							token = tokenizer.nextToken();
        							if (token != ')')
        								throw new ParseException("')' expected at line "
        										+ tokenizer.lineno(), tokenizer.lineno());
        						}
        					} while (token != '}' && token != StreamTokenizer.TT_EOF);
        					if (token != '}')
        						throw new ParseException("'}' expected at line "
        								+ tokenizer.lineno(), tokenizer.lineno());
        					token = tokenizer.nextToken();
        				}
        				else
				throw new ParseException("Unrecognised construct at line "
						+ tokenizer.lineno(), tokenizer.lineno());
         	}
        }
        catch(ParseException e) {
        	throw e;
        }
        finally {
        	tokenizer=null;
        	// Closing the BufferedReader also closes the FileReader beneath it, on success and on
        	// any exception.
        	reader.close();
      
        }
        
        // Record a group of -1 for the last node if it had no HR_Grp
        if (dimensions.size() != softTypeID.size()) {
        	// Adds the -1 for the last node when it had no HR_Grp, since no later node block will
        	// do so.
        	softTypeID.add(new Integer(-1));
        }
        // The caller reads positions by index: coreIDs, then dimensions, then group numbers, then
        // node sizes. dimensions and softTypeID hold one entry per node in file order, while
        // coreIDs follows the order of the potential blocks.
        positions.add(coreIDs);
        positions.add(dimensions);
        positions.add(softTypeID);
        positions.add(nodeSizes);
      
        return bbn;
    }  	  
}
