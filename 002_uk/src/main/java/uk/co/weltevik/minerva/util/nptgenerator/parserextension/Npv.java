package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * "npv(rate, cf1, cf2, ...)" — net present value. The first argument is
 * the discount rate and every following argument is a cash flow at t = 0,
 * 1, 2, .... Computes cf1 + cf2/(1+r) + cf3/(1+r)^2 + ...
 */
public class Npv extends PostfixMathCommand {

    public Npv() {
        numberOfParameters = -1;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        checkStack(stack);
        // The list is built from the stack in this call's argument count. Index 0 is taken as the
        // rate, so the list is assumed to keep call order.
        List params = GenericHelper.convertStackToList(stack, this.curNumberOfParameters);

        // A rate with no cash flows is rejected instead of returning 0.
        if (params.size() < 2) {
            throw new EvaluationException("npv() needs a rate and at least one cashflow.");
        }

        double rate = asDouble(params.get(0));
        double base = 1.0 + rate;
        double npv = 0.0;
        // cash flow k is at t = k-1, so it is discounted by base^(k-1)
        for (int k = 1; k < params.size(); k++) {
            double cf = asDouble(params.get(k));
            // The first cash flow is undiscounted (base^0). For example, rate 0.1 with flows -100
            // and 110 gives -100 + 100 = 0.
            npv += cf / Math.pow(base, k - 1);
        }
        stack.push(npv);
    }

    /**
     * Shared conversion for npv arguments. Any non-Number element, including null, raises an
     * EvaluationException.
     */
    static double asDouble(Object o) throws EvaluationException {
        if (!(o instanceof Number)) {
            throw new EvaluationException("npv(): every argument must be a number.");
        }
        return ((Number) o).doubleValue();
    }
}
