package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

/**
 * The matrix form of a Kalman state-space model, written as NAME = value parts
 * separated by ';'. Each matrix is written as an expression, as a vector or
 * matrix bracket, or as diag(...). An optional <b>inputs</b> part names values
 * that are supplied rather than estimated.
 */
public final class MatrixGrammar {

	public final String text;
	/** T,Z,Q,H and the optional c,d,a0,P0 -> expressions [row][col]. */
	final Map<String,Expr[][]> mats = new LinkedHashMap<>();
	/** Parameter names, in the slot order the kernel vectors use. */
	public final List<String> params = new ArrayList<>();
	/** The <b>inputs</b> names, in the order their values are passed to the kernel. */
	public final List<String> inputs = new ArrayList<>();
	/** State dim m and observation dim p. */
	public final int m, p;

	/**
	 * Parsing runs in two passes over the ';' parts, so every input name is known before any
	 * matrix expression that uses one is parsed.
	 */
	private MatrixGrammar(String text) {
		this.text = text;
		// Inputs first, because a matrix may read one. An input is a known value
		// rather than an estimated parameter.
		for (String part : text.split(";")) {
			String s = part.trim();
			// Spaces are removed before the prefix test, so "Inputs = a" and "inputs=a" both count
			// as the inputs part.
			if (s.toLowerCase(Locale.ROOT).replace(" ", "")
					.startsWith("inputs=")) {
				for (String n : s.substring(s.indexOf('=') + 1).split(",")) {
					String nm = n.trim();
					if (!nm.matches("[A-Za-z_][A-Za-z0-9_]*"))
						throw new IllegalArgumentException(
								"State space: \"" + nm + "\" is not a name of an input.");
					// A repeated input name is kept once, which keeps each name at a single slot.
					if (!inputs.contains(nm)) inputs.add(nm);
				}
			}
		}
		// Each matrix is parsed against this grammar, so a name that is not an input and not dt or
		// t becomes a new parameter slot, in order of first appearance.
		for (String part : text.split(";")) {
			String s = part.trim();
			if (s.isEmpty() || s.toLowerCase(Locale.ROOT)
					.replace(" ", "").startsWith("inputs=")) continue;
			int eq = s.indexOf('=');
			if (eq < 0) throw new IllegalArgumentException("State space \"" + s
					+ "\": write each matrix as NAME = value "
					+ "(T, Z, Q, H, and optionally c, d, a0, P0).");
			String key = s.substring(0, eq).trim();
			String canon = null;
			// Keys match without regard to case, and the stored key is always the canonical
			// spelling from KEYS.
			for (String k : KEYS) if (k.equalsIgnoreCase(key)) canon = k;
			if (canon == null) throw new IllegalArgumentException(
					"State space: unknown matrix \"" + key
							+ "\" (T, Z, Q, H, c, d, a0, P0).");
			if (mats.containsKey(canon)) throw new IllegalArgumentException(
					"State space: " + canon + " is given twice.");
			Parser ps = new Parser(s.substring(eq + 1), this);
			// The parser must consume the whole value; end() rejects anything left after the
			// matrix, such as "1 2".
			mats.put(canon, ps.matrix());
			ps.end();
		}
		for (String k : new String[]{"T", "Z", "Q", "H"})
			if (!mats.containsKey(k)) throw new IllegalArgumentException(
					"State space: " + k + " is required (T, Z, Q and H).");
		// Dimensions follow T and Z; a wrong matrix fails here.
		Expr[][] T = mats.get("T");
		m = T.length;
		// Only the first row's width is checked here; the row form already forces all rows to the
		// same width.
		if (T[0].length != m) throw new IllegalArgumentException(
				"State space: T must be square (" + T.length + " x " + T[0].length + ").");
		Expr[][] Z = mats.get("Z");
		// A bare scalar Z only fits a single-state model.
		if (Z.length == 1 && Z[0].length == 1 && m > 1)
			throw new IllegalArgumentException(
					"State space: Z must have " + m + " columns, one per state.");
		// The number of rows in Z sets the observation dimension p, which then fixes the shapes of
		// H and d.
		p = Z.length;
		if (Z[0].length != m) throw new IllegalArgumentException(
				"State space: Z must have " + m + " columns (one per state); it has "
						+ Z[0].length + ".");
		// Q must be m x m and H must be p x p; P0 is checked only when it is given.
		check("Q", m, m); check("H", p, p);
		if (mats.containsKey("P0")) check("P0", m, m);
		// This runs after P0 is checked, so every vector has been turned into an n x 1 column
		// before any eval reads it.
		vector("c", m); vector("a0", m); vector("d", p);
	}

