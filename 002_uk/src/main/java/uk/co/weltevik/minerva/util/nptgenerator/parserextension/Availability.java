package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing steady-state availability:
 * availability = MTTF / (MTTF + MTTR). Availability takes two
 * parameters in the order: mttf (mean time to failure) and mttr (mean time to
 * repair).
 */
public class Availability extends PostfixMathCommand {

    public Availability() {
        numberOfParameters = 2;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double mttr = PresentValue.popDouble(stack);
        final double mttf = PresentValue.popDouble(stack);

        // For mttf 90 and mttr 10 this gives 0.9; with both 0 the result is NaN.
        stack.push(mttf / (mttf + mttr));
    }
}
