package uk.co.weltevik.minervaapps.api.absa;

import java.util.EventObject;

/**
 * An event of the Absa AMA interface: a message.
 */
public class AbsaAMAEvent extends EventObject
{
	/**
	 * Starts empty, but a null message passed to the constructor is kept as null.
	 */
	String message = "";

	public AbsaAMAEvent(AbsaAMAInterface sourceObject, String message)
	{
		super(sourceObject);
		this.message = message;
	}

	/** The form AbsaAMAInterface uses for saves; nothing reads the file name, so it is not kept. */
	public AbsaAMAEvent(AbsaAMAInterface sourceObject, String message, String relevantFilename)
	{
		this(sourceObject, message);
	}

	public String getMessage()
	{
		return message;
	}
}
