package uk.co.weltevik.minerva.guicomponents.npteditorgc;

/**
 * This interface provides methods for DataGataherers at the GUI
 */

public interface DataGatherer{
   
   /**
    * Resets any info that have been saved as defaults
    */
   public boolean resetDefaults();
   
   /**
    * Commit the data. (eg, checks for validity)
    */
   public boolean commitData();
   
   /**
    * Does it have enough info to go onto the final stage
    */
   public boolean isDataComplete();
   
   /**
    * Stores the database prefs
    */
   public boolean setAsDefaults();
}
