package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Customer lifetime value.
 * <ul>
 *   <li>{@code clv(margin, retention, discount)} — margin * retention /
 *       (1 + discount - retention), the perpetual CLV.</li>
 * </ul>
 */
public class Clv extends PostfixMathCommand {

    public Clv() { numberOfParameters = 3; }

    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Reverse pop order: discount first, margin last.
        double discount = PresentValue.popDouble(inputStack);
        double retention = PresentValue.popDouble(inputStack);
        double margin = PresentValue.popDouble(inputStack);
        double denom = 1.0d + discount - retention;
        // The negated test also sends a NaN denominator to 0, because NaN > 0 is false.
        if (!(denom > 0.0d)) {
            // Non-positive (or undefined) denominator: return 0.
            inputStack.push(0.0d);
            return;
        }
        // Example: margin 100, retention 0.8 and discount 0.1 give 80 / 0.3, about 266.7.
        inputStack.push(margin * retention / denom);
    }
}
