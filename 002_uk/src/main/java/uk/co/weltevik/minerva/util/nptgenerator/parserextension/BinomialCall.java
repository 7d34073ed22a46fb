package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing a European Cox-Ross-Rubinstein binomial lattice
 * call option price. BinomialCall takes six parameters in the order: spot (S),
 * strike (K), riskFreeRate (r, continuously compounded), volatility (sigma),
 * timeToExpiry (t, years), and steps (the number of binomial periods).
 * Calls 'BinomialOption.price' with the supplied parameters; the European and
 * American flavours differ only in the early-exercise check.
 */
public class BinomialCall extends PostfixMathCommand {

    public BinomialCall() {
        numberOfParameters = 6;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        // Six arguments are popped in reverse, from steps back to spot.
        final double steps = PresentValue.popDouble(stack);
        final double t = PresentValue.popDouble(stack);
        final double sigma = PresentValue.popDouble(stack);
        final double r = PresentValue.popDouble(stack);
        final double k = PresentValue.popDouble(stack);
        final double s = PresentValue.popDouble(stack);

        // The flags select a call (true) and European exercise (false).
        stack.push(BinomialOption.price(s, k, r, sigma, t, steps, true, false));
    }
}
