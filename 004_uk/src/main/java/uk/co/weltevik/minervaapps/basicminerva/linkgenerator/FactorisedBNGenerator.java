/*
 * Builds a new extended BN that joins a list of existing nodes into one output node through a
 * binary tree of arithmetic nodes. generateBinaryFactorisedEBN clones each input into a fresh BN.
 * binaryFactoriseLevel then pairs nodes level by level, giving each pair a one-state child whose
 * range comes from its parents' ranges and whose table comes from an expression over their
 * connection ids. This repeats until one node remains, which becomes the output. runningID, atEnd
 * and outputNode are shared between these methods across the recursive calls.
 * factorisedBetweenParentAndChildren is a separate static helper that caps a child's parent count
 * with hidden intermediate nodes.
 */
package uk.co.weltevik.minervaapps.basicminerva.linkgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * Creates a factorised BN in which every generated node combines
 * two parents with a binary function
 */

public class FactorisedBNGenerator {

       /**
        * Counter used to name generated pair nodes "C" plus a number; generateBinaryFactorisedEBN
        * resets it to 1 and each input clone also advances it.
        */
       private int runningID=1;
       /**
        * Set when a level's odd node has been carried forward, so that a lone node met again at
        * the next level is taken as the output instead of being carried forever.
        */
       private boolean atEnd=false;
       private List linkNodes=null;
       private List clonedInputNodes=null;
       private ExtendedNode outputNode=null;
       
       public static int FACTORISATION_TYPE_ADDITION=0;
       public static int FACTORISATION_TYPE_MULTIPLICATION=1;
       public static int FACTORISATION_TYPE_SUBTRACTION=2;
       public static int FACTORISATION_TYPE_MIN=3;
       public static int FACTORISATION_TYPE_MAX=4;
       
       /**
        * Types 0 to 2 index this infix table directly, and types 3 and 4 index typePreSymbols at
        * type minus 3, matching the constant values above.
        */
       private String[] typeSymbols={"+","*","-"};
       private String[] typePreSymbols={"min","max"};
       private int factorisationType=FACTORISATION_TYPE_ADDITION;
       
       private Map inputToClonedInputNodesMap=null;

       /**
        * Stores the caller's list reference; its elements must be ExtendedNode, because
        * generateBinaryFactorisedEBN casts each one.
        */
       public FactorisedBNGenerator(List nodes2link,int factorisationType) {
             linkNodes=nodes2link;
             this.factorisationType=factorisationType;
       }

       public ExtendedBN generateBinaryFactorisedEBN(boolean setDDFlags) throws InconsistentEvidenceException, MinervaRangeException, ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, LinkModelException {
             
    	   // The clone list, the map and the name counter are rebuilt on each call, so the getters
    	   // describe only the most recent generation.
    	   clonedInputNodes=new ArrayList();
    	   inputToClonedInputNodesMap=new HashMap();
             runningID=1;
             
             
             CoreBN cbn=new CoreBN(new CoreBNNodeList());
             ExtendedBN exbn = null;
             try {
                   exbn = ExtendedBN.createExtendedBNFromCoreBN(cbn);
             } catch (ExtendedBNException e) {
                    e.printStackTrace();
             }
             
             
             List currentLevel=new ArrayList();
             // Each original node gets a ContinuousIntervalEN clone with copied states, marked as
             // a connectable input, and it starts the first level in the original list order.
             for (int i=0;i<linkNodes.size();i++) {
                    ExtendedNode exn=(ExtendedNode)linkNodes.get(i);
                    String s=new String("C"+runningID);
                    runningID=runningID+1;
                    
                    ExtendedNode newexn=null;
                    try {
                           // The node is created with an empty name and renamed straight away to
                           // "input - " plus the source's short description, keeping the source's
                           // long description.
                           newexn=   exbn.createNewExtendedNode(ContinuousIntervalEN.class.getName(), new NameDescription("",""));                            
                           newexn.setName(new NameDescription("input - "+exn.getName().getShortDescription(), exn.getName().getLongDescription()));
                    } catch (ExtendedBNException e) {
                           e.printStackTrace();
                    }
                    newexn.replicateNodeStates(exn);
                    newexn.setConnectableInputNode(true);
                    clonedInputNodes.add(newexn);
                    currentLevel.add(newexn);                    
                    // Keys are the caller's original nodes and values are their clones in the new
                    // BN.
                    inputToClonedInputNodesMap.put(exn, newexn);
             }
            
             // Returns only after the whole tree is built, leaving outputNode set to the final
             // remaining node.
             binaryFactoriseLevel(currentLevel,exbn);
             
             // The order matters: every node is first marked dynamically discretisable, then the
             // input clones are switched back off, so only generated nodes keep the flag. Both
             // casts assume each node in this BN is a ContinuousEN.
             if (setDDFlags) {
                List extendedNodes=exbn.getExtendedNodes();
                for (int i=0;i<extendedNodes.size();i++) {
                       ContinuousEN enode=(ContinuousEN)extendedNodes.get(i);
                       enode.setDynamicallyDiscretisable(true);
                }
                
                for (int i=0;i<clonedInputNodes.size();i++) {
                       ContinuousEN enode=(ContinuousEN)clonedInputNodes.get(i);
                       enode.setDynamicallyDiscretisable(false);
                }
                
             }
             
             
             
             // outputNode is assigned by the last recursive level of binaryFactoriseLevel.
             outputNode.setConnectableOutputNode(true);
                    
             exbn.addModificationLogItem(new NameDescription("New aggregation BN generated", "New aggregation BN generated"));
             
             return exbn;
       }

