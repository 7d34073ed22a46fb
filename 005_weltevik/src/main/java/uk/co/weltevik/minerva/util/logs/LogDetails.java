package uk.co.weltevik.minerva.util.logs;

import java.util.ArrayList;
import java.util.List;

/**
 * LogDetails class
 */
public class LogDetails 
{
	/** List of log entries wrapped up in LogEntry objects **/
  public List<LogEntry> entries = new ArrayList<LogEntry>();
	
	/**
	 * Get the log entries
	 * @return List of LogEntry objects
	 */
	public List<LogEntry> getEntries() 
	{
		return entries;
	}
	
  /**
   * Add a log entry
   * @param message Log entry
   * @param isError True if this log entry is for an error
   */
  public void addLog(String message, boolean isError)
  {
    entries.add(new LogEntry(message,isError));
  }

  /**
   * Remove a log entry
   * @param index Zero-based index of the log to remove
   */
  public void removeLog(int index)
  {
    entries.remove(index);
  }

  /**
   * Retrieve a log entry
   * @param index Zero-based index of the entry to retrieve
   * @return LogEntry object
   */
  public LogEntry getLog(int index)
  {
    return entries.get(index);
  }
  
  /**
   * Get total number of errors logged
   * @return Number of errors logged
   */
  public int getErrorCount()
  {
  	// Counts by scanning every entry, so the cost grows with the log size.
  	int errorCount=0;
  	for (int i=0; i<entries.size(); i++)
  	{
  		LogEntry entry = entries.get(i);
  		if (entry.isError()) errorCount++;
  	}
  	return errorCount;
  }
}
