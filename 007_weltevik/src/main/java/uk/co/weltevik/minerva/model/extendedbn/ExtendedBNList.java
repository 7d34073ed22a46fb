package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * <p>
 * Title: ExtendedBNList
 * </p>
 * 
 * <p>
 * Description: This is a list of extendedBN objects, since Minerva needs to be able to handle more than one collection of extendedBN objects.
 * </p>
 * <p>
 * Extended BNs are wrappers for Core BNs that provide additional functionality.
 * </p>
 * 
 * 
 */

public class ExtendedBNList implements Writable, Progressable
{

	/**
	 * The version value held by all instances of this class (it is static).
	 */
	public static double version = 1.0;

	/**
	 * The ExtendedBNs collection.
	 */
	public List extendedBns = null;
	
	
	/**
	 * Calculate the length of the ExtendedBNList NPT recalc task.
	 */
	public static final int PROGRESSABLE_RECALC_NPTS = 0;

	
	/**
	 * Marks progress of expression recalculation tasks.
	 */
	private static final int PROGRESS_RECALC_EXPRESSION = 1;
	/**
	 * Marks progress of partitioned expression recalculation tasks.
	 */
	private static final int PROGRESS_RECALC_PARTITIONED_EXPRESSION = 2;

	
	/**
	 * Determines the size of the progress bar buffer, so the progress bar rolls on to complete
	 * rather than finishing at 99% or so.
	 */
	private final static double PROGRESS_RECALC_BUFFER = 1.01;


	/**
	 * The length of the progressable task.
	 */
	protected int lengthOfProgressableTask = -1;

	/**
	 * The progress of the progressable task.
	 */
	protected int progress = 0;

	/**
	 * Whether the progressable task is done.
	 */
	protected boolean progressableTaskDone = false;

	/**
	 * If set to true then an operation that frequently checks whether to terminate itself or not, will exit.
	 */
	protected boolean terminateProgressableTask = false;

	/**
	 * Constructor for an empty ExtendedBNList.
	 */
	public ExtendedBNList()
	{
		extendedBns = new ArrayList();

	}



	/**
	 * Constructor for a ExtendedBNList from a list of existing ExtendedBNs.
	 * 
	 * @param extendedBns
	 *            The list of existing ExtendedBNs.
	 */
	public ExtendedBNList(List extendedBns)
	{
		this();
		if (extendedBns != null)
		{
			for (int i = 0; i < extendedBns.size(); i++)
			{
				ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
				// Ids that clash within the given list are reassigned as each BN is added.
				this.addExtendedBN(ebn, true);
			}
		}

	}



	/**
	 * Get the version of the class.
	 * 
	 * @return The version.
	 */
	public double getVersion()
	{
		return version;
	}



	/**
	 * Set the version of the class.
	 * 
	 * @param version
	 *            The overriding version.
	 */
	public void setVersion(double version)
	{
		// Sets the static field, which changes the version for every instance.
		ExtendedBNList.version = version;
	}



	/**
	 * How many ExtendedBNs are there?
	 * 
	 * @return The size of the extendedBns collection.
	 */
	public int size()
	{
		if (extendedBns != null)
		{
			return extendedBns.size();
		}
		else
			return 0;
	}



	/**
	 * Add an ExtendedBN to the list, but only if there is not already an ExtenedBN already with the same id.
	 * 
	 * @param extendedBN
	 *            The extendedBN object.
	 * @param assignUnquieID
	 *            If true a new id will be assigned if needed.
	 * @return The oldID, which is the same as the new id unless a new id has been assigned.
	 */
	public int addExtendedBN(ExtendedBN extendedBN, boolean assignUnquieID)
	{
		// Without assignUnquieID the BN is added with whatever id it has, even one already in use.
		int oldId = extendedBN.getId();
		// Don't add the extendedBN if it's already in the list.
		if (extendedBns.contains(extendedBN))
			return -1;
		// Check that the extendedBN id isn't already in use and if so assign a new one.
		if (assignUnquieID)
		{
			// The loop keeps scanning after reassigning, and later entries are compared against
			// the old id, so a second clash gets yet another id. The new id comes from
			// Identifier.getNextAvailableId over the current list.
			for (int i = 0; i < extendedBns.size(); i++)
			{
				ExtendedBN extendedBn2 = (ExtendedBN) extendedBns.get(i);
				if (extendedBn2.getId() == oldId)
				{
					int nextId = Identifier.getNextAvailableId(extendedBns);
					extendedBN.setId(nextId);
				}
			}
		}
		extendedBns.add(extendedBN);
		// Returns the id the BN had before any reassignment, so callers can map old references to
		// the new id.
		return oldId;
	}



