/*
 * Checked exception extended by CoreBNNodeNotFoundException and CoreBNNotCompiledException; each
 * constructor passes its message and cause unchanged to Exception.
 */
package uk.co.weltevik.minerva.model.corebn;

/**
 * CoreBNException
 */
public class CoreBNException extends Exception{

	public CoreBNException(){
		super();
	}
	
	public CoreBNException(String msg){
		super(msg);
	}
	
	public CoreBNException(java.lang.Throwable throwable){
		super(throwable);
	}
	
	public CoreBNException(String msg, java.lang.Throwable throwable){
		super(msg, throwable);
	}
}
