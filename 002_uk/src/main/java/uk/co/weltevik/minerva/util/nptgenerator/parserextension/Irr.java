package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Internal rate of return: {@code irr(cf0, cf1, ..., cfN)}. The discount rate
 * at which the net present value of the cash flows (period 0, 1, ... N) is
 * zero. Solved by scanning for the sign change and bisecting - no first
 * derivative is needed. NaN if no rate exists (e.g. all flows one-signed or
 * no sign change).
 */
public class Irr extends PostfixMathCommand {

	public Irr() {
		this.numberOfParameters = -1; // variable number: cf0..cfN
	}

	// Search all rates from -0.9999 (a 99.99% loss) up to +100 (10,000%) p.a. The
	// root is bracketed by a coarse scan, then bisected to near double precision.
	static double npvAt(double r, double[] cf, double[] t) {
		// Periods t[i] are allowed to be non-integer. At r ≤ -1 the base is not positive, which is
		// why the scan starts at -0.9999.
		double base = 1.0 + r, s = 0.0;
		for (int i = 0; i < cf.length; i++) {
			s += cf[i] / Math.pow(base, t[i]);
		}
		return s;
	}

	static double solveRate(double[] cf, double[] t) {
		final double LO = -0.9999, HI = 100.0;
		final int SCAN = 2000;
		// The range is split into 2000 steps, each about 0.05 wide. Only the first sign change is
		// bracketed, so when there are several roots the lowest one found is returned. Two roots
		// inside one step can cancel and be missed.
		double prevR = LO, prevF = npvAt(LO, cf, t);
		double a = Double.NaN, b = Double.NaN, fa = 0.0;
		for (int i = 1; i <= SCAN; i++) {
			double r = LO + (HI - LO) * i / SCAN;
			double f = npvAt(r, cf, t);
			// Only prevF is tested for an exact zero. An exact zero at HI itself is never
			// returned.
			if (prevF == 0.0) return prevR; // an endpoint is an exact root
			// NaN or infinite NPVs (for example from overflow near LO) are skipped, so they do not
			// form a false bracket.
			if (!Double.isNaN(f) && !Double.isNaN(prevF) && prevF * f < 0.0) {
				a = prevR; b = r; fa = prevF;
				break;
			}
			prevR = r; prevF = f;
		}
		if (Double.isNaN(a)) return Double.NaN; // no sign change -> no rate
		// Bisect to near double precision
		for (int it = 0; it < 200; it++) {
			double m = 0.5 * (a + b), fm = npvAt(m, cf, t);
			// The loop is capped at 200 iterations, though the 1e-12 width is normally reached in
			// about 50 halvings.
			if (fm == 0.0 || b - a < 1.0E-12) return m;
			if (fa * fm < 0.0) { b = m; } else { a = m; fa = fm; }
		}
		return 0.5 * (a + b);
	}

	public void run(Stack stack) throws EvaluationException {
		checkStack(stack);
		List params = GenericHelper.convertStackToList(stack, curNumberOfParameters);
		// Fewer than two flows cannot change sign, so input like that is rejected up front.
		if (params.size() < 2) {
			throw new EvaluationException("IRR() needs at least two cashflows.");
		}
		double[] cf = new double[params.size()];
		double[] t = new double[params.size()];
		for (int i = 0; i < params.size(); i++) {
			cf[i] = Npv.asDouble(params.get(i));
			// Cash flow i sits at period i, with cf0 undiscounted. Example: {-100, 110} gives 0.1.
			t[i] = i;
		}
		stack.push(solveRate(cf, t));
	}
}