	private void check(String k, int r, int c) {
		Expr[][] a = mats.get(k);
		// A single-state model may write a scalar without brackets, which is a
		// 1 x 1 matrix.
		if (a.length == 1 && a[0].length == 1 && r == 1 && c == 1) return;
		if (a.length != r || a[0].length != c)
			throw new IllegalArgumentException("State space: " + k + " must be "
					+ r + " x " + c + "; it is " + a.length + " x "
					+ a[0].length + ".");
	}

	/** An optional vector, stored as a column; a row of n entries is turned into one. */
	private void vector(String k, int n) {
		Expr[][] a = mats.get(k);
		if (a == null) return;
		// A flat bracket parses as a single row, so [a,b] for a two-state model becomes a 2 x 1
		// column; a scalar also passes when n is 1.
		if (a.length == 1 && a[0].length == n) {
			Expr[][] col = new Expr[n][1];
			for (int i = 0; i < n; i++) col[i][0] = a[0][i];
			mats.put(k, col);
		} else if (a.length != n || a[0].length != 1)
			throw new IllegalArgumentException("State space: " + k + " must have "
					+ n + " entries.");
	}

	// ---- grammar -------------------------------------------------------------
	static final String[] KEYS = {"T", "Z", "Q", "H", "c", "d", "a0", "P0"};

	/**
	 * This returns the slot of an existing name, or appends the name and returns its new slot, so
	 * slot numbers never change once given.
	 */
	int paramIndex(String name) {
		int i = params.indexOf(name);
		if (i < 0) { params.add(name); i = params.size() - 1; }
		return i;
	}

	/** True when matrix k reads the clock or dt. */
	boolean timed(String k) {
		Expr[][] a = mats.get(k);
		if (a == null) return false;
		for (Expr[] r : a) for (Expr e : r) if (e.timed()) return true;
		return false;
	}

	/** Evaluate one matrix at these parameter values. */
	double[][] eval(String k, double[] params, double dt, double t) {
		return eval(k, params, dt, t, null);
	}

	/** As {@link #eval(String, double[], double, double)}, with the <b>inputs</b>
	 *  values, which are known rather than estimated. */
	double[][] eval(String k, double[] params, double dt, double t, double[] in) {
		Expr[][] a = mats.get(k);
		if (a == null) return null;
		// Layout of vars: the parameters, then dt, then t, then each input in order; for 2 params
		// and 1 input that is [p0, p1, dt, t, in0].
		double[] vars = new double[params.length+2+inputs.size()];
		System.arraycopy(params, 0, vars, 0, params.length);
		vars[params.length] = dt;
		vars[params.length+1] = t;
		// An input not supplied is unknown, which is NaN.
		for (int j = 0; j < inputs.size(); j++)
			vars[params.length+2+j] = in == null ? Double.NaN : in[j];
		double[][] o = new double[a.length][a[0].length];
		for (int i = 0; i < a.length; i++) for (int j = 0; j < a[0].length; j++)
			o[i][j] = a[i][j].eval(vars);
		return o;
	}

	/** One matrix by name, with parameters and inputs held by name. */
	public double[][] evaluate(String key, Map<String,Double> params, double dt,
			double t, Map<String,Double> in) {
		// Slots are filled by name from this grammar's own params list; a parameter absent from
		// the map, or a null map, gives NaN.
		double[] pv = new double[this.params.size()];
		for (int i = 0; i < pv.length; i++) {
			Double v = params == null ? null : params.get(this.params.get(i));
			pv[i] = v == null ? Double.NaN : v;
		}
		double[] iv = new double[inputs.size()];
		for (int j = 0; j < iv.length; j++) {
			Double v = in == null ? null : in.get(inputs.get(j));
			iv[j] = v == null ? Double.NaN : v;
		}
		return eval(key, pv, dt, t, iv);
	}

	// One grammar per distinct text, so each text is parsed once and shared.
	private static final Map<String, MatrixGrammar> BY_TEXT =
			new ConcurrentHashMap<>();
	private static final Map<Integer, MatrixGrammar> BY_ID =
			new ConcurrentHashMap<>();
	private static final Map<String, Integer> IDS =
			new ConcurrentHashMap<>();

