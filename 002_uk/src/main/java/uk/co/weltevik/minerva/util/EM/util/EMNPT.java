/*
 * Holds one node's probability table for Expectation-Maximisation learning: the child's and
 * parents' states, a row-major counter that the E step adds into, and the table rebuilt from that
 * counter. The constructor fixes the cell layout by computing offset, with the child varying
 * fastest, and labels every cell with its states. initialiseCounts needs NPT to be set first,
 * because it sizes counterRowMajor from it. The addToAllCounts variants add expected counts or
 * Gaussian statistics into the counter, updateNPTsFromCounts unpacks the counter into NPT, and
 * getNptForWeltevik returns NPT transposed as doubles.
 */
package uk.co.weltevik.minerva.util.EM.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBNClique;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;

/**
 * Stores parent states & N values expected counts from the E step<br>
 * Also stores data counts from data columns mapped to each node
 */
public final class EMNPT {
         
         public String childName;
         public double DMRatio = -1;
         public List <String> parentNames;
         List <String> allNames;
         List <String> childStates;
         public List <List <String >>parentStates;
         List <List <String >>allStates;
         public int childStateNo;
         List <Integer> parentStateNos;
         List <Integer> allStateNos;
         public int childType;
         List <Integer> parentTypes;
         
         public float [][] uniNPT;
         public float[][] NPT;
         public float[][] priorNPT;
         public float[] rowMajorNPT;
         private float[][] counts;
         public float[] counterRowMajor;
         /**
          * Stride of each variable in the row-major layout: parents in parentNames order, then the
          * child last with stride 1. Set by defineOffset.
          */
         private int offset[];
         private final float nodePriors[];
         boolean fixedNode;
         /**
          * Value that each counter cell starts from after initialiseCounts, clearCounts or
          * clearCounts2.
          */
         private int laplacianSmoothing;
         public boolean alldiscrete = true;
         /**
          * One label per row-major cell, holding the parent states and then the child state,
          * joined by #.
          */
         public List <String> stateRowMajor = null;
         public List <Integer> pcSequanceinData = null;
         public boolean containPNPT = false;
         /**
          * Chooses the slot layout used by addToAllCounts_Ga: 3 writes two slots per parent
          * combination, 2 writes three, and any other value adds nothing.
          */
         public int PNPType = 0;
         /**
          * Set to true by addToAllCounts_Ga when flag is set under PNPType 2, and by
          * addToAllCounts_hybrid_Ga when prob is above 0.99.
          */
         public boolean varFlag = false;  
         
         /**
          * cov_x and mean_s are running sums, allocated on the first addToAllCounts_Con_Ga call,
          * which also sets cov_init.
          */
         public double cov_x[][];
         public boolean cov_init = false;
         public double[][] suf_s;
         public double[] mean_s;
         public String[] paramNames;
         
         public int noofcom = 0;
         public double[][] Components = (double[][])null;
         public List<double[][]> HComponents = new ArrayList<double[][]>();
         public List<double[]> HCmeans = new ArrayList<double[]>();
         
         public List<double[][]> Hsuf_s = new ArrayList<double[][]>();
         public List<double[]> Hsuf_m = new ArrayList<double[]>(); 
         public List<String[]> Hcparents = new ArrayList<String[]>();
         public List<double[]> HCintsum = new ArrayList<double[]>();
         
         public List<String> dscnames = new ArrayList<String>();

         /**
          * Only allNames and allStates are new lists, each with the child appended after the
          * parents. The parent and child lists passed in are kept by reference. parentstates must
          * follow the order of parentnames, because offset and the cell labels index both by
          * position.
          */
         public EMNPT(
                 String childname,          
                 List <String> parentnames,
                 List <String> childstates, 
                 List <List <String >> parentstates,
                 int childtype,
                 List <Integer> partypes,
                 float[] getNodePriors,boolean discreteNPT
                 ){
              this.childName = childname;
              this.parentNames = parentnames;
              allNames = new ArrayList <String>();
              alldiscrete=  discreteNPT;
              parentnames.stream().forEach (s-> allNames.add(s));
              allNames.add(childname);
              this.childStates = childstates;
              this.parentStates = parentstates;
              allStates = new ArrayList <List <String>>();
              for (List <String> l : parentstates)
                  allStates.add(l);
              allStates.add(childstates);
              this.childType = childtype;
              this.parentTypes =  partypes;
              
              this.childStateNo = childstates.size();
              parentStateNos = new ArrayList<Integer>();
              allStateNos = new ArrayList<Integer>();
              // A single pass records each parent's state count in both parentStateNos and
              // allStateNos; the child's count is appended last, which matches the order of
              // allNames.
              parentstates.stream().
                      map(l->l.size()).
                      map(stateno -> {
                          parentStateNos.add(stateno);
                          return stateno;
                      }).
                      forEach(stateno -> allStateNos.add(stateno));
              allStateNos.add(this.childStateNo);

              
              // defineOffset has to run before staterowMajor, because staterowMajor reads offset.
              defineOffset();
              this.fixedNode= false;
              this.nodePriors = getNodePriors;
              stateRowMajor =  staterowMajor();
         }
         
