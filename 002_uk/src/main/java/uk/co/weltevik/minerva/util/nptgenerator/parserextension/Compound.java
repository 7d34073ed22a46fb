/*
 * Combines any number of periodic rates into one compound rate for the expression parser. It
 * multiplies the growth factors (1 + r) of all arguments and subtracts one. Arguments come from
 * the evaluation stack through GenericHelper.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * {@code compound(r1, r2, [...])} → {@code (1+r1)(1+r2)...-1}. Variadic:
 * accepts as many rates as the user supplied, at least one.
 */
public class Compound extends PostfixMathCommand {

    public Compound() {
        // A count of -1 lets the parser accept any argument count. The count actually supplied
        // arrives in curNumberOfParameters, which is passed on to the list conversion.
        this.numberOfParameters = -1;   // variadic
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void run(Stack stack) throws EvaluationException {
        checkStack(stack);
        List params = GenericHelper.convertStackToList(stack, curNumberOfParameters);
        // An empty argument list would otherwise yield a growth of 1 and a result of 0, so this
        // case is rejected instead.
        if (params.isEmpty()) {
            throw new EvaluationException("compound() needs at least one argument.");
        }
        double growth = 1d;
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (!(param instanceof Number)) {
                throw new EvaluationException("Invalid parameter type for compound(): every argument must be a number.");
            }
            // With rates 0.1 and 0.2, growth is 1.1 · 1.2 = 1.32, and the pushed result is 0.32.
            // Argument order does not affect the product.
            growth *= 1d + ((Number) param).doubleValue();
        }
        stack.push(growth - 1d);
    }
}