	/**
	 * Add a list of ExtendedBNs to the list, but only if there is not already an ExtendedBN already with the same id.
	 * 
	 * @param extendedBNs
	 *            The list of ExtendedBNs.
	 * @return A list of the old ids.
	 */
	public int[] addExtendedBNs(List extendedBNs)
	{
		List allExtendedBNs = null;
		// oldIds[j] holds the pre-reassignment id of extendedBNs[j], in input order.
		int[] oldIds = new int[extendedBNs.size()];
		for (int j = 0; j < extendedBNs.size(); j++)
		{
			ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(j);
			int id = extendedBN.getId();
			oldIds[j] = id;
			// Check that the extendedBN id isn't already in use and if so assign a new one.
			for (int i = 0; i < this.extendedBns.size(); i++)
			{
				ExtendedBN extendedBn2 = (ExtendedBN) this.extendedBns.get(i);
				if (extendedBn2.getId() == id)
				{
					// The next id is chosen against both the existing and the incoming BNs, so it
					// cannot collide with an incoming BN added later in this loop. Unlike
					// addExtendedBN, there is no check for the same object already being present.
					allExtendedBNs = new ArrayList();
					allExtendedBNs.addAll(this.extendedBns);
					allExtendedBNs.addAll(extendedBNs);
					int nextId = Identifier.getNextAvailableId(allExtendedBNs);
					extendedBN.setId(nextId);
				}
			}
			// Each BN is added straight away, so later incoming BNs are checked against it as
			// well.
			extendedBns.add(extendedBN);
		}
		return oldIds;
	}

	/**
	 * Remove one of the ExtendedBNs from the collection.
	 * 
	 * @param id The id of the ExtendedBN to remove.
	 * @return The removed ExtendedBN.
	 */
	public ExtendedBN removeExtendedBN(int id) throws ExtendedBNNotFoundException
	{
		ExtendedBN extendedBN = getExtendedBN(id);
		extendedBns.remove(extendedBN);
		return extendedBN;
	}

	/**
	 * Get one of the ExtendedBNs from the collection.
	 * 
	 * @param id
	 *            The id of the ExtendedBN.
	 * @return The ExtendedBN found with the same id.
	 * @exception ExtendedBNNotFoundException
	 */
	public ExtendedBN getExtendedBN(int id) throws ExtendedBNNotFoundException
	{
		ExtendedBN extendedBn = null;
		for (int i = 0; i < extendedBns.size(); i++)
		{
			extendedBn = (ExtendedBN) extendedBns.get(i);
			if (extendedBn.getId() == id)
			{
				return extendedBn;
			}
		}
		throw new ExtendedBNNotFoundException("The ExtendedBN with ID " + id + " was not found.");
	}



	/**
	 * Get the ExtendedBN at a particular index.
	 * 
	 * @param index
	 *            The index of the ExtendedBN that you want.
	 * @return The ExtendedBN at the index.
	 */
	public ExtendedBN getExtendedBNAtIndex(int index)
	{
		// An out-of-range index is clamped to the first or last entry instead of throwing.
		// Example: with 3 entries, index 7 returns entry 2 and -1 returns entry 0. An empty list
		// returns null.
		if (index < 0) index = 0;
		else if (index >= extendedBns.size()) index = extendedBns.size() - 1;
		if (extendedBns.size() == 0)
		{
			return null;
		}
		return (ExtendedBN) extendedBns.get(index);
	}