         /**
          * NPT has child states as rows and parent combinations as columns; the transpose gives
          * one row per parent combination.
          */
         public double[][] getNptForWeltevik (){
        	 float [][] transposenpt = transposeNPT(NPT);
        	 return  floatTodoubleMatrix(transposenpt);
         }
         public double[][] getUniNptForWeltevik (){
             float [][] transposenpt = transposeNPT(uniNPT);
        	 return  floatTodoubleMatrix(transposenpt);
         }
     

        public   List <String> getChildStates (){
            return childStates;
        }

        public  void setFixedNode(boolean fixedNode) {
            this.fixedNode = fixedNode;
        } 

        public boolean isFixedNode() {
            return fixedNode;
        }

               
    public int[] getOffset() {
        return offset;
    }
    
    /**
     * Decodes every cell index i into its states through offset. Example: parents A with 2 states
     * and B with 3 states, child with 2 states, gives offset [6,2,1] and 12 cells. For i=7, A is
     * 7/6%2=1, B is 7/2%3=0 and the child is 7%2=1, so the label is a1#b0#c1.
     */
    public List<String> staterowMajor() {
        List<String> lst= new ArrayList<String>();
        int [] off= offset;
        int allstatenumber =1;
        for(int s= 0; s< allStateNos.size(); s++)
            allstatenumber *=allStateNos.get(s);
        for (int i = 0; i< allstatenumber;i++){
            String str = "";
            // offset has more than one entry only when there are parents; a node with no parents
            // gets labels that are bare child states.
            if (off.length >1){
                for (int t=0;t<(off.length - 1);t++){
                    int pl = parentStates.get(t).size();
                    str += parentStates.get(t).get(i/off[t] % pl)+"#";
                }
            }
            str += childStates.get((i / off[off.length - 1]) % (childStates.size()));
            lst.add(str);
        }
        return lst;
    }
    
    
    /**
     * jointprob must be at least as long as counterRowMajor and use the same row-major cell order.
     */
    public void addToAllCounts(double[] jointprob){
        for(int i = 0;i<counterRowMajor.length;i++)
            counterRowMajor[i] +=jointprob[i];
    }
    public void addToAllCounts_singleProb(double prob){
        counterRowMajor[0] +=prob;
    }
    /**
     * Marginalises the clique onto each node other than the child, one node at a time, and
     * multiplies those marginals into a vector over all combinations, with the last node in clique
     * order varying fastest. Example: marginals [0.2,0.8] and [0.5,0.5] give [0.1,0.1,0.4,0.4].
     */
    public double[] findCombine ( CoreBNClique cliq ){
        CoreBNCliqueList parmarclst = new CoreBNCliqueList();
        for(int j=0;j<cliq.getParticipatingNodes().size();j++){
            CoreBNNode pn= cliq.getParticipatingNodes().get(j);
            if (!pn.getAltId().equals(childName)){
                CoreBNNodeList self= new CoreBNNodeList();
                self.add(pn);
                CoreBNClique par = cliq.FactorMarginalization(self);
                parmarclst.add(par);
            }
        }
        int step = 1;
        for(int j=0;j<parmarclst.size();j++){
            CoreBNClique cl = parmarclst.get(j);
            int lent= cl.getPotentials().length;
            step *= lent;
        }
        double[] combin = new double [step];
        for(int j=0;j<combin.length;j++){
            combin[j]=1.0;
        }
        for(int j=0;j<parmarclst.size();j++){
            CoreBNClique cl = parmarclst.get(j);
            double[] po=cl.getPotentials();
            int interval = 1;
            for(int k = j+1;k<parmarclst.size();k++){
                CoreBNClique cl2 = parmarclst.get(k);
                interval *= cl2.getPotentials().length;
            }
            // combin.length is the product of all marginal lengths, so it is an exact multiple of
            // po.length*interval and the != test ends the loop.
            for(int g = 0;g!=combin.length; g=g+po.length*interval){
                for(int t = 0;t<po.length;t++){
                    int ss = t*interval;
                    for(int s = ss;s<(interval+ss);s++){
                        combin[s+g]= combin[s+g]*po[t];
                    }
                }
            }
        }
        return combin;
    }
    
