package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code crra(c, eta)} — Constant Relative Risk Aversion utility for
 * consumption {@code c ≥ 0} and risk-aversion coefficient {@code eta > 0}.
 *
 * <ul>
 *   <li>{@code eta == 1}: log utility, {@code U(c) = ln(c)}.</li>
 *   <li>{@code eta != 1}: power utility,
 *       {@code U(c) = (c^(1-eta) - 1) / (1 - eta)}. Reduces to
 *       {@code c - 1} as {@code eta → 0} (risk-neutral, normalised).</li>
 * </ul>
 *
 * <p>Degenerate inputs: {@code c <= 0} returns {@code 0} (the asymptote
 * of the utility is finite at zero only for {@code eta < 1}; rather than
 * propagating -Infinity / NaN, the result is clipped at zero).</p>
 */
public class Crra extends PostfixMathCommand {

    public Crra() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double eta = PresentValue.popDouble(stack);
        double c   = PresentValue.popDouble(stack);

        // This check comes first, so zero, negative or NaN-free non-positive consumption returns 0
        // whatever eta is.
        if (c <= 0d) {
            stack.push(0d);
            return;
        }
        // A tolerance is used instead of exact equality so an eta within 1e-12 of 1 takes the log
        // branch; the power formula would divide by nearly zero there.
        if (Math.abs(eta - 1d) < 1e-12) {
            stack.push(Math.log(c));
            return;
        }
        // Example: c = 4 and eta = 0.5 give (4^0.5 - 1) / 0.5 = 2.
        stack.push((Math.pow(c, 1d - eta) - 1d) / (1d - eta));
    }
}
