/*
 * CoreBNException subtype with no extra state; its four constructors forward message and cause, so
 * catching CoreBNException also catches it.
 */
package uk.co.weltevik.minerva.model.corebn;

/**
 * CoreBNNotCompiledException
 */

public class CoreBNNotCompiledException extends CoreBNException{

	public CoreBNNotCompiledException(){
		super();
	}
	
	public CoreBNNotCompiledException(String msg){
		super(msg);
	}
	
	public CoreBNNotCompiledException(java.lang.Throwable throwable){
		super(throwable);
	}
	
	public CoreBNNotCompiledException(String msg, java.lang.Throwable throwable){
		super(msg, throwable);
	}
}
