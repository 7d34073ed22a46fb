package uk.co.weltevik.minerva.model.corebn;

import java.util.ArrayList;
import java.util.List;

/**
 * CoreBNBlockTable
 * - used in the storage of the probability values associated with nodes in the BN,
 *   note that the order of setting is important!!!
 */
public final class CoreBNBlockTable {
	public static final long serialVersionUID = 1L;
	
	//fields
	public List blocks;
	public int currentBlockIndex = -1;
	public int currentindexInBlock = -1;
	//constructors
	
	public CoreBNBlockTable(float[] dat){ //need to build table from a pre-initialised specifier
		blocks = new ArrayList();
		for(int index = 0; index < dat.length; index++){ //for each element in the original array
			CoreBNBlock b = new CoreBNBlock(); //build new block
			// buildBlock returns the last index it covered, and the loop's increment moves on to
			// the first index of the next block. Blocks therefore tile the array contiguously and
			// in order, which the binary search in getBlockIndex relies on.
			index = b.buildBlock(index,dat); //try to build from here onwards, and record where block was finished
			blocks.add(b); //add block (void/hollow as it may be) to list of Blocks
		}
	}
	
	//methods

	 /**get by index without counter manipulation**/
	public float getValue(int externalPos){
		// An index outside 0..length-1 gives -1 here, and blocks.get then throws.
		int blockIndex = getBlockIndex(externalPos, 0, blocks.size());
		CoreBNBlock b = (CoreBNBlock)blocks.get(blockIndex);
		int internalPos = externalPos - b.startIndex;
		return b.getValue(internalPos);
	}

	/**set by index without counter manipulation**/
	public void setValue(int externalPos, float value){
		int blockIndex = getBlockIndex(externalPos, 0, blocks.size());
		CoreBNBlock b = (CoreBNBlock)blocks.get(blockIndex);
		int internalPos = externalPos - b.startIndex;
		b.setValue(internalPos, value);
	}
	
	/**multiply in by index without counter manipulation**/
	public void multiplyIn(int externalPos, float value){
		int blockIndex = getBlockIndex(externalPos, 0, blocks.size());
		CoreBNBlock b = (CoreBNBlock)blocks.get(blockIndex);
		int internalPos = externalPos - b.startIndex;
		b.multiplyIn(internalPos, value);
	}
	
   	/**start reading from the beginning of the block table**/
	public void startCounter(){
		// A table built from an empty array has no blocks, so getNextValue would fail right after
		// this call.
		currentBlockIndex = 0;
	    currentindexInBlock = 0;
	}

    /**get the value at the internal counter position and increment counter**/
	public float getNextValue(){
		CoreBNBlock b = (CoreBNBlock)blocks.get(currentBlockIndex);
		float t = b.getValue(currentindexInBlock);
		incrementCounters(); //increment trying to keep currentBlockIndex and currentindexInBlock in agreement
		return t;
	}
    
    /**set the value at the internal counter position and increment counter**/
	public void setNextValue(float value){
		CoreBNBlock b = (CoreBNBlock)blocks.get(currentBlockIndex);
		b.setValue(currentindexInBlock, value);
		incrementCounters(); //increment trying to keep currentBlockIndex and currentindexInBlock in agreement
	}
	
   
    /**multiply in at the internal counter position and increment counter **/
	public void multiplyInNextValue(float value){
		CoreBNBlock b = (CoreBNBlock)blocks.get(currentBlockIndex);
		b.multiplyIn(currentindexInBlock, value);
		incrementCounters(); //increment trying to keep currentBlockIndex and currentindexInBlock in agreement
	}
    
    /**increment the counter**/
	private void incrementCounters(){
		//inc currentindexInBlock position
		CoreBNBlock b = (CoreBNBlock)blocks.get(currentBlockIndex);
		// endIndex minus startIndex is the last internal position, so this advances within the
		// block until the last slot and then moves on to the next block. This works the same for
		// null blocks, which are stepped over one position at a time.
		if(b.endIndex - b.startIndex > currentindexInBlock){
			currentindexInBlock++;
		}else{
			currentBlockIndex++;
			currentindexInBlock = 0;
			if(currentBlockIndex >= blocks.size()){ //if we are at the end of the last block reset blockcounters to -1
				// Both counters at -1 mean the cursor is exhausted; hasNextElement reports false
				// until startCounter is called again.
				currentBlockIndex = -1;
				currentindexInBlock = -1;
			}
		}
	}

	/**returns true if we can still call the cursor**/
	public boolean hasNextElement(){
		if(currentBlockIndex == -1){
			return false;
		} else {
			return true;
		}
	}
	
	/**method to return the blockIndex storing the index, or will return -1**/
	private int getBlockIndex(int pos, int from, int to){
		// This is a binary search over the half-open range from..to. It returns -1 when the range
		// is empty.
		if(from == to) return -1;
		int mid = (from+to)/2;
		CoreBNBlock b = (CoreBNBlock)blocks.get(mid);
		int order = b.containsIndex(pos);
		if(order == 0){
			return mid;
		}else if(order == -1){
			return getBlockIndex(pos, from, mid);
		} else {
			return getBlockIndex(pos, mid+1,to);
		}
	}
}
