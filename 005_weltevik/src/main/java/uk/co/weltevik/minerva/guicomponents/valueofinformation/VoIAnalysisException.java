/*
 * Checked exception for value of information analysis failures; each of its four constructors
 * passes its message and cause straight to Exception.
 */
package uk.co.weltevik.minerva.guicomponents.valueofinformation;

/**
 * Exception raised by the value of information analysis.
 */
public class VoIAnalysisException extends Exception
{
	public VoIAnalysisException()
	{
		super();
	}

	public VoIAnalysisException(String msg)
	{
		super(msg);
	}

	public VoIAnalysisException(Throwable throwable)
	{
		super(throwable);
	}
	
	public VoIAnalysisException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}	
}
