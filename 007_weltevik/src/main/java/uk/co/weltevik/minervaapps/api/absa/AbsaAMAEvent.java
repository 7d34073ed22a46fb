package uk.co.weltevik.minervaapps.api.absa;

import java.util.EventObject;

/**
 * An event of the Absa AMA interface: a message and, for saves, the file concerned.
 */
public class AbsaAMAEvent extends EventObject
{
	String message = "";
	String relevantFilename = "";

	public AbsaAMAEvent(AbsaAMAInterface sourceObject, String message)
	{
		super(sourceObject);
		this.message = message;
	}

	public AbsaAMAEvent(AbsaAMAInterface sourceObject, String message, String relevantFilename)
	{
		this(sourceObject, message);
		this.relevantFilename = relevantFilename;
	}

	public String getMessage()
	{
		return message;
	}

	public String getRelevantFilename()
	{
		return this.relevantFilename;
	}
}
