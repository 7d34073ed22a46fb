/*
 * Multiplies any number of numeric arguments. It gets them as a list from
 * GenericHelper.convertStackToList, passing curNumberOfParameters. It checks each one and folds it
 * into a running product that starts at 1.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * "product(a, b, c, ...)" — the product of all arguments.
 */
public class Product extends PostfixMathCommand {

    public Product() {
        numberOfParameters = -1;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        checkStack(stack);
        List params = GenericHelper.convertStackToList(stack, this.curNumberOfParameters);

        // An empty argument list is rejected rather than returning the multiplicative identity 1.
        if (params.isEmpty()) {
            throw new EvaluationException("product() needs at least one argument.");
        }

        double product = 1.0;
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if (!(param instanceof Number)) {
                throw new EvaluationException("Invalid parameter type for product(): every argument must be a number.");
            }
            // Any zero argument makes the result 0, and large factors can overflow to infinity.
            // Example: 2, 3 and 4 give 24.0.
            product *= ((Number) param).doubleValue();
        }
        stack.push(product);
    }
}
