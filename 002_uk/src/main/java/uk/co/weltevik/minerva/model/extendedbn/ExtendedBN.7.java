package uk.co.weltevik.minerva.model.extendedbn;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;

public class ExtendedBN implements ExtendedNodeListener, Nameable,Writable,
		Connectable, NamedFamilyMember,Progressable
{

	// 1: Attributes
	
		private Hashtable<Integer, Object> finalMarginalList=new Hashtable();

	List<Connectable> children = new ArrayList<Connectable>();

	int parentId = -1;
	
		private List extendedNodes;
		private List connections = new ArrayList();
		private ExtendedBNEventGenerator extendedBNEventGenerator;

		private String type = "";
		private List pasteErrorLog=new ArrayList();
		private boolean pasteErrorCritical=false;
		
		// progress tracking for the Progressable interface
		protected int lengthOfProgressableTask = -1;
		protected int progress = 0;
		protected boolean progressableTaskDone = false;
		protected boolean terminateProgressableTask = false;
		
		
	// 2: methods
		public void changeNodeStates(ExtendedNode en, DataSet data) throws ExtendedBNException
		{
			// Rebuilds the node's states from data and always flags the node for NPT
			// recalculation, whatever its function mode.
			try
			{
				// The count is read before createExtendedStates replaces the states; read
				// afterwards it would already match data.size() and the children would never be
				// flagged.
				int noOfCurrentStates = en.getExtendedStates().size();
				
				en.createExtendedStates(data);
				//we know that the marginal and node potential is not good now
				en.setNptReCalcRequired(true);
				
				// Children are flagged only when the number of states changes, so relabelling with
				// the same count leaves their NPTs alone.
				if (noOfCurrentStates != data.size())
				{
					List children = this.getChildNodes(en);
					//we know that this child's NPT is now out of sync with this node
					// so flag the need for recalc
					for (int i = 0; i < children.size(); i++)
					{
						ExtendedNode childNode = (ExtendedNode) children.get(i);
						childNode.setNptReCalcRequired(true);
					}
				}
	
			} catch (ExtendedBNException ebne)
			{
				throw ebne;

			}
		}
		
		/**
		 * Like changeNodeStates, but only nodes in function mode 1 or 2 are flagged. For a
		 * RankedEN the labels come from en2 and the values from data, matched by position, so data
		 * needs at least as many points as en2 has states.
		 */
		public void changeNodeStates2(ExtendedNode en, ExtendedNode en2,DataSet data) throws ExtendedBNException
		{
			try
			{
				int noOfCurrentStates = en.getExtendedStates().size();
				if (en instanceof RankedEN){
					// take the state labels from en2 and the values from data
					DataSet ds=new DataSet();
					List cvtexs=en2.getExtendedStates();
					for(int j=0;j<cvtexs.size();j++){
						DataPoint dp=new DataPoint();
						ExtendedState exsc=((ExtendedState)cvtexs.get(j));
						dp.setLabel( exsc.getName().getShortDescription().toString());
						DataPoint dpdata=(DataPoint) data.getDataPoints().get(j);
						dp.setValue(dpdata.getValue());
						ds.addDataPoint(dp);
					}
					en.createExtendedStates(ds);
				}
				else if(en instanceof ContinuousIntervalEN){
					en.createExtendedStates(data);	
				}else if(en instanceof IntegerIntervalEN){
					en.createExtendedStates(data);	
				}else{
					en.createExtendedStates(data);
				}
				
				//we know that the marginal and node potential is not good now
				if(en.getFunctionMode()==2||en.getFunctionMode()==1)
					en.setNptReCalcRequired(true);
				
				if (noOfCurrentStates != data.size())
				{
					List children = this.getChildNodes(en);
					//we know that this child's NPT is now out of sync with this node
					// so flag the need for recalc
					for (int i = 0; i < children.size(); i++)
					{
						ExtendedNode childNode = (ExtendedNode) children.get(i);
						if(childNode.getFunctionMode()==2||childNode.getFunctionMode()==1)
							childNode.setNptReCalcRequired(true);
					}
				}
	
			} catch (ExtendedBNException ebne)
			{
				throw ebne;

			}catch(Exception e){
				// other exceptions are ignored
			}
		}
	/**
	 * Changes the type, then rebuilds the states from data. Children in mode 1 or 2 are flagged
	 * even when the state count is unchanged, unlike changeNodeStates.
	 */
	public ExtendedNode changeNodeType(ExtendedNode en, Class type, DataSet data) throws ExtendedNodeCreationException
	{
		try 
		{
			ExtendedNode newEn = this.changeNodeType(en, type);
			newEn.getExtendedStates().size();
			newEn.createExtendedStates(data);
			
			if (newEn instanceof ContinuousEN)
			{
				ContinuousEN cen = (ContinuousEN) newEn;
				if (cen.isDynamicallyDiscretisable() && cen.getFunctionMode() != 1)
				{
				}
				
			} else if (newEn.getFunctionMode() == 1 || newEn.getFunctionMode() == 2)
			{
				//we know that the marginal and node potential is not good now
				newEn.setNptReCalcRequired(true);
			}
			
			// Children are looked up from newEn, which has already replaced en in their parent
			// lists.
			List children = this.getChildNodes(newEn);
			//we know that this child's NPT is now out of sync with this node
			// so flag the need for recalc
			for (int i = 0; i < children.size(); i++)
			{
				ExtendedNode childNode = (ExtendedNode) children.get(i);
				if (childNode.getFunctionMode() == 1 || childNode.getFunctionMode() == 2)
				{
					//we know that the marginal and node potential is not good now
					childNode.setNptReCalcRequired(true);
				}
			}
			return newEn;
		} catch (ExtendedNodeCreationException e)
		{
			throw e;
		} catch (ExtendedBNException e)
		{
			throw new ExtendedNodeCreationException(e);
		}
	}
	
	/**
	 * Swaps en for a copy of the given class in place: same list slot, same place in each child's
	 * parent lists. ExtendedBNException and ExtendedNodeFunctionException are wrapped, so callers
	 * only see ExtendedNodeCreationException.
	 */
	public ExtendedNode changeNodeType(ExtendedNode en, Class type) throws ExtendedNodeCreationException
	{
		try 
		{
			// The copy is made before anything is changed, so if it throws, en is still listed,
			// still listened to and still a parent of its children.
			ExtendedNode newEn = en.copy(type);
			
			en.removeExtendedNodeListener(this);
			// The old position is kept so the new node takes the same slot and node order is
			// unchanged. en must belong to this BN, otherwise the index is -1 and remove fails.
			int position = this.extendedNodes.indexOf(en);
			
			this.extendedNodes.remove(position);
			
			// replace the old node by the new one in the children's parent lists
			List children = this.getChildNodes(en);
			for (int i = 0; i < children.size(); i++)
			{
				ExtendedNode child = (ExtendedNode) children.get(i);
				// Removing and re-adding at the same index keeps the child's parent order. The
				// default and current partitioned lists are handled separately because en may be
				// in one and not the other.
				int index = child.getDefaultPartitionedParentModelNodes().indexOf(en);
				if (index != -1)
				{
					child.getDefaultPartitionedParentModelNodes().remove(index);
					child.getDefaultPartitionedParentModelNodes().add(index, newEn);
				}
				index = child.getCurrentPartitionedParentModelNodes().indexOf(en);
				if (index != -1)
				{
					child.getCurrentPartitionedParentModelNodes().remove(index);
					child.getCurrentPartitionedParentModelNodes().add(index, newEn);
				}
			}
			
			this.extendedNodes.add(position, newEn);
			
			// This BN listens to the new node only once it is in the list, mirroring the removal
			// from the old node above.
			newEn.addExtendedNodeListener(this);
			
			// Fired only after the node list and all parent lists are updated, so listeners see
			// the finished replacement.
			extendedBNEventGenerator.fireExtendedNodeReplaced(this,en,newEn);
			
			return newEn;
		} catch (ExtendedNodeCreationException e)
		{
			throw e;
		} catch (ExtendedNodeFunctionException e)
		{
			throw new ExtendedNodeCreationException(e);
		}catch (ExtendedBNException e)
		{
			throw new ExtendedNodeCreationException(e);
		}
	}
	
	public List getPasteErrorLog()
	{
		return this.pasteErrorLog;
	}
	public boolean isPasteErrorCritical()
	{
		return this.pasteErrorCritical;
	}
	
	
	/**
	 * Every fire method copies the listener list under the lock and calls listeners outside it. A
	 * listener may then add or remove listeners during dispatch without disturbing the loop, and
	 * no lock is held while calling out.
	 */
	private class ExtendedBNEventGenerator
	{
	    ArrayList extendedBNListeners = new ArrayList();
	    
	    synchronized void addExtendedBNListener(ExtendedBNListener ebnl)
	    {
	        // Duplicates are ignored so a listener is called once per event.
	        if(extendedBNListeners.contains(ebnl)) return;
	        extendedBNListeners.add(ebnl);
	    }
	    
	    synchronized void removeExtendedBNListener(ExtendedBNListener ebnl)
	    {
	        extendedBNListeners.remove(ebnl);
	    }
	    
	    void fireExtendedBNNameDescriptionChanged(ExtendedBN ebn)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        // With no listeners the method returns before building an event.
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNNameDescriptionChanged(ebne);
	        }
	    }
	    
	    void fireExtendedBNPropagated(ExtendedBN ebn , String[] callSign)
	    {
	    	
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"", callSign);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNPropagated(ebne);
	        }
	        
	    }
	    
	    void fireExtendedNodeReplaced(ExtendedBN ebn, ExtendedNode oldNode, ExtendedNode newNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeReplaced(ebne, oldNode,newNode, ebn);
	        }
	    }
	    
	    void fireExtendedNodeRemoved(ExtendedBN ebn, ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeRemoved(ebne, exNode);
	        }
	    }
	    
	    void fireExtendedEdgeRemoved(ExtendedBN ebn, ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedEdgeRemoved(ebne, exNode);
	        }
	    }
	    
	    void fireExtendedBNAllEvidenceRetracted(ExtendedBN ebn , String[] callSigns)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"",callSigns);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNAllEvidenceRetracted(ebne);
	        }
	    }
	    
	    void fireExtendedBNInconsistentEvidencePropagated(ExtendedBN ebn , 
	    		String errorText)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, errorText);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNInconsistentEvidencePropagated(ebne);
	        }
	    }
	    
	    void fireExtendedBNIDChanged(ExtendedBN ebn , int oldId){
	    	  ArrayList copyExtendedBNListeners;

		        // make a copy of extendedBNListeners in synch block

		        synchronized (this)

		        {

		        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();

		        }

		        int size = copyExtendedBNListeners.size();

		        if ( size == 0 ) return;

		        

		        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn, oldId);

		        ExtendedBNListener listener;

		        for(int i = 0;i<size;i++)

		        {

		            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);

		            listener.extendedBNIDChanged(ebne);

		        }
	    }
	    
	    
	    void fireExtendedBNAboutToBePropagated(ExtendedBN ebn , String[] callSigns)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,"", callSigns);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNAboutToBePropagated(ebne);
	        }
	    }
	    
	  
	    /**
	     * If a listener throws ExtendedBNException it propagates from here, and listeners after it
	     * in the list are not called.
	     */
	    void fireExtendedBNConnBNNotFound(ExtendedBN ebn, boolean compile) 
	    throws ExtendedBNException
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn,compile);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNConnBNNotFound(ebne);
	        }
	    }
	    
	    void fireExtendedNodeEventFired(ExtendedBN ebn,ExtendedNodeEvent ene,String eventName)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodeEventFired(ebne, ene, eventName);
			}
	    }
	    
	    void fireExtendedNodeAdded(ExtendedBN ebn,ExtendedNode exNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedNodeAdded(ebne,exNode);
	        }
	    }
	    
	    void fireExtendedNodePasted(ExtendedBN exBN,ExtendedBN sourceEXBN,ExtendedNode sourceNode,
	    		ExtendedNode newExNode)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(exBN);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodePasted(ebne,sourceEXBN,sourceNode,newExNode);
			}
	    }
	    
	    void fireExtendedNodeAboutToBeCut(ExtendedBN targetEXBN,
	    		ExtendedBN sourceEXBN,int targetEXNodeID,int sourceEXNodeID,String nameCounter)
	    {
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(targetEXBN);
	        ExtendedBNListener listener;
			for (int i = 0; i < size; i++)
			{
				listener = (ExtendedBNListener) copyExtendedBNListeners.get(i);
				listener.extendedNodeAboutToBeCut(ebne,sourceEXBN,targetEXNodeID,sourceEXNodeID,nameCounter);
			}
	    }
	    
	    
	    void fireExtendedBNLearnt(ExtendedBN ebn)
	    {
	    	
	        ArrayList copyExtendedBNListeners;
	        // make a copy of extendedBNListeners in synch block
	        synchronized (this)
	        {
	        	copyExtendedBNListeners = (ArrayList)extendedBNListeners.clone();
	        }
	        int size = copyExtendedBNListeners.size();
	        if ( size == 0 ) return;
	        
	        ExtendedBNEvent ebne = new ExtendedBNEvent(ebn);
	        ExtendedBNListener listener;
	        for(int i = 0;i<size;i++)
	        {
	            listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
	            listener.extendedBNLearnt(ebne);
	        }
	        
	    }
	    

	}
	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene)
	{
		// The event name string is passed to listeners unchanged.
		this.extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "ExtendedNodeStatesWereReplaced");
	}
	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute)
	{
		this.extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "Node Attribute Changed");
	}
	
	/**
	 * Returns a new list of the nodes whose temporary order flag is not set, in the order of
	 * getExtendedNodes.
	 */
	public List getUnmarkedTemporaryNodeOrderFlagNodes()
	{
		    List unmarkedExtendedNodes = new ArrayList();

			List allExtendedNodes = this.getExtendedNodes();
		
			for (int i = 0; i < allExtendedNodes.size(); i++)
			{
				ExtendedNode enode = (ExtendedNode) allExtendedNodes.get(i);
				if (enode.isTemporaryNodeOrderFlag()) continue;
				unmarkedExtendedNodes.add(enode);
			}
		    
			return unmarkedExtendedNodes;
	}
	
	/**
	 * For a given node, check that all its parents are marked in their
	 * temporaryNodeOrderFlags.
	 * @param enode
	 * @return true if all parent nodes marked, otherwise false.
	 */
	public boolean isAllParentExtendedNodesMarkedForOrdering(ExtendedNode enode)
		throws ExtendedBNException
	{
		// Returns false at the first unmarked parent. A node with no parents counts as fully
		// marked.
		boolean ok = true;  // assume is ok, until disproved
		
		enode.getId();
	
		List parents = this.getParentNodes(enode);
		
	    for (int i = 0; i < parents.size(); i++)
	    {
	        ExtendedNode parent = (ExtendedNode) parents.get(i);
	
	        if (!parent.isTemporaryNodeOrderFlag()) {
	            return false;
	        }
	    }
	
	    return ok;
	}
	
	
	
	@Override
	public List getConnections() 
	{
		return connections;
	}
	public void setChildren(List children) 
	{
		this.children = children;
	}
	public List getChildren() 
	{
		return children;
	}
	public int getParentId() 
	{
		return parentId;
	}
	public void setParentId(int parentId) 
	{
		this.parentId = parentId;
	}
	/**
	 * Estimates the progress length before a task starts. Only taskType 0, a paste, is counted;
	 * any other type stores 0. For a paste, attributes must hold the nodes at 0, the connections
	 * at 1, the paste type string at 2 and the source ExtendedBN at 3. Example "copy" of 3 nodes,
	 * 2 connections, one node in function mode 1: 3+2+3+12+3 = 23, scaled to 23.
	 */
	private void calculateLengthOfProgressableTask(int taskType,List attributes)
	{
		int totalLength=0;
		
		//if it's been pasted
		if (taskType==0)
		{
			List nodesToPaste=(List)attributes.get(0);
			List nodeConnections=(List)attributes.get(1);
			String type=(String)attributes.get(2);
			ExtendedBN sourceBN=(ExtendedBN)attributes.get(3);
			final int NUM_NODES = nodesToPaste.size();
			totalLength+=NUM_NODES;
			
			//connections
			totalLength+=nodeConnections.size();
						 
			totalLength+=nodesToPaste.size();
			
			// The paste type is compared ignoring case.
			if (type.equalsIgnoreCase("copy"))
			{
				totalLength+=(4*NUM_NODES);
				
				for (int i=0; i<nodesToPaste.size(); i++)
				{
					ExtendedNode current=(ExtendedNode)nodesToPaste.get(i);
					if (current.getFunctionMode()==1
							||current.getFunctionMode()==2)
					{
						totalLength+=3;
					}
				}
			}
			else if (this!=sourceBN)
			{
				totalLength+=NUM_NODES;

				for (int i=0; i<nodesToPaste.size(); i++)
				{
					ExtendedNode current=(ExtendedNode)nodesToPaste.get(i);
					if (current.getFunctionMode()==1
							||current.getFunctionMode()==2)
					{
						totalLength+=2;
					}
				}
				
				totalLength+=NUM_NODES;
				
				totalLength+=NUM_NODES;
			}
			// The 1.02 factor adds about 2% headroom and intValue truncates, so the headroom only
			// shows from 50 units up: 49 becomes 49.98 and stays 49, while 50 becomes 51 and 100
			// becomes 102.
			totalLength=new Double((double)totalLength*1.02).intValue();
		}
		// Stored even when taskType is not a paste, so the length becomes 0 rather than staying at
		// -1.
		lengthOfProgressableTask=totalLength;
	}
	
	// Progressable interface
	public int getCurrentProgress()
	{
		return progress;
	}
	
	public int getLengthOfProgressableTask()
	{
		return lengthOfProgressableTask;
	}
	
	public void terminateProgressableTask()
	{
		//TODO give effect to this - not yet implemented
	}
	
	public boolean isProgressableTaskDone()
	{
		return this.progressableTaskDone;
	}
	
	public void resetProgressableTask()
	{
	   progress=0;
	   // -1 is the same "not yet calculated" value the field starts with.
	   lengthOfProgressableTask=-1;
	   progressableTaskDone=false;
	   terminateProgressableTask=false;
	}
	
	
	// Other methods
	
	public void updateCurrentProgress(int inc)
	{
		// Progress is not capped at the task length, and a negative inc lowers it.
		progress+=inc;
	}
	
	
	
	/**
	*  Forces the CoreBN controlled by this ExtendedBN to update the sizes of its
	*  Node Probability Tables.
	* 
	*  @param autoselectNodes passed on to the CoreBN's update.
	*  @throws ExtendedBNException if the CoreBN fails to update.
	*/
	public void forceCoreNPTsSizeUpdates(boolean autoselectNodes) throws ExtendedBNException
	{
		try
		{
			// CoreBNException is wrapped so callers deal only with ExtendedBNException.
			this.getConnBN().forceNPTsSizeUpdates(autoselectNodes);
		} catch (CoreBNException e)
		{
			throw new ExtendedBNException(e);
		}
	}
	
	
	public Hashtable getFinalMarginalList()
	{
		return this.finalMarginalList;
	}
	public void setFinalMarginalList(Hashtable finalMarginalList)
	{
		 // The given table itself is stored, not a copy, so later changes by the caller show
		 // through getFinalMarginalList.
		 this.finalMarginalList=finalMarginalList;
	}


	protected Model model = null;

	/**
	 * @param model the model to which this object is attached.
	 */
	public void setModel(Model model) {
		this.model = model;
	}
	
	/**
	 * 
	 * @return the model to which this object is attached.
	 */
	public Model getModel() {
		return this.model;
	}
	

}