    /**
     * Builds the same product of parent marginals as findCombine, then adds Gaussian statistics
     * for each parent combination, weighted by that combination's product value.
     */
    public void addToAllCounts_Ga(CoreBNClique cliq, double mean,double var, List enfs,boolean flag,double prob) {
        
        // product of the parents' marginals, as in findCombine
        CoreBNCliqueList parmarclst = new CoreBNCliqueList();
        for(int j=0;j<cliq.getParticipatingNodes().size();j++){
            CoreBNNode pn= cliq.getParticipatingNodes().get(j);
            if (!pn.getAltId().equals(childName)){
                CoreBNNodeList self= new CoreBNNodeList();
                self.add(pn);
                CoreBNClique par = cliq.FactorMarginalization(self);
                parmarclst.add(par);
            }
        }
        int step = 1;
        for(int j=0;j<parmarclst.size();j++){
            CoreBNClique cl = parmarclst.get(j);
            int lent= cl.getPotentials().length;
            step *= lent;
        }
        double[] combin = new double [step];
        for(int j=0;j<combin.length;j++){
            combin[j]=1.0;
        }
        for(int j=0;j<parmarclst.size();j++){
            CoreBNClique cl = parmarclst.get(j);
            double[] po=cl.getPotentials();
            int interval = 1;
            for(int k = j+1;k<parmarclst.size();k++){
                CoreBNClique cl2 = parmarclst.get(k);
                interval *= cl2.getPotentials().length;
            }
            for(int g = 0;g!=combin.length; g=g+po.length*interval){
                for(int t = 0;t<po.length;t++){
                    int ss = t*interval;
                    for(int s = ss;s<(interval+ss);s++){
                        combin[s+g]= combin[s+g]*po[t];
                    }
                }
            }
        }  
        
        // Two slots per combination: the weighted mean and the weighted squared mean. For example,
        // combination 1 writes slots 2 and 3.
        if (PNPType==3){
            for (int i =0; i<step; i++){
                int k= i*2;
                counterRowMajor[k] += combin[i]*mean;
                counterRowMajor[k+1] += combin[i]*mean*mean;
            }
        }

        // Three slots per combination: the mean term, the second-moment term and the weight. enfs
        // must hold one node function per combination, and its first parameter must be a String.
        if (PNPType==2){
            for (int i =0; i<step; i++){
                ExtendedNodeFunction enf = (ExtendedNodeFunction)enfs.get(i);
                List params= enf.getParameters();
                String str = (String)params.get(0);                                
                int k= i*3;
                // When flag is set, the unscaled mean, squared mean and weight are added, and
                // varFlag is set.
                if (flag){
                    counterRowMajor[k] += combin[i]*mean;
                    counterRowMajor[k+1] += combin[i]*mean*mean;
                    counterRowMajor[k+2] += combin[i];
                    varFlag = true;
                }
                else{
                         // The pattern matches any text that starts with a digit, optionally after
                         // a minus sign, such as 2.5 or -1. Such parameters take the unscaled
                         // path. For any other text, the terms are scaled by prob, and var rather
                         // than mean squared goes into the second slot.
                         if (str.matches("-?[0-9]+.*[0-9]*")){
                         counterRowMajor[k] += combin[i]*mean;
                         counterRowMajor[k+1] += combin[i]*mean*mean;
                         counterRowMajor[k+2] +=combin[i];
                         }
                         else{
                             counterRowMajor[k] +=combin[i]*prob*mean;
                             counterRowMajor[k+1] +=combin[i]*prob*var;
                             counterRowMajor[k+2] +=combin[i]*prob; 
                         }
                     }                                
            }
         }
      }
    
    /**
     * Three slots: the sum of means, the sum of second moments, and a count that rises by 1 on
     * each call. An unobserved value adds mean²+var, so mean 2 and var 1 add 5; an observed value
     * adds only 4.
     */
    public void addToAllCounts_single_Ga(double var,double mean,boolean obs) {
                counterRowMajor[0] +=mean;
                if (!obs){
                    counterRowMajor[1] +=mean*mean+var;
                     }
                else{
                    counterRowMajor[1] +=mean*mean;
                    }
                counterRowMajor[2] +=1;
            
        } 
            
       /**
        * The first call allocates zeroed arrays shaped like cov; every later call must pass arrays
        * with the same dimensions.
        */
       public void addToAllCounts_Con_Ga(double[][] cov, double[] means) {     
        if (!cov_init){
            cov_x = new double[cov.length][cov[0].length];
               for (int x = 0; x < cov_x.length; x++)
                    for (int y = 0; y < cov_x[0].length; y++)
                        cov_x[x][y] = 0.0;
            mean_s =  new double[cov.length];
                    for (int i =0; i< cov.length; i++)
                        mean_s[i]=0.0;                      
            cov_init = true;
         }

         // cov_init is always true at this point, so every call, including the first, adds into
         // the sums.
         if (cov_init){
               for (int i =0; i< cov.length; i++)
                for (int j =0; j< cov[0].length; j++)
                 cov_x[i][j] += cov[i][j];
         
               for (int j =0; j< cov.length; j++)  
                    mean_s[j] += means[j];
            }
       }
    
