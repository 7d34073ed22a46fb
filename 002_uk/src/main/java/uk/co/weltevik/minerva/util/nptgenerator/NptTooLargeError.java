package uk.co.weltevik.minerva.util.nptgenerator;

/**
* Thrown when an NPT is too large to be generated.
*/

public class NptTooLargeError extends Error {

	private static final long serialVersionUID = 1; 
	
	public NptTooLargeError ( String s ) { super (s); }
	
}
