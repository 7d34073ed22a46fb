package uk.co.weltevik.minerva.util.binaryfactorisation;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Decides whether a node qualifies for one of the enabled factorisation mechanisms,
 * and whether its NPT is never materialised.
 */
public final class FactorisationEligibility
{

    private FactorisationEligibility()
    {
    }

    /**
     * TRUE when the node is dynamically discretisable or a factorisation candidate.
     * Any exception yields FALSE.
     */
    public static boolean nptNeverMaterialised(ExtendedBN ebn, ExtendedNode node)
    {
        if (ebn == null || node == null)
            return false;
        try
        {
            if (node instanceof ContinuousEN)
            {
                ContinuousEN cen = (ContinuousEN) node;
                // A dynamically discretisable node counts as never materialised whatever the
                // factorisation flags are.
                if (cen.isDynamicallyDiscretisable())
                    return true;
            }
            return isFactorisationCandidate(ebn, node);
        }
        catch (Throwable t)
        {
            // Any failure is treated as not eligible, so the caller falls back to materialising
            // the table.
            Logger.printThrowableIfDebug(t);
            return false;
        }
    }

    /**
     * TRUE when the node qualifies for at least one enabled factorisation mechanism.
     */
    public static boolean isFactorisationCandidate(ExtendedBN ebn, ExtendedNode node)
    {
        if (ebn == null || node == null)
            return false;
        try
        {
            // Mechanisms are tried in this order and the first that qualifies ends the search; a
            // disabled flag skips its check entirely.
            if (Model.BOOLEAN_FACTORIZATION && BooleanFactoriser.qualifiesNode(ebn, node))
                return true;
            if (Model.COMPARATIVE_FACTORIZATION && ComparativeFactoriser.qualifiesNode(ebn, node))
                return true;
            if (Model.MLOGIT_FACTORIZATION && MultinomialLogitFactoriser.qualifiesNode(ebn, node))
                return true;
            return false;
        }
        catch (Throwable t)
        {
            Logger.printThrowableIfDebug(t);
            return false;
        }
    }
}
