/*
 * Drives one session of the desktop main window in a separate JVM and checks the lines it prints.
 * runSession prepares a working folder with a product file, a licence page and a copy of the
 * library model. It then starts Probe there and keeps all of its output. Probe starts the frame's
 * own main, and a daemon thread answers dialogs every 150 ms. A second thread waits until the
 * opening dialog is answered, runs the jobs in order and prints one "JOB ..." line per job, then
 * exits with 0 or 1. Each test looks for its expected lines in that shared output.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.npteditorgc.EquationGC;
import uk.co.weltevik.minerva.guicomponents.npteditorgc.NPTGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionGC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * The main window's model jobs, each through the handler its menu, button or canvas calls, in one
 * session of the program in a JVM of its own (the free-trial limits stay on: a new model is built,
 * edited, observed and saved, but only the library model calculates, and no saved model reopens).
 */
class MainFrameModelJobsTest {

	/**
	 * Static so that the BeforeAll method can use it; all tests share this one folder and session.
	 */
	@TempDir
	static Path dir;
	/**
	 * Written once by runSession and read by every test.
	 */
	static String out;

	@BeforeAll
	static void runSession() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
		Files.createDirectories(dir.resolve("lib"));
		Files.createDirectories(dir.resolve("Model Library"));
		Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"DESKTOP_PRODUCT_ID\"}");
		Files.writeString(dir.resolve("LicenceAgreement.htm"), "<html><body>Licence agreement</body></html>");
		// The library model is copied so the session can open and edit it in its own folder.
		Files.copy(Path.of("Model Library", "Fire alarm.ast"), dir.resolve("Model Library/Fire alarm.ast"));
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", cp, Probe.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		boolean ended = p.waitFor(150, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly();
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Only the session's end is checked here; a job that failed or never ran shows as a
		// missing line in the test that expects it.
		assertTrue(ended, "the session did not end in time:\n" + out);
	}

	private static void job(String line) {
		// The trailing "\n" means the expected text must end where a printed line ends, so a
		// longer line that starts the same way does not match.
		assertTrue(out.contains("JOB " + line + "\n"), "missing: JOB " + line + "\n" + out);
	}

	@Test
	void aNewModelOpensWithItsNetworkOnTheCanvas() {
		job("new-model networks=1 New Risk Object on BNViewDC");
	}

	@Test
	void twoNodesAndALinkAreAddedOnTheCanvas() {
		job("nodes-and-link M0[] M1[M0]");
	}

	@Test
	void theChildsTableIsEditedInTheNptEditor() {
		job("npt-table [[0.9, 0.2], [0.1, 0.8]] mode 0");
	}

	@Test
	void aBadExpressionIsRefusedAndAGoodOneApplied() {
		job("npt-bad-expression red border, Apply refused: Expression(s) Reset or Missing, function none");
		job("npt-expression mode 1 Comparative [if(M0 == \"True\", \"False\", \"True\")]");
	}

	@Test
	void aStateIsObservedOnTheParentInTheRiskTable() {
		job("observe Data 1: M0=True");
	}

	@Test
	void theTrialRefusesToCalculateANewModel() {
		// New models are refused calculation in the trial; the message is whatever follows the
		// dialog's last ": ".
		job("calculate-new refused: Only model library examples are allowed after trial expiry");
	}

	@Test
	void theModelIsSavedAsCmpAndAsJson() {
		job("save edited.cmp edited.cmpx");
	}

	@Test
	void casesAreExportedAndImportedAgain() {
		job("cases exported scn json xml, imported scn +1, json +1, xml +1, each with M0=True");
	}

	@Test
	void savedModelsKeepNodesLinksTablesAndCasesButTheTrialRefusesToReopenThem() {
		job("reopen edited.cmp refused: Only model library examples are allowed after trial expiry; no model open");
		job("reopen edited.cmpx refused: Only model library examples are allowed after trial expiry; no model open");
		String saved = "M0[] M1[M0] Comparative if(M0==\"True\",\"False\",\"True\") cases Data 1: M0=True";
		job("reread edited.cmp " + saved);
		job("reread edited.cmpx " + saved);
	}

	@Test
	void theLibraryModelCalculatesAndTheMonitorShowsTheChildsMarginal() {
		job("library Fire alarm version 999.0 nodes 4");
		job("library-edit Fire alarm nodes 6, new child M5[M4] table [[0.9, 0.2], [0.1, 0.8]], cases Case 1: , Parent true: M4=True");
		// With M4 uniform in Case 1, P(M5 = False) = 0.5 · 0.9 + 0.5 · 0.2 = 0.55. With M4 = True
		// in "Parent true", it is 0.2.
		job("calculate-library M5 Case 1 False=0.55 True=0.45, Parent true False=0.2 True=0.8");
		job("calculate-expression alarm Case 1 Yes=0.03 No=0.97, Parent true Yes=0.03 No=0.97");
		job("monitor M5 Case 1 False=0.55 True=0.45, Parent true False=0.2 True=0.8");
	}

	@Test
	void theCalculatedLibraryModelIsSavedWithItsResults() {
		job("reread library.cmp M5[M4] results M5 Case 1 False=0.55 True=0.45, Parent true False=0.2 True=0.8");
		job("reread library.cmpx M5[M4] results M5 Case 1 False=0.55 True=0.45, Parent true False=0.2 True=0.8");
	}

	@Test
	void theModelIsExportedWithOptionsAsJson() {
		// Case 1 has no observations and "Parent true" has one; each case has six results,
		// matching the library model's six nodes after the edit.
		job("export-with-options Case 1 observations 0 results 6, Parent true observations 1 results 6");
	}

	@Test
	void nodesAreCopiedCutAndPastedOnTheCanvas() {
		job("copy-paste nodes 6 -> 7, the copy has M5's table");
		// After the cut and paste, the count stays at 7 and the node's label moves right.
		job("cut-paste nodes 7 -> 7, the cut node moved");
	}

	/** Runs the program's main, answers its dialogs and does the jobs through the frame's handlers. */
	public static class Probe {
		/**
		 * Entries are "title: message" with HTML tags removed. Additions are synchronized, and
		 * jobs read entries by the index taken before each action.
		 */
		static final List<String> dialogs = new ArrayList<>();
		/**
		 * Set only when the opening action dialog has been answered; until then every dialog is
		 * treated as a start-up dialog.
		 */
		static volatile boolean started;
		/**
		 * A handoff between threads: a job sets the file it wants chosen, and the answerer
		 * approves it in the next file chooser and then clears it. Clearing it is how jobs know
		 * the chooser was answered.
		 */
		static volatile File nextFile;
		static Robot robot;
		static MinervaMainFrame mf;

		public static void main(String[] args) throws Exception {
			// Polls every 150 ms for showing dialogs and answers each through answer; as a daemon
			// it does not keep the JVM alive.
			Thread answerer = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(150);
						for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) answer((JDialog) w);
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			});
			answerer.setDaemon(true);
			answerer.start();
			new Thread(() -> {
				int status = 0;
				try {
					while (!started) Thread.sleep(200);
					jobs();
				} catch (Throwable t) {
					t.printStackTrace(System.out);
					status = 1;
				}
				System.out.flush();
				// System.exit ends the JVM while the frame is still open; status 1 marks a job
				// that threw.
				System.exit(status);
			}).start();
			// The frame's own main runs on this thread, as it would when the program starts
			// normally.
			MinervaMainFrame.main(new String[0]);
		}

		/** The licence agreement, trial notice and opening action first; then file choosers and messages. */
		static void answer(JDialog d) throws Exception {
			// At start-up, "I Accept" is clicked if present; otherwise Cancel is clicked on the
			// opening action dialog and OK on other dialogs. Only the opening action dialog sets
			// started.
			if (!started) {
				boolean opening = "Opening Action".equals(d.getTitle());
				AbstractButton b = button(d, "I Accept");
				if (b == null) b = button(d, opening ? "Cancel" : "OK");
				if (b != null) SwingUtilities.invokeAndWait(b::doClick);
				started = opening;
				return;
			}
			JFileChooser fc = find(d, JFileChooser.class);
			JOptionPane op = find(d, JOptionPane.class);
			// A file chooser is answered only when a job has set nextFile; otherwise it stays open
			// for a later poll.
			if (fc != null && nextFile != null) {
				File f = nextFile;
				SwingUtilities.invokeAndWait(() -> {
					fc.setSelectedFile(f);
					fc.approveSelection();
				});
				nextFile = null;
			} else if ("Imported cases report".equals(d.getTitle())) {
				// The import report is closed without being recorded in dialogs.
				SwingUtilities.invokeAndWait(button(d, "OK")::doClick);
			} else if (op != null) {
				synchronized (dialogs) {
					dialogs.add(d.getTitle() + ": " + op.getMessage().toString().replaceAll("<[^>]*>", ""));
				}
				SwingUtilities.invokeAndWait(() -> {
					// The first of the pane's own options is picked, or OK_OPTION when it has
					// none, and the dialog is then disposed.
					op.setValue(op.getOptions() != null ? op.getOptions()[0] : Integer.valueOf(JOptionPane.OK_OPTION));
					d.dispose();
				});
			}
		}

		static void jobs() throws Exception {
			robot = new Robot();
			mf = MinervaMainFrame.getInstance();

			// a new model (File > New)
			Model m = edt(() -> mf.createAndOpenNewModel());
			ExtendedBN ebn = (ExtendedBN) m.getExtendedBNList().getExtendedBNs().get(0);
			// The canvas must be laid out before the robot clicks on it.
			waitFor(() -> dc().getDiagramCanvasHotSpotPanel().getBackgroundComponent().getWidth() > 1);
			job("new-model networks=" + m.getExtendedBNList().getExtendedBNs().size() + " " + ebn.getName().getShortDescription()
					+ " on " + dc().getClass().getSimpleName());

			// two nodes and a link, in the canvas's new-node and new-link modes
			ExtendedNode[] pc = addNodesAndLink(ebn, 80, 80, 280);
			job("nodes-and-link " + nodes(ebn));

			// the child's table, a bad expression and a good one, in the NPT editor
			JDialog d = openNptEditor(pc[1], 80, 280);
			setTable(d);
			job("npt-table " + java.util.Arrays.deepToString(pc[1].getNPT()) + " mode " + pc[1].getFunctionMode());
			JTextArea expr = expression(d);
			String parent = pc[0].getConnNodeId();
			edt(() -> {
				// The text lacks the if's third argument and closing bracket, so the expression is
				// invalid.
				expr.setText("if(" + parent + " == \"True\", \"False\"");
				return null;
			});
			boolean red = !expr.isValid();
			// The size before Apply gives the index of the message that Apply causes.
			int before = dialogs.size();
			edt(() -> {
				button(d, "Apply").doClick();
				return null;
			});
			waitFor(() -> dialogs.size() > before);
			// Dropping everything from the first colon leaves the dialog's title; "none" shows the
			// bad expression was not applied.
			job("npt-bad-expression " + (red ? "red border" : "no red border") + ", Apply refused: " + dialogs.get(before).replaceAll(":.*", "")
					+ ", function " + (pc[1].getCurrentNodeFunction() == null ? "none" : pc[1].getCurrentNodeFunction().getName()));
			edt(() -> {
				expr.setText("if(" + parent + " == \"True\", \"False\", \"True\")");
				button(d, "Apply").doClick();
				return null;
			});
			job("npt-expression mode " + pc[1].getFunctionMode() + " " + pc[1].getCurrentNodeFunction().getName() + " "
					+ pc[1].getCurrentNodeFunction().getParameters());
			edt(() -> {
				button(d, "OK").doClick();
				return null;
			});

			// a case added in the scenario manager (the Data menu), and the parent's state in the risk table
			click((Component) field(mf.getRightPane(), "jButtonQuestionnaire"), 5, 5);
			JMenuItem add = (JMenuItem) field(mf.getRightPane().getScenarioManager(), "jmiAdd2");
			edt(() -> {
				add.doClick();
				return null;
			});
			Object row = ((List) field(mf.getRightPane().getScenarioManager(), "scenarioRows")).get(0);
			JCheckBox active = (JCheckBox) field(row, "jCheckBoxActive");
			click(active, active.getWidth() / 2, active.getHeight() / 2);
			answer(ebn, pc[0], "True");
			job("observe " + cases(m));

			// calculate: the trial calculates library models only
			click((Component) field(mf.getRightPane(), "jButtonModelView"), 5, 5);
			int calcDialogs = dialogs.size();
			// Queued without waiting, so this thread can keep polling for the dialog the handler
			// shows while the handler is still running.
			edtLater(() -> call("runDDPropagation"));
			waitFor(() -> dialogs.size() > calcDialogs);
			// Dropping everything up to the last ": " keeps only the message.
			job("calculate-new refused: " + dialogs.get(calcDialogs).replaceAll(".*: ", ""));

			// save as .cmp and as JSON (.cmpx)
			save("edited.cmp");
			save("edited.cmpx");
			// "-" stands for a file that is missing or empty.
			job("save " + (new File("edited.cmp").length() > 0 ? "edited.cmp" : "-") + " " + (new File("edited.cmpx").length() > 0 ? "edited.cmpx" : "-"));

			// the cases exported and imported again
			String imported = "";
			for (String ext : new String[] { "scn", "json", "xml" }) {
				nextFile = new File("cases." + ext).getAbsoluteFile();
				edtLater(() -> call("exportScenariosFunctionRequested"));
				// Both conditions must hold: the chooser was answered (nextFile cleared) and the
				// exported file is not empty.
				waitFor(() -> nextFile == null && new File("cases." + ext).length() > 0);
			}
			for (String ext : new String[] { "scn", "json", "xml" }) {
				int n = m.getScenarioList().getScenarios().size();
				nextFile = new File("cases." + ext).getAbsoluteFile();
				edtLater(() -> call("importScenariosFunctionRequested"));
				waitFor(() -> m.getScenarioList().getScenarios().size() > n);
				// An empty task on the event thread runs after the import's queued work, so the
				// new case is complete before it is read.
				edt(() -> null); // the rest of the import, on the event thread
				Scenario s = (Scenario) m.getScenarioList().getScenarios().get(n);
				// Each import must add exactly one case observing M0 = True; otherwise " wrong" is
				// appended.
				imported += " " + ext + " +" + (m.getScenarioList().getScenarios().size() - n) + (observations(m, s).equals("M0=True") ? "" : " wrong");
			}
			// " scn +1 json +1 xml +1" becomes " scn +1, json +1, xml +1".
			job("cases exported scn json xml, imported" + imported.replace(" json", ", json").replace(" xml", ", xml") + ", each with M0=True");

			// close, and open both again: the trial opens library models only
			closeAndReopen("edited.cmp", "edited.cmpx");
			// The saved files are read with the file loader and the JSON model loader, so their
			// contents are checked although the frame refused to open them.
			reread("edited.cmp", FileHandler.loadModelFromFile(new File("edited.cmp").getAbsolutePath()), null);
			reread("edited.cmpx", com.valsafen.api.model.Model.loadModel(new File("edited.cmpx").getAbsolutePath()).getLogicModel(), null);

			// the library model: edited, observed and calculated; the monitor shows the child's marginal
			String library = new File("Model Library/Fire alarm.ast").getAbsolutePath();
			edtLater(() -> call("openNewModelFromFile", library));
			// Waiting for both the model and the right pane ensures the library model is open in
			// the window.
			waitFor(() -> mf.getCurrentModel() != null && mf.getRightPane() != null);
			Model lm = mf.getCurrentModel();
			ExtendedBN lbn = (ExtendedBN) lm.getExtendedBNList().getExtendedBNs().get(0);
			waitFor(() -> dc().getDiagramCanvasHotSpotPanel().getBackgroundComponent().getWidth() > 1);
			job("library " + lm.getName().getShortDescription() + " version " + lm.getModelInstanceVersion() + " nodes " + lbn.getExtendedNodes().size());
			// The new parent and child are placed clear of the library model's own four nodes.
			ExtendedNode[] lpc = addNodesAndLink(lbn, 280, 220, 420);
			JDialog ld = openNptEditor(lpc[1], 280, 420);
			setTable(ld);
			edt(() -> {
				button(ld, "OK").doClick();
				return null;
			});
			// the case observing the new parent comes in as an imported case
			Files.writeString(Path.of("library-cases.json"), "[{\"id\": \"Parent true\", \"active\": true, \"displayable\": true, "
					+ "\"observations\": [{\"network\": \"" + lbn.getConnID() + "\", \"node\": \"" + lpc[0].getConnNodeId()
					+ "\", \"entries\": [{\"weight\": 1, \"value\": \"True\"}]}]}]");
			int cases = lm.getScenarioList().getScenarios().size();
			nextFile = new File("library-cases.json").getAbsoluteFile();
			edtLater(() -> call("importScenariosFunctionRequested"));
			waitFor(() -> lm.getScenarioList().getScenarios().size() > cases);
			edt(() -> null);
			job("library-edit " + lbn.getName().getShortDescription() + " nodes " + lbn.getExtendedNodes().size() + ", new child "
					+ node(lbn, lpc[1]) + " table " + java.util.Arrays.deepToString(lpc[1].getNPT()) + ", cases " + cases(lm));
			// the alarm's table replaced by an expression in the NPT editor: the next calculation uses it
			ExtendedNode alarm = lbn.getExtendedNode("alarm");
			// The alarm's label bounds are found on the canvas; openNptEditor clicks at (x + 70, y
			// + 50), so passing the centre minus (70, 50) clicks the label's centre.
			java.awt.geom.Rectangle2D at = edt(() -> {
				for (Object o : dc().getCanvassObjConnectedToObject(alarm)) {
					if (o instanceof uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel) {
						return ((uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject) o).getShape().getBounds2D();
					}
				}
				return null;
			});
			JDialog ad = openNptEditor(alarm, (int) at.getCenterX() - 70, (int) at.getCenterY() - 50);
			JTextArea aexpr = expression(ad);
			edt(() -> {
				aexpr.setText("if(fire == \"Yes\" || tampering == \"Yes\", \"Yes\", \"No\")");
				button(ad, "Apply").doClick();
				button(ad, "OK").doClick();
				return null;
			});
			click((Component) field(mf.getRightPane(), "jButtonModelView"), 5, 5);
			edtLater(() -> call("runDDPropagation"));
			// The wait is on the monitor's text, because the risk graphs are redrawn only after
			// the calculation ends.
			waitFor(() -> monitor(lpc[1]).contains("Parent true False=")); // the risk graphs are redrawn once the calculation ends
			edt(() -> null);
			job("calculate-library " + lpc[1].getConnNodeId() + marginal(lm, lbn, lpc[1]));
			job("calculate-expression alarm" + marginal(lm, lbn, alarm));
			job("monitor " + lpc[1].getConnNodeId() + edt(() -> monitor(lpc[1])));

			// the calculated model saved with its results
			save("library.cmp");
			save("library.cmpx");
			reread("library.cmp", FileHandler.loadModelFromFile(new File("library.cmp").getAbsolutePath()), lpc[1].getConnNodeId());
			com.valsafen.api.model.Model api = com.valsafen.api.model.Model.loadModel(new File("library.cmpx").getAbsolutePath());
			String results = "";
			for (com.valsafen.api.model.DataSet ds : api.getDataSetList()) {
				for (com.valsafen.api.model.CalculationResult cr : ds.getCalculationResults()) {
					if (!cr.getNode().getId().equals(lpc[1].getConnNodeId())) continue;
					results += ", " + ds.getId();
					// Values are rounded to three decimals, as points does, so 0.5499999 prints as
					// 0.55.
					for (com.valsafen.api.model.ResultValue v : cr.getResultValues()) results += " " + v.getLabel() + "=" + Math.round(v.getValue() * 1000) / 1000.0;
				}
			}
			ExtendedBN jbn = (ExtendedBN) api.getLogicModel().getExtendedBNList().getExtendedBNs().get(0);
			job("reread library.cmpx " + node(jbn, jbn.getExtendedNode(lpc[1].getConnNodeId())) + " results " + lpc[1].getConnNodeId() + " "
					+ results.substring(2));

			// File > Export Model with options: the JSON export keeping the cases' observations and results
			JMenuItem export = (JMenuItem) field(mf, "jMenuExportToJSON");
			nextFile = new File("library-export.json").getAbsoluteFile();
			edtLater(() -> {
				// The menu item's listeners are called directly with a null event, on the event
				// thread.
				for (java.awt.event.ActionListener l : export.getActionListeners()) l.actionPerformed(null);
				return null;
			});
			// A one-element array lets the lambda store the dialog it finds.
			JDialog[] xd = new JDialog[1];
			waitFor(() -> (xd[0] = showing("Export Model with options")) != null);
			edtLater(() -> {
				((JCheckBox) field(xd[0], "chObs")).setSelected(true);
				((JCheckBox) field(xd[0], "chResults")).setSelected(true);
				button(xd[0], "Export").doClick();
				return null;
			});
			// The export reports "Done!" in a message dialog, which the answerer records.
			waitFor(() -> dialogs.contains("Message: Done!"));
			org.json.JSONObject exported = new org.json.JSONObject(Files.readString(Path.of("library-export.json")));
			String ids = "";
			for (Object o : exported.getJSONObject("model").getJSONArray("dataSets")) {
				org.json.JSONObject ds = (org.json.JSONObject) o;
				ids += ", " + ds.getString("id") + " observations " + ds.optJSONArray("observations").length() + " results " + ds.optJSONArray("results").length();
			}
			job("export-with-options " + ids.substring(2));

			// copy and paste, then cut and paste, a node on the canvas (the editing toolbar's handlers)
			int n = lbn.getExtendedNodes().size();
			// Clicks on the new child placed at (280, 420) to select it before the copy.
			click(background(), 280 + 70, 420 + 50);
			edt(() -> {
				dc().copy();
				dc().paste(40, 500);
				return null;
			});
			waitFor(() -> lbn.getExtendedNodes().size() > n);
			// The pasted copy is appended after the existing nodes, at index n.
			ExtendedNode copy = (ExtendedNode) lbn.getExtendedNodes().get(n);
			job("copy-paste nodes " + n + " -> " + lbn.getExtendedNodes().size() + ", the copy "
					+ (java.util.Arrays.deepEquals(copy.getNPT(), lpc[1].getNPT()) ? "has " : "lacks ") + lpc[1].getConnNodeId() + "'s table");
			List cogs = edt(() -> dc().getAllSelectedCanvassObjects());
			// The pasted object is still selected, and its left edge is the start position.
			double x0 = edt(() -> ((uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject) cogs.get(0)).getShape().getBounds2D().getX());
			edt(() -> {
				dc().cut();
				dc().paste(300, 500);
				return null;
			});
			// Gives the cut and paste time to be redrawn before the label is looked up again.
			Thread.sleep(500);
			double x1 = edt(() -> {
				for (Object o : dc().getCanvassObjConnectedToObject(copy)) {
					if (o instanceof uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel) {
						return ((uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject) o).getShape().getBounds2D().getX();
					}
				}
				return -1.0;
			});
			// The node is pasted at 300 instead of 40, so a move of more than 100 pixels counts as
			// moved.
			job("cut-paste nodes " + (n + 1) + " -> " + lbn.getExtendedNodes().size() + ", the cut node " + (x1 > x0 + 100 ? "moved" : "stayed at " + x1));
		}

		/**
		 * Returns the first showing dialog with exactly that title, or null.
		 */
		static JDialog showing(String title) {
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			return null;
		}

		/**
		 * The canvas of the window's current model, looked up on each call so that it follows a
		 * newly opened model.
		 */
		static ViewDC dc() {
			return mf.getRightPane().getGraphicalViewManager().getDc();
		}

		static Component background() {
			return dc().getDiagramCanvasHotSpotPanel().getBackgroundComponent();
		}

		/** Two nodes at (x, y1) and (x, y2), and a link from the first to the second. */
		static ExtendedNode[] addNodesAndLink(ExtendedBN ebn, int x, int y1, int y2) throws Exception {
			int n = ebn.getExtendedNodes().size();
			for (int y : new int[] { y1, y2 }) {
				edt(() -> {
					// The new-node mode is set again before each click.
					dc().setEditMode(ViewDC.EDITMODE_NEWNODE);
					return null;
				});
				int count = ebn.getExtendedNodes().size();
				click(background(), x, y);
				// Each click must add one node before the next click, so the new nodes sit at
				// indexes n and n + 1.
				waitFor(() -> ebn.getExtendedNodes().size() > count);
			}
			ExtendedNode parent = (ExtendedNode) ebn.getExtendedNodes().get(n);
			ExtendedNode child = (ExtendedNode) ebn.getExtendedNodes().get(n + 1);
			edt(() -> {
				dc().setEditMode(ViewDC.EDITMODE_NEWEDGE);
				return null;
			});
			// A node placed by a click at (x, y) is hit at (x + 70, y + 50), so these two clicks
			// draw the link from the first node to the second.
			click(background(), x + 70, y1 + 50);
			click(background(), x + 70, y2 + 50);
			waitFor(() -> parentsOf(ebn, child).contains(parent));
			return new ExtendedNode[] { parent, child };
		}

		/** Selects the node at (x, y) and opens its NPT editor from the editing toolbar's handler. */
		static JDialog openNptEditor(ExtendedNode node, int x, int y) throws Exception {
			click(background(), x + 70, y + 50);
			// The editing toolbar's handler opens the NPT editor for the selected node; the dialog
			// is recognised by the NPTGC it contains.
			edtLater(() -> call("displayDialogForSelection", PluginNPTEditor.class));
			JDialog[] found = new JDialog[1];
			waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && find((JDialog) w, NPTGC.class) != null) found[0] = (JDialog) w;
				}
				return found[0] != null;
			});
			return found[0];
		}

		/** The expression box of the NPT editor, with the editable node function chosen. */
		static JTextArea expression(JDialog d) throws Exception {
			PluginNPTEditor plugin = edt(() -> find(d, PluginNPTEditor.class));
			edt(() -> {
				((JComboBox) field(plugin, "jComboBoxFuntionType")).setSelectedItem(PluginNPTEditor.EDITABLE_NODE_FUNCTION);
				return null;
			});
			EquationGC eq = edt(() -> find(d, EquationGC.class));
			// The first of the equation component's parameter boxes.
			return (JTextArea) ((List) field(eq, "jTextAreaParams")).get(0);
		}

		/** P(child | parent False) = 0.9, 0.1 and P(child | parent True) = 0.2, 0.8, typed into the table and applied. */
		static void setTable(JDialog d) throws Exception {
			JTable t = edt(() -> find(d, NPTGC.class).getJtableNPT());
			edt(() -> {
				// Rows are the child's states and columns the parent's, matching the [[0.9, 0.2],
				// [0.1, 0.8]] that the jobs print.
				t.setValueAt("0.9", 0, 0);
				t.setValueAt("0.1", 1, 0);
				t.setValueAt("0.2", 0, 1);
				t.setValueAt("0.8", 1, 1);
				button(d, "Apply").doClick();
				return null;
			});
		}

		/** Picks the state in the node's entry of the risk table, for the active case. */
		static void answer(ExtendedBN ebn, ExtendedNode node, String state) throws Exception {
			JComboBox[] box = new JComboBox[1];
			waitFor(() -> {
				// The question is matched by node and network ids; the last combo box inside it is
				// kept.
				for (Object o : GUIComponent.getChildComponents(mf.getRightPane().getTopLeveleqgc())) {
					if (o instanceof QuestionGC && ((QuestionGC) o).getQuestion().getConnExtendedNodeId() == node.getId()
							&& ((QuestionGC) o).getQuestion().getConnExtendedBNId() == ebn.getId()) {
						for (Object c : GUIComponent.getChildComponents((QuestionGC) o)) if (c instanceof JComboBox) box[0] = (JComboBox) c;
					}
				}
				return box[0] != null;
			});
			edt(() -> {
				for (int i = 0; i < box[0].getItemCount(); i++) if (state.equals(String.valueOf(box[0].getItemAt(i)))) box[0].setSelectedIndex(i);
				return null;
			});
		}

		static void save(String name) throws Exception {
			File f = new File(name).getAbsoluteFile();
			nextFile = f;
			// The extension in the name selects the format, for example "cmp" from "edited.cmp".
			edtLater(() -> call("exportModelAs", name.replaceAll(".*\\.", "")));
			// The save counts as done when the chooser was answered, the file is not empty and the
			// window title ends with its path.
			waitFor(() -> nextFile == null && f.length() > 0 && mf.getTitle().endsWith(f.getPath()));
		}

		static void closeAndReopen(String... names) throws Exception {
			edtLater(() -> call("closeModelFunctionRequested"));
			waitFor(() -> mf.getCurrentModel() == null);
			for (String name : names) {
				int before = dialogs.size();
				String path = new File(name).getAbsolutePath();
				// Each open must raise a new dialog, and its message is reported.
				edtLater(() -> call("openNewModelFromFile", path));
				waitFor(() -> dialogs.size() > before);
				// Gives the frame time to settle before checking whether a model is open.
				Thread.sleep(300);
				job("reopen " + name + " refused: " + dialogs.get(before).replaceAll(".*: ", "").trim()
						+ (mf.getCurrentModel() == null ? "; no model open" : "; a model is open"));
			}
		}

		/** The nodes, links and tables of a saved model, read back with the loaders the frame uses, and its cases or results. */
		static void reread(String name, Model m, String resultNode) throws Exception {
			ExtendedBN ebn = (ExtendedBN) m.getExtendedBNList().getExtendedBNs().get(0);
			// With no result node, the edited model's M1 function and first parameter (spaces
			// removed) and its cases are reported; otherwise the node's stored marginals are.
			if (resultNode == null) {
				ExtendedNode child = ebn.getExtendedNode("M1");
				job("reread " + name + " " + nodes(ebn) + " " + child.getCurrentNodeFunction().getName() + " "
						+ child.getCurrentNodeFunction().getParameters().get(0).toString().replace(" ", "") + " cases " + cases(m));
			} else {
				ExtendedNode child = ebn.getExtendedNode(resultNode);
				job("reread " + name + " " + node(ebn, child) + " results " + resultNode + marginal(m, ebn, child));
			}
		}

		static List parentsOf(ExtendedBN ebn, ExtendedNode n) {
			try {
				return ebn.getParentNodes(n);
			} catch (Exception e) {
				// The checked exception is wrapped so the method can be used inside
				// BooleanSupplier lambdas.
				throw new IllegalStateException(e);
			}
		}

		static String nodes(ExtendedBN ebn) throws Exception {
			String s = "";
			for (Object o : ebn.getExtendedNodes()) s += " " + node(ebn, (ExtendedNode) o);
			return s.trim();
		}

		static String node(ExtendedBN ebn, ExtendedNode n) throws Exception {
			List ids = new ArrayList();
			for (Object p : parentsOf(ebn, n)) ids.add(((ExtendedNode) p).getConnNodeId());
			// The format is id followed by the bracketed parent ids without spaces, for example
			// "M1[M0]" or "M0[]".
			return n.getConnNodeId() + ids.toString().replace(" ", "");
		}

		static String cases(Model m) throws Exception {
			String s = "";
			for (Object o : m.getScenarioList().getScenarios()) s += ", " + ((Scenario) o).getName().getShortDescription() + ": " + observations(m, (Scenario) o);
			// Requires at least one case, because substring(2) on an empty string throws.
			return s.substring(2);
		}

		static String observations(Model m, Scenario s) throws Exception {
			String t = "";
			for (Object o : s.getObservations()) {
				Observation ob = (Observation) o;
				ExtendedNode n = m.getExtendedBN(ob.getConnExtendedBNId()).getExtendedNode(ob.getConnExtendedNodeId());
				for (Object st : n.getExtendedStates()) {
					// Only observations whose direct value is a state id appear, as "node=state".
					if (((ExtendedState) st).getId() == ob.getDirectObservation()) t += " " + n.getConnNodeId() + "=" + ((ExtendedState) st).getName().getShortDescription();
				}
			}
			return t.trim();
		}

		/** The node's calculated marginals in the model's store, per case, e.g. " Case 1 False=0.55 True=0.45", or "". */
		static String marginal(Model m, ExtendedBN ebn, ExtendedNode n) {
			MarginalDataItemList l = m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, n);
			String s = "";
			for (Object o : l == null ? List.of() : l.getMarginalDataItems()) {
				MarginalDataItem i = (MarginalDataItem) o;
				s += ", " + i.getScenarioName() + points(i.getDataset().getDataPoints());
			}
			// Gives "" when the store has no list or no items for the node.
			return s.isEmpty() ? "" : " " + s.substring(2);
		}

		/** What the node's risk graph plots, per case, as marginal does. */
		static String monitor(ExtendedNode n) {
			String s = "";
			for (Object o : mf.getRightPane().getMp().getMonitorsContainningExtendedNode(n)) {
				for (Object g : ((MonitorGC) o).getGraph().getGraphDataSets()) {
					DataSet ds = ((AdvancedGraphDataSet) g).getConnDataSet();
					s += ", " + ds.getName().getShortDescription() + points(ds.getDataPoints());
				}
			}
			return s.isEmpty() ? "" : " " + s.substring(2);
		}

		static String points(List dps) {
			String s = "";
			// Each point is rounded to three decimals.
			for (Object o : dps) s += " " + ((DataPoint) o).getLabel() + "=" + Math.round(((DataPoint) o).getValue() * 1000) / 1000.0;
			return s;
		}

		static void job(String line) {
			System.out.println("JOB " + line);
		}

		static void click(Component c, int x, int y) throws Exception {
			// The screen position is read on the event thread, then the robot moves, presses and
			// releases with pauses and waits for the event queue to empty.
			Point p = edt(() -> {
				Point q = c.getLocationOnScreen();
				return new Point(q.x + x, q.y + y);
			});
			robot.mouseMove(p.x, p.y);
			robot.delay(80);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(40);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(200);
			robot.waitForIdle();
		}

		interface Job {
			Object run() throws Exception;
		}

		static void edtLater(Job j) {
			SwingUtilities.invokeLater(() -> {
				try {
					// Exceptions are printed and not rethrown, so a failure shows only as a later
					// timeout or a missing job line.
					j.run();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			});
		}

		static <T> T edt(Callable<T> c) throws Exception {
			Object[] r = new Object[1];
			Exception[] ex = new Exception[1];
			// Blocks until the task has run; an exception from the task is rethrown on the calling
			// thread.
			SwingUtilities.invokeAndWait(() -> {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					ex[0] = e;
				}
			});
			if (ex[0] != null) throw ex[0];
			return (T) r[0];
		}

		static void waitFor(BooleanSupplier c) throws Exception {
			// Polls every 100 ms for up to 20 seconds; on timeout, the message lists the dialogs
			// recorded so far.
			long end = System.currentTimeMillis() + 20000;
			while (!holds(c)) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("timed out; dialogs " + dialogs);
				}
				Thread.sleep(100);
			}
		}

		/** The condition read on the event thread; a list changed under the read (the calculation thread) reads as not yet. */
		static boolean holds(BooleanSupplier c) {
			try {
				return edt(c::getAsBoolean);
			} catch (Exception e) {
				return false;
			}
		}

		/** Calls the frame's handler of that name taking as many arguments. */
		static Object call(String name, Object... args) throws Exception {
			// The first declared method with that name and argument count is used, private ones
			// included.
			for (Method m : MinervaMainFrame.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(mf, args);
				}
			}
			throw new NoSuchMethodException(name);
		}

		static Object field(Object o, String name) throws Exception {
			// Walks up the superclasses until one declares the field.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			throw new NoSuchFieldException(name);
		}

		/**
		 * A depth-first search in component order that returns the first match or null.
		 */
		static <T> T find(Container c, Class<T> k) {
			for (Component x : c.getComponents()) {
				if (k.isInstance(x)) return k.cast(x);
				if (x instanceof Container) {
					T t = find((Container) x, k);
					if (t != null) return t;
				}
			}
			return null;
		}

		static AbstractButton button(Container c, String text) {
			for (Component k : c.getComponents()) {
				// Matches the exact button text, searching depth first.
				if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
				if (k instanceof Container) {
					AbstractButton b = button((Container) k, text);
					if (b != null) return b;
				}
			}
			return null;
		}
	}
}
