package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "ppm_defective(usl, lsl, mu, sigma)" — expected defectives in
 * parts-per-million from a normal process, usl/lsl being the
 * upper/lower spec limits and mu/sigma the process mean and
 * standard deviation.
 */
public class PpmDefective extends PostfixMathCommand {

    public PpmDefective() {
        numberOfParameters = 4;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: sigma
        double sigma = PresentValue.popDouble(stack);
        // 2: mu
        double mu = PresentValue.popDouble(stack);
        // 3: lsl
        double lsl = PresentValue.popDouble(stack);
        // 4: usl
        double usl = PresentValue.popDouble(stack);

        // The fraction comes from YieldNormal and is turned into a count per million of the share
        // that falls outside it. For example, a fraction of 0.999 gives 1000.
        double fraction = YieldNormal.fraction(usl, lsl, mu, sigma);
        stack.push(1e6 * (1.0 - fraction));
    }
    
}
