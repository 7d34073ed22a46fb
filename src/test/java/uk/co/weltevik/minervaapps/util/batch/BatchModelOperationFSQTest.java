/*
 * Runs the BatchModelOperationFSQ tool over a temporary folder with two saved models: sim.ast,
 * whose only question has syncing off and no answers, and plain.ast, a labelled model. The test
 * then reloads sim.ast and expects its question to sync again with as many answers as node c has
 * states. It also expects plain.ast to be byte-for-byte unchanged.
 */
package uk.co.weltevik.minervaapps.util.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minervaapps.util.ToolModels;

/** The batch job over a folder: the model with a simulated node is synced and saved, the other is left. */
class BatchModelOperationFSQTest {

	@Test
	void syncsQuestionsOfSimulatedNodesAndSavesOnlyTheChangedModel(@TempDir Path product, @TempDir Path dir) throws Exception {
		ToolModels.testProduct(product);
		ToolModels.simulated(dir.resolve("sim.ast").toString());
		ToolModels.labelled(dir.resolve("plain.ast").toString());
		// The bytes are read before the run, so the last assertion compares the file itself rather
		// than a reloaded model.
		byte[] plainBefore = Files.readAllBytes(dir.resolve("plain.ast"));

		BatchModelOperationFSQ.main(new String[] { dir.toString() });

		Model sim = Model.load(dir.resolve("sim.ast").toString());
		// Index 0 is the only question, since simulated builds one node.
		Question q = sim.getQuestionnaireList().getAllQuestions().get(0);
		assertTrue(q.isSyncAnswersToNodeStates());
		int states = sim.getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("c").getExtendedStates().size();
		assertEquals(states, q.getAnswers().size());
		assertArrayEquals(plainBefore, Files.readAllBytes(dir.resolve("plain.ast")));
	}
}
