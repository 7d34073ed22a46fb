/*
 * Rewrites a node whose behaviour is split into several partitioned functions so that the
 * generated network holds each function's inputs as parents. partitionedExpressionConverter first
 * takes each function's text. If the text holds arithmetic, ExpressionToBNGraph turns it into a
 * tree. Otherwise it is treated as a named distribution whose plain arguments become parent links.
 * Either way, single-parameter ExtendedNodeFunctions are collected in the expressions field. For a
 * node of type 1 with more than two functions, it then builds a chain of interval partition nodes
 * and rewires the original node to read the last link. convertconstantexpression and
 * getExpressionforStatisticDistribution serve the first pass, and StrReplace is a standalone
 * static literal replacer.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.EmptyOperatorTable;
import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable2;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.ConfigurableParser;
import com.singularsys.jep.functions.Add;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;

public class PartitionedExpressionNodeConverter {

    ExtendedBN convertedBN = null;
    /**
     * Shared across calls on the same converter and never cleared here, so each call appends its
     * functions after those of earlier calls. The partition chain reads it by index from 0 onward,
     * so it lines up with the current node's functions only on a fresh converter.
     */
    List expressions = new ArrayList();
    List statsFunctions = new ArrayList();
    /**
     * Holds the parser set up at the start of each partitionedExpressionConverter call; each call
     * replaces it with a new instance.
     */
    public Jep parser;

    /**
     * Runs the partitioned conversion for currentBNNode and returns generatedBN, the same instance
     * that the conversion changes in place.
     */
    public ExtendedBN convertExpressToTree(ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode currentBNNode,
            ExpressionToBNGraph expressionToBN, List convertedBNNodesList) throws ParseException, ModelException,
            FileHandlingException, ExtendedBNException, PropagationException,
            PropagationTerminatedException, CoreBNException {

        partitionedExpressionConverter(generatedBN, sourceBN, currentBNNode, expressionToBN, convertedBNNodesList);

        return generatedBN;
    }

    /**
     * Convert an expression node into a tree
     * structure of continuous nodes and assignment nodes
     * @param currentBNNode
     */
    public ExtendedBN partitionedExpressionConverter(ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode currentBNNode,
            ExpressionToBNGraph expressionToBN, List convertedBNNodesList) throws ParseException, ModelException,
            FileHandlingException, ExtendedBNException, PropagationException, PropagationTerminatedException, CoreBNException {
        // expressionLists gets one entry per function, in function order: either the tree root id
        // or the argument text. functionwithExp maps argument text to the full function text only
        // for functions that took the plain path, and the second loop uses key presence to tell
        // the two cases apart.
        List expressionLists = new ArrayList();
        HashMap functionwithExp = new HashMap();
        // generatedBN must already hold a node with currentBNNode's id, because the code below
        // calls addParent on that lookup without a null check.
        List partitionedModeNodeFunctions = currentBNNode.getCurrentPartitionedModelNodeFunctions();
        String expression = null;
        // A fresh Jep with a configurable parser gets two extra binary operators, ~ and @, both
        // evaluated with Add, so text using those characters can be parsed.
        parser = new Jep();
        parser.setComponent(new ConfigurableParser());
        Operator op = new Operator("_Y_", "~", new Add(), 2);
        ((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {
        }, op);

        Operator op1 = new Operator("_Z_", "@", new Add(), 2);
        ((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {
        }, op1);

        // Needed after changing the operator table so the parser's components pick up the two new
        // operators.
        parser.reinitializeComponents();

        for (int j = 0; j < partitionedModeNodeFunctions.size(); j++) {

            // Both the operator test and the distribution-name lookup later read this text after
            // variable names are replaced by their defaults.
            expression = partitionedModeNodeFunctions.get(j).toString();
            expression = convertconstantexpression(currentBNNode, expression);

            ExtendedNodeFunction partitionfunc = (ExtendedNodeFunction) partitionedModeNodeFunctions.get(j);
            List plist = partitionfunc.getParameters();
            List nplist = new ArrayList();

            for (int s = 0; s < plist.size(); s++) {
                String str = plist.get(s).toString();
                str = convertconstantexpression(currentBNNode, str);
                nplist.add(str);
            }
            // The copy carries the same name with substituted parameters and is what the tree
            // builder receives; the function object held by the node is not modified.
            partitionfunc = new ExtendedNodeFunction(partitionfunc.getName(), nplist);
            // Only the text between the first ( and the last ) is split into arguments. For a
            // function text Normal(a,b), that is a,b.
            String expressioninPartition = getExpressionforStatisticDistribution(expression);

            List numberofParams = new Vector();
            List paramstersResults = new ArrayList();
            int startPoint = 0;
            int firstBracket = 0;
            int lastBrackPos = expressioninPartition.length();
            // Each distinct comma position is recorded once. paramstersResults gets the text
            // between the previous comma and that comma. For "a,b,c" it collects "a" and "b", and the tail
            // "c" is added below.
            for (int k = 0; k < expressioninPartition.length(); k++) {
                int commaLocation = expressioninPartition.indexOf(",", k);
                if (commaLocation != -1) {
                    if (!numberofParams.contains(commaLocation)) {
                        numberofParams.add(commaLocation);
                        paramstersResults.add(expressioninPartition.subSequence(startPoint, commaLocation));
                        startPoint = commaLocation + 1;
                        firstBracket = commaLocation;
                    }
                }
            }
            // firstBracket stays 0 when there is no comma, so the whole argument text becomes the
            // single parameter; otherwise the tail after the last comma is added.
            if (firstBracket == 0) {
                paramstersResults.add(expressioninPartition.subSequence(firstBracket, lastBrackPos));
            } else {
                paramstersResults.add(expressioninPartition.subSequence(firstBracket + 1, lastBrackPos));
            }

            // The first character decides which test applies. An empty argument text, as from
            // Name(), makes substring(0, 1) throw StringIndexOutOfBoundsException.
            String firstExp = expressioninPartition.substring(0, 1);
            int numberofOperator = 0;

            // Counting starts at index 1 so a leading minus sign is not taken as an operator: -a
            // gives 0 and -a*b gives 1. The count is read only in the leading-minus branch.
            for (int n = 1; n < expressioninPartition.length(); n++) {
                String minusExp = (String) expressioninPartition.subSequence(n, n + 1);
                if (minusExp.equals("-") || minusExp.equals("+") || minusExp.equals("*") || minusExp.equals("/") || minusExp.equals("^")) {
                    numberofOperator++;
                }
            }
            if (!firstExp.equals("-")) {
                // This test scans the full function text, not just the arguments, and also treats
                // @ and ~ as operators. Any hit hands the whole expression to ExpressionToBNGraph.
                if ((expression.contains("+") || expression.contains("-") || expression.contains("*") || expression.contains("/") || expression.contains("^") || expression.contains("@") || expression.contains("~"))) {
                    // The tree's first node is taken as its root. Its id becomes this function's
                    // entry, the root and its parents are cloned into generatedBN, and the root
                    // becomes a parent of the current node.
                    ExtendedBN treeBN = expressionToBN.nodeToTreeModel(partitionfunc, expression, currentBNNode, sourceBN, generatedBN, convertedBNNodesList);
                    ExtendedNode treeBNRootNode = (ExtendedNode) treeBN.getExtendedNodes().get(0);
                    expressionLists.add(treeBNRootNode.getConnNodeId());
                    BNHelper.cloneNodeWithParents(generatedBN, treeBN, treeBNRootNode);
                    generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()).addParent(treeBNRootNode);

                } else {
                    // Plain path: the argument text is both the entry and the map key, so the
                    // second loop can recover the distribution name from the full text.
                    expressionLists.add(expressioninPartition);
                    functionwithExp.put(expressioninPartition, expression);
                    for (int i = 0; i < paramstersResults.size(); i++) {
                        expression = paramstersResults.get(i).toString();
                        // A parameter naming a node id in the source model gets that node as a
                        // parent, even when the id holds a digit. Anything else is a constant and
                        // gets no parent node.
                        if (sourceBN.getExtendedNodeWithUniqueIdentifier(expression) != null) {
                            ExtendedNode parent = sourceBN.getExtendedNodeWithUniqueIdentifier(expression);
                            BNHelper.cloneNode(generatedBN, sourceBN, parent);
                            generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()).addParent(parent);
                        }
                    }
                }



            } else {
                // With a leading minus, the full-text test above would always find a minus, so
                // this branch uses the count that skips index 0 instead. Thus -a takes the plain
                // path and -a+b builds a tree.
                if (numberofOperator >= 1) {
                    ExtendedBN treeBN = expressionToBN.nodeToTreeModel(partitionfunc, expression, currentBNNode, sourceBN, generatedBN, convertedBNNodesList);
                    ExtendedNode treeBNRootNode = (ExtendedNode) treeBN.getExtendedNodes().get(0);
                    expressionLists.add(treeBNRootNode.getConnNodeId());
                    BNHelper.cloneNodeWithParents(generatedBN, treeBN, treeBNRootNode);
                    generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()).addParent(treeBNRootNode);
                } else {
                    expressionLists.add(expressioninPartition);
                    functionwithExp.put(expressioninPartition, expression);

                    for (int i = 0; i < paramstersResults.size(); i++) {
                        expression = paramstersResults.get(i).toString();
                        // The leading minus is stripped only for the lookup, so an argument -x
                        // attaches node x as a parent.
                        if (sourceBN.getExtendedNodeWithUniqueIdentifier(expression.startsWith("-") ? expression.substring(1) : expression) != null) {
                            int variableLonger = expression.length();
                            // Drops a leading minus, if present, to get the node id.
                            String variable = expression.startsWith("-") ? (String) expression.subSequence(1, variableLonger) : expression;
                            ExtendedNode parent = sourceBN.getExtendedNodeWithUniqueIdentifier(variable);
                            BNHelper.cloneNode(generatedBN, sourceBN, parent);
                            generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()).addParent(parent);
                        }
                    }

                }



            }
        }

        // Builds the functions in the same order as expressionLists, each holding that entry as
        // its only parameter.
        for (int i = 0; i < partitionedModeNodeFunctions.size(); i++) {
            List patitionedParametersList = new ArrayList();
            patitionedParametersList.add(expressionLists.get(i));

            // A present key means the plain path. An absent key means the entry is a tree root id,
            // which is wrapped as Arithmetic at the end of this chain.
            if (functionwithExp.containsKey(expressionLists.get(i))) {

                // Names are tested by substring in the order shown, so a longer name is checked
                // before a name it contains: BetaPert before Beta, NegativeBinomial before
                // Binomial, and TNormal and LogNormal before Normal. Text matching none of them
                // adds no entry, which shifts the index of every later entry.
                if (functionwithExp.get(expressionLists.get(i)).toString().contains("Arithmetic")) {
                    expressions.add(new ExtendedNodeFunction("Arithmetic", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("BetaPert")) {
                    expressions.add(new ExtendedNodeFunction("BetaPert", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Beta")) {
                    expressions.add(new ExtendedNodeFunction("Beta", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("NegativeBinomial")) {
                    expressions.add(new ExtendedNodeFunction("NegativeBinomial", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Binomial")) {
                    expressions.add(new ExtendedNodeFunction("Binomial", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("ChiSquared")) {
                    expressions.add(new ExtendedNodeFunction("ChiSquared", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Exponential")) {
                    expressions.add(new ExtendedNodeFunction("Exponential", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("ExtremeValue")) {
                    expressions.add(new ExtendedNodeFunction("ExtremeValue", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Gamma")) {
                    expressions.add(new ExtendedNodeFunction("Gamma", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Geometric")) {
                    expressions.add(new ExtendedNodeFunction("Geometric", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Hypergeometric")) {
                    expressions.add(new ExtendedNodeFunction("Hypergeometric", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Logistic")) {
                    expressions.add(new ExtendedNodeFunction("Logistic", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("LogNormal")) {
                    expressions.add(new ExtendedNodeFunction("LogNormal", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Poisson")) {
                    expressions.add(new ExtendedNodeFunction("Poisson", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Student")) {
                    expressions.add(new ExtendedNodeFunction("Student", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("TNormal")) {
                    expressions.add(new ExtendedNodeFunction("TNormal", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Normal")) {
                    expressions.add(new ExtendedNodeFunction("Normal", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Triangle")) {
                    expressions.add(new ExtendedNodeFunction("Triangle", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Uniform")) {
                    expressions.add(new ExtendedNodeFunction("Uniform", patitionedParametersList));
                } else if (functionwithExp.get(expressionLists.get(i)).toString().contains("Weibull")) {
                    expressions.add(new ExtendedNodeFunction("Weibull", patitionedParametersList));
                }
            } else {
                // A tree result is passed on as Arithmetic over the root node id.
                expressions.add(new ExtendedNodeFunction("Arithmetic", patitionedParametersList));
            }

        }


        // Every entry is set on the current node first. For node type 1 with more than two
        // functions, the end of this method replaces the list with the chained form.
        generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()).setPartitionedExpressions(expressions);



        String currID = currentBNNode.getConnNodeId();
        int nodetype=currentBNNode.getNodeType();
        
        // Candidate parents come from currentBNNode's parents in sourceBN and in generatedBN.
        List parentnodes = sourceBN.getParentNodes(currentBNNode);
        List pnodesingeneratedBN = generatedBN.getParentNodes(currentBNNode);
        List discretepnodes = new ArrayList();
        discretepnodes = currentBNNode.getCurrentPartitionedParentModelNodes();
        List contipnodes = new ArrayList();
        List gcontipnodes = new ArrayList();


        // Parents of node type 3 are left out of the candidates that get matched against function
        // parameters.
        for (int d = 0; d < parentnodes.size(); d++) {
            ExtendedNode node = (ExtendedNode) parentnodes.get(d);
            if (node.getNodeType() != 3) {
                contipnodes.add(node);
            }
        }

        for (int d = 0; d < pnodesingeneratedBN.size(); d++) {
            ExtendedNode node = (ExtendedNode) pnodesingeneratedBN.get(d);
            if (node.getNodeType() != 3) {
                gcontipnodes.add(node);
            }
        }
        // The generatedBN parents are appended after the sourceBN ones, so a node found in both
        // lists appears twice among the candidates.
        for (int h = 0; h < gcontipnodes.size(); h++) {
            contipnodes.add(gcontipnodes.get(h));
        }
        // These are the generated counterparts of the partition parent nodes, looked up by id; a
        // missing counterpart leaves a null entry. The same list is given to every partition node
        // and to the final child.
        List modelnodes = new ArrayList();
        for (int d = 0; d < discretepnodes.size(); d++) {
            ExtendedNode pnode = (ExtendedNode) discretepnodes.get(d);
            modelnodes.add(generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId()));

        }

            int expressionCounter=0;
            // For n functions, n-2 partition nodes are made, and only for node type 1. With four
            // functions, partition_0 gets [f0, f1, f1, f1] and partition_1 gets [A(partition_0),
            // A(partition_0), f2, f2]. The final child gets [A(partition_1) three times, f3],
            // where A is Arithmetic over the named node. Each index's function is therefore
            // computed once along the chain, and later links pass that value along.
            for(int p=0 ;p<partitionedModeNodeFunctions.size()-2;p++){
                
                if(nodetype==1){
                    // The id and the name are both currID_partition_p, and the node is fetched
                    // back by that id to be set up.
                    generatedBN.addContinuousIntervalNode(currID+"_partition_"+p, currID+"_partition_"+p);
                    
                ContinuousIntervalEN node=(ContinuousIntervalEN)generatedBN.getExtendedNode(currID+"_partition_"+p);
                
                node.setSimulationNode(true);
                // Each partition node gets the same partition parents as the original node, in the
                // same order as modelnodes.
                for (int d = 0; d < discretepnodes.size(); d++) {
                    ExtendedNode dnode = (ExtendedNode) discretepnodes.get(d);
                    node.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(dnode.getConnNodeId()));
                }
                    
                        // The first link consumes two entries, expressions[0] and expressions[1],
                        // which leaves expressionCounter at 2.
                        if(p==0){
                        ExtendedNodeFunction expr0 = (ExtendedNodeFunction) expressions.get(expressionCounter);
                        expressionCounter++;
                        ExtendedNodeFunction expr1 = (ExtendedNodeFunction) expressions.get(expressionCounter);
                        expressionCounter++;
                        List param0=expr0.getParameters();
                        List param1=expr1.getParameters();
                        // Each parameter is one entry from the first pass: argument text such as
                        // a,b, or a tree root id.
                        for(int q=0; q<param0.size();q++){
                            String id=param0.get(q).toString();
                        
                        for(int c=0;c<contipnodes.size();c++){
                            ExtendedNode pnode=(ExtendedNode)contipnodes.get(c);
                                    // A candidate is attached when its id occurs anywhere in the
                                    // parameter text, after being cloned from sourceBN if
                                    // generatedBN lacks it. With text a,b, both a and b match.
                                    if(id.contains(pnode.getConnNodeId())){
                                        ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId());
                                        if(targetnode==null){
                                           BNHelper.cloneNode(generatedBN, sourceBN, pnode);
                                        }
                                        node.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId()));
                                    }
                        }
                        
                        // The split also attaches exact ids that already exist in generatedBN,
                        // such as a tree root id that is not among the candidates.
                        String [] addedpnodes=id.split(",");
                        for(int g=0;g<addedpnodes.length;g++){
                            ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(addedpnodes[g]);
                            if(targetnode!=null){
                                node.addParent(targetnode);
                            }
                        }
                        }
                        for(int q=0; q<param1.size();q++){
                            String id=param1.get(q).toString();
                        
                        for(int c=0;c<contipnodes.size();c++){
                            ExtendedNode pnode=(ExtendedNode)contipnodes.get(c);
                                    if(id.contains(pnode.getConnNodeId())){
                                        ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId());
                                        if(targetnode==null){
                                           BNHelper.cloneNode(generatedBN, sourceBN, pnode);
                                        }
                                        node.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId()));
                                    }
                        }
                        
                        String [] addedpnodes=id.split(",");
                        for(int g=0;g<addedpnodes.length;g++){
                            ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(addedpnodes[g]);
                            if(targetnode!=null){
                                node.addParent(targetnode);
                            }
                        }
                        }
                        



                        // The chain node takes its function mode and its partition parent list
                        // from the original node.
                        node.setFunctionMode(currentBNNode.getFunctionMode());

                        node.setCurrentPartitionedParentModelNodes(modelnodes);
                        List expresses = new ArrayList();
                        // Index 0 gets the first function and every later index gets the second,
                        // and the list is sized to expressions.
                        for (int e = 0; e < expressions.size(); e++) {
                            if (e == 0) {
                                expresses.add(expr0);
                            } else {
                                expresses.add(expr1);
                            }
                        }
                        node.setPartitionedExpressions(expresses);

                    }else{
                        // Each later link reads the previous partition node and adds one new
                        // function.
                        node.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(currID+"_partition_"+(p-1)));
                        List ParametersList = new ArrayList();
                        ParametersList.add(currID+"_partition_"+(p-1));
                        // Arithmetic over the previous partition's id passes that node's value
                        // along for the indexes already handled.
                        ExtendedNodeFunction expr0= new ExtendedNodeFunction("Arithmetic",ParametersList);
                        ExtendedNodeFunction expr1= (ExtendedNodeFunction)expressions.get(expressionCounter);
                        expressionCounter++;
                        
                        List param1=expr1.getParameters();
                        for(int q=0; q<param1.size();q++){
                            String id=param1.get(q).toString();
                        
                        for(int c=0;c<contipnodes.size();c++){
                            ExtendedNode pnode=(ExtendedNode)contipnodes.get(c);
                                    if(id.contains(pnode.getConnNodeId())){
                                        ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId());
                                        if(targetnode==null){
                                           BNHelper.cloneNode(generatedBN, sourceBN, pnode);
                                        }
                                        node.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId()));
                                    }
                        }
                        
                        String [] addedpnodes=id.split(",");
                        for(int g=0;g<addedpnodes.length;g++){
                            ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(addedpnodes[g]);
                            if(targetnode!=null){
                                node.addParent(targetnode);
                            }
                        }
                        }

                        node.setFunctionMode(currentBNNode.getFunctionMode());

                        node.setCurrentPartitionedParentModelNodes(modelnodes);
                        List expresses = new ArrayList();
                        for (int e = 0; e < expressions.size(); e++) {
                            // With expressionCounter now at p+2, indexes below p+1 pass the
                            // previous value along and the rest get the new function. For p=1,
                            // indexes 0 and 1 pass through, and index 2 onward uses
                            // expressions[2].
                            if (e < expressionCounter-1) {
                                expresses.add(expr0);
                            } else {
                                expresses.add(expr1);
                            }
                        }
                        node.setPartitionedExpressions(expresses);

                    }
                    }
        }
            // The original node's counterpart in generatedBN ends the chain.
            ExtendedNode finalchild=generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId());
            List connectedPnodes = null;
            connectedPnodes=generatedBN.getParentNodes(finalchild);
            // With more than two functions and node type 1, the final child's continuous parents are detached
            // first. It is then rewired below to read only the last partition and the last
            // function's own parents.
            if(partitionedModeNodeFunctions.size()>2 && nodetype==1){
            for(int h=0;h<connectedPnodes.size();h++){
                        ExtendedNode cpnode=(ExtendedNode)connectedPnodes.get(h);
                        if(cpnode instanceof ContinuousEN){
                            try {
                                // A JepException from removing a link is logged, and the loop goes
                                // on with the next parent.
                                generatedBN.removeRelationship(cpnode, finalchild);
                            } catch (JepException ex) {
                                Logger.getLogger(PartitionedExpressionNodeConverter.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    } 
            }
        if(partitionedModeNodeFunctions.size()>2 && nodetype==1){
        // partition_(n-3) is the last node the chain loop made, since that loop ran p from 0 to
        // n-3.
        finalchild.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(currID+"_partition_"+ (partitionedModeNodeFunctions.size()-3)));
        
        finalchild.setFunctionMode(currentBNNode.getFunctionMode());

        finalchild.setCurrentPartitionedParentModelNodes(modelnodes);
            List ParametersList = new ArrayList();
            ParametersList.add(currID+"_partition_"+ (partitionedModeNodeFunctions.size()-3));
            // The final child passes the last partition's value along for all but the last index,
            // and computes only the last function itself.
            ExtendedNodeFunction expr0= new ExtendedNodeFunction("Arithmetic",ParametersList);
            ExtendedNodeFunction expr1= (ExtendedNodeFunction)expressions.get(expressions.size()-1);

                        
      List param1=expr1.getParameters();
      for(int q=0; q<param1.size();q++){
          String id=param1.get(q).toString();
          
                        for(int c=0;c<contipnodes.size();c++){
                            ExtendedNode pnode=(ExtendedNode)contipnodes.get(c);
                                    // Here the parameter must equal the candidate id exactly,
                                    // unlike the substring match in the chain loop. For argument
                                    // text a,b, only the split below attaches a and b, and only if
                                    // they already exist in generatedBN.
                                    if(id.equals(pnode.getConnNodeId())){
                                        ExtendedNode targetnode = generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId());
                                        if(targetnode==null){
                                           BNHelper.cloneNode(generatedBN, sourceBN, pnode);
                                        }
                                        finalchild.addParent(generatedBN.getExtendedNodeWithUniqueIdentifier(pnode.getConnNodeId()));
                                    }
                        }
                        String [] addedpnodes=id.split(",");
                        for(int g=0;g<addedpnodes.length;g++){
                            ExtendedNode targetnode =generatedBN.getExtendedNodeWithUniqueIdentifier(addedpnodes[g]);
                            if(targetnode!=null){
                                finalchild.addParent(targetnode);
                            }
                        }

      }

            List expresses = new ArrayList();
            // Every index but the last reads the last partition, and the last index uses the last
            // function, matching the worked chain above.
            for (int e = 0; e < expressions.size(); e++) {
                if (e < expressions.size()-1) {
                    expresses.add(expr0);
                } else {
                    expresses.add(expr1);
                }
            }
            finalchild.setPartitionedExpressions(expresses);
        }
        
        // The same generatedBN that was passed in is returned, after all changes were made in
        // place.
        return generatedBN;

    }

    /**
     * function for replacing the constants in
     * different case expressions to values
     * @param currentnode
     * @param expression
     * @return
     */
    private String convertconstantexpression(ExtendedNode currentnode, String expression) {
        String convertedString;
        currentnode.getCurrentNodeFunction();
        VariableList vl = currentnode.getExpressionVariables();
        // With no expression variables, the text is returned as given.
        if (vl.size() != 0) {
            // Variables are replaced from last to first, and each name is replaced by its default
            // value wherever it occurs as a whole identifier.
            for (int i = vl.size() - 1; i >= 0; i--) {
                Variable v = (Variable) vl.getVariables().get(i);
                if (expression.contains(v.getName())) {
                    // The lookarounds stop a name from matching inside a longer identifier: for a
                    // variable k, Normal(k,kk) has only its first k replaced by k's default value.
                    // quoteReplacement keeps any $ or backslash in that value literal.
                    expression = expression.replaceAll("(?<![A-Za-z0-9_])" + Pattern.quote(v.getName()) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(String.valueOf(v.getDefaultValue())));
                }
            }
        }

        convertedString = expression;
        return convertedString;
    }

    /**
     * get string replace function
     * @param rStr
     * @param rFix
     * @param rRep
     * @return
     */
    public static String StrReplace(String rStr, String rFix, String rRep) {
        // Replaces every occurrence of rFix in rStr with rRep, scanning left to right. The next
        // search starts just after the inserted text, so a replacement that contains rFix is not
        // scanned again. StrReplace("a", "a", "aa") gives aa, and StrReplace("x-y-z", "-", "+")
        // finds the dashes at 1 and then 3, giving x+y+z.
        int l = 0;
        String gRtnStr = rStr;
        while (true) {
            l = rStr.indexOf(rFix, l);
            if (l == -1) {
                return gRtnStr.substring(0, gRtnStr.length());
            }
            int tempL = l;
            gRtnStr = rStr.substring(0, tempL) + rRep + rStr.substring(tempL + rFix.length());
            l += rRep.length();
            rStr = gRtnStr;
        }
    }

    /**
     * Returns the text between the first ( and the last ). Text without ( is read from index 0,
     * and text without ) makes subSequence throw. For Beta(a,(b+c)), the result is a,(b+c).
     */
    public String getExpressionforStatisticDistribution(String expression) {
        String nodeFunction = expression;
        int bracketPos = nodeFunction.indexOf("(");
        int lastBrackPos = nodeFunction.lastIndexOf(")");
        return (String) nodeFunction.subSequence(bracketPos + 1, lastBrackPos);
    }
}
