package uk.co.weltevik.minerva.model.corebn;

/**
 * CoreBNBlock
 *  - used in the storage of arrays of probability values associated with nodes in the BN
 */
public final class CoreBNBlock {
	
	public static final long serialVersionUID = 1L;
	
	//fields
	public float[] data = null;
	public int startIndex;
	public int endIndex;
	public boolean nullArray = false;
	/**
	 * The largest run of zeros kept inside a stored block; a longer run splits it off as a null
	 * block.
	 */
	static final int ZERO_ALLOWANCE = 4;
	
	//constructors
	public CoreBNBlock(){
		//EMPTY CONSTRUCTOR
	}
	
	/**builds the block starting at startVal from dat and returns the last index it covers**/
	public int buildBlock(int startVal, float[] dat){
		startIndex = startVal;
		endIndex = this.getEndIndex(dat);
		if(!nullArray){
			data = new float[endIndex-startIndex+1]; //create array of sufficient size
			System.arraycopy(dat, startIndex, data, 0, data.length); //copy across values
		}
		//if the block is all zeros, data is left as null
		return endIndex; //return the last index of this block, so that the next block can be built from this index+1.
	}
	
	/**
	 * A block covering a run that starts with a non-zero value ends at its last non-zero value,
	 * and may hold up to ZERO_ALLOWANCE zeros inside it. With allowance 4 and data 1,0,0,0,0,0,2
	 * the block is 0..0 and the zeros start a new block. A run that starts with zero is one null
	 * block running to the next non-zero value.
	 */
	private int getEndIndex(float[] dat){ //float[] dat must always contain sufficient values!!
		int possibleIndex = startIndex;
		int counter = startIndex;
		if(dat[startIndex]!=0){ //first element is not zero, so proceed with construction as follows:
			while(counter < dat.length){ //while we are still inside the original array							
				if(dat[counter] != 0){ //found non zero element
					possibleIndex = counter; //we know the block end could possibly be at this position
					counter++; //move on to next element
				}else{ //found zero element
					counter++; //move on to next element
					// After the increment, counter minus possibleIndex minus 1 is the number of
					// zeros seen so far, so the block closes on the fifth consecutive zero.
					if((counter - possibleIndex) > ZERO_ALLOWANCE){ //current zero strip has exceeded allowance
						//return found index (because we have pre-emptively incremented counter)
						return possibleIndex;
					}
				}
			}
			//end of original array has been reached
			possibleIndex = counter-1; //move back to the last element
			return possibleIndex;
		} else { //first element is zero
			while(counter < dat.length && dat[counter]==0){ //while the strip of zeros lasts
				counter++; //move on to next element
			}
			//end of original array has been reached, or we have found a non zero value
			nullArray = true;
			return counter-1;
		}
	}
	
	//methods
	/**returns 0 if externalIndex lies in this Block, -1 if it lies before it and 1 if it lies after it**/
	protected int containsIndex(int externalIndex){ 
		if(externalIndex <= endIndex){
			if(externalIndex>=startIndex){
				return 0;
			}
			return -1;
		}
		return 1;
	}
	
	/**retrieves value from internalPos**/
	public float getValue(int internalPos){ 
		// A null block has no array, so reads give 0 and writes and multiplies are silently
		// dropped.
		if(nullArray){
			return 0;
		}else{
			return data[internalPos];
		}
	}
	/**sets value from internalPos**/
	public void setValue(int internalPos, float value){ 
		if(!nullArray){
			data[internalPos] = value;
		}
	}
	/**multiplies value into internalPos**/
	public void multiplyIn(int internalPos, float value){ 
		if(!nullArray){
			data[internalPos] = data[internalPos]*value;
		}
	}

}