	/**
	 * Grammars are shared across threads; two threads may each build one for the same new text,
	 * and the later put in BY_TEXT wins.
	 */
	public static MatrixGrammar of(String text) {
		String key = text.trim();
		MatrixGrammar g = BY_TEXT.get(key);
		if (g == null) {
			g = new MatrixGrammar(key);
			BY_TEXT.put(key, g);
			// The check and the put are done under one lock, so each text gets exactly one id,
			// numbered from 1 by order of first registration.
			synchronized (IDS) {
				if (!IDS.containsKey(key)) {
					int id = IDS.size() + 1;
					IDS.put(key, id);
					// When two grammars are built for one text, BY_ID holds whichever registered
					// first, which can differ from the one kept in BY_TEXT.
					BY_ID.put(id, g);
				}
			}
		}
		return g;
	}

	/** The small number this model travels by, so a particle can name its model
	 *  without carrying the text. */
	public int id() { return IDS.get(text); }

	static MatrixGrammar byId(int id) { return BY_ID.get(id); }

	// -------------------------------------------------------------------------
	//  Expression AST
	// -------------------------------------------------------------------------

	interface Expr { double eval(double[] v); boolean timed(); }

	private static final class Parser {
		final String s; int i; final MatrixGrammar g;

		Parser(String s, MatrixGrammar g) { this.s = s; this.g = g; }

		void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
		void expect(char c) { if (!eat(c)) throw err("'" + c + "' expected"); }

		IllegalArgumentException err(String msg) {
			return new IllegalArgumentException("State space: " + msg + " at \""
					+ s.substring(Math.min(i, s.length())).trim() + "\" in \""
					+ s.trim() + "\".");
		}

		void end() { ws(); if (i < s.length()) throw err("unexpected text"); }

		Expr[][] matrix() {
			ws();
			// The "(" must follow "diag" so that a parameter whose name starts with "diag" still
			// parses as a name.
			if (s.startsWith("diag", i) && s.substring(i + 4).trim().startsWith("(")) {
				// diag(a, b, ...): a square matrix with these on the diagonal
				i += 4; expect('(');
				List<Expr> d = list(')');
				Expr[][] o = new Expr[d.size()][d.size()];
				// One shared constant-zero expression fills every off-diagonal cell of the diag
				// matrix.
				Expr zero = constant(0);
				for (int r = 0; r < d.size(); r++) for (int c = 0; c < d.size(); c++)
					o[r][c] = r == c ? d.get(r) : zero;
				return o;
			}
			if (eat('[')) {
				ws();
				if (i < s.length() && s.charAt(i) == '[') {
					// Row form: [[a,b],
					//            [c,d]]
					List<List<Expr>> rows = new ArrayList<>();
					do {
						expect('[');
						rows.add(list(']'));
					} while (eat(','));
					expect(']');
					int w = rows.get(0).size();
					Expr[][] o = new Expr[rows.size()][w];
					for (int r = 0; r < rows.size(); r++) {
						if (rows.get(r).size() != w)
							throw err("every row needs " + w + " entries");
						for (int c = 0; c < w; c++) o[r][c] = rows.get(r).get(c);
					}
					return o;
				}
				// Flat: a vector
				List<Expr> row = list(']');
				return new Expr[][]{row.toArray(new Expr[0])};
			}
			return new Expr[][]{{expr()}};
		}

		List<Expr> list(char close) {
			List<Expr> out = new ArrayList<>();
			// An empty list such as "[]" or "diag()" gives no entries.
			if (eat(close)) return out;
			do { out.add(expr()); } while (eat(','));
			expect(close);
			return out;
		}

