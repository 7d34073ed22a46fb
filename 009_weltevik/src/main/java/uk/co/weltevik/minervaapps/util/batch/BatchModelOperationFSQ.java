/*
 * Updates model files in bulk: for each questionnaire question connected to a simulated
 * continuous- or integer-interval node, it turns on answer-to-state syncing and synchronises that
 * node, then saves the model only if some question changed. acceptModelPath decides which paths
 * processModel is given, and main passes an instance to a BatchModelProcessor over one directory.
 */
package uk.co.weltevik.minervaapps.util.batch;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandlingException;

/**
 * Batch job that syncs question answers to node states for questions connected to simulated interval nodes.
 * 
 */
public class BatchModelOperationFSQ implements BatchModelOperationI {

	@Override
	public boolean acceptModelPath(String modelPath) {
		// Only existing plain files whose name ends in "ast" are accepted.
		if(modelPath==null) return false;
		File f = new File(modelPath);
		if(f.isDirectory()) return false;
		if(!f.exists()) return false;
		if(f.getName().endsWith("ast")) return true;
		else return false;
	}

	@Override
	public int processModel(String modelPath) {
		try {
			Model m = Model.load(modelPath);
			m.SimulationSettingWarningMessage  = false;
			Model.checkMonitorsOpen = false;
			Model.suppressMessages = "system";
			// An AtomicBoolean is used because the lambda below cannot assign a local variable.
			AtomicBoolean changed = new AtomicBoolean(false);
			m.getQuestionnaireList().getAllQuestions().forEach(q -> {
				// answering mode 3 is left unchanged
				if(q.getRecommendedAnsweringMode()==3)
					return;
				try {
					int extendedBNIndex = q.getConnExtendedBNId();
					int extendedNodeIndex = q.getConnExtendedNodeId();
					ExtendedBN ebn = m.getExtendedBN(extendedBNIndex);
					ExtendedNode en = ebn.getExtendedNode(extendedNodeIndex);
					if(en instanceof ContinuousIntervalEN || en instanceof IntegerIntervalEN) {
						ContinuousEN cen = (ContinuousEN) en;
						if(cen.isSimulationNode()) {
							q.setSyncAnswersToNodeStates(true);
							m.synchroniseQuestionAnswersToNodeStates(ebn, en);
							changed.set(true);
						}
					}
				} catch (ExtendedBNNotFoundException | ExtendedNodeNotFoundException ex) {
					// Lookup failures are rethrown unchecked, so they leave processModel instead
					// of reaching the -1 return.
					throw new RuntimeException(ex);
				}
			});
			// Returns 0 and skips saving when no question qualified; 1 after saving.
			if(!changed.get()) return 0;
			m.saveWithGraphics(modelPath);
			return 1;
		} catch (FileHandlingException e) {
			e.printStackTrace(Environment.err());
			return -1;
		}
	}
	
	public static void main(String[] args) {
		String dir = "d:\\svn-repo\\trunk\\info\\project\\minerva\\master\\resources\\modeller\\Model Library\\";
		// The first argument, if any, replaces the default directory.
		if(args.length!=0) dir = args[0];
		BatchModelProcessor bmp = new BatchModelProcessor(dir,new BatchModelOperationFSQ());
		bmp.run();
	}
	
}
