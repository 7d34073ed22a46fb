package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.Function;

/**
 * The probability of the evidence entered on a network -- entered states AND
 * numeric value entries. Where all the evidence is on discrete nodes the exact
 * figure is used; otherwise the particle engine's estimate, if it ran; otherwise
 * the dynamic-discretisation figure, adjusted for numeric entries on interval
 * nodes.
 * <p>
 * A numeric entry on a CONTINUOUS interval node is reported as a DENSITY,
 * log(mass/width), which is approximate; an entry on an integer node reports
 * log(mass).
 */
public final class EvidenceProbability {

    private EvidenceProbability() {
    }

    /**
     * The probability of the evidence on one network for one scenario.
     *
     * @param logic      the Model (holds the solver results)
     * @param ebn        the network
     * @param scenarioId which scenario
     * @return the figures for the card, or null if nothing can be said
     */
    public static JSONObject forNetwork(Model logic, ExtendedBN ebn, int scenarioId) {
        List scenarios = logic.getScenarioList().getScenarios();
        if (scenarioId < 0 || scenarioId >= scenarios.size()) {
            return null;
        }
        Scenario sc = (Scenario) scenarios.get(scenarioId);

        // the observations entered on this network, whatever their form
        List<Observation> obs = new ArrayList<Observation>();
        for (Object o : sc.getObservations()) {
            Observation ob = (Observation) o;
            if (ob.getConnExtendedBNId() == ebn.getId()) {
                obs.add(ob);
            }
        }
        
        // report for each observation whether its value counts as a probability,
        // a likelihood or a density, so the card can say so
        JSONArray forms = new JSONArray();
        for (Observation ob : obs) {
            ExtendedNode n = node(ebn, ob);
            if (n == null) {
                continue;
            }
            forms.put(new JSONObject().put("node", n.getConnNodeId()).put("form", form(ob, n)));
        }

        // the particle engine's estimate, if it ran on this network for this scenario
        double lz = logic.getParticleLogEvidence(ebn.getId(), scenarioId);
        
        // when the evidence is entirely on discrete nodes the junction tree is exact,
        // so say so: the card is then a calculation, not a Monte Carlo estimate
        double exact = ExactDiscreteEvidence.logP(logic, ebn, obs);
        
        if (!Double.isNaN(exact)) {
            // The label records which engine produced the run: "dd" only when no particle estimate
            // exists and no particles were used; the figure reported is still the exact one.
            String eng = (Double.isNaN(lz) && logic.getParticleCountUsed(ebn.getId(), scenarioId) <= 0)
                    ? "dd" : "particle";
            JSONObject out = new JSONObject().put("engine", eng).put("exact", true)
                    .put("se", 0).put("approximate", false).put("observations", forms)
                    .put("exactWhat", "the junction tree's normalising constant: every fact is a "
                            + "state of a discrete node with discrete ancestors");
            if (!Double.isNaN(lz)) {
                out.put("particleLogEvidence", lz);
            }
            // An exact answer has no sampling error, so se is 0 and any particle estimate is kept
            // alongside only for comparison.
            return finite(out, exact);
        }
        
        if (!Double.isNaN(lz)) {
            JSONObject particle = new JSONObject().put("engine", "particle")
                    .put("approximate", false).put("observations", forms);
            double se = logic.getParticleLogEvidenceSe(ebn.getId(), scenarioId);
            // The standard error is left out when it is NaN or infinite, so the card never shows a
            // meaningless error bar.
            if (Double.isFinite(se)) {
                particle.put("se", se);
            }
            return finite(particle, lz);
        }

        // the dynamic-discretisation prior
        Double lp = sc.getLogProbabilityEvidence(ebn.getConnID());
        if (lp == null) {
            // With no dynamic-discretisation figure, an empty set of evidence has probability 1,
            // so log 0 is reported; with evidence present nothing can be said and null is
            // returned.
            return obs.isEmpty() ? finite(new JSONObject().put("engine", "none")
                    .put("se", 0).put("approximate", false).put("observations", forms),
                    0) : null;
        }
        double log = lp;
        boolean approx = false;
        JSONArray notes = new JSONArray();

        // evidence on a non-continuous node with a continuous parent: no figure is
        // given under dynamic discretisation
        for (Observation ob : obs) {
            ExtendedNode n = node(ebn, ob);
            if (n == null || n instanceof ContinuousEN) {
                continue;
            }
            try {
                for (Object p : ebn.getParentNodes(n)) {
                    if (p instanceof ContinuousEN) {
                        return new JSONObject().put("engine", "dd").put("unavailable", true)
                                .put("observations", forms).put("notes", new JSONArray().put(
                                        "Under dynamic discretisation, the probability of evidence on "
                                        + "`" + n.getConnNodeId() + "` (an event of a continuous "
                                        + "quantity, such as a range) is not yet computed reliably; "
                                        + "the particle engine computes it."));
                    }
                }
            } catch (Exception ex) {
                // leave it to the matching below
            }
        }

        for (Observation ob : obs) {
            ExtendedNode n = node(ebn, ob);
            if (n == null || ob.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_NUMERIC) {
                continue;
            }
            double u;
            try {
                // An entry that cannot be parsed as a number is skipped and adds nothing to the
                // figure.
                u = Double.parseDouble(ob.getUserEnteredAnswer().trim());
            } catch (Exception e) {
                continue;
            }
            boolean root;
            try {
                root = ebn.getParentNodes(n).isEmpty();
            } catch (Exception e) {
                continue;
            }
            boolean integer = n instanceof IntegerIntervalEN;
            if (!(n instanceof ContinuousIntervalEN) && !integer) {
                // only interval nodes get an adjustment
                continue;
            }
            if (root) {
                // a numeric entry on a ROOT: its mass is the prior's mass over the
                // value itself (integer) or over its tolerance band (continuous)
                double tol = tolerance(logic, ebn, u);
                double lo = integer ? u : u - tol;
                double hi = integer ? u : u + tol;
                double mass = rootMass(n, lo, hi, integer);
                if (mass > 0 && !Double.isNaN(mass)) {
                    // On a continuous root the mass over the band is divided by the band width
                    // 2*tol to give a density; e.g. u=50 at 1% gives tol=0.5, so mass 0.02 adds
                    // log(0.02/1.0). An integer root adds log(mass) unchanged.
                    log += integer ? Math.log(mass) : Math.log(mass / (2 * tol));
                    approx |= !integer;
                } else {
                    notes.put("The prior of `" + n.getConnNodeId() + "` could not be evaluated "
                            + "at " + u + '.');
                    // With NaN, finite adds no logEvidence, so the reply is marked unavailable and
                    // carries only the note.
                    return finite(new JSONObject().put("engine", "dd").put("approximate", true)
                            .put("observations", forms).put("notes", notes).put("unavailable", true),
                            Double.NaN);
                }
                // A root has been handled in full, so it must not also take the child width
                // adjustment below.
                continue;
            }
            if (integer) {
                // an integer child needs no density adjustment
                continue;
            }
            
            // a continuous CHILD: turn the mass into a density by the width of the
            // state containing u; where that is missing or more than four times the
            // tolerance, use the tolerance band clipped to the node's range instead
            double w = observedWidth(n, u);
            // A width that is not positive, or NaN from observedWidth, fails the first test and
            // falls back to the built width; a state wider than four tolerances would make the
            // density too coarse, so it is replaced as well.
            if (!(w > 0.0) || w > 4.0 * tolerance(logic, ebn, u)) {
                w = builtWidth(logic, ebn, n, u);
            }
            // A built width of zero or less, as when the band lies wholly outside the node's
            // states, leaves the figure unadjusted rather than taking the log of a non-positive
            // number.
            if (w > 0) {
                log -= Math.log(w);
                approx = true;
            }
        }
        JSONObject out = new JSONObject().put("engine", "dd").put("se", 0)
                .put("approximate", approx).put("observations", forms);
        if (notes.length() > 0) {
            out.put("notes", notes);
        }
        return finite(out, log);
    }

