/*
 * Holds discrete tables over ExtendedNode variables as flat double arrays, last variable varying
 * fastest, and supplies the operations a variable-elimination style computation needs: building a
 * table from a node's NPT, pointwise products, summing out a variable, permuting axes and total
 * mass. Each operation walks one index space with an odometer over per-axis states while keeping a
 * running flat offset into the other table, adding that axis's stride on a step and rewinding it
 * when the axis wraps. sumOut returns its input when the variable is absent; every other operation
 * builds a new Factor.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/** Discrete factor over a list of node variables. Values flat, last variable fastest. */
final class Factor {

	final List<ExtendedNode> vars;
	final int[] card;
	final double[] t;

	Factor(List<ExtendedNode> vars, int[] card, double[] t) { this.vars = vars; this.card = card; this.t = t; }

	/**
	 * The stride of an axis is the product of the cardinalities after it; for example, card
	 * {2,3,4} gives strides {12,4,1}.
	 */
	private int[] strides() {
		int[] s = new int[card.length]; int acc = 1;
		for (int i = card.length - 1; i >= 0; i--) { s[i] = acc; acc *= card[i]; }
		return s;
	}

	/** Factor for node: NPT[child][parentCombo] rearranged to child-fastest. */
	static Factor fromNPT(ExtendedNode node, List<ExtendedNode> parents) throws Exception {
		int k = node.getExtendedStates().size();
		List<ExtendedNode> vars = new ArrayList<>(parents.size() + 1); int[] card = new int[parents.size() + 1];
		int combos = 1;
		for (int i = 0; i < parents.size(); i++) { vars.add(parents.get(i)); card[i] = parents.get(i).getExtendedStates().size(); combos *= card[i]; }
		vars.add(node); card[parents.size()] = k;
		// The NPT is indexed [state][combo], and it is rewritten so the child varies fastest; with
		// k=3, combo 2 and state 1 land at t[7].
		float[][] npt = node.getNPT();
		double[] t = new double[combos * k];
		// NPT[state][combo] -> t[combo*k + state]
		for (int combo = 0; combo < combos; combo++)
			for (int s = 0; s < k; s++) t[combo * k + s] = npt[s][combo];
		return new Factor(vars, card, t);
	}

	/** Pointwise product of two factors; result var order = f.vars then new g vars. */
	static Factor multiply(Factor f, Factor g) {
		List<ExtendedNode> vars = new ArrayList<>(f.vars); List<Integer> cardList = new ArrayList<>();
		for (int c : f.card) cardList.add(c);
		// A variable already in f is shared rather than added again, so it must have the same
		// cardinality in both factors.
		for (int i = 0; i < g.vars.size(); i++) if (!vars.contains(g.vars.get(i))) { vars.add(g.vars.get(i)); cardList.add(g.card[i]); }
		int[] card = new int[cardList.size()]; for (int i = 0; i < card.length; i++) card[i] = cardList.get(i);
		Factor out = new Factor(vars, card, new double[sizeOf(card)]);
		int[] fs = f.strides(), gs = g.strides();
		int[] fPos = positionsOf(f.vars, vars), gPos = positionsOf(g.vars, vars);
		// iterate out indices odometer-style, mapping to f/g strided indices
		int na = card.length; int[] fStep = new int[na], gStep = new int[na];
		// An axis that a factor lacks keeps step 0, so its offset never moves along that axis and
		// its value is broadcast.
		for (int a = 0; a < fPos.length; a++) fStep[fPos[a]] = fs[a];
		for (int a = 0; a < gPos.length; a++) gStep[gPos[a]] = gs[a];
		int[] state = new int[na]; int fi = 0, gi = 0;
		double[] ot = out.t, ft = f.t, gt = g.t;
		for (int idx = 0; idx < ot.length; idx++) {
			ot[idx] = ft[fi] * gt[gi];
			// On a wrap, the offset falls back by step*(card-1) before carrying; with card {2,3}
			// and fStep {3,1}, fi goes 0,1,2, wraps to 0, then jumps to 3.
			for (int ax = na - 1; ax >= 0; ax--) { if (++state[ax] < card[ax]) { fi += fStep[ax]; gi += gStep[ax]; break; } state[ax] = 0; fi -= fStep[ax] * (card[ax] - 1); gi -= gStep[ax] * (card[ax] - 1); }
		}
		return out;
	}

	/** Sum out a variable. */
	static Factor sumOut(Factor f, ExtendedNode v) {
		// If the variable is absent, the same object is returned and no copy is made.
		int axis = f.vars.indexOf(v); if (axis < 0) return f;
		List<ExtendedNode> vars = new ArrayList<>(f.vars); vars.remove(axis);
		int[] card = new int[f.card.length - 1]; { int j = 0; for (int i = 0; i < f.card.length; i++) if (i != axis) card[j++] = f.card[i]; }
		Factor out = new Factor(vars, card, new double[sizeOf(card)]);
		int[] os = out.strides(); int na = f.card.length;
		// The summed axis keeps oStep 0, so all its states add into the same output cell.
		int[] oStep = new int[na]; { int a = 0; for (int i = 0; i < na; i++) if (i != axis) oStep[i] = os[a++]; }
		int[] state = new int[na]; int oi = 0;
		double[] ot = out.t, ft = f.t; int[] fc = f.card;
		for (int idx = 0; idx < ft.length; idx++) {
			ot[oi] += ft[idx];
			for (int ax = na - 1; ax >= 0; ax--) { if (++state[ax] < fc[ax]) { oi += oStep[ax]; break; } state[ax] = 0; oi -= oStep[ax] * (fc[ax] - 1); }
		}
		return out;
	}

	/** Reorder a factor so its variables follow the given order (subset/permutation), permuting its table. */
	Factor reorder(List<ExtendedNode> newOrder) {
		int[] newCard = new int[newOrder.size()];
		int[] srcAxis = new int[newOrder.size()];
		// Each new axis takes its cardinality and source stride from the matching axis in vars.
		for (int i = 0; i < newOrder.size(); i++) { int old = vars.indexOf(newOrder.get(i)); srcAxis[i] = old; newCard[i] = card[old]; }
		Factor out = new Factor(new ArrayList<>(newOrder), newCard, new double[t.length]);
		int[] fs = strides();
		int na = newCard.length; int[] step = new int[na];
		for (int i = 0; i < na; i++) step[i] = fs[srcAxis[i]];
		int[] state = new int[na]; int fi = 0;
		double[] ot = out.t;
		for (int idx = 0; idx < ot.length; idx++) {
			ot[idx] = t[fi];
			for (int ax = na - 1; ax >= 0; ax--) { if (++state[ax] < newCard[ax]) { fi += step[ax]; break; } state[ax] = 0; fi -= step[ax] * (newCard[ax] - 1); }
		}
		return out;
	}

	/** Total mass. */
	double sum() { double s = 0; for (double v : t) s += v; return s; }

	/**
	 * The product of the cardinalities; an empty array gives 1, which is a one-cell scalar table.
	 */
	private static int sizeOf(int[] card) { int n = 1; for (int c : card) n *= c; return n; }
	private static int[] positionsOf(List<ExtendedNode> sub, List<ExtendedNode> sup) {
		int[] pos = new int[sub.size()];
		// In multiply, every variable of each input is in the union, so no position is missing.
		for (int i = 0; i < sub.size(); i++) pos[i] = sup.indexOf(sub.get(i));
		return pos;
	}
}