	/**
	 * Find an Extended BN with a given name.
	 * 
	 * @param name
	 *            The name to look for.
	 * @return The Extended BN with the name, or null if none found.
	 */
	public ExtendedBN getExtendedBNWithName(String name)
	{
		if (extendedBns.size() == 0)
		{
			return null;
		}
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
			// Matches on the short description of the name only; the first match in list order
			// wins.
			if (ebn.getName().getShortDescription().equals(name)) return ebn;
		}
		return null;
	}
	
	/**
	 * This method returns a list of ExtendedBNs that have ids corresponding to the ids in the parameter.
	 *
	 * @param ids The ids of the BNs being sought.
	 * @param excludeDuplicates If true then the ids will not point to duplicates of the same BN (i.e. the list returns is unique).
	 * @return The list of ExtendedBNs that correspond to the ids.
	 */
	public List getExtendedBN(int[] ids, boolean excludeDuplicates)
	{
		List extendedBNs = new ArrayList();
		for (int i = 0; i < ids.length; i++)
		{
			int id = ids[i];
			try
			{
				ExtendedBN exBN = this.getExtendedBN(id);
				// Ids that are not found are skipped without error, so the result may be shorter
				// than ids. With excludeDuplicates false, a repeated id yields the same BN twice.
				if (!excludeDuplicates || (excludeDuplicates && !extendedBNs.contains(exBN)))
					extendedBNs.add(exBN);
			}
			catch (ExtendedBNNotFoundException e)
			{
			}
		}
		return extendedBNs;
	}



	/**
	 * Retrieve the Extended BN with a specific connection id.
	 * 
	 * @param connID
	 *            The connection id.
	 * @return The Extended BN with the connection id, or null if none found.
	 */
	public ExtendedBN getExtendedBNWithConnID(String connID)
	{
		if (extendedBns.isEmpty()) return null;
		
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
			// Calls equals on each BN's conn id, so every BN needs a non-null conn id; connID
			// itself may be null and then simply never matches.
			if (ebn.getConnID().equals(connID))
				return ebn;
		}
		return null;
	}



	/**
	 * Retrieve the Extended BN with a specific id.
	 * 
	 * @param id
	 *            The id.
	 * @return The Extended BN with the id.
	 */
	public ExtendedBN getExtendedBNWithID(int id)
	{
		if (extendedBns.isEmpty()) return null;
		
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
			if (ebn.getId() == id)
				return ebn;
		}
		return null;
	}



	/**
	 * Get all the ExtendedBNs in the collection
	 * 
	 * @return The ExtendedBNs.
	 */
	public List getExtendedBNs()
	{
		// Returns the live backing list, so changes the caller makes alter this collection.
		return extendedBns;
	}



	/**
	 * Compiles all the ExtendedBNs that are not yet compiled.
	 * 
	 * @param fireUpExtendedNodeEvents
	 *            Not used.
	 * @exception ExtendedBNException
	 */
	public void compileAllExtendedBNs(boolean fireUpExtendedNodeEvents) throws ExtendedBNException, InconsistentEvidenceException
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			// BNs that are already compiled are skipped; the fireUpExtendedNodeEvents flag is
			// ignored.
			ExtendedBN extendedBn = (ExtendedBN) extendedBns.get(i);
			if (!extendedBn.isCompiled()) 
				extendedBn.compile();
		}
	}



	/**
	 * Propagates all the ExtendedBNs.
	 * 
	 * @param fireUpExtendedNodeEvents
	 *            If true then the event handling in ExtendedNode will fire up.
	 * @exception ExtendedBNException
	 */
	public void propagateAllExtendedBNs(boolean fireUpExtendedNodeEvents) throws NPTGeneratorException, ExtendedBNException
	{
		// The BNs are propagated in list order, and the first exception stops the rest.
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extendedBn = (ExtendedBN) extendedBns.get(i);
		
			extendedBn.propagate(fireUpExtendedNodeEvents, false);
		}
	}
	
	/**
	 * Removes all evidence from all nodes in all ExtendedBNs.
	 * 
	 * @param fireUpExtendedNodeEvents
	 *            If true then the event handling in ExtendedNode will fire up.
	 * @exception ExtendedBNException
	 */
	public void retractAllEvidenceOnAllExtendedBNs(boolean fireUpExtendedNodeEvents) throws ExtendedBNException, InconsistentEvidenceException
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extendedBn = (ExtendedBN) extendedBns.get(i);
			extendedBn.retractAllEvidence(fireUpExtendedNodeEvents);
		}
	}


	
	/**
	 * Reinitialises all the ExtendedBNs.
	 * 
	 * @param fireUpExtendedNodeEvents
	 *            If true then the event handling in ExtendedNode will fire up.
	 * @exception ExtendedBNException
	 */
	public void reinitiliseAllEvidenceOnAllExtendedBNs(boolean fireUpExtendedNodeEvents) throws ExtendedBNException, InconsistentEvidenceException
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extendedBn = (ExtendedBN) extendedBns.get(i);
			extendedBn.reinitialise(fireUpExtendedNodeEvents);
		}
	}

	
	/**
	 ** This method will ensure all Extended BNs lose their connections to their Core BNs.
	 */
	public void removeAllConnBNs()
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN bn = (ExtendedBN) extendedBns.get(i);
			// Clears the link on each ExtendedBN only; the CoreBN objects themselves are not
			// touched.
			bn.setConnBN(null);
		}
	}



	/**
	 * Return the ExtendedBN that contains a particular node.
	 * 
	 * @param exNode
	 *            The node to look for.
	 * @return The ExtendedBN containing the node, or null if it isn't found.
	 */
	public ExtendedBN getExtendedBNThatContainsNode(ExtendedNode exNode)
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extendedBn = (ExtendedBN) extendedBns.get(i);
			// Returns the first BN whose node list contains exNode, using equals.
			if (extendedBn.getExtendedNodes().contains(exNode))
			{
				return extendedBn;
			}
		}
		return null;
	}



	/**
	 * Return a node within a specific ExtendedBN.
	 * 
	 * @param exBNID
	 *            The position of the extendedBN in the list.
	 * @param exnID
	 *            The id of the extendedNode.
	 * @return The extended node found.
	 * @exception ExtendedNodeNotFoundException
	 */
	public ExtendedNode getExtendedNodeFromExtendedBN(int exBNID, int exnID) throws ExtendedNodeNotFoundException
	{
		// exBNID is treated as a list position, not an ExtendedBN id; a position outside the list
		// throws ExtendedNodeNotFoundException.
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exbn = (ExtendedBN) extendedBns.get(i);
			if (i == exBNID)
			{
				return exbn.getExtendedNode(exnID);
			}

		}
		throw new ExtendedNodeNotFoundException("Extended Node with id " + exnID + " was not found in Extended BN with id "
				+ exBNID + ".");
	}



	/**
	 * Return a node with a specific name within a Minerva project.
	 * 
	 * @param name
	 *            The name of the node to look for.
	 * @return The extended node found.
	 */
	public ExtendedNode getExtendedNodeWithName(String name)
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exbn = (ExtendedBN) extendedBns.get(i);
			// Returns the first matching node in list order, so a name used in several BNs
			// resolves to the earliest BN.
			ExtendedNode enode = exbn.getExtendedNodeWithName(name);
			if (enode != null)
				return enode;
		}
		return null;
	}



	/**
	 * This method will return a list containing all the ExtendedBNs that have DD nodes.
	 * 
	 * @return The list of ExtendedBNs.
	 */
	public List getExtendedBnsWithDDNodes()
	{
		List returnList = new ArrayList();
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exBN = (ExtendedBN) extendedBns.get(i);
			if (exBN.hasDDNodes())
			{
				returnList.add(exBN);
			}
		}
		return returnList;
	}


	
	/**
	 * This method will return a list containing all the ExtendedBNs that have ranked nodes.
	 * 
	 * @return The list of ExtendedBNs.
	 */
	public List getExtendedBnsWithRankedNodes()
	{
		List returnList = new ArrayList();
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exBN = (ExtendedBN) extendedBns.get(i);
			if (exBN.hasRankedNodes())
			{
				returnList.add(exBN);
			}
		}
		return returnList;
	}



	/**
	 * This method will return a list containing all the ExtendedBNs that have statistical nodes.
	 * 
	 * @return The list of ExtendedBNs.
	 */
	public List getExtendedBnsWithStatisticalNodes()
	{
		List returnList = new ArrayList();
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exBN = (ExtendedBN) extendedBns.get(i);
			if (exBN.hasStatisticalNodes())
			{
				returnList.add(exBN);
			}
		}
		return returnList;
	}



	/**
	 * This method returns a List of all the ExtendedNodes accross all of the ExtendedBNs.
	 * 
	 * @return The ExtendedNodes.
	 */
	public List getAllExtendedNodes()
	{
		List exns = new ArrayList();
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN exbn = (ExtendedBN) extendedBns.get(i);
			exns.addAll(exbn.getExtendedNodes());
		}
		return exns;
	}



	/**
	 * This will regenerate the NPTs for every node in the Minerva Project. Use this method wisely as it can be very time consuming!
	 * 
	 * @param autoAdjustStateRanges
	 *            True if auto adjust of state ranges required.
	 * @exception ExtendedBNException
	 * @exception MinervaRangeException
	 * @exception InconsistentEvidenceException
	 * @exception NPTGeneratorException
	 * @exception NPTGeneratorInsufficientStateRangeException
	 */
	public void regenerateNPTforEveryExtendedNode(boolean autoAdjustStateRanges)
			throws ExtendedBNException, MinervaRangeException, InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException
	{
		// The length is computed over every node in every ExtendedBN before any work starts, so
		// progress counts up towards a fixed total.
		this.calculateLengthOfProgressableTask(PROGRESSABLE_RECALC_NPTS);
		
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN bn = (ExtendedBN) extendedBns.get(i);
			List extendedNodes = bn.getExtendedNodes();
			for (int j = 0; j < extendedNodes.size(); j++)
			{
				// Termination is checked before each node, so a stopped run leaves some NPTs
				// regenerated and others untouched. progressableTaskDone is still set so that
				// waiting callers see the task as finished.
				if (this.terminateProgressableTask)
				{
					this.progressableTaskDone = true;
					return;
				}
				ExtendedNode node = (ExtendedNode) extendedNodes.get(j);
				// Dynamically discretisable continuous nodes are skipped here, but they still add
				// to progress below so the total stays consistent.
				boolean ddNode = false;
				if (node instanceof ContinuousEN && ((ContinuousEN) node).isDynamicallyDiscretisable())
				{
					ddNode = true;
				}
				// Skip connectable input nodes, whose NPT is calculated from other (parent) nodes, and
				// dynamically discretisable nodes.
				if (!node.isConnectableInputNode() && !ddNode)
				{
					bn.regenerateNPT(node, autoAdjustStateRanges, false, false);
				}
				// Function mode 1 is an expression, 2 a partitioned expression.
				int funMode = node.getFunctionMode();
				if (funMode == 1)
				{
					this.updateCurrentProgress(PROGRESS_RECALC_EXPRESSION);
				}
				else
				if (funMode == 2)
				{
					this.updateCurrentProgress(PROGRESS_RECALC_PARTITIONED_EXPRESSION);
				}
			}
		}
		this.progressableTaskDone = true;
	}
	
	
	/**
	 * This will flag the NPT of every Ranked Node in a Minerva Project for recalculation.
	 * 
	 * @param autoAdjustStateRanges True if auto adjust of state ranges required.
	 * @exception ExtendedBNException
	 * @exception MinervaRangeException
	 * @exception InconsistentEvidenceException
	 * @exception NPTGeneratorException
	 * @exception NPTGeneratorInsufficientStateRangeException
	 */
	public void regenerateNPTforEveryExtendedRankNode(boolean autoAdjustStateRanges)
			throws ExtendedBNException, MinervaRangeException, InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException
	{
		// The length counts expression nodes in all ExtendedBNs, but only ranked nodes advance
		// progress here, so a run ends with progress below the computed length.
		this.calculateLengthOfProgressableTask(PROGRESSABLE_RECALC_NPTS);
		
		// effectedExBNs is replaced by the call below, so the empty list made here is never used.
		List effectedExBNs = new ArrayList();
		List rankNodes = new ArrayList();
				
		effectedExBNs = this.getExtendedBnsWithRankedNodes();
		for (int i = 0; i < effectedExBNs.size(); i++)
		{
			ExtendedBN bn = (ExtendedBN) effectedExBNs.get(i);
			List extendedNodes = bn.getExtendedNodes();
			
			for (int j = 0; j < extendedNodes.size(); j++)
			{
				if (extendedNodes.get(j) instanceof RankedEN)
				{
					rankNodes.add(extendedNodes.get(j));
					
				}
			}
			
			for (int j = 0; j < rankNodes.size(); j++)
			{
				if (this.terminateProgressableTask)
				{
					this.progressableTaskDone = true;
					return;
				}
				ExtendedNode node = (ExtendedNode) rankNodes.get(j);
				
				// Don't update an input node that is connectable because its NPT is anyway calculated from other (parent) nodes.
				if (!node.isConnectableInputNode())
				{
					// This only flags the NPT for recalculation; nothing is regenerated in this
					// method.
					node.setNptReCalcRequired(true);
				}
				// Function mode 1 is an expression, 2 a partitioned expression.
				int funMode = node.getFunctionMode();
				if (funMode == 1)
				{
					this.updateCurrentProgress(PROGRESS_RECALC_EXPRESSION);
				}
				else
				if (funMode == 2)
				{
					this.updateCurrentProgress(PROGRESS_RECALC_PARTITIONED_EXPRESSION);
				}
			}
						
			// rankNodes is recreated per ExtendedBN, so each BN flags only its own ranked nodes.
			rankNodes = new ArrayList();
		}
		this.progressableTaskDone = true;
	}
	
	

	/**
	 * Test to see if ExtendedBN is already in the list.
	 * 
	 * @param ebn
	 *            The ExtendedBN object.
	 * @return True if it is already in the list.
	 */
	public boolean contains(ExtendedBN ebn)
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extbn = (ExtendedBN) extendedBns.get(i);
			// Calls equals on ebn, so a null ebn throws only when the list is not empty.
			if (ebn.equals(extbn))
				return true;
		}
		return false;
	}

	/**
	 * Test to see if an ExtendedBN with the same id is already in the list.
	 */
	public boolean contains2(ExtendedBN ebn)
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extbn = (ExtendedBN) extendedBns.get(i);
			// Matches by id alone, unlike contains, so a different object with the same id counts
			// as present.
			if (ebn.getId() == extbn.getId())
				return true;
		}
		return false;
	}

	/**
	 * Test to see if an ExtendedBN with the given id is in the list.
	 */
	public boolean contains3(int ebnid)
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN extbn = (ExtendedBN) extendedBns.get(i);
			if (ebnid == extbn.getId())
				return true;
		}
		return false;
	}

	/**
	 * Write to an XML file.
	 * 
	 * @param parentElement
	 *            The parent element.
	 */
	public void writeXML(Element parentElement)
	{
		// The extended node collection element.
		Element extendedBNListElement = XMLUtilities.createElement(parentElement, "extendedBN_list", "");
		extendedBNListElement.addAttribute("class", this.getClass().getName());
		// The static version is written, so every instance writes the same value.
		extendedBNListElement.addAttribute("version", version + "");
		// Add the child nodes.
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
			ebn.writeXML(extendedBNListElement);
		}
	}



	/**
	 * Write to a JPP file. Each line is returned in a list.
	 * 
	 * @return The list of fields.
	 */
	public List write() throws MinervaReadWriteException
	{
		// The list of strings.
		List objects = new ArrayList();
		// Sort out the fields for the first line.
		StringBuilder fields = new StringBuilder();
		// The header line is class~version~count. read relies on this order and on the count to
		// know how many ExtendedBNs follow.
		fields.append(this.getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(extendedBns.size());
		objects.add(fields.toString());
		// Add the child nodes.
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
			objects.addAll(ebn.write());
		}
		return objects;
	}



	/**
	 * Read an Extended BN List from an XML file.
	 * 
	 * @param parentElement
	 *            The Extended BN List XML element.
	 * @exception MinervaClassMismatchException
	 */
	public void readXML(Element parentElement) throws MinervaClassMismatchException, Exception
	{
		// The extendedBN list element.
		Element extendedBNListElement = XMLUtilities.getSingleNodeElement(parentElement, "extendedBN_list");
		// Check the class
		String tempString = XMLUtilities.getStringAttributeValue(extendedBNListElement, "class");
		// Stops before reading any children if the stored class name differs from this class.
		GenericHelper.checkForClassMismatch(tempString, this.getClass().getName());
		// Read the extendedBN elements.
		List extendedBNElements = XMLUtilities.getNodeSubList(extendedBNListElement, "extendedBN");
		for (int i = 0; i < extendedBNElements.size(); i++)
		{
			Element extendedBNElement = (Element) extendedBNElements.get(i);
			// BNs read from XML are appended to any already present, with no check for ids that
			// are already in use.
			ExtendedBN exBN = new ExtendedBN(null);
			exBN.readXML(extendedBNElement);
			extendedBns.add(exBN);
		}
	}



	/**
	 * Read a set of lines from a MNS file.
	 * 
	 * @param strings
	 *            The set of lines.
	 * @param currentLineNumber
	 *            The line number being read.
	 * @return The current line number.
	 */
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException
	{
		try
		{
			// The string fields.
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			// Check the class.
			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
			// Skip the version.
			st.nextToken();
			// read the number of extendedBNs.
			int numExtendedBNs = Integer.parseInt(st.nextToken());
			// Increment the line number.
			currentLineNumber++;
			// Now load in the extendedBNs.
			for (int i = 0; i < numExtendedBNs; i++)
			{
				ExtendedBN ebn = new ExtendedBN(null);
				// Each ExtendedBN reads its own lines and returns the next line to read, so the
				// BNs must be read in the order they were written.
				currentLineNumber = ebn.read(strings, currentLineNumber);
				extendedBns.add(ebn);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(Environment.err());
			// The line is reported 1-based. Any failure, including a malformed count, is wrapped;
			// BNs added before the failure stay in the list.
			throw new MinervaReadWriteException("Problem reading ExtendedBNList at line " + (currentLineNumber + 1), e);
		}
		return currentLineNumber;
	}



	/**
	 * Get a list of all the Extended BN ids.
	 * 
	 * @return The list of Extended BN ids.
	 */
	public int[] getAllExtendedBNIds()
	{
		int[] ids = new int[extendedBns.size()];
		for (int i = 0; i < extendedBns.size(); i++)
		{
			ids[i] = ((ExtendedBN) extendedBns.get(i)).getId();
		}
		return ids;
	}



	/**
	 * Get the highest ExtendedBN id in the collection.
	 * 
	 * @return The highest Extended ExtendedBN id.
	 */
	public int getHighestAllocatedExtendedBNID()
	{
		// Starting from 0 means a list that is empty or has only negative ids reports 0.
		int highest = 0;
		for (int i = 0; i < extendedBns.size(); i++)
		{
			if (((ExtendedBN) extendedBns.get(i)).getId() > highest)
			{
				highest = ((ExtendedBN) extendedBns.get(i)).getId();
			}
		}
		return highest;
	}



	/**
	 * Get rid of all unpropagated evidence in all the ExtendedBNs.
	 * 
	 * @exception ExtendedBNException
	 */
	public void clearUnpropagatedEvidence() throws ExtendedBNException
	{
		for (int i = 0; i < extendedBns.size(); i++)
		{
			((ExtendedBN) extendedBns.get(i)).clearUnpropagatedEvidence();
		}
	}



	/**
	 * Calculates the lengh of the progressable task.
	 * 
	 * @param taskType
	 *            The type of task to calc the length.
	 */
	private void calculateLengthOfProgressableTask(int taskType)
	{
		// Only PROGRESSABLE_RECALC_NPTS is counted; any other task type stores a length of 0.
		int totalLength = 0;
		// If it is the node NPT recalc task then count the expression (1) and
		// partitioned expression (2) nodes in all the extended BNs, weighting
		// partitioned expressions more heavily.
		if (taskType == PROGRESSABLE_RECALC_NPTS)
		{
			for (int i = 0; i < extendedBns.size(); i++)
			{
				ExtendedBN bn = (ExtendedBN) extendedBns.get(i);
				List extendedNodes = bn.getExtendedNodes();
				for (int j = 0; j < extendedNodes.size(); j++)
				{
					ExtendedNode node = (ExtendedNode) extendedNodes.get(j);
					int funMode = node.getFunctionMode();
					// Function mode 1 adds PROGRESS_RECALC_EXPRESSION (1) and mode 2 adds
					// PROGRESS_RECALC_PARTITIONED_EXPRESSION (2). This must match the increments
					// made in the regenerate methods, or progress will not line up with the
					// length.
					if (funMode == 1)
					{
						totalLength = totalLength + PROGRESS_RECALC_EXPRESSION;
					}
					else
					if (funMode == 2)
					{
						totalLength = totalLength + PROGRESS_RECALC_PARTITIONED_EXPRESSION;
					}
				}
			}
			// Applies the 1.01 buffer twice so the final progress total is a little below the
			// stored length, letting the bar roll on to complete. Example: 200 counted units
			// become 202, then 204. Below 100 units the int truncation drops the buffer, so 50
			// stays 50.
			totalLength = new Double(totalLength * PROGRESS_RECALC_BUFFER).intValue();
			totalLength = new Double(totalLength * PROGRESS_RECALC_BUFFER).intValue();
		}
		this.lengthOfProgressableTask = totalLength;
	}



	/**
	 * Retrive the current progress.
	 * 
	 * @return The current progress.
	 */
	public int getCurrentProgress()
	{
		return this.progress;
	}



	/**
	 * Retrive the length of the progressable task - will return -1 if no task has been set running.
	 * 
	 * @return The length of the progressable task.
	 */
	public int getLengthOfProgressableTask()
	{
		return this.lengthOfProgressableTask;
	}



	/**
	 * Terminate the progressable task.
	 */
	public void terminateProgressableTask()
	{
		this.terminateProgressableTask = true;
	}



	/**
	 * Has the progressable task completed?
	 * 
	 * @return True if the progressable task is done.
	 */
	public boolean isProgressableTaskDone()
	{
		return progressableTaskDone;
	}



	/**
	 * Set whether the progressable task is done.
	 * 
	 * @param done
	 *            Done or not.
	 */
	public void setProgressableTaskDone(boolean done)
	{
		this.progressableTaskDone = done;
	}



	/**
	 * Reset the progressable task.
	 */
	public void resetProgressableTask()
	{
		this.progress = 0;
		// -1 marks that no task length has been calculated yet.
		lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
	}
	
	

	/**
	 * Increase the progress of the progressable task by a given value.
	 * 
	 * @param inc
	 *            The increment value.
	 */
	public void updateCurrentProgress(int inc)
	{
		progress = progress + inc;
	}
	
	
	/**
	 * This method will return a List of all the ExtendedBNs that use this particular CoreBN.
	 * 
	 * @param coreBN The single reference CoreBN.
	 * @return The list of ExtedBNs.
	 */
	public List getExtendedBNsThatShareThisCore(CoreBN coreBN)
	{
	  List shareCores = new ArrayList();
	    
	  for (int i = 0; i < extendedBns.size(); i++)
	  {
	    ExtendedBN ebn = (ExtendedBN) extendedBns.get(i);
	
	    // Compares by reference, so only BNs holding this exact CoreBN instance are returned.
	    if (ebn.getConnBN() == coreBN)
	    {
	       shareCores.add(ebn);
	    }
		    	
	  }
	  
	  return shareCores;
	}
}
