/*
 * CoreBNException subtype that CoreBNEdge throws from isIncommingEdge and isOutgoingEdge when a
 * node's ID matches neither end; its constructors only delegate upward.
 */
package uk.co.weltevik.minerva.model.corebn;

/**
 * CoreBNNodeNotFoundException
 */
public class CoreBNNodeNotFoundException extends CoreBNException{

	public CoreBNNodeNotFoundException(){
		super();
	}
	
	public CoreBNNodeNotFoundException(String msg){
		super(msg);
	}
	
	public CoreBNNodeNotFoundException(java.lang.Throwable throwable){
		super(throwable);
	}
	
	public CoreBNNodeNotFoundException(String msg, java.lang.Throwable throwable){
		super(msg, throwable);
	}
}
