package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Modified internal rate of return:
 * {@code mirr(finance_rate, reinvest_rate, cf0, cf1, ..., cfN)}. Unlike
 * {@link Irr}, negative flows are discounted at the finance rate and positive
 * flows compounded at the reinvestment rate:
 * {@code MIRR = (FV(positive flows) / -PV(negative flows)) ^ (1/n) - 1}.
 * Returns the per-period rate. NaN if there are no negative flows or no
 * positive flows.
 */
public class Mirr extends PostfixMathCommand {

	public Mirr() {
		this.numberOfParameters = -1; // finance rate, reinvest rate, cf0..cfN
	}

	public void run(Stack stack) throws EvaluationException {
		checkStack(stack);
		List params = GenericHelper.convertStackToList(stack, curNumberOfParameters);
		// Two rates plus at least two flows are required, so n ≥ 1.
		if (params.size() < 4) {
			throw new EvaluationException("MIRR() needs a finance rate, a reinvestment rate and at least two cashflows.");
		}
		double financeRate = Npv.asDouble(params.get(0));
		double reinvestRate = Npv.asDouble(params.get(1));
		// n counts periods from cf0, so with flows cf0..cfN it equals N. Example: 4 params give n
		// = 1.
		int n = params.size() - 2 - 1; // final period index
		double pvNeg = 0.0, fvPos = 0.0;
		for (int i = 0; i <= n; i++) {
			double cf = Npv.asDouble(params.get(2 + i));
			// A zero flow goes to the positive branch, but it adds nothing.
			if (cf < 0) {
				pvNeg += cf / Math.pow(1.0 + financeRate, i);
			} else {
				// Positive flows are compounded forward to the last period n. Negative flows are
				// discounted back to period 0.
				fvPos += cf * Math.pow(1.0 + reinvestRate, n - i);
			}
		}
		if (pvNeg == 0.0 || fvPos <= 0.0 || n <= 0) {
			stack.push(Double.NaN);
		} else {
			// Example: finance 0.1, reinvest 0.1, flows {-100, 121} gives (121 / 100)^(1/1) - 1 =
			// 0.21.
			stack.push(Math.pow(fvPos / (-pvNeg), 1.0 / n) - 1.0);
		}
	}
}
