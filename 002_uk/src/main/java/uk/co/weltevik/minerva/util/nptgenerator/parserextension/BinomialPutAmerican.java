package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing an American-style Cox-Ross-Rubinstein
 * binomial lattice put option price. Same parameters as
 * 'BinomialPut' but applies the early-exercise check at each node.
 */
public class BinomialPutAmerican extends PostfixMathCommand {

    public BinomialPutAmerican() {
        numberOfParameters = 6;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double steps = PresentValue.popDouble(stack);
        final double t = PresentValue.popDouble(stack);
        final double sigma = PresentValue.popDouble(stack);
        final double r = PresentValue.popDouble(stack);
        final double k = PresentValue.popDouble(stack);
        final double s = PresentValue.popDouble(stack);

        // The flags select a put (false) and American early exercise (true).
        stack.push(BinomialOption.price(s, k, r, sigma, t, steps, false, true));
    }
}
