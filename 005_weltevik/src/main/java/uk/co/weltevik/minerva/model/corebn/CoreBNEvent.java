/*
 * Event whose source is a CoreBN, also kept in a typed field for getCoreBN.
 */
package uk.co.weltevik.minerva.model.corebn;

import java.util.EventObject;

/**
 * CoreBNEvent
 */
public class CoreBNEvent extends EventObject{

	private CoreBN coreBN;

	public CoreBNEvent(CoreBN coreBN){
		super(coreBN);
		this.coreBN = coreBN;
	}
	
	public CoreBN getCoreBN(){
		return coreBN;
	}
}
