package uk.co.weltevik.minerva.util.model;

/**
 * Used to report progress in classes that are carrying out potentially slow tasks.
 */
public interface Progressable {
	/**
	 * Returns the current progress i.e. the number of increments of work that have been done
	 * so far.
	 * 
	 * @return The number of increments done so far.
	 */
	public int getCurrentProgress ();
	
	/**
	 * Returns the total progress i.e. the number of increments of work that need to be done.
	 * 
	 * @return The total number of increments.
	 */
	public int getLengthOfProgressableTask();
	
	/**
	 * Used to terminate or cancel a running process or task.
	 */
	public void terminateProgressableTask();
	
	/**
	 * Returns true if the progressable task has ended (it could have ended
	 * normally without completing if it was cancelled).
	 */
	public boolean isProgressableTaskDone();
	
	/**
	 * Resets the progressable task so that it can be reused if necessary.
	 */
	
	public void resetProgressableTask();

        /**
         * Returns a message about the current progress in the task.
         * 
         * @return The progress message, or null if there is none.
         */
        default public String getProgressMessage() {
            return null;
        }
	
}