		Expr expr() {
			Expr a = term();
			while (true) {
				if (eat('+')) { Expr b = term(); Expr x = a, y = b; a = bin(x, y, '+'); }
				else if (eat('-')) { Expr b = term(); Expr x = a, y = b; a = bin(x, y, '-'); }
				else return a;
			}
		}
		Expr term() {
			Expr a = unary();
			while (true) {
				if (eat('*')) { Expr b = unary(); Expr x = a, y = b; a = bin(x, y, '*'); }
				else if (eat('/')) { Expr b = unary(); Expr x = a, y = b; a = bin(x, y, '/'); }
				else return a;
			}
		}
		Expr unary() {
			// Unary minus is built as 0 - x. Because "^" is handled inside unary, -a^2 parses as
			// -(a^2).
			if (eat('-')) { Expr x = unary(); return bin(constant(0), x, '-'); }
			if (eat('+')) return unary();
			Expr b = primary();
			// The exponent is parsed by unary, so "^" binds to the right: 2^3^2 is 2^(3^2), which
			// is 512.
			if (eat('^')) { Expr e = unary(); return bin(b, e, '^'); }
			return b;
		}
		Expr primary() {
			ws();
			if (eat('(')) { Expr e = expr(); expect(')'); return e; }
			int st = i;
			if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
				// An "e" directly after digits always starts an exponent, so "2e" fails to parse
				// as a number rather than being read as 2 times a name e.
				if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					i++;
					if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
					while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
				}
				try { return constant(Double.parseDouble(s.substring(st, i))); }
				catch (NumberFormatException e) { i = st; throw err("not a number"); }
			}
			if (i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_')) {
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
				String name = s.substring(st, i);
				// A name followed by "(" is always a function call, even if the name is dt, t or
				// an input.
				if (eat('(')) return function(name, list(')'));
				if ("dt".equals(name)) return variable(-1);
				if ("t".equals(name)) return variable(-2);
				// An input reads the value supplied per row, not an estimated parameter.
				if (g.inputs.contains(name)) return variable(-3 - g.inputs.indexOf(name));
				return variable(g.paramIndex(name));
			}
			throw err("an expression expected");
		}

		Expr function(String name, List<Expr> a) {
			String f = name.toLowerCase(Locale.ROOT);
			// min, max and pow take two arguments; every other function takes one.
			int want = "min".equals(f) || "max".equals(f) || "pow".equals(f) ? 2 : 1;
			if (a.size() != want)
				throw err(name + " takes " + want + " argument" + (want > 1 ? "s" : ""));
			// A function is timed when its arguments are.
			boolean timed = false;
			for (Expr e : a) timed |= e.timed();
			boolean tm = timed;
			Expr x = a.get(0), y = want > 1 ? a.get(1) : null;
			DoubleUnaryOperator op;
			switch (f) {
			case "exp": op = Math::exp; break;
			case "ln": op = Math::log; break;
			case "log": op = Math::log10; break;
			case "sqrt": op = Math::sqrt; break;
			case "abs": op = Math::abs; break;
			case "sin": op = Math::sin; break;
			case "cos": op = Math::cos; break;
			// The returned expression is timed when any of its arguments reads dt or t.
			case "min": return new Expr() { public double eval(double[] v) { return Math.min(x.eval(v), y.eval(v)); } public boolean timed() { return tm; } };
			case "max": return new Expr() { public double eval(double[] v) { return Math.max(x.eval(v), y.eval(v)); } public boolean timed() { return tm; } };
			case "pow": return bin(x, y, '^');
			default: throw err("unknown function " + name + " (exp, ln, log, sqrt, abs, sin, cos, min, max, pow)");
			}
			DoubleUnaryOperator o = op;
			return new Expr() { public double eval(double[] v) { return o.applyAsDouble(x.eval(v)); } public boolean timed() { return tm; } };
		}

		Expr variable(int idx) {
			int k = idx;
			// dt, t and inputs are all counted as timed because their index is negative, so a
			// matrix that reads an input reports timed() as true.
			boolean tm = idx < 0;
			MatrixGrammar gg = g;
			// -1 is dt, -2 is t, and below -2 is an input (the value passed per row).
			return new Expr() { public double eval(double[] v) {
				if (k >= 0) return v[k];
				// The offset is computed when eval runs, from the current params size; for an
				// input at index j it is params.size() + 2 + j.
				int off = gg.params.size() + (k == -1 ? 0 : k == -2 ? 1 : 2 + (-3 - k));
				return v[off];
			} public boolean timed() { return tm; } };
		}

		static Expr constant(double c) {
			return new Expr() { public double eval(double[] v) { return c; } public boolean timed() { return false; } };
		}

		static Expr bin(Expr a, Expr b, char op) {
			boolean tm = a.timed() || b.timed();
			switch (op) {
			case '+': return new Expr() { public double eval(double[] v) { return a.eval(v) + b.eval(v); } public boolean timed() { return tm; } };
			case '-': return new Expr() { public double eval(double[] v) { return a.eval(v) - b.eval(v); } public boolean timed() { return tm; } };
			case '*': return new Expr() { public double eval(double[] v) { return a.eval(v) * b.eval(v); } public boolean timed() { return tm; } };
			case '/': return new Expr() { public double eval(double[] v) { return a.eval(v) / b.eval(v); } public boolean timed() { return tm; } };
			default: return new Expr() { public double eval(double[] v) { return Math.pow(a.eval(v), b.eval(v)); } public boolean timed() { return tm; } };
			}
		}
	}
}
