package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

/**
 * Lanczos (g = 7, n = 9) approximation of the gamma function {@code Γ(x)}.
 * Reflection is applied for {@code x < 0.5}.
 */
final class GammaSupport {

	/** Lanczos coefficients (g = 7, n = 9). */
	private static final double[] G = {
		0.99999999999980993,
		676.5203681218851,
		-1259.1392167224028,
		771.32342877765313,
		-176.61502916214059,
		12.507343278686905,
		-0.13857109526572012,
		9.9843695780195716e-6,
		1.5056327351493116e-7
	};

	private GammaSupport() {
		// static helper
	}

	/** Computes the gamma function {@code Γ(x)}. */
	static double gamma(double x) {
		// Below 0.5 the series is not used directly. Reflection maps x onto 1 - x, which is at
		// least 0.5, so the recursion runs at most once. At zero or a negative integer, sin(πx) is
		// zero.
		if (x < 0.5) {
			// Reflection formula: Γ(x) = π / (sin(πx) · Γ(1-x))
			return Math.PI / (Math.sin(Math.PI * x) * gamma(1.0 - x));
		}
		// The series evaluates Γ(x+1), so x is shifted down first. The term t = x + g + 0.5 with g
		// = 7 gives 7.5.
		x -= 1.0;
		double a = G[0];
		double t = x + 7.5;
		for (int i = 1; i < G.length; i++) {
			a += G[i] / (x + i);
		}
		return Math.sqrt(2.0 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
	}
}
