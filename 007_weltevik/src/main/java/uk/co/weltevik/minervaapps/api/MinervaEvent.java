/*
 * Event object carrying a message, and optionally a related file name, from a MinervaInterface
 * source; both strings stay editable through setters after construction.
 */
package uk.co.weltevik.minervaapps.api;

import java.util.EventObject;

public class MinervaEvent extends EventObject
{
	String message = "";
	/**
	 * Stays empty unless the three-argument constructor or the setter assigns it.
	 */
	String relevantFilename = "";

	public MinervaEvent(MinervaInterface sourceObject, String message)
	{
		super(sourceObject);
		this.message = message;

	}

	public MinervaEvent(MinervaInterface sourceObject, String message, String relevantFilename)
	{
		// Reuses the two-argument constructor so source and message are set first.
		this(sourceObject, message);
		this.relevantFilename = relevantFilename;
	


	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getRelevantFilename()
	{
		return this.relevantFilename;
	}

	public void setRelevantFilename(String filename)
	{
		this.relevantFilename = filename;
	}
	
}
