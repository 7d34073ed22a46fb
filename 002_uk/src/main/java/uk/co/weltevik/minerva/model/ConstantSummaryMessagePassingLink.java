/*
 * Extends the constant link with a summary statistic and an optional percentile, alongside the
 * child's expression variable name and the four ids held by the parent classes. Both extra values
 * are plain state set and read through accessors, and clone copies all of them into a new link.
 */
package uk.co.weltevik.minerva.model;

import uk.co.weltevik.minerva.util.helpers.MathsHelper;

public class ConstantSummaryMessagePassingLink extends ConstantMessagePassingLink {

    private MathsHelper.SummaryStatistic summaryStatistic;
    /**
     * Null means no percentile is set; any non-null value has passed the range check in
     * setPercentile.
     */
    private Double percentile = null;
    
    
    public ConstantSummaryMessagePassingLink() {
        
    }
    public ConstantSummaryMessagePassingLink(MathsHelper.SummaryStatistic sumstat,
                                  String childNodeConstantName,
                                  int childEbnId,
                                  int parentEbnId,
                                  int childEnodeId,
                                  int parentEnodeId) {
        super(childNodeConstantName, childEbnId, parentEbnId, childEnodeId, parentEnodeId);        
        
        summaryStatistic = sumstat;
        
    }

    public void setSummaryStatistic(MathsHelper.SummaryStatistic summaryStatistic) {
        this.summaryStatistic = summaryStatistic;
    }

    public MathsHelper.SummaryStatistic getSummaryStatistic() {
        return summaryStatistic;
    }

    public Double getPercentile() {
        return percentile;
    }

  

    public void setPercentile(Double percentile) {
        // Null is allowed and clears the percentile. The bounds are inclusive, so 0 and 100 pass
        // while 100.5 throws. NaN needs its own test because both comparisons are false for it.
        if (percentile != null && (percentile < 0 || percentile > 100 || percentile.isNaN())) {
            throw new IllegalArgumentException("Percentile must be between 0 and 100, got "+percentile);
        }
        this.percentile = percentile;
    }

    public Object clone() {
        
        ConstantSummaryMessagePassingLink mpl = new ConstantSummaryMessagePassingLink(summaryStatistic, 
                                                                           getChildNodeExpressVariableName(), 
                                                                           getChildExtendedBNId(), 
                                                                           getParentExtendedBNId(), 
                                                                           getChildExtendedNodeId(), 
                                                                           getParentExtendedNodeId()
        );
        
        // The constructor takes no percentile, so it is copied here; without this line a clone
        // would have a null percentile.
        mpl.percentile = this.percentile;
        
        return mpl;
    }
    
    
}
