/*
 * Decides whether a model may be saved under the current edition tier, which is held in static
 * flags. initialize sets the flags from a tier name, and getLicenseType reports the tier.
 * prohibitSaveEvaluationVersion counts a model's risk objects and its nodes that are not labelled
 * or boolean. Under a restricted tier, if these counts exceed its limits, it shows a dialog and
 * returns true. The flags are static and never reset, so one initialize call affects every
 * instance and all later checks.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.util.List;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

public class EvaluationLicense {

    private static boolean 
            free = false,
            lite = false;

    protected Model model = null;

    /**
     * Sets the tier through a throwaway instance; only the static flags outlive it.
     */
    public static void main(String string) {
        EvaluationLicense demo = new EvaluationLicense();
        demo.initialize(string);
     }

    /**
     * Matching is exact and case-sensitive. Any other name leaves both flags unchanged, and a null
     * name throws a NullPointerException.
     */
    public void initialize(String string) {
        if (string.equals("Free")) {
            free = true;
        } else if (string.equals("Lite")) {
            lite = true;
        }
    }

    public static String getLicenseType() {
        String string = "";
        // Free is tested first, so it wins if both flags are set. With neither set, the result is
        // Professional.
        if(free) {string = "Free";} else if (lite) {string = "Lite";} else {string = "Professional";}
        return string;
    }
    
    public boolean prohibitSaveEvaluationVersion(Model model){
        int 
        numberDiscrete = 0,
        numberOther = 0,
        numberRiskObjects = 0;
        boolean tooLarge = false;
        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        // Each ExtendedBN in the list counts as one risk object.
        numberRiskObjects = extendedBNs.size();
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN ebn = (ExtendedBN)extendedBNs.get(i);
            List extendedNodes = ebn.getExtendedNodes();  
        for (int j = 0; j < extendedNodes.size(); j++) {
                ExtendedNode node = (ExtendedNode)extendedNodes.get(j);
                if (ExtendedNode.isLabelledOrBoolean(node) == false) {numberOther++;}
                if (ExtendedNode.isLabelledOrBoolean(node) == true) {numberDiscrete++;}
        }}
        // Example: Lite with 11 other nodes and 3 risk objects exceeds the node limit of 10, so
        // the save is blocked.
        if (lite){if(numberOther > 10|numberRiskObjects >5 ) {tooLarge = true;}}
        if (free){if(numberOther > 5|numberRiskObjects >2 ) {tooLarge = true;}}
        // If both flags are set, the Lite message is the one shown.
        if(tooLarge == true &lite == true){ 
                    JOptionPane.showMessageDialog(null, "This model is too large to be saved in the ValsaFen Lite version.\nYou cannot save more than 10 non labelled/boolean nodes or 5 risk objects.\n\nPlease contact sales@vendor.example to purchase a full version of ValsaFen.","Cannot be saved in ValsaFen Lite version", JOptionPane.INFORMATION_MESSAGE);
                    return true;
                }
        else if(tooLarge == true &free == true){ 
                    JOptionPane.showMessageDialog(null, "This model is too large to be saved in the ValsaFen Free version.\nYou cannot save more than 5 non labelled/boolean nodes or 2 risk objects.\n\nPlease contact sales@vendor.example to purchase a full version of ValsaFen.","Cannot be saved in ValsaFen Free version", JOptionPane.INFORMATION_MESSAGE);
                    return true;
                }
        // Professional always reaches this line, so it never blocks a save.
        return false;
    }
    
}
