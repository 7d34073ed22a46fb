package uk.co.weltevik.minerva.model.extendedbn;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.ModificationLog;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Notes;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * A single Bayesian Network model made up of {@link ExtendedNode}
 * instances and connected to an underlying {@link CoreBN}.
 * <P>Interfaces featured by ExtendedBN include:
 * <UL>
 * <LI>{@link uk.co.weltevik.minerva.util.model.Connectable},
 * linking the ExtendedBN to an underlying core BN, specified under the
 * {@link #connCoreFileName} member variable</LI>
 * <LI>{@link uk.co.weltevik.minerva.util.model.Nameable},
 *  such that it has a name and description,</LI>
 * <LI>{@link uk.co.weltevik.minerva.util.model.NamedFamilyMember},
 * such that it may be arranged in a tree hierarchy with other
 * objects.</LI>
 * </UL>
 */
public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable, Connectable, NamedFamilyMember, Progressable {
	private double version = 1.3;
	private NameDescription name;
    private String connCoreFileName;
    private CoreBN connBN;
	private int id;
	/**
	 * Connection identifier of this model. Files older than version 1.3
	 * fall back to the short name followed by "_" and the id.
	 */
	private String connID = "";
	private List extendedNodes;
	/**
	 * Optional per-ExtendedBN override of the entropy convergence tolerance
	 * used for simulation. Null means no override is set.
	 */
	private Double simulationEntropyConvergenceTolerance = null;
	/**
	 * Optional per-ExtendedBN override of the number of simulation iterations.
	 * Null means no override is set.
	 */
	private Integer simulationNoOfIterations = null;
	/**
	 * Optional per-ExtendedBN override of the acceptable evidence percentage
	 * used for simulation. Null means no override is set.
	 */
	private Double simulationEvidenceTolerancePercent = null;

	/**
	 * Optional per-ExtendedBN override of the split metric
	 * ("entropy" or "entropyVarianceLeverage"). Null means no override is set.
	 */
	private String splitMetric = null;

	/**
	 * Optional per-ExtendedBN override of the particle-simulation seed.
	 * Null means no override is set.
	 */
	private Long particleSeed = null;

	/**
	 * Optional per-ExtendedBN override of the particle-simulation target
	 * standard error. Null means no override is set.
	 */
	private Double particleTargetSe = null;

	/**
	 * Optional per-ExtendedBN inference-engine override: "dd" or "particle".
	 * Null means no override is set (see {@link #getEngineOverride()}).
	 */
	private String engineOverride = null;

	private ModificationLog modificationLog = null;

	/**
	 * Create a clone of each of the {@link ExtendedNode} instances
	 * contained within the passed-in collection of {@link ExtendedNode}
	 * instances.
	 */
	public void createClonedNodes(List nodes, ExtendedBN sourceBN, Map clonedNodes) {
		for(int i = 0; i < nodes.size(); i++){
			String exnNodeName = "";
			ExtendedNode newexn = null;
			try{
				ExtendedNode exn = (ExtendedNode)nodes.get(i);
				exnNodeName = exn.getName().getShortDescription();
				String nodeName = exn.getConnNodeId();

				newexn = createNewExtendedNode(exn.getClass().getName(), (NameDescription)exn.getName().clone());


				boolean altIDSet = false;
		    	int counter = 1;//counter only used if exception thrown and we need to set an alt id + [counter] (e.g. Node_1, Node_2, Node_3)
		    	try{
		    		updateConnNodeId(newexn, nodeName);
		    		counter = -1;
		    	} catch(Exception e){
		    		//already an alt id, try and reset
		    		while(!altIDSet){
		    			try{
		    				updateConnNodeId(newexn, nodeName + "_" + counter);
		    				altIDSet = true;
		            	} catch(Exception  ex) {
		            		//already an alt id, try next combination
		            		counter++;
		    			}
		    		}
		    	}

				if(counter != -1){
					//set name as well if new alt id not exact match of old one
					String s = newexn.getName().getShortDescription() + "_" + counter;
					NameDescription newName = new NameDescription(s, newexn.getName().getLongDescription());
					newexn.setName(newName);
				}

				newexn.setAnswerable(exn.getAnswerable());
				newexn.setReportable(exn.getReportable());
				newexn.setVisible(exn.getVisible());
				newexn.setConnectableInputNode(false);
				newexn.setConnectableOutputNode(false);
				newexn.setChangeStatesOnInputNodeIfRequired(exn.isChangeStatesOnInputNodeIfRequired());
				newexn.setNptSynchronisedWithFormula(exn.isNptSynchronisedWithFormula());
				newexn.setNptReCalcRequired(exn.isNptReCalcRequired());
				newexn.setFunctionMode(exn.getFunctionMode());
				newexn.setTargetValuePresent(exn.isTargetValuePresent());
				newexn.setTargetValue(exn.getTargetValue());

				//if input node don't retain expression variables
				if(!exn.isConnectableInputNode()){
					//have to clone collection, as want different instances of variables so
					//we don't affect the original's variables
					newexn.setExpressionVariables((VariableList)exn.getExpressionVariables().clone());
				}

				//clone the states settings
				newexn.setColorSet(exn.getColorSet().clone());

				//copy the notes and tag as copied notes
				Notes n = (Notes)exn.getNotes().clone();
				n.appendToAllNotes("[COPIED NOTE]", null);
				newexn.setNotes(n);

				newexn.cloneTypeSpecific(exn);
				newexn.replicateNodeStates(exn);

				clonedNodes.put(exn, newexn);

				updateCurrentProgress(2);
			
				extendedBNEventGenerator.fireExtendedNodePasted(this, sourceBN, exn, newexn);

				updateCurrentProgress(2);
			} catch (ExtendedNodeCreationException e){
				pasteErrorLog.add(new StringBuffer("An error occured while creating a copy of the Node ").append(exnNodeName).append(". This could have corrupted your Model, you are advised to perform a number of tests until you are happy it is producing the expected results. This has been flagged as a critical error").toString());
				pasteErrorCritical = true;
				e.printStackTrace(Logger.err());
			} catch (Exception e) {
				pasteErrorLog.add(new StringBuffer("An error occured while copying the Node ").append(exnNodeName).append(".").toString());
				e.printStackTrace(Logger.err());
			}
		}
	}

	/** Update the connID associated with the passed in
	 * extendedNode object, unless a Variable of any node already uses it.
	 */
	public void updateConnNodeId(ExtendedNode exn, String newConnNodeId) throws CoreBNNodeNotFoundException, ExtendedBNException{
		for(int i=0; i<extendedNodes.size(); i++){
			ExtendedNode cur = (ExtendedNode)extendedNodes.get(i);
			List variables = cur.getExpressionVariables().getVariables();
			for(int j=0; j<variables.size(); j++){
				Variable v = (Variable) variables.get(j);
				if(v.getName().equalsIgnoreCase(newConnNodeId)){
					throw new ExtendedBNException("The Node identifier " + newConnNodeId + " could not be set on the Node " + exn.getName().getShortDescription() + " as the identifier is already used by a the Variable " + v.getName() + " associated with the Node " + cur.getName().getShortDescription());
				}
			}
		}
		exn.updateConnNodeId(newConnNodeId);
	}

    @Override
    public String toString(){
    	return getName().getShortDescription();
    }

	public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {
		revertToSavedPriors(0, false);
	}

	/** Lookup method that returns the node with the supplied alternate id. */
	public ExtendedNode getExtendedNode(String altId){
		for(int i=0; i<extendedNodes.size(); i++){
			ExtendedNode extendedNode = (ExtendedNode)extendedNodes.get(i);

			if(extendedNode.getConnNodeId().equalsIgnoreCase(altId)){
				return extendedNode;}
		}
		return null;
	}

	public void clearUnpropagatedEvidence() throws ExtendedBNException{
		if(connBN == null){
			extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
		}
	    connBN.clearUnpropagatedEvidence();
	}

	// ==== Advanced, per-ExtendedBN simulation settings ====
	// Optional overrides of the simulation settings. null = no override.
	// Persisted with the model (see writeXML / readXML).

	/** Returns the per-ExtendedBN entropy convergence tolerance override, or null if none is set. */
	public Double getSimulationEntropyConvergenceToleranceOverride(){
		return simulationEntropyConvergenceTolerance;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN entropy convergence tolerance override. */
	public void setSimulationEntropyConvergenceToleranceOverride(Double tolerance){
		simulationEntropyConvergenceTolerance = tolerance;
	}

	/** Returns the per-ExtendedBN number of simulation iterations override, or null if none is set. */
	public Integer getSimulationNoOfIterationsOverride(){
		return simulationNoOfIterations;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN number of simulation iterations override. */
	public void setSimulationNoOfIterationsOverride(Integer iterations){
		simulationNoOfIterations = iterations;
	}

	/** Returns the per-ExtendedBN acceptable evidence percentage (%) override, or null if none is set. */
	public Double getSimulationEvidenceTolerancePercentOverride(){
		return simulationEvidenceTolerancePercent;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN acceptable evidence percentage (%) override. */
	public void setSimulationEvidenceTolerancePercentOverride(Double tolerancePercent){
		simulationEvidenceTolerancePercent = tolerancePercent;
	}

	/** Returns the per-ExtendedBN split metric override ("entropy" or "entropyVarianceLeverage"),
	 *  or null if none is set. */
	public String getSplitMetricOverride(){
		return splitMetric;
	}
	/** Sets the per-ExtendedBN split metric override; null clears it, any unknown value becomes "entropy". */
	public void setSplitMetricOverride(String metric){
		if(metric == null){ splitMetric = null; }
		else{ splitMetric = ("entropyVarianceLeverage".equals(metric)) ? "entropyVarianceLeverage" : "entropy"; }
	}

	/**
	 * @deprecated Always returns null.
	 */
	@Deprecated
	public Boolean getSimulationTailsOverride(){ return null; }

	/** @deprecated No-op stub (see {@link #getSimulationTailsOverride()}). */
	@Deprecated
	public void setSimulationTailsOverride(Boolean discretiseTails){ /* no-op */ }


	/** Returns the per-ExtendedBN particle-simulation seed override, or null if none is set. */
	public Long getParticleSeedOverride(){
		return particleSeed;
	}

	/** Set (non-null) or clear (null) the per-ExtendedBN particle-simulation seed override. */
	public void setParticleSeedOverride(Long seed){
		particleSeed = seed;
	}

	/** Returns the per-ExtendedBN particle-simulation target-SE override, or null if none is set. */
	public Double getParticleTargetSeOverride(){
		return particleTargetSe;
	}

	/** Set the per-ExtendedBN particle target SE; null, non-positive or non-finite clears it. */
	public void setParticleTargetSeOverride(Double targetSe){
		particleTargetSe = (targetSe == null || targetSe <= 0 || Double.isNaN(targetSe) || Double.isInfinite(targetSe)) ? null : targetSe;
	}

	/** Returns the per-ExtendedBN inference-engine override ("dd" or "particle"), or null if none is set. */
	public String getEngineOverride(){
		return engineOverride;
	}

	/** Sets the per-ExtendedBN inference-engine override; null, or any value other than "dd" / "particle", clears it. */
	public void setEngineOverride(String engine){
		engineOverride = ("dd".equals(engine) || "particle".equals(engine)) ? engine : null;
	}

	/** True if any per-ExtendedBN simulation-setting override is set. */
	public boolean hasSimulationSettingOverrides(){
		return simulationEntropyConvergenceTolerance != null
				|| simulationNoOfIterations != null
				|| simulationEvidenceTolerancePercent != null
				|| splitMetric != null
				|| particleSeed != null
				|| particleTargetSe != null
				|| engineOverride != null;
	}

	/** Clears all per-ExtendedBN simulation-setting overrides. */
	public void clearSimulationSettingOverrides(){
		simulationEntropyConvergenceTolerance = null;
		simulationNoOfIterations = null;
		simulationEvidenceTolerancePercent = null;
		splitMetric = null;
		particleSeed = null;
		particleTargetSe = null;
		engineOverride = null;
	}

	/** Copies all per-ExtendedBN simulation-setting overrides from another ExtendedBN. */
	public void copySimulationSettingOverridesFrom(ExtendedBN source){
		if(source == null){ return; }
		simulationEntropyConvergenceTolerance = source.simulationEntropyConvergenceTolerance;
		simulationNoOfIterations = source.simulationNoOfIterations;
		simulationEvidenceTolerancePercent = source.simulationEvidenceTolerancePercent;
		splitMetric = source.splitMetric;
		particleSeed = source.particleSeed;
		particleTargetSe = source.particleTargetSe;
		engineOverride = source.engineOverride;
	}

	private static String readOptionalSetting(org.dom4j.Element settingsElement, String key){
		List elements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(settingsElement, key);
		if(elements.isEmpty()){ return null; }
		String text = ((org.dom4j.Element)elements.get(0)).getText();
		return (text == null || text.trim().isEmpty()) ? null : text.trim();
	}

	@Override
	public void writeXML(org.dom4j.Element parentElement){
		org.dom4j.Element extendedBNElement = uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(parentElement, "extendedBN", "");
		extendedBNElement.addAttribute("class", this.getClass().getName());
		extendedBNElement.addAttribute("version", "" + version);
		extendedBNElement.addAttribute("id", "" + id);
		uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "conn_id", connID);
		uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "conn_core_filename", connCoreFileName);

		uk.co.weltevik.minerva.util.io.XMLUtilities.createNameElement(extendedBNElement, name);

		// Per-ExtendedBN simulation-setting overrides (optional). Written only when at least one is set.
		if(hasSimulationSettingOverrides()){
			org.dom4j.Element settingsElement = uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(extendedBNElement, "simulation_settings", "");
			if(simulationEntropyConvergenceTolerance != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_entropy_convergence_tolerance", "" + simulationEntropyConvergenceTolerance);
			}
			if(simulationNoOfIterations != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_no_of_iterations", "" + simulationNoOfIterations);
			}
			if(simulationEvidenceTolerancePercent != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "simulation_evidence_tolerance_percent", "" + simulationEvidenceTolerancePercent);
			}
			if(splitMetric != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "split_metric", splitMetric);
			}
			if(particleSeed != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "particle_seed", "" + particleSeed);
			}
			if(particleTargetSe != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "particle_target_se", "" + particleTargetSe);
			}
			if(engineOverride != null){
				uk.co.weltevik.minerva.util.io.XMLUtilities.createElement(settingsElement, "engine", engineOverride);
			}
		}

		if(modificationLog != null){
			modificationLog.writeXML(extendedBNElement);
		}

		for(int i = 0; i < extendedNodes.size(); i++){
			ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
			en.writeXML(extendedBNElement);
		}
	}



	@Override
	public List write() throws uk.co.weltevik.minerva.util.model.MinervaReadWriteException {
	    List objects   = new ArrayList();
	    StringBuffer fields = new StringBuffer();
	    fields.append(getClass().getName()).append("~");
	    fields.append(version).append("~");
	    fields.append(id).append("~");
	    fields.append(connCoreFileName).append("~");
	    fields.append(uk.co.weltevik.minerva.util.helpers.TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
	    fields.append(uk.co.weltevik.minerva.util.helpers.TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
	    fields.append(extendedNodes.size()).append("~");
		boolean modificationLogExists = false;
	    if(modificationLog != null){
	    	modificationLogExists = true;
	    }
	    fields.append(modificationLogExists).append("~");

	    fields.append(connID);

	    objects.add(fields);

	    for (int i = 0; i < extendedNodes.size(); i++) {
	        ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
	        objects.addAll(en.write());
	    }

		if(modificationLogExists){
			objects.addAll(modificationLog.write());
		}

	    return objects;
	}

	/** Reads from XML the data describing the object. */
	@Override
	public void readXML(org.dom4j.Element extendedBNElement) throws MinervaClassMismatchException, Exception{
		String tempString = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringAttributeValue(extendedBNElement, "class");
			GenericHelper.checkForClassMismatch(tempString, this.getClass().getName());
			uk.co.weltevik.minerva.util.io.XMLUtilities.getDoubleAttributeValue(extendedBNElement, "version").doubleValue();
			id = uk.co.weltevik.minerva.util.io.XMLUtilities.getIntAttributeValue(extendedBNElement, "id");
			connID = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringValue(extendedBNElement, "conn_id");
			connCoreFileName = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringValue(extendedBNElement, "conn_core_filename");

			name = uk.co.weltevik.minerva.util.io.XMLUtilities.getNameObject(extendedBNElement);

			// Optional modification log
			List modificationLogElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "modification_log");
			if(modificationLogElements.size() > 0){
				org.dom4j.Element modificationLogElement = (org.dom4j.Element)modificationLogElements.get(0);
				modificationLog = new uk.co.weltevik.minerva.util.model.ModificationLog();
				modificationLog.readXML(modificationLogElement);
			}

			// Per-ExtendedBN simulation-setting overrides (optional).
			clearSimulationSettingOverrides();
			List settingsElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "simulation_settings");
			if(settingsElements.size() > 0){
				org.dom4j.Element settingsElement = (org.dom4j.Element)settingsElements.get(0);
				String value;
				value = readOptionalSetting(settingsElement, "simulation_entropy_convergence_tolerance");
				if(value != null){ simulationEntropyConvergenceTolerance = Double.valueOf(value); }
				value = readOptionalSetting(settingsElement, "simulation_no_of_iterations");
				if(value != null){ simulationNoOfIterations = Integer.valueOf(value); }
				value = readOptionalSetting(settingsElement, "simulation_evidence_tolerance_percent");
				if(value != null){ simulationEvidenceTolerancePercent = Double.valueOf(value); }
				value = readOptionalSetting(settingsElement, "split_metric");
				if(value != null){ setSplitMetricOverride(value); }
				value = readOptionalSetting(settingsElement, "particle_seed");
				if(value != null){ particleSeed = Long.valueOf(value); }
				value = readOptionalSetting(settingsElement, "particle_target_se");
				if(value != null){ setParticleTargetSeOverride(Double.valueOf(value)); }
				value = readOptionalSetting(settingsElement, "engine");
				if(value != null){ setEngineOverride(value); }
				// A legacy "simulation_tails" key, if present, is ignored.
			}

			List extendedNodeElements = uk.co.weltevik.minerva.util.io.XMLUtilities.getNodeSubList(extendedBNElement, "extended_node");
			for(int i = 0; i < extendedNodeElements.size(); i++){
				try{
					org.dom4j.Element extendedNodeElement = (org.dom4j.Element)extendedNodeElements.get(i);
					String classType = uk.co.weltevik.minerva.util.io.XMLUtilities.getStringAttributeValue(extendedNodeElement, "class");
					ExtendedNode node = (ExtendedNode)Class.forName(classType).newInstance();
					node.readXML(extendedNodeElement);
					extendedNodes.add(node);
					node.addExtendedNodeListener(this);
				} catch(ClassNotFoundException ex) {
					Logger.printThrowableIfDebug(ex);
				} catch(InstantiationException ex) {
					Logger.printThrowableIfDebug(ex);
				} catch(IllegalAccessException ex) {
					Logger.printThrowableIfDebug(ex);
				}
			}

			//loop again now the nodes read in and set the ppmouts appropriately
			for(int i = 0; i < extendedNodes.size(); i++){
				ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
				String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
				String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
				List nodeIds = new ArrayList();

				if(!cppmnais.equals("")){
					nodeIds = TextHelper.readStrings(cppmnais);
					for(int j = 0; j < nodeIds.size(); j++) {
						String nodeId = (String)nodeIds.get(j);
						ExtendedNode toAdd = getExtendedNode(nodeId);
						if(toAdd != null){
							node.getCurrentPartitionedParentModelNodes().add(toAdd);
						}
					}
				}

				if(!dppmnais.equals("")){
					nodeIds = TextHelper.readStrings(dppmnais);
					for(int j = 0; j < nodeIds.size(); j++) {
						String nodeId = (String)nodeIds.get(j);
						ExtendedNode toAdd = getExtendedNode(nodeId);
						if(toAdd != null){
							node.getDefaultPartitionedParentModelNodes().add(toAdd);
						}
					}
				}
			}
	}


	@Override
	public int read(List strings, int currentLineNumber) throws uk.co.weltevik.minerva.util.model.MinervaReadWriteException{
	    try {
	        String fields = (String) strings.get(currentLineNumber);
	        StringTokenizer st = new StringTokenizer(fields, "~");
	        GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
	        double localVersion = Double.parseDouble(st.nextToken());
	        id = Integer.parseInt(st.nextToken());
	        connCoreFileName = st.nextToken();
	        name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));


			if(localVersion < 1.3){
				connID = name.getShortDescription() + "_" + id;
			}




	        int numNodes = Integer.parseInt(st.nextToken());
			boolean modificationLogExists = false;


		  	if(localVersion >= 1.1){
					modificationLogExists = new Boolean(st.nextToken()).booleanValue();
				}

			try{
				if(localVersion >= 1.3){
					connID = st.nextToken();
				}
			} catch (NoSuchElementException ex) {
				Logger.logIfDebug("NoSuchElementException thrown when reading connID of object on line " + currentLineNumber + ". Falling back to dynamic connID based on name");
				connID = name.getShortDescription() + "_" + id;
			}


	 	   currentLineNumber++;

	        for (int i = 0; i < numNodes; i++) {
	            String nodeString = (String) strings.get(currentLineNumber);
	            ExtendedNode node = (ExtendedNode)Class.forName(nodeString.substring(0, nodeString.indexOf("~"))).newInstance();
	            currentLineNumber = node.read(strings, currentLineNumber);
	            extendedNodes.add(node);
	            node.addExtendedNodeListener(this);

	        }
		if(modificationLogExists){
			 modificationLog = new ModificationLog();
	        currentLineNumber = modificationLog.read(strings, currentLineNumber);
		}

	        //loop again now the nodes read in and set the ppmouts appropriately
	        for (int i = 0; i < extendedNodes.size(); i++) {
	          ExtendedNode node = (ExtendedNode)extendedNodes.get(i);
	          String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
	          String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
	          List nodeIds = new ArrayList();


	          if (!cppmnais.equals("")) {
	            nodeIds = TextHelper.readStrings(cppmnais);
	            for (int j = 0; j < nodeIds.size(); j++) {
		            String nodeId = (String)nodeIds.get(j);
		            ExtendedNode toAdd = getExtendedNode(nodeId);
		            if(toAdd != null){
		            	node.getCurrentPartitionedParentModelNodes().add(toAdd);
		            }
					}
	          }

	          if (!dppmnais.equals("")) {
	            nodeIds = TextHelper.readStrings(dppmnais);
	            for (int j = 0; j < nodeIds.size(); j++) {
	              String nodeId = (String)nodeIds.get(j);
	              ExtendedNode toAdd = getExtendedNode(nodeId);
	              if (toAdd != null) {
            	      node.getDefaultPartitionedParentModelNodes().add(toAdd);
            	  }
	            }
	          }
	        }
	    } catch (Exception e) {
	        e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
	        throw new uk.co.weltevik.minerva.util.model.MinervaReadWriteException("Problem reading ExtendedBN at line " + currentLineNumber, e);
	    } 
	    return currentLineNumber;
	}

	//////////////
	// PASTE HANDLING - START
	//////////////

	/** Log of paste errors. */
	private List pasteErrorLog = new ArrayList();
	/** Flag indicating whether a critical error occurred during paste. */
	private boolean pasteErrorCritical = false;

	//////////////
	// Event handling - START
	//////////////

	private ExtendedBNEventGenerator extendedBNEventGenerator;


}
