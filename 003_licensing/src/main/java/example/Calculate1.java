package example;

import java.util.List;

import uk.co.weltevik.minerva.model.*;

/**
 * Walks through one run of a project: calculate, save and read results, query a joint belief, edit
 * a rule's transaction cost, then copy rules in from a second project.
 */
public class Calculate1 {

	/**
	 * No exception is caught here, so any failing step ends the run before the steps after it.
	 */
	public static void main(String[] args) throws Exception {
		/*
		 * To use the Minerva Inference Engine, instantiate a new Model object. 
		 * This example loads an existing project file called QuickStart.amd, so, 
		 * if you run this code, make sure the file QuickStart.amd is 
		 * in the current working directory
		 */
        Model myModel = new Model("QuickStart.amd");

        /*
		 * When you instantiate a project from a .amd file, the Minerva Inference Engine 
		 * automatically generates an in-memory mapping to the specified Excel spreadsheet.
		 * 
		 * This mapping is referred to as a "Virtual Workbook", and is stored in 
		 * virtualWorkbooks - the collection of virtual workbooks associated 
		 * with this Model object.
		 * 
		 * The models contained in the workbook are loaded into the array myGeNIeModels
		 *  
		 *  You can interrogate these objects if you need to, but the easiest way to 
		 *  run the priobabilistic calculation based on the workbooks and the contained 
		 *  models is to use calculateSelectedWorkbooks or calculateAllWorkbooks
		 *  to compute all of the models contained in the project.
		 *  
		 *  Here, we use calculateAllWorkbooks. Call this function, and the models will be 
		 *  computed 
		 *  
		 *
		 */

        myModel.calculateAllWorkbooks();


        /*
		 * Exception handling omitted for simplicity
		 */

        /*
		 * example of saving round results 
		 */
        myModel.saveResultsToRoundResultsFile("RoundResults.roundresults.xml");

        /*
		 * An example of table output
		 */

        TableBean tableBean = myModel.getResults("Risk Table", "GettingStarted.xlsx");

        /*
		 * How to use the Minba API for access to models and workbooks
		 */

        /*
		 * get the Virtual workbook called "ModelMaster" (i.e. the default workbook) 
		 * from the myModel project
		 */
        VirtualWorkbook myWorkbook = myModel.getVirtualWorkbook("ModelMaster");

        /*
		 * get the GeNIe model associated with the workbook mapping called 
		 * "GettingStarted.xlsx"
		 */    	
    	MinervaWorkbook myWorkbookMapping = myWorkbook.getWorkbookMappings().get("GettingStarted.xlsx");
    	// Later queries go through this model, so the mapping name must match one held by the
    	// "ModelMaster" workbook. The node and state arrays used below are read in pairs: node i
    	// goes with state i.
    	MyGeNieModel myGenieModel = myWorkbookMapping.getMyGeNIeModel();

        /*
		 * get a joint probability value of "High" and "<50" (from the models Risk and the Cost nodes repsectively)
		 */
        double belief = myGenieModel.getJointBelief(new String[]{"Risk", "Cost"}, new String[]{"High", "<50"});
        
        /*
		 * display the joint probability
		 */
        System.out.println("belief of High and <50 is " + belief);
        
        
        /*
         * Demonstration of how to add a transaction cost to a rule
         */
        myModel.addTransactionCostToRule("VALIDATION_RULE_1", "", "Cost");
        // Reads the rule back right after the change, so the value printed is the cost just set.
        System.out.println(myWorkbook.getRulesBeanForRuleName("VALIDATION_RULE_1").getTransactionCost());
        
        /*
         * Demonstration of how to remove a transaction cost from a rule
         */ 
        System.out.println("removing transaction cost");
        // This is the same call as above with an empty third argument. Each print reads the rule
        // after its own call, so the order of these lines matters.
        myModel.addTransactionCostToRule("VALIDATION_RULE_1", "", "");
        System.out.println(myWorkbook.getRulesBeanForRuleName("VALIDATION_RULE_1").getTransactionCost());

        /*
		 * Demonstration of how to copy rules from one project to another
		 */
        /*
		 *  get the Virtual workbook called "ModelMaster" (i.e. the default workbook) 
		 *  from the project called "QuickStart.amd"
		 */
        VirtualWorkbook myWorkbook1 = myModel.getVirtualWorkbook("ModelMaster");
        /*
		 *  get the Virtual workbook called "ModelMaster" (i.e. the default workbook) 
		 *  from the project called "GettingStarted.amd"
		 */
        Model QuickStart = new Model("GettingStarted.amd");
        // Holds a second, separate project. The rules are read from this workbook.
        VirtualWorkbook myWorkbook2 = QuickStart.getVirtualWorkbook("ModelMaster");
        /* 
		 * transfer the rules from workbook2 into workbook1
		 */
        System.out.println ("rules copied are ............");
        // The source is myWorkbook2 and the target is myWorkbook1. myWorkbook1 is found by the
        // same name as myWorkbook, so both point at the same workbook in myModel.
        List<String> copiedRules = myModel.copyAllRulesFromOneProjectIntoAnother(myWorkbook2, myWorkbook1, true);

        // Prints each returned string. An empty list prints only the header line.
        for (String thisInvalidRulePrompt : copiedRules) {
            System.out.println (thisInvalidRulePrompt);
        }

	}

}
