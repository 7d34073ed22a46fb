package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "sigma_level(dpmo)" — short-term sigma level from DPMO, by the 
 * Six Sigma convention 1.5 + Phi^-1(1 - dpmo/1e6) (adds the standard
 * 1.5-sigma process shift).
 */
public class SigmaLevel extends PostfixMathCommand {

    public SigmaLevel() {
        numberOfParameters = 1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: dpmo
        double dpmo = PresentValue.popDouble(stack);

        // DPMO is turned into a yield fraction. For example, 66807 gives about 0.933, and the
        // quantile of 1.5 plus the shift of 1.5 gives about 3.0.
        double frac = 1.0 - dpmo / 1e6;
        stack.push(StatsSupport.normInv(frac) + 1.5);
    }
    
}
