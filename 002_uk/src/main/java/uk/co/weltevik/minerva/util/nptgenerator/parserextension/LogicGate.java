package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Boolean logic gate - a top-level JEP function: {@code and}, {@code or},
 * {@code not}, {@code nand}, {@code nor}, {@code xnor}. {@code not} takes
 * exactly one condition, the others two or more.
 *
 * <p>A single command class carrying the operator. When all conditions are
 * numeric the result is 1.0 or 0.0; otherwise it is a Boolean.
 */
public class LogicGate extends PostfixMathCommand {

	public enum Op { AND, OR, NOT, NAND, NOR, XNOR }

	private final Op op;

	public LogicGate(Op op) {
		this.op = op;
		// Arity is checked per operator in checkNumberOfParameters and not through
		// numberOfParameters.
		this.numberOfParameters = -1;
	}

	public Op getOp() { return op; }

	/** The JEP operator name, e.g. "and" / "not". */
	public String getOperatorName() { return op.name().toLowerCase(); }

	public void run(Stack stack) throws EvaluationException {
		if (stack == null) throw new EvaluationException("Stack argument null");
		List params = GenericHelper.convertStackToList(stack, curNumberOfParameters);
		// Numeric-ness is judged before the conversion, so the result type follows the inputs: all
		// numbers give 1.0/0.0 and anything else gives a Boolean.
		boolean numeric = TruthValues.allNumbers(params, 0);
		boolean[] vals = TruthValues.of(params, 0, usage());
		boolean result = evaluate(op, vals);
		if (numeric) stack.push(new Double(result ? 1.0 : 0.0));
		else stack.push(Boolean.valueOf(result));
	}

	/** Pure boolean combination of the operand truth values. */
	public static boolean evaluate(Op op, boolean[] vals) {
		int trueCount = 0;
		// Each gate reduces to a count of true operands, so the result does not depend on operand
		// order.
		for (int i = 0; i < vals.length; i++) if (vals[i]) trueCount++;
		switch (op) {
			case AND:  return trueCount == vals.length;
			case OR:   return trueCount > 0;
			case NOT:  return trueCount == 0; // single operand
			case NAND: return trueCount != vals.length;
			// NOT and NOR give the same answer. The only difference is arity: one operand versus
			// two or more.
			case NOR:  return trueCount == 0;
			// This is the parity form of XNOR: it is true when an even number are true. Example:
			// (true, true, true) has 3 true and gives false, whereas "all operands equal" would
			// give true.
			case XNOR: return (trueCount % 2 == 0); // even number of true operands
			default: throw new IllegalStateException("unhandled gate: " + op);
		}
	}

	private String usage() {
		if (op == Op.NOT) return "Expected not(condition) with exactly one condition.";
		return "Expected " + getOperatorName() + "(condition, condition, ...) with two or more conditions.";
	}

	/** Exact evaluation arity: {@code not} takes one, the rest two or more. */
	@Override
	public boolean checkNumberOfParameters(int n) {
		// This override replaces the -1 "any count" rule, so not(a, b) and and(a) are rejected
		// before run.
		return op == Op.NOT ? n == 1 : n >= 2;
	}
}
