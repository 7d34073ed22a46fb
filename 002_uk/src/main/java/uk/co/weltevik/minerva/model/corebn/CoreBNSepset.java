/*
 * Models the separator between two junction-tree cliques: it holds the nodes they share and ranks
 * itself against other sepsets, first by shared-node count and then by combined clique weight. It
 * also owns the potential tables used in propagation. The constructor fixes the intersection,
 * mass, cost and table size. buildNPT4Sepset or the retraction rebuild allocates the current and
 * old arrays that the table methods read, and calculateAllMultiplicationFactors creates the factor
 * array. backupPotentials with revertBackToCompiledState, and snapshotTables with restoreTables,
 * save and restore this table state.
 */
package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

public final class CoreBNSepset
implements Serializable, Comparable
{
  
	public static final long serialVersionUID = 1L;

// --------------------------------------------------------------------------
// Basic Variables
// --------------------------------------------------------------------------
    
    private CoreBNClique clique1;
    private CoreBNClique clique2;
    /**
     * Number of shared nodes; compareTo sorts a larger mass first.
     */
    private int sepsetMass;
    /**
     * Sum of both cliques' cluster weights; it breaks ties in mass, with the smaller cost sorting
     * first.
     */
    private int sepsetCost;
    private CoreBNNodeList intersects;
    /**
     * Product of shared-node weights; it sizes the current, old and factor arrays.
     */
    private int intersectClusterWeight;
  

// --------------------------------------------------------------------------
// Constructor and Basic Initialisation
// --------------------------------------------------------------------------

    public CoreBNSepset(CoreBNClique c1, CoreBNClique c2)
    {
      clique1 = c1;
      clique2 = c2;
      // The intersection must be computed first because setMass and
      // initialiseIntersectClusterWeight read it.
      intersects = c1.intersectingNodes(c2);     
      setMass();
      setCost();
      initialiseIntersectClusterWeight();
    }



// --------------------------------------------------------------------------
// Public Methods
// --------------------------------------------------------------------------
    
    public int compareTo(Object sepset2)
    {
      // A non-sepset argument makes this cast throw ClassCastException.
      CoreBNSepset sep2 = (CoreBNSepset) sepset2;

      
      // Compare by sepset 'mass' (largest mass is 'less than')

      if ( this.sepsetMass > sep2.sepsetMass ) return -1;
      // Example: masses 3 and 2 give -1, so an ascending sort puts the larger separator first;
      // with equal masses, costs 10 and 12 also give -1.
      if ( this.sepsetMass < sep2.sepsetMass ) return 1;


      // Compare by sepset 'cost' (smallest cost is 'less than')
      
      if ( this.sepsetCost < sep2.sepsetCost ) return -1;
      if ( this.sepsetCost > sep2.sepsetCost ) return 1;

      return 0;

    } // compareTo()
    
    
    
    public String toString()
    {
      String toPrint = "<tr><td>Sepset joining cluster id ";
      toPrint += clique1.getCliqueId();
      toPrint += " with cluster id ";

      toPrint += clique2.getCliqueId();
      toPrint += " with node members: (";
      CoreBNNodeList intersects2 = intersects;
      int size = intersects2.size();
	  CoreBNNode nd = null;
      for (int it = 0; it < size; it++)
      {
    	  nd = intersects2.get(it);
        toPrint += nd.getAltId();
        toPrint += ", ";
      }
      // Drops the trailing separator; with no shared nodes the list prints as "()".
      if (toPrint.endsWith(", "))
      {
        toPrint = toPrint.substring(0, toPrint.length() - 2);
      }
      toPrint += ") with sepset tablesize: ";
      toPrint += intersectClusterWeight;
      toPrint += "<tr><td><br></br>";
      return toPrint;
    } // toString()
    

// --------------------------------------------------------------------------
// Protected Methods
// --------------------------------------------------------------------------
    
    protected void initialiseIntersectClusterWeight()
    {
      // Starting at 1 means an empty intersection yields a one-cell table; weights 2 and 3 give 6.
      int t = 1;
      CoreBNNodeList intersects2 = intersects;
      int size = intersects2.size();
      for (int i = 0 ; i < size; i++)
      {
        t = t * intersects2.get(i).getWeight();
      }
      intersectClusterWeight = t;
    }
    
    

// --------------------------------------------------------------------------
// Private Methods
// --------------------------------------------------------------------------
    
    private void setMass()
    {
      sepsetMass = intersects.size();
    }   
    
    
    private void setCost() 
    {
      sepsetCost = clique1.getClusterWeight() + clique2.getClusterWeight();
    }
  
// --------------------------------------------------------------------------
// Variables/Methods needed for Core Bayesian Network Propagation
// --------------------------------------------------------------------------    

    private int[][] index_Factors = null;
    
    private double[] currentPotentials;
    
    private double[] backUpCompiledCurrentPotentials = null;
    private double[] oldPotentials;
    private double[] backUpCompiledOldPotentials = null;
    private double[] multiplicationFactor;
    
    
    

	protected double[] getCurrentPotentials()
	{
		// Getters hand out the live arrays, so callers' writes change this sepset's tables.
		return currentPotentials;
	}

	protected double[] getOldPotentials()
	{
		return oldPotentials;
	}

	protected double[] getMultiplicationFactor()
	{
		return multiplicationFactor;
	}
    
	protected int[][] getIndex_Factors()
	{
		return this.index_Factors;
	}
	
	
	
	
	protected int buildNPT4Sepset() throws CoreBNException
	{
    		double[] currentPotentials2;
    		int size;
    	    int[][] indexFactors2;
			try
			{
				  // intersects is replaced by its ID-sorted form, so the index factors and
				  // getIntersects follow ascending node ID from here on.
				  intersects = intersects.sortByID();
				  CoreBNNodeList intersects2 = intersects;
			      // Current cells start at 1.0, the multiplicative identity; old cells keep Java's
			      // default of 0.0.
			      currentPotentials = new double[intersectClusterWeight];
			      oldPotentials = new double[intersectClusterWeight];
			      
			      currentPotentials2 = currentPotentials;
    		      size = currentPotentials2.length ;
    		      for (int i = 0; i < size; i++)
    		      { 
    		        currentPotentials2 [i] = 1.0;
    		      }


		    int N = intersects2.size();
		  	index_Factors = new int[N][2];
		  	indexFactors2 = index_Factors;
		    CoreBNNode n = null;
		    CoreBNNode m = null;
		    
		    // Each node's factor is the product of the state counts of the nodes after it, a
		    // row-major stride: nodes with 2, 3 and 4 states get 12, 4 and 1, and the last node
		    // always gets 1.
		    for (int i = 1; i < N+1; i++)
		    {     	

		    	n = intersects2.get(i-1);
				int factor = 1;

				for (int j = i+1; j < N+1; j++) // from the next one along
				{  
					m = intersects2.get(j-1);
					factor = factor * m.getStateLabels().length;		
				}
				// A later node with no state labels drives the product to zero and is rejected
				// here.
				if (factor <= 0)
				{
					throw new CoreBNException("Error in creating index factors when building NPT for Cliques: Factor <=0");
				}

				// Column 0 keeps the node ID and column 1 keeps its stride.
				indexFactors2[i-1][0] = n.getNodeID();    
				indexFactors2[i-1][1] = factor; 	  
				}
			}
			catch(OutOfMemoryError e)
			{
				// A zero return signals that allocation failed; arrays assigned before the failure
				// remain in place.
				return 0;
			}
			currentPotentials2 = null;
			indexFactors2 = null;
			// Reports the cells allocated for the current and old tables, e.g. 12 for a 6-cell
			// sepset.
			return size * 2;
	}
	
	
	protected void backupPotentials()
	{
		// Clones, so later propagation cannot alter the saved compiled state.
		backUpCompiledCurrentPotentials = currentPotentials.clone();
		backUpCompiledOldPotentials = oldPotentials.clone();
	}
	
	
	
    private void rebuildNPT4SepsetAtRetraction()
    {
    	    double[] currentPotentials2;
			// Restores the same initial tables as buildNPT4Sepset, without recomputing the index
			// factors.
			currentPotentials = new double[intersectClusterWeight];
			oldPotentials     = new double[intersectClusterWeight];
			currentPotentials2 = currentPotentials;
			int size = currentPotentials2.length ;
			for (int i = 0; i < size; i++)
			{ 
			currentPotentials2 [i] = 1.0;
			}
			currentPotentials2 = null;
	}
    
	
	
	protected void revertBackToCompiledState(boolean backedup)
	{
		    // Passing true requires backupPotentials to have run earlier, since the backup arrays
		    // are cloned here.
		    boolean hasbackedup  = backedup;
		if (hasbackedup){
			currentPotentials = backUpCompiledCurrentPotentials.clone();
			oldPotentials = backUpCompiledOldPotentials.clone();
		}
		else
			rebuildNPT4SepsetAtRetraction();
	}
	
	
	
    protected void calculateAllMultiplicationFactors()
    {
    	     // Each factor is current divided by old; cells whose old value is zero keep 0.0.
    	     multiplicationFactor = new double[intersectClusterWeight];
    	      double maxValue = -1.0;
    	      for (int i = 0; i < multiplicationFactor.length; i++)
    	      {
    	        double value = 0.0;
    	        if (oldPotentials[i] != 0)
    	        {
    	          value = MathsHelper.divideButAvoidFalseZeros(currentPotentials[i],oldPotentials[i]);
    	          // Capping at Double.MAX_VALUE keeps an infinite ratio finite, so the
    	          // normalisation below stays defined.
    	          multiplicationFactor[i] = Math.min(value, Double.MAX_VALUE);
    	          if (value > maxValue)
    	          {
    	            maxValue = Math.min(value, Double.MAX_VALUE);
    	          }
    	        }
    	      }
    		
	        for (int i = 0; i < multiplicationFactor.length; i++)
	        {
  	          // Dividing by the largest ratio scales the peak to 1: ratios 2, 4 and 0 become 0.5,
  	          // 1 and 0. If no ratio was computed, because every old cell is zero, maxValue stays
  	          // -1, and the factors, like those for a zero maximum, are all set to 0.
  	          if ((maxValue != 0)&&(maxValue != -1.0))
	          {
	        	  multiplicationFactor[i] /= maxValue;
	          }
              else
              {
            	  multiplicationFactor[i] = 0;
              }
	        }
    	  
    } // calculateAllMultiplicationFactors()
    


	/**
	 * Captured copy of sepset table arrays.
	 */
	static final class TableSnapshot
	{
		/**
		 * These fields hold the clones made by snapshotTables, or null where the source array was
		 * unset.
		 */
		final double[] current;
		final double[] old;
		final double[] factor;

		TableSnapshot(double[] c, double[] o, double[] f)
		{
			this.current = c;
			this.old = o;
			this.factor = f;
		}
	} // TableSnapshot


	TableSnapshot snapshotTables()
	{
		// Each array is cloned, so later propagation leaves the snapshot unchanged and it can be
		// restored more than once.
		return new TableSnapshot(
			this.currentPotentials == null ? null : this.currentPotentials.clone(),
			this.oldPotentials == null ? null : this.oldPotentials.clone(),
			this.multiplicationFactor == null ? null : this.multiplicationFactor.clone()
		);
	} // snapshotTables()


	private static double[] restoreArray(double[] into, double[] from)
	{
		// A null in the snapshot sets the field back to null.
		if (from == null) return null;

		// When the lengths match, values are copied in place, so arrays already handed out by the
		// getters stay current.
		if ((into != null) && (into.length == from.length))
		{
			System.arraycopy(from, 0, into, 0, from.length);
			return into;
		}

		return from.clone();
	} // restoreArray()


	void restoreTables(TableSnapshot t)
	{
		// Because restoreArray copies or clones, the snapshot's arrays are never shared with the
		// live fields.
		this.currentPotentials = restoreArray(this.currentPotentials, t.current);
		this.oldPotentials = restoreArray(this.oldPotentials, t.old);
		this.multiplicationFactor = restoreArray(this.multiplicationFactor, t.factor);
	} // restoreTables()


	protected void setCurrentValues2old()
    {
	      double[] currentPotentials2 = this.currentPotentials;
	      double[] oldPotentials2     = this.oldPotentials;
		  int size = oldPotentials2.length;
		  for (int i = 0; i < size; i++)
		  {
		    // Old takes the current value and current is zeroed, so a second call in a row leaves
		    // old all zero.
		    oldPotentials2[i] = currentPotentials2[i]; 
		    currentPotentials2[i] = 0.0; 
		  }    	  
		  currentPotentials2 = null;
		  oldPotentials2 = null;
    }


	protected int getMemoryUsageStats(boolean backedup)
	{
		int totalCells=0;
		// Current and old count as two tables, each index row as two cells, the factor array once,
		// and the backups as two more tables. The factor array must already exist.
		totalCells += currentPotentials.length*2;
		totalCells += index_Factors.length*2;
		totalCells += multiplicationFactor.length;
		if (backedup)
		{
			totalCells += currentPotentials.length*2;
		}

		return totalCells;
	}//getMemoryUsageStats()
	 
	 
	 public boolean checkSepsetPotential() {
	    	int zeroCount = 0;//zeroes shouldnt be a problem, only if all are zeros in a table
	    	for (int i = 0; i < currentPotentials.length; i++) 
	    	{
	    	    // A cell counts when it is zero, negative or NaN; the method returns false only
	    	    // once every cell counts. An empty table returns true because the loop never runs.
	    	    if (currentPotentials[i]== 0 || currentPotentials[i]<0||Double.isNaN(currentPotentials[i])) 
	    	    {
	    	       zeroCount++;
	    	    }	   
	    	    if(zeroCount == currentPotentials.length){
	    	    	return false;
	    	    }
	    	}
	    	return true;
	    }
	 
	 public boolean checkMultiplicationPotential() {
		 int zeroCount = 0;//zeroes shouldnt be a problem, only if all are zeros in a table
	    	for (int i = 0; i < multiplicationFactor.length; i++) 
	    	{
	    	    // Applies the same all-cells test as checkSepsetPotential to the multiplication
	    	    // factors.
	    	    if (multiplicationFactor[i]== 0 || multiplicationFactor[i]<0||Double.isNaN(multiplicationFactor[i])) 
	    	    {
	    	        zeroCount++;
	    	    }
	    	    if(zeroCount == multiplicationFactor.length){
	    	    	return false;
	    	    }
	    	}
	    	return true;
	    }
	 
	 public boolean checkoldPotential() {
		 int zeroCount = 0;//zeroes shouldnt be a problem, only if all are zeros in a table
	    	for (int i = 0; i < oldPotentials.length; i++) 
	    	{
	    	    // Applies the same all-cells test to the old potentials.
	    	    if (oldPotentials[i]== 0 || oldPotentials[i]<0||Double.isNaN(oldPotentials[i])) 
	    	    {
	    	        zeroCount++;
	    	    }
	    	    if(zeroCount == oldPotentials.length){
	    	    	return false;
	    	    }
	    	}
	    	return true;
	    }
	 
	    public void printpotential() {
	    	for (int i = 0; i < currentPotentials.length; i++) 
	    	{
	    	    Logger.out().println(currentPotentials[i]);
	    	}
	    }
	    
	    
	    public double[] getPotential() 
	    {
	    	return currentPotentials;
	    }
	    
	    
	    public CoreBNClique GBP_SepsetToClique(CoreBNSepset me) {
			// Build a clique over the members of the given sepset; build failures are ignored
			CoreBNClique clique = new CoreBNClique(me.intersects);
			try {
				clique.buildNPT4Clique();
			} catch (Exception e) {
			}
			return clique;
		}


// --------------------------------------------------------------------------
// Miscellaneous Methods
// --------------------------------------------------------------------------
  
    public CoreBNClique getClique1() {   return clique1; } 
    
    
    public CoreBNClique getClique2() {   return clique2; }

    
    
    protected boolean doIContain(CoreBNClique cliq)
    {
      // Membership is tested with equals against the two end cliques.
      if (clique1.equals(cliq)) return true;
      if (clique2.equals(cliq)) return true;
      return false;
    }
    
    
    
    protected CoreBNClique getMyNeighbouringClique(CoreBNClique cliquen)
    {
      if (cliquen.equals(clique1)) return clique2;
      if (cliquen.equals(clique2)) return clique1;
      // Callers get a fresh object rather than null when the argument is not at either end.
      return new CoreBNClique(true);  // return empty clique
    }
    
   
    
    /**
     * After buildNPT4Sepset this is the ID-sorted list.
     */
    public CoreBNNodeList getIntersects() { return intersects; }
     


    // Sepset "tablesize" = product of weights of nodes in sepset.

    int getIntersectClusterWeight()  {   return intersectClusterWeight; }


} // end of (class) CoreBNSepset