    /**
     * Example: prob 0.5, mean 3 and var 2 add 1.5, 1.0 and 0.5 to the three slots. Above 0.99, the
     * second slot takes prob·mean² instead, and varFlag is set.
     */
    public void addToAllCounts_hybrid_Ga(double prob,double mean,double var) {
        counterRowMajor[0] += prob * mean;
        if (prob <=0.99){
            counterRowMajor[1] += prob * var;
                }
        else{
                    counterRowMajor[1] += prob * mean * mean;
                    varFlag = true;
            }
        counterRowMajor[2] += prob;
        }
  
    /**
     * Unpacks a row-major vector into childStateNo rows, one per child state, and
     * length/childStateNo columns, one per parent combination. With 2 child states, [a,b,c,d]
     * becomes [[a,c],[b,d]].
     */
    public float[][] rowMajorToTable (float[] rmtable){
        int length = rmtable.length;
        int rowlength = this.childStateNo;
        int collength = length/this.childStateNo;
        float[][] table= new float[rowlength][collength];
        for (int x =0; x<collength; x++){
            for (int y =0;y<rowlength;y++){
                int index = x*rowlength+y;
                table[y][x]= rmtable[index];
            }
        }      
        return table;
    }
    
    /**
     * rowMajorNPT points to the counter array itself, so later additions or clears change it too.
     * NPT is a fresh table that holds raw counts, and nothing here normalises them.
     */
    public void updateNPTsFromCounts (){
        float[] rmtable = counterRowMajor;
         rowMajorNPT = rmtable; 
        NPT = rowMajorToTable(rowMajorNPT);
    }
    /**
     * Fills uniNPT with 1s in the same shape as the counter's table; NPT is left unchanged.
     */
    public void updateNPTsFromUniCounts (){
        float[] rmtable = counterRowMajor;
        rowMajorNPT =  rmtable; 
        float [] uni = new float[rowMajorNPT.length];
        for (int i = 0; i< uni.length; i++){
           uni[i]=1.0f;
        }
        uniNPT = rowMajorToTable(uni);
    }

	// for setting up the counter to NPT size
    public void initialiseCounts() {
        // NPT must already exist with at least one row; counts and counterRowMajor are both sized
        // rows×columns.
        int rowcount = NPT.length;
        int colcount = NPT[0].length;
        counts = new float[rowcount][colcount];
        counterRowMajor = new float[rowcount * colcount];
        
        for (int i = 0; i < rowcount * colcount; i++) {
          counterRowMajor[i] = laplacianSmoothing;
        }
    }
    public void clearCounts(){
        // counts exists only after initialiseCounts has run; clearCounts2 resets the counter
        // alone.
        for (int i = 0; i<counts.length;i++)
            Arrays.fill(counts[i], laplacianSmoothing);
        for (int i = 0; i<counterRowMajor.length;i++){
            counterRowMajor[i] = laplacianSmoothing;
        }
    }
    
     public void clearCounts2(){
        for (int i = 0; i<counterRowMajor.length;i++){
            counterRowMajor[i] = laplacianSmoothing;
        }
    }
    
     /**
      * Needs a table with at least one row, because the column count is read from row 0.
      */
     public float[][] transposeNPT (float[][] table){
        int rowcount = table.length;
        int colcount = table[0].length;
        float[][] trtable = new float[colcount][rowcount]; // make dimensions inverse
        for (int i=0; i<rowcount;i++){
            for (int j=0;j<colcount;j++){
                trtable[j][i]=table[i][j];
            }
        }
        return trtable;
    }
    
     public double[][] floatTodoubleMatrix (float[][] table){
        int rowcount = table.length;
        int colcount = table[0].length;
        double [][] doublematrix = new double [rowcount][colcount];
        for (int w=0;w<rowcount;w++){
            for (int h=0;h<colcount;h++){
                doublematrix[w][h]=table[w][h];
            }
        }
        return doublematrix;
    }
     
      /**
       * Each parent's stride is the product of the state counts of every variable after it. A node
       * with no parents gets offset [1]; see staterowMajor for a worked example.
       */
      public void defineOffset() {
        int parsize = parentNames.size();
        int chstatesize = childStates.size();
        this.offset = new int[parsize + 1];
        this.offset[parsize] = 1;
        if (!parentNames.isEmpty()) {
            this.offset[parsize - 1] = chstatesize;
            int p = chstatesize;
            int i;
            for (i = (parsize - 2); i >= 0; i--) {
              p = parentStateNos.get(i + 1) * p;
                this.offset[i] = p;
            }
          p = parentStateNos.get(i + 1) * p;
        }
    }
      
    
}