    /**
     * How an observation's value is reported: a numeric entry on a continuous
     * interval node is a DENSITY, any other numeric entry a PROBABILITY; an entry
     * whose data set holds more than one point is a LIKELIHOOD, else a PROBABILITY.
     */
    static String form(Observation ob, ExtendedNode n) {
        // The numeric test comes first, so a numeric entry is never reported as a likelihood,
        // whatever its data set holds.
        if (ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
            return (n instanceof ContinuousIntervalEN) ? "density" : "probability";
        }
        DataSet ds = ob.getDataSet();
        return (ds != null && ds.getDataPoints() != null && ds.getDataPoints().size() > 1)
                ? "likelihood" : "probability";
    }

    /**
     * The log-probability as a JSON number, or an explicit marker when it is
     * infinite (the evidence cannot occur under the model); NaN adds nothing.
     */
    private static JSONObject finite(JSONObject out, double log) {
        if (Double.isNaN(log)) {
            return out;
        }
        // Positive and negative infinity are both marked impossible; NaN leaves the object
        // untouched, with no logEvidence key.
        if (Double.isInfinite(log)) {
            return out.put("impossible", true);
        }
        return out.put("logEvidence", log);
    }

    /**
     * A node that cannot be found gives null, and every caller skips such an observation.
     */
    private static ExtendedNode node(ExtendedBN ebn, Observation ob) {
        try {
            return ebn.getExtendedNode(ob.getConnExtendedNodeId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The half-width of the band around a numeric entry: the network's simulation
     * evidence tolerance percent (1 where not positive) of the value, or of 1 at zero.
     */
    static double tolerance(Model logic, ExtendedBN ebn, double u) {
        double pct = logic.getSimulationEvidenceTolerancePercent(ebn);
        // The negated test also catches NaN, which a plain pct <= 0 would let through.
        if (!(pct > 0)) {
            pct = 1;
        }
        // At zero a percentage of the value would be a zero-width band, so the percentage is taken
        // of 1 instead; e.g. at 1% u=0 gives 0.01, while u=-200 gives 2.
        return (u == 0) ? pct / 100.0 : Math.abs(u) * pct / 100.0;
    }

    /**
     * The width of the state of a node that the value falls in (the smallest
     * such), or NaN where no finite state contains it.
     */
    static double observedWidth(ExtendedNode n, double u) {
        double best = Double.POSITIVE_INFINITY;
        for (Object o : n.getExtendedStates()) {
            Range r = ((ExtendedState) o).getRange();
            if (r == null) {
                continue;
            }
            double lb = r.getLowerBound();
            double ub = r.getUpperBound();
            // Unbounded states are skipped, and where states overlap at u the narrowest one is
            // chosen; a value on a shared boundary matches both states.
            if (lb <= u && u <= ub && Double.isFinite(ub - lb) && (ub - lb) < best) {
                best = ub - lb;
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * The width of the value's tolerance band, clipped to the range covered by
     * the node's states.
     */
    static double builtWidth(Model logic, ExtendedBN ebn, ExtendedNode n, double u) {
        double tol = tolerance(logic, ebn, u);
        double lo = u - tol;
        double hi = u + tol;
        double lb = Double.POSITIVE_INFINITY;
        double ub = Double.NEGATIVE_INFINITY;
        for (Object o : n.getExtendedStates()) {
            Range r = ((ExtendedState) o).getRange();
            if (r == null) {
                continue;
            }
            lb = Math.min(lb, r.getLowerBound());
            ub = Math.max(ub, r.getUpperBound());
        }
        // Bounds stay at their infinite start when no state has a range, and the band is then left
        // unclipped.
        if (Double.isFinite(lb)) {
            lo = Math.max(lo, lb);
        }
        if (Double.isFinite(ub)) {
            hi = Math.min(hi, ub);
        }
        // This can be zero or negative when the band lies outside the states' span; the caller
        // then skips the adjustment.
        return hi - lo;
    }

    /**
     * The probability mass the prior function of a root node gives the band [lo,hi].
     *
     * @return the mass, or NaN where it cannot be evaluated
     */
    static double rootMass(ExtendedNode n, double lo, double hi, boolean integer) {
        try {
            // only nodes defined by a function
            if (n.getFunctionMode() != 1) {
                return Double.NaN;
            }
            ExtendedNodeFunction enf = n.getCurrentNodeFunction();
            Function f = Function.createFunction(enf.getName(), n, new ArrayList<>(),
                    enf.getParameters());
            // The prior's parameters are evaluated with no parent data, which is valid only
            // because the node is a root.
            double[] p = f.evaluateParamsForRebin(new DataSet());
            return (p == null) ? Double.NaN : f.childStateMass(lo, hi, p, integer);
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