       /**
        * Links parents to child directly when there are at most parentLimit of them. Otherwise it
        * splits them into consecutive chunks, each feeding a hidden BooleanEN intermediate node,
        * and recurses with those intermediates as the parents. For example, 7 parents with a limit
        * of 3 give 3 chunks, [0,3), [3,6) and [6,7). The 3 intermediates then fit the limit and
        * link straight to child. The count shrinks on each pass only when parentLimit is at least
        * 2. The method returns the first-level intermediates, an empty list if none were needed,
        * or null if an exception was caught.
        */
       public static List factorisedBetweenParentAndChildren(ExtendedBN exBN, ExtendedNode child, List parents,int parentLimit) {
             List intermedieteNode = new ArrayList();
             try {
    
                if (parents.size() > parentLimit) {
                    double remainder = parents.size() % parentLimit;
                    // Ceiling division: the integer quotient plus one whenever parents do not
                    // divide evenly.
                    int requiredMiddleNodes = parents.size() / parentLimit;
                    if (remainder > 0) {
                         requiredMiddleNodes++;
                    }
                    int startnode = 0;
                    for (int i = 0; i < requiredMiddleNodes; i++) {
                          ExtendedNode exNode = exBN.createNewExtendedNode(
                                       BooleanEN.class.getName(), new NameDescription("Intermediete Node", ""));
                          exNode.setVisible(false);    
                          
                          intermedieteNode.add(exNode);
                         int endnode = startnode + parentLimit;
                        
                        // Clamps the final chunk, which may be shorter than parentLimit.
                        endnode=Math.min(endnode, parents.size());    
                        for (int j = startnode; j < endnode; j++) {       
                              ExtendedNode enNode = (ExtendedNode) parents.get(j);
                              enNode.addChild(exNode);
                         }
                         startnode = endnode;
                    }                    
                    // The intermediates returned by deeper levels are not added to this call's
                    // result.
                    factorisedBetweenParentAndChildren(exBN, child, intermedieteNode, parentLimit);
                    
                } else {
                    // No factorisation needed
                    for (int i = 0; i < parents.size(); i++) {
                         ExtendedNode node = (ExtendedNode) parents.get(i);
                         node.addChild(child);
                    }
                }
                
                
                return intermedieteNode;
      } catch (Exception e) {
             e.printStackTrace();
      }
             return null;
       }

       
       
       
       /**
        * Processes one level by consuming currentLevel from the front. Each pair produces a
        * combined node in nextLevel. An unpaired last node is carried into nextLevel once, and a
        * lone node seen again with atEnd already set becomes the output candidate. It recurses
        * until a level yields nothing. With inputs a, b, c, the levels run [a,b,c] to [ab,c], then
        * [abc], then [abc] carried once more, after which abc is chosen as the output.
        */
       private void binaryFactoriseLevel(List currentLevel,ExtendedBN exbn) throws MinervaRangeException, ExtendedBNException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, LinkModelException {
             List nextLevel=new ArrayList();
             ExtendedNode possibleOutputNode=null;
             
             while (currentLevel.size()>0) {
                    int size=currentLevel.size();
                    if (size>1) {
                           atEnd=false;
                           ExtendedNode firstNode=(ExtendedNode)currentLevel.remove(0);
                           ExtendedNode secondNode=(ExtendedNode)currentLevel.remove(0);
                           
                           List exStatesFirst=firstNode.getExtendedStates();
                           List exStatesSecond=secondNode.getExtendedStates();
                           
                           // A pair where either node has no states is dropped: both are already
                           // removed from the level and neither is carried forward.
                           if (exStatesFirst.size()>0 && exStatesSecond.size()>0) {
                                 
                                 // Input clones consume the first counter values, so with 3 inputs
                                 // the first pair node is named C4.
                                 String s=new String("C"+runningID);
                                 runningID=runningID+1;
                                             
                                 ExtendedNode exn=exbn.createNewExtendedNode(ContinuousIntervalEN.class.getName(), new NameDescription(s,s));
                                 
                                 exn.setFunctionMode(1);
                                 
                                 
                                // get rid of all states apart from 1
                                 
                                 List clearStates=exn.getExtendedStates();
                                 int numberOfOriginalStates=clearStates.size();
                                 // Removes the state at index 0 one fewer times than the original
                                 // count, aiming to leave a single state. A failed removal is
                                 // printed and the loop carries on.
                                 for (int x=0;x<numberOfOriginalStates-1;x++) {
                                        ExtendedState stateToClear=(ExtendedState)clearStates.get(0);
                                        try {
                                               exn.removeExtendedState(stateToClear.getId());
                                        } catch (Exception e) {
                                               e.printStackTrace();
                                        }
                                 }
                                 // The state left over becomes the node's only state with id 0,
                                 // and it receives the computed range below.
                                 ExtendedState stateToClear=(ExtendedState)clearStates.get(0);
                                 stateToClear.setId(0);
                                 
                                 // The bounds are taken from the parents' endpoints. With [1,3] and [2,5]:
                                 // addition gives [3,8], multiplication [2,15], subtraction
                                 // [-4,1], min [1,3], max [2,5].
                                 Range firstNodeRange=firstNode.getTargetValueRange(true);
                                 Range secondNodeRange=secondNode.getTargetValueRange(true);
                                 double lower;
                                 // Multiplication takes the minimum and maximum of all four
                                 // endpoint products because signs can flip the order. For
                                 // example, [-2,3] times [1,4] gives the products -2, -8, 3 and
                                 // 12, so the range is [-8,12]. Any other type value throws
                                 // LinkModelException here, before anything is linked.
                                 if (factorisationType==FACTORISATION_TYPE_ADDITION)
                                        lower=firstNodeRange.getLowerBound()+secondNodeRange.getLowerBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MULTIPLICATION)
                                        lower=Math.min(Math.min(firstNodeRange.getLowerBound() * secondNodeRange.getLowerBound(), firstNodeRange.getLowerBound() * secondNodeRange.getUpperBound()), Math.min(firstNodeRange.getUpperBound() * secondNodeRange.getLowerBound(), firstNodeRange.getUpperBound() * secondNodeRange.getUpperBound()));
                                 else if (factorisationType==FACTORISATION_TYPE_SUBTRACTION)
                                        lower=firstNodeRange.getLowerBound() - secondNodeRange.getUpperBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MIN)
                                        if (firstNodeRange.getLowerBound()<secondNodeRange.getLowerBound())
                                               lower=firstNodeRange.getLowerBound(); 
                                        else
                                               lower=secondNodeRange.getLowerBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MAX)
                                        if (firstNodeRange.getLowerBound()>secondNodeRange.getLowerBound())
                                               lower=firstNodeRange.getLowerBound();   
                                        else
                                               lower=secondNodeRange.getLowerBound();
                                 else
                                        throw new LinkModelException("The choosen Factorisation BN type ("+factorisationType+"), does not exist.");
                                    
                                 double upper;
                                 if (factorisationType==FACTORISATION_TYPE_ADDITION)
                                        upper=firstNodeRange.getUpperBound()+secondNodeRange.getUpperBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MULTIPLICATION)
                                        upper=Math.max(Math.max(firstNodeRange.getLowerBound() * secondNodeRange.getLowerBound(), firstNodeRange.getLowerBound() * secondNodeRange.getUpperBound()), Math.max(firstNodeRange.getUpperBound() * secondNodeRange.getLowerBound(), firstNodeRange.getUpperBound() * secondNodeRange.getUpperBound()));
                                 else if (factorisationType==FACTORISATION_TYPE_SUBTRACTION)
                                        upper=firstNodeRange.getUpperBound() - secondNodeRange.getLowerBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MIN)
                                        if (firstNodeRange.getUpperBound()<secondNodeRange.getUpperBound()) 
                                               upper=firstNodeRange.getUpperBound();
                                        else
                                               upper=secondNodeRange.getUpperBound();
                                 else if (factorisationType==FACTORISATION_TYPE_MAX) 
                                        if (firstNodeRange.getUpperBound()>secondNodeRange.getUpperBound()) 
                                               upper=firstNodeRange.getUpperBound();
                                        else
                                               upper=secondNodeRange.getUpperBound();
                                 else
                                        throw new LinkModelException("The choosen Factorisation BN type ("+factorisationType+"), does not exist.");
                                       
                                       
                                 Range newRange=new Range((double)lower,(double)upper);
                                 stateToClear.setRange(newRange);
                                 // The state's name is the range's own text, and its numerical
                                 // value is the range midpoint.
                                 stateToClear.setName(new NameDescription(newRange.toString(),newRange.toString()));
                                 stateToClear.setNumericalValue(newRange.midPoint());
                                 
                                
                                 
                                 nextLevel.add(exn);
                                 
                                 // Links are added in both directions, first node then second
                                 // node.
                                 firstNode.addChild(exn);
                                 secondNode.addChild(exn);
                                 exn.addParent(firstNode);
                                 exn.addParent(secondNode);
                                 
                                 
                                 // fill table
                                 NPTGenerator mfc=new NPTGenerator (exbn,exn);
                                 // The parent list read back here is what each Function is built
                                 // from.
                                 List parentNodes=exbn.getParentNodes(exn);
                                 // Every required function slot is filled with an Arithmetic
                                 // function over the same single-expression parameter list.
                                 int numberOfFunctions=mfc.howManyFunctionsDoINeed();
                                 Function[] functions=new Function[numberOfFunctions];
                                 
                                 String fun=null;
                                 
                                 // Types 0 to 2 give an infix expression such as id1*id2 for
                                 // multiplication. Types 3 and 4 give a call form such as min(id1,
                                 // id2).
                                 if (factorisationType<=2) 
                                   fun=new String(firstNode.getConnNodeId()+typeSymbols[factorisationType]+secondNode.getConnNodeId());
                                 else
                                   fun=new String(typePreSymbols[factorisationType-3]+"("+firstNode.getConnNodeId()+", "+secondNode.getConnNodeId()+")");
                                 
                               
                                        
                                   List functionParams=new ArrayList();
                                   functionParams.add(fun);
                                   
                                   for (int i=0;i<numberOfFunctions;i++) {
                                             Function f=Function.createFunction(Arithmetic.displayName, exn, parentNodes, functionParams);
                                             functions[i]=f;
                                   }
                                   
                                 
                        
                                 
                                 mfc.setFunctions(functions);
                                 
                                 // The same parameter list is stored as the node's current
                                 // function, so the saved function and the generated table
                                 // describe the same expression.
                                 exn.setCurrentNodeFunction(new ExtendedNodeFunction(Arithmetic.displayName, functionParams, 1));
                                 mfc.generateNPT(true, true, false, false);

                                 exbn.restartSavedPriors();
                                    
                                 
                          } else {
                                 System.out.println("Error no States");
                          }
                           
                    }
                    else if (size==1 && !atEnd) {
                           atEnd=true;
                           // atEnd stops this carried node from being carried again if it arrives
                           // alone at the next level.
                           ExtendedNode oddNode=(ExtendedNode)currentLevel.remove(0);
                           nextLevel.add(oddNode);
                    } else {
                           // Reached only when one node remains and atEnd is already set; it
                           // becomes the output candidate and ends the loop.
                           possibleOutputNode=(ExtendedNode)currentLevel.get(0);
                           currentLevel.remove(0);
                    }
             }
             
             
             // Recursion stops only when a level sends nothing forward, and at that point the last
             // candidate is named as the output node.
             if (nextLevel.size()>0){
                    binaryFactoriseLevel(nextLevel,exbn);
             }
             else {
                  outputNode=possibleOutputNode;
                  outputNode.setName(new NameDescription("OutputNode", "Binary Factorised Output node"));
             }
       }

       /**
     * @return Returns the outputNode.
     */
    public ExtendedNode getOutputNode() {
          // Null until generateBinaryFactorisedEBN has reached its output node.
          return outputNode;
    }
    /**
     * @return Returns the clonedInputNodes.
     */
    public List getClonedInputNodes() {
          // Null before the first generation, then the list rebuilt on the latest call.
          return clonedInputNodes;
    }
    
    /**
 * @return Returns the inputToClonedInputNodesMap.
 */
public Map getInputToClonedInputNodesMap() {
      // Maps each original input node to its clone. Null before the first generation.
      return inputToClonedInputNodesMap;
}
}
