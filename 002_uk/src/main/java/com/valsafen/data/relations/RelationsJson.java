/*
 * Converts discovery results into org.json trees. Single identities, partitioned identities and
 * ratios each have their own builder. system nests those builders to describe a whole
 * DeterministicSystem. Every double passes through number, so a NaN or infinite value becomes JSON
 * null instead of making org.json throw. String lists are copied into JSONArrays as they are.
 */
package com.valsafen.data.relations;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON shapes for the discovery results. */
public final class RelationsJson {

    private RelationsJson() {
    }

    /**
     * org.json rejects NaN and infinite numbers, so they are written as JSON null.
     */
    private static Object number(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? JSONObject.NULL : Double.valueOf(v);
    }

    /**
     * Terms are written as {column, coefficient} objects in list order.
     */
    private static JSONArray terms(List<IdentityTerm> terms) {
        JSONArray out = new JSONArray();
        for (IdentityTerm t : terms) {
            out.put(new JSONObject().put("column", t.getColumn()).put("coefficient", number(t.getCoefficient())));
        }
        return out;
    }

    /**
     * Only doubles go through number; flags, counts and strings are written directly.
     */
    public static JSONObject identity(DeterministicIdentity i) {
        return new JSONObject()
            .put("child", i.getChild())
            .put("terms", terms(i.getTerms()))
            .put("constant", number(i.getConstant()))
            .put("form", i.getForm().jsName())
            .put("maxResidual", number(i.getMaxResidual()))
            .put("tolerance", number(i.getTolerance()))
            .put("exact", i.isExact())
            .put("rowsChecked", i.getRowsChecked())
            .put("fillableRows", i.getFillableRows())
            .put("expression", i.getExpression())
            .put("nodeExpression", i.getNodeExpression());
    }

    public static JSONArray identities(List<DeterministicIdentity> list) {
        JSONArray out = new JSONArray();
        for (DeterministicIdentity i : list) {
            out.put(identity(i));
        }
        return out;
    }

    public static JSONObject partitioned(PartitionedIdentity p) {
        // Written as an array of [state, identity] pairs, in the order entries() returns them, not
        // as a JSON object.
        JSONArray byState = new JSONArray();
        for (Map.Entry<String, DeterministicIdentity> e : p.getByState().entries()) {
            byState.put(new JSONArray().put(e.getKey()).put(identity(e.getValue())));
        }
        return new JSONObject()
            .put("child", p.getChild())
            .put("partitionColumn", p.getPartitionColumn())
            .put("form", p.getForm().jsName())
            .put("terms", new JSONArray(p.getTerms()))
            .put("byState", byState)
            .put("rowsChecked", p.getRowsChecked())
            .put("exact", p.isExact())
            .put("expression", p.getExpression());
    }

    public static JSONArray partitionedList(List<PartitionedIdentity> list) {
        JSONArray out = new JSONArray();
        for (PartitionedIdentity p : list) {
            out.put(partitioned(p));
        }
        return out;
    }

    /**
     * Shared by the top-level ratio list and by system.
     */
    public static JSONArray ratios(List<RatioRelation> list) {
        JSONArray out = new JSONArray();
        for (RatioRelation r : list) {
            out.put(new JSONObject()
                .put("child", r.getChild())
                .put("numerator", r.getNumerator())
                .put("denominator", r.getDenominator())
                .put("coefficient", number(r.getCoefficient()))
                .put("constant", number(r.getConstant()))
                .put("expression", r.getExpression())
                .put("nodeExpression", r.getNodeExpression())
                .put("maxResidual", number(r.getMaxResidual()))
                .put("tolerance", number(r.getTolerance()))
                .put("rowsChecked", r.getRowsChecked())
                .put("exact", r.isExact()));
        }
        return out;
    }

    /**
     * Writes the affine and multiplicative counts used for both dimension and spanned.
     */
    private static JSONObject counts(SpaceCounts c) {
        return new JSONObject().put("affine", c.getAffine()).put("multiplicative", c.getMultiplicative());
    }

    public static JSONObject system(DeterministicSystem s) {
        JSONArray relations = new JSONArray();
        for (SystemRelation r : s.getRelations()) {
            // Each relation's variants carry their own child, terms and score, so alternative
            // forms stay distinguishable.
            JSONArray variants = new JSONArray();
            for (RelationVariant v : r.getVariants()) {
                variants.put(new JSONObject()
                    .put("child", v.getChild())
                    .put("terms", terms(v.getTerms()))
                    .put("constant", number(v.getConstant()))
                    .put("expression", v.getExpression())
                    .put("nodeExpression", v.getNodeExpression())
                    .put("score", number(v.getScore())));
            }
            // chosen and pinRefused are written exactly as the relation returns them.
            relations.put(new JSONObject()
                .put("key", r.getKey())
                .put("form", r.getForm().jsName())
                .put("members", new JSONArray(r.getMembers()))
                .put("variants", variants)
                .put("chosen", r.getChosen())
                .put("pinRefused", r.getPinRefused())
                .put("tolerance", number(r.getTolerance()))
                .put("maxResidual", number(r.getMaxResidual()))
                .put("rowsChecked", r.getRowsChecked())
                .put("exact", r.isExact()));
        }
        JSONArray ratios = ratios(s.getRatios());
        JSONArray certificate = new JSONArray();
        // One entry per column, recording whether it was reproduced, with its worst error and
        // envelope.
        for (ColumnCertificate c : s.getCertificate()) {
            certificate.put(new JSONObject()
                .put("column", c.getColumn())
                .put("reproduced", c.isReproduced())
                .put("worstError", number(c.getWorstError()))
                .put("envelope", number(c.getEnvelope()))
                .put("rowsChecked", c.getRowsChecked()));
        }
        // Assembles every section in fixed key order; missingEquations and complete are copied
        // from the system unchanged.
        return new JSONObject()
            .put("relations", relations)
            .put("partitioned", partitionedList(s.getPartitioned()))
            .put("ratios", ratios)
            .put("determinedButUnexpressible", new JSONArray(s.getDeterminedButUnexpressible()))
            .put("dimension", counts(s.getDimension()))
            .put("spanned", counts(s.getSpanned()))
            .put("inputs", new JSONArray(s.getInputs()))
            .put("computed", new JSONArray(s.getComputed()))
            .put("unexplained", new JSONArray(s.getUnexplained()))
            .put("missingEquations", s.getMissingEquations())
            .put("certificate", certificate)
            .put("complete", s.isComplete());
    }
}
