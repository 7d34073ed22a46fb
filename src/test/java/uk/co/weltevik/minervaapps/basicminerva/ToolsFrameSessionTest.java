/*
 * Starts the program's main in a child JVM whose working directory and user.home are a temporary
 * folder, waits up to 170 seconds, and checks the marker lines the child prints on its merged
 * output. In the child, Probe lets the main thread run the program while a daemon driver thread
 * answers the opening dialogs, stores the frame singleton in mf and runs each job named in the
 * "jobs" property by reflection. A job builds a small model in the frame, opens one tool through
 * the frame's private handler, drives the tool's dialog through its reflected fields and prints a
 * line. Swing work goes through edt and await, which run on the event thread. await also dismisses
 * any showing NOTICES dialog on each try.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.w3c.dom.Element;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportType;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Convolution.Convolution;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * The Tools menu's analyses, learning, the taxonomy editor, the report designer and the dashboard,
 * each opened from the main frame's own handler (behind the free-trial limits, which stay on) on a
 * small model built in the frame, in one session of the program in a JVM of its own.
 */
class ToolsFrameSessionTest {

	@Test
	void eachToolOpensFromTheFrameAndComputes(@TempDir Path dir) throws Exception {
		// Real windows, screen locations and Robot clicks cannot work without a display, so the
		// test is skipped there rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
		// The temporary folder becomes both the child's working directory and its home, so these
		// two files are the only ones the child finds beside it.
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"DESKTOP_PRODUCT_ID\"}");
		Files.writeString(dir.resolve("LicenceAgreement.htm"), "<html><body>Licence agreement</body></html>");
		// Under Surefire the test classpath is in surefire.test.class.path; elsewhere the running
		// JVM's own classpath is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The Java binary of the running JVM is used, and System.exit in Probe then ends only the
		// child, not the test JVM.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", cp, Probe.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// On timeout the child is killed, and its output so far is still read so that the failure
		// message shows how far it got.
		boolean ended = p.waitFor(170, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(ended, "the session did not end in time:\n" + out);
		assertTrue(out.contains("SENSITIVITY bars [P(A = a2), P(B = b2)]"), out); // A's bar, the wider, first
		assertTrue(out.contains("MULTIVARIATE message Multivariate Analysis completed") && out.contains("|y1,a1,0.425"), out); // P(y1, a1) = 0.5 * 0.85
		// (?s) lets . span line breaks, so the two figures must appear in this order anywhere in
		// the flattened report. With U = 150 for drill and oil, -70 for drill and dry and 0
		// otherwise, drilling blindly is worth 0.4*150 - 0.6*70 = 18. Perfect knowledge is worth
		// 0.4*150 = 60, giving 42. The T reading is worth 45.6, giving 27.6.
		assertTrue(out.matches("(?s).*VOI report .*EV\\(P\\)PI = 27\\.6 .*EV\\(P\\)PI = 42 .*"), out); // the perfect test T1 ranks above T
		// P(pos) = 0.4*0.9 + 0.6*0.2 = 0.48, and P(oil|pos) = 0.75, so drilling on pos is worth
		// 0.75*150 - 0.25*70 = 95. On neg, drilling is worth (0.04*150 - 0.48*70)/0.52 = -53.08,
		// so not drilling (0) is chosen. The overall value is 0.48*95 = 45.6.
		assertTrue(out.contains("<b>(T) = 45.6</b><ul><li>pos: p = 0.48 &rarr; [D] = 95.0<ul><li><b>drill: &lt;95.0&gt;</b></li><li>not: &lt;0.0&gt;"
				+ "</li></ul></li><li>neg: p = 0.52 &rarr; [D] = 0.0<ul><li>drill: &lt;-53.08&gt;</li><li><b>not: &lt;0.0&gt;</b>"), out);
		// Simulation and interval discretisation make the mean vary, so any value from 4.6 to 5.4
		// is accepted around the exact 5.
		assertTrue(out.matches("(?s).*CONVOLUTION mean (4\\.[6-9]|5\\.[0-4]) .*"), out);
		// From the generated cases: 30 of 100 are a1, 24 of those 30 are b1, and 28 of the 70 a2
		// cases are b1.
		assertTrue(out.contains("EM P(a1) 0.30 P(b1|a1) 0.80 P(b1|a2) 0.40"), out);
		assertTrue(out.contains("TAXONOMY saved Operational / Fraud / loss"), out);
		assertTrue(out.contains("DASHBOARD row loss (loss) High 0.3"), out);
		assertTrue(out.contains("BARCHART loss (loss) High 0.3"), out);
		assertTrue(out.contains("GRAPH AdvancedGraph horizontal true data sets 1"), out);
		// Exit code 0 is reached only when the driver finished jobs; a failed job still exits 0,
		// and is then caught by its missing marker above.
		assertEquals(0, p.exitValue(), out);
	}

	/** Runs the program's main, answers its opening dialogs, then drives each tool. */
	public static class Probe {
		/**
		 * Set by the driver thread once the opening dialogs are gone; every job reads it.
		 */
		static MinervaMainFrame mf;
		/** Notices answered with OK whenever they show: the data summary, and the simulation settings warning. */
		static final java.util.Set<String> NOTICES = java.util.Set.of("Summary of Data", "Simulation settings");
		/**
		 * The child's working directory, which the test sets to the temporary folder; output files
		 * of the jobs are written here.
		 */
		static Path dir = Path.of("").toAbsolutePath();

		/**
		 * The driver is a daemon so it cannot hold the JVM open by itself; it ends the session
		 * with System.exit(0), or 2 after any throwable.
		 */
		public static void main(String[] args) throws Exception {
			Thread driver = new Thread(() -> {
				try {
					while (true) {
						// Each pass presses "I Accept" if the dialog has it, otherwise Cancel on
						// "Opening Action" and OK on any other dialog; the loop stops once
						// "Opening Action" is answered.
						Window w = await("opening dialogs", () -> {
							for (Window k : Window.getWindows()) if (k instanceof JDialog && k.isShowing()) return k;
							return null;
						});
						boolean opening = "Opening Action".equals(((JDialog) w).getTitle());
						AbstractButton b = button(w, "I Accept");
						if (b == null) b = button(w, opening ? "Cancel" : "OK");
						if (b != null) click(b);
						if (opening) break;
					}
					mf = MinervaMainFrame.getInstance();
					jobs();
					System.exit(0);
				} catch (Throwable e) {
					// Printed to standard output because that is the stream the test reads; exit
					// code 2 makes the final exit-value assertion fail.
					e.printStackTrace(System.out);
					System.exit(2);
				}
			});
			driver.setDaemon(true);
			driver.start();
			MinervaMainFrame.main(new String[0]);
		}

		static void jobs() throws Exception {
			// Each word names a no-argument static method of Probe; setting -Djobs runs a subset,
			// in the given order.
			String only = System.getProperty("jobs", "sensitivity multivariate voi hid convolution em taxonomy report");
			for (String job : only.split(" ")) {
				try {
					// Only exceptions thrown by the job itself are caught here; an unknown job
					// name raises NoSuchMethodException, which reaches the driver and ends the
					// session with exit code 2.
					Probe.class.getDeclaredMethod(job).invoke(null);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Later jobs still run, so one failure shows as its own missing marker rather
					// than stopping the rest.
					System.out.println("JOB " + job + " failed");
					e.getCause().printStackTrace(System.out);
				}
			}
		}

		/** Y depends strongly on A and weakly on B (as in SensitivityAnalyserTest). */
		static void abY(Model m) throws Exception {
			ExtendedBN ebn = m.getExtendedBNAtIndex(0);
			ExtendedNode a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
			ExtendedNode b = AnalysisModels.labelled(ebn, "B", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "b1", "b2");
			// Each row gives (P(y1), P(y2)) for one A, B combination with A varying slowest.
			// P(y1|a1) = 0.85 against 0.15 for a2, while B moves P(y1) by only 0.1, so A's tornado
			// bar is the wider.
			AnalysisModels.labelled(ebn, "Y", new double[][] { { 0.9, 0.1 }, { 0.8, 0.2 }, { 0.2, 0.8 }, { 0.1, 0.9 } }, new ExtendedNode[] { a, b }, "y1", "y2");
		}

		/** The oil problem of AnalysisModels.oil, built in the frame's model. */
		static void oil(Model m) throws Exception {
			ExtendedBN ebn = m.getExtendedBNAtIndex(0);
			ExtendedNode o = AnalysisModels.labelled(ebn, "O", new double[][] { { 0.4, 0.6 } }, new ExtendedNode[0], "oil", "dry");
			// T reads pos with 0.9 when there is oil and 0.2 when dry; T1 reads the truth exactly,
			// and D's uniform rows are only a starting table for the decision.
			ExtendedNode t = AnalysisModels.labelled(ebn, "T", new double[][] { { 0.9, 0.1 }, { 0.2, 0.8 } }, new ExtendedNode[] { o }, "pos", "neg");
			AnalysisModels.labelled(ebn, "T1", new double[][] { { 1, 0 }, { 0, 1 } }, new ExtendedNode[] { o }, "pos", "neg");
			ExtendedNode d = AnalysisModels.labelled(ebn, "D", new double[][] { { 0.5, 0.5 }, { 0.5, 0.5 } }, new ExtendedNode[] { t }, "drill", "not");
			// U gets three one-unit intervals centred on -70, 0 and 150, so each utility is a
			// single state.
			ContinuousIntervalEN u = ebn.addContinuousIntervalNode("U", "U");
			DataSet ds = new DataSet();
			ds.addIntervalDataPoint(-70.5, -69.5);
			ds.addIntervalDataPoint(-0.5, 0.5);
			ds.addIntervalDataPoint(149.5, 150.5);
			u.createExtendedStates(ds);
			// Parents are added D first, then O, matching the list passed to setNPT below.
			d.addChild(u);
			o.addChild(u);
			// Each inner array is a distribution over U's states for one (D, O) combination:
			// (drill, oil) gives 150, (drill, dry) gives -70, and both "not" columns give 0.
			u.setNPT(new double[][] { { 0, 0, 1 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 } }, new java.util.ArrayList(java.util.Arrays.asList(d, o)));
		}

		/** Moves the named nodes of a dialog's list with one of its buttons. */
		static void move(Object dialog, String list, String button, String... names) throws Exception {
			// Selection and click happen in one event-thread task, so the button reads the
			// selection just made.
			edt(() -> {
				pick(get(dialog, list), names);
				((AbstractButton) get(dialog, button)).doClick();
				return null;
			});
		}

		/**
		 * invokeLater, not invokeAndWait: the click may open a modal dialog, which would block the
		 * caller until closed, yet the caller is what must answer it.
		 */
		static void press(Object dialog, String button) throws Exception {
			AbstractButton b = (AbstractButton) get(dialog, button);
			SwingUtilities.invokeLater(b::doClick);
		}

		/** The joint distribution of A, B and Y, written to a CSV. */
		static void multivariate() throws Exception {
			newModel(Probe::abY);
			Window d = open("displayMultivariateAnalysis", "MultivariateAnalysisDialog");
			move(d, "jListNodesAvailableInBN", "jButtonMoveToNodesTarget", "A", "B", "Y");
			edt(() -> {
				((AbstractButton) get(d, "jChkjoint")).setSelected(true);
				return null;
			});
			press(d, "runButton");
			// Pressing run opens a file chooser for the output, answered here.
			File csv = dir.resolve("multivariate.csv").toFile();
			chooseFile(csv);
			System.out.println("MULTIVARIATE message " + answer("Multivariate Analysis"));
			// Line breaks become "|" so the whole CSV prints on one line, and the test can look
			// for "|y1,a1,0.425".
			System.out.println("MULTIVARIATE csv " + Files.readString(csv.toPath()).replace('\n', '|'));
		}

		/** Value of information of the noisy test T and the perfect test T1 for the drilling decision D. */
		static void voi() throws Exception {
			newModel(Probe::oil);
			Window d = open("displayVoIAnalysis", "VOIAnalysisDialog");
			move(d, "nodeList", "addAsDecisionButton", "D");
			move(d, "nodeList", "addAsUncertaintyButton", "T", "T1");
			move(d, "nodeList", "addAsUtilityButton", "U");
			// The report file must be chosen before the run writes it.
			press(d, "chooseReportFileButton");
			File html = dir.resolve("voi.html").toFile();
			chooseFile(html);
			press(d, "runAnalysisButton");
			System.out.println("VOI message " + answer("Value of Information Analysis"));
			// Tags are removed and whitespace runs collapsed, so the test's regex sees plain text.
			System.out.println("VOI report " + Files.readString(html.toPath()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
		}

		/** The optimal policy of the oil problem: drill when the test reads pos. */
		static void hid() throws Exception {
			newModel(Probe::oil);
			Window d = open("displayHidAnalysis", "HIDSolverDialog");
			move(d, "nodeList", "addAsDecisionButton", "D");
			move(d, "nodeList", "addAsObservedChanceButton", "T");
			move(d, "nodeList", "addAsUtilityButton", "U");
			edt(() -> {
				((JTextField) get(d, "reportFileTextField")).setText(dir.resolve("hid.html").toString());
				((AbstractButton) get(d, "highlightOptimalDecisionsCheckBox")).setSelected(true);
				return null;
			});
			press(d, "buildDecisionTreeButton");
			Path html = dir.resolve("hid.html");
			// The file is taken only once it ends with </html>, so a half-written report is polled
			// again rather than returned.
			System.out.println("HID report " + await("decision tree report", () -> {
				String report = Files.exists(html) ? Files.readString(html) : "";
				return report.endsWith("</html>") ? report : null;
			}));
			press(d, "closeButton");
		}

		/** Y depends strongly on A and weakly on B: the tornado's first bar is A's. */
		static void sensitivity() throws Exception {
			newModel(Probe::abY);
			Window d = open("displaySensitivityAnalysis", "SensitivityAnalysisDialog");
			edt(() -> {
				pick(get(d, "jListNodesAvailableInBN"), "Y");
				((AbstractButton) get(d, "jButtonMoveToNodeSource")).doClick();
				pick(get(d, "jListNodesAvailableInBN"), "A", "B");
				((AbstractButton) get(d, "jButtonMoveToNodesTarget")).doClick();
				((AbstractButton) get(d, "jToggleButtonTornadoAsOutput")).setSelected(true);
				return null;
			});
			// The run ends in a message box, so the click is queued and answer then closes that
			// box.
			SwingUtilities.invokeLater(((AbstractButton) get(d, "runButton"))::doClick);
			System.out.println("SENSITIVITY message " + answer("Sensitivity Analysis"));
			// The analyser object is read only after the completion message, so its tornado graphs
			// are already built.
			Object sa = get(d, "mySA");
			java.util.List charts = (java.util.List) call(call(sa, "getTornadoGraphs"), "getTornadoGraphsList");
			org.jfree.chart.JFreeChart chart = (org.jfree.chart.JFreeChart) charts.get(0);
			System.out.println("SENSITIVITY bars " + chart.getCategoryPlot().getDataset().getColumnKeys());
		}

		/** S = X1 + ... + XN with N ~ Binomial(2, 0.5), X ~ Uniform(0, 10): E[S] = E[N]E[X] = 5. */
		static void convolution() throws Exception {
			// N is the frequency and X the severity, both simulation nodes with parsed
			// distributions; S is an empty node for the dialog to fill.
			newModel(m -> {
				ExtendedBN ebn = m.getExtendedBNAtIndex(0);
				IntegerIntervalEN n = ebn.addIntegerIntervalNode("N", "N");
				n.setSimulationNode(true);
				n.setExpression(ExpressionParser.parseFunctionFromString("Binomial(2, 0.5)", null, false));
				ContinuousIntervalEN x = ebn.addContinuousIntervalNode("X", "X");
				x.setSimulationNode(true);
				x.setExpression(ExpressionParser.parseFunctionFromString("Uniform(0, 10)", null, false));
				ebn.addContinuousIntervalNode("S", "S");
			});
			Window d = open("displayConvolution", "ConvolutionDialog");
			move(d, "jListNodesAvailableInBN", "jButtonMoveToNodeSource", "N");
			move(d, "jListNodesAvailableInBN", "jButtonMoveToNodesTarget", "X");
			move(d, "jListNodesAvailableInBN", "jButtonMoveToNodeObject", "S");
			// the iterations the dialog's simulation settings offer for the severity and the frequency
			Convolution.numofiteration = 25;
			Convolution.numoffreq = 7;
			press(d, "runButton");
			System.out.println("CONVOLUTION message " + answer("Compound sum analysis completed."));
			// The mean is estimated from interval midpoints weighted by probability and normalised
			// by the finite mass p; an interval with an infinite upper bound has no midpoint and
			// is skipped. For example, [4, 6] holding 0.2 adds 1.0.
			double p = 0, mean = 0;
			for (Object o : ((DataSet) get(d, "dsfinal")).getDataPoints()) {
				IntervalDataPoint i = (IntervalDataPoint) o;
				if (Double.isInfinite(i.getIntervalUpperBound())) continue;
				p += i.getValue();
				mean += i.getValue() * (i.getIntervalLowerBound() + i.getIntervalUpperBound()) / 2;
			}
			ExtendedNode sum = mf.getCurrentModel().getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("S");
			System.out.printf("CONVOLUTION mean %.1f states %d%n", mean / p, sum.getExtendedStates().size());
		}

		/** Learning A -> B from 100 cases: P(a1) 0.3, P(b1 | a1) 0.8, P(b1 | a2) 0.4. */
		static void em() throws Exception {
			newModel(m -> {
				ExtendedBN ebn = m.getExtendedBNAtIndex(0);
				ExtendedNode a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
				AnalysisModels.labelled(ebn, "B", new double[][] { { 0.5, 0.5 }, { 0.5, 0.5 } }, new ExtendedNode[] { a }, "b1", "b2");
			});
			StringBuilder sb = new StringBuilder("A,B\n");
			// 24 + 6 = 30 cases are a1, giving P(a1) 0.3; P(b1|a1) = 24/30 = 0.8 and P(b1|a2) =
			// 28/70 = 0.4.
			int[][] groups = { { 24, 0, 0 }, { 6, 0, 1 }, { 28, 1, 0 }, { 42, 1, 1 } }; // count, a, b
			for (int[] g : groups)
				for (int i = 0; i < g[0]; i++) sb.append(g[1] == 0 ? "a1" : "a2").append(',').append(g[2] == 0 ? "b1" : "b2").append('\n');
			File csv = dir.resolve("cases.csv").toFile();
			Files.writeString(csv.toPath(), sb.toString());
			Window d = open("displayEM", "EMDialog");
			press(d, "loadDataButton");
			chooseFile(csv);
			// The loaded data appears in the field emcal; until then, run would have nothing to
			// learn from.
			await("data", () -> get(d, "emcal"));
			press(d, "runButton");
			System.out.println("EM message " + answer("Learning completed."));
			ExtendedBN ebn = mf.getCurrentModel().getExtendedBNAtIndex(0);
			// The tables are read as [child state][parent state], so b[0][1] is P(b1|a2).
			float[][] a = ebn.getExtendedNodeWithUniqueIdentifier("A").getNPT(), b = ebn.getExtendedNodeWithUniqueIdentifier("B").getNPT();
			System.out.printf("EM P(a1) %.2f P(b1|a1) %.2f P(b1|a2) %.2f%n", a[0][0], b[0][0], b[0][1]);
		}

		/** A taxonomy tree Operational with a category Fraud holding the node loss, made in the editor (toolbar handler) and saved. */
		static void taxonomy() throws Exception {
			// loss has P(High) = 0.3, the figure the dashboard table and bar chart later show.
			newModel(m -> AnalysisModels.labelled(m.getExtendedBNAtIndex(0), "loss", new double[][] { { 0.7, 0.3 } }, new ExtendedNode[0], "Low", "High"));
			Window w = open("displayTaxonomyEditor", "TaxonomyEditorMainWindow");
			press(w, "newTaxonomyButton");
			// The new taxonomy asks for its name in an input box.
			input("Operational");
			edt(() -> {
				((JTree) get(w, "riskCategoryTree")).setSelectionRow(0);
				return null;
			});
			press(w, "insertChildButton");
			input("Fraud");
			edt(() -> {
				select((JTree) get(w, "riskCategoryTree"), "Fraud");
				select((JTree) get(w, "riskObjectNodeTree"), "loss");
				return null;
			});
			press(w, "assignToRiskCategoryButton");
			Thread.sleep(300);
			press(w, "okButton");
			String saved = dir.resolve("taxonomy.xml").toString();
			// The taxonomy is written to disk and parsed back, so the printed names come from the
			// saved XML.
			mf.getCurrentModel().getTaxonomyParser().writeToFile(saved);
			org.w3c.dom.Document xml = new TaxonomyDocument(saved).dom;
			Element fraud = (Element) xml.getElementsByTagName("category").item(0);
			System.out.println("TAXONOMY saved " + ((Element) xml.getElementsByTagName("tree").item(0)).getAttribute("name") + " / "
					+ fraud.getAttribute("name") + " / " + ((Element) fraud.getElementsByTagName("risk_node").item(0)).getAttribute("name"));
		}

		/**
		 * On the taxonomy's model, calculated: a table report and a bar chart on its category, made in the report designer from
		 * the dashboard tab (clicked as a user clicks it) and shown on the dashboard; and the node's risk graph.
		 */
		static void report() throws Exception {
			// The model is calculated first so the dashboard reports have values. Other windows
			// are hidden so the Robot click lands on the tab.
			AbstractButton tab = edt(() -> {
				mf.getCurrentModel().calculate();
				for (Window w : Window.getWindows()) if (w != mf) w.setVisible(false); // the earlier jobs' windows, out of the user's way
				return button(mf.getRightPane(), "Dashboard");
			});
			// The centre of the tab, in screen coordinates, is where the Robot presses.
			Point at = edt(() -> {
				Point p = tab.getLocationOnScreen();
				return new Point(p.x + tab.getWidth() / 2, p.y + tab.getHeight() / 2);
			});
			Robot robot = new Robot();
			robot.mouseMove(at.x, at.y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(40);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Object dashboard = get(mf.getRightPane(), "dashboardPane");
			// await treats FALSE like null, so this returns only once the pane is showing.
			await("dashboard", () -> ((Component) dashboard).isShowing());
			Window d = newReport(dashboard, ReportType.Table);
			press(d, "jButtonNext");
			Object designer = await("table designer", () -> get(d, "designer"));
			edt(() -> {
				((JComboBox) get(designer, "jComboBoxNodeType")).setSelectedItem("Labelled");
				((JComboBox) get(designer, "jComboBoxStateStatistic")).setSelectedItem("High");
				((JComboBox) get(designer, "jComboBoxOperator")).setSelectedItem(">");
				((JTextField) get(designer, "jTextFieldProbabilityValue")).setText("0.1");
				return null;
			});
			press(designer, "jButtonAddQuery");
			// The query asks for a name in an input box.
			input("Likely loss");
			press(d, "jButtonFinish");
			// The first JTable found, depth first, inside the dashboard pane.
			JTable table = await("dashboard table", () -> find((Container) dashboard, JTable.class));
			System.out.println("DASHBOARD row " + edt(() -> table.getValueAt(0, 0) + " " + table.getValueAt(0, 1) + " " + table.getValueAt(0, 2)));
			press(newReport(dashboard, ReportType.BarChart), "jButtonNext"); // a bar chart has no designer page
			ChartPanel chart = await("dashboard bar chart", () -> find((Container) dashboard, ChartPanel.class));
			System.out.println("BARCHART " + edt(() -> {
				CategoryDataset bars = chart.getChart().getCategoryPlot().getDataset();
				return bars.getColumnKey(0) + " " + bars.getRowKey(0) + " " + bars.getValue(0, 0);
			}));
			// the risk graph of the node, as a selection on the risk map or in the risk table shows it
			Object monitor = edt(() -> {
				ExtendedBN ebn = mf.getCurrentModel().getExtendedBNAtIndex(0);
				Object helper = get(mf.getRightPane(), "qmpHelper");
				// showSelectedMonitor is public, so it is looked up with getMethod and run on the
				// event thread.
				return helper.getClass().getMethod("showSelectedMonitor", ExtendedBN.class, ExtendedNode.class).invoke(helper, ebn, ebn.getExtendedNodeWithUniqueIdentifier("loss"));
			});
			// and as a horizontal bar chart (the org.pelleNix axis chart), as the risk graph's settings offer
			Object graph = edt(() -> {
				((ObjectDefaults) get(monitor, "mointorDefaults")).addDefaultToMap("horizontal graph", true);
				// The defaults are applied first and the graph then redrawn, so getGraph returns
				// the horizontal chart.
				call(monitor, "refreshGraphFromObjectDefaults");
				call(monitor, "refreshGraph");
				return call(monitor, "getGraph");
			});
			System.out.println("GRAPH " + graph.getClass().getSimpleName() + " horizontal " + call(graph, "isHorizontalGraph") + " data sets " + ((java.util.List) get(graph, "graphDataSets")).size());
		}

		/** Report Menu > New Report on the dashboard; the report designer, on the taxonomy's category, with the report item chosen. */
		static Window newReport(Object dashboard, ReportType type) throws Exception {
			JMenuBar bar = (JMenuBar) get(dashboard, "menuBar");
			// Clicks the first item of the dashboard's first menu; it is queued because it opens
			// the designer dialog.
			SwingUtilities.invokeLater(bar.getMenu(0).getItem(0)::doClick);
			Window d = await("report designer", () -> window("ReportDesignerContainer"));
			edt(() -> {
				((JComboBox) get(d, "jComboBoxReport")).setSelectedItem("Fraud report");
				((JComboBox) get(d, "jComboBoxReportType")).setSelectedItem(type);
				return null;
			});
			return d;
		}

		static void select(JTree tree, String name) {
			// getRowCount is read on each pass, so rows revealed by an expansion are expanded too.
			for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
			// Every matching row replaces the selection, so the last row whose label contains the
			// name ends up selected.
			for (int i = 0; i < tree.getRowCount(); i++)
				if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains(name)) tree.setSelectionRow(i);
		}

		/** Answers an input box with the given text. */
		static void input(String text) throws Exception {
			JOptionPane pane = await("input", () -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && find((Container) w, JOptionPane.class) != null && find((Container) w, JOptionPane.class).getWantsInput()) return find((Container) w, JOptionPane.class);
				return null;
			});
			edt(() -> {
				pane.setInputValue(text);
				// Setting the value closes the option pane's dialog and hands the typed text to
				// the code that opened it.
				pane.setValue(JOptionPane.OK_OPTION);
				return null;
			});
		}

		// ---- the frame

		interface ModelBuilder {
			void build(Model m) throws Exception;
		}

		/** File > New (the handler behind the disabled menu item), then the nodes by the model's own code. */
		static void newModel(ModelBuilder builder) throws Exception {
			edt(() -> {
				// The model is built on the event thread, and its scenario is added after the
				// nodes.
				Model m = mf.createAndOpenNewModel();
				builder.build(m);
				m.addScenario("Scenario 1");
				return null;
			});
		}

		/** Calls the frame's handler of a tool (as its menu item and toolbar button, disabled in trial mode, do) and waits for its window. */
		static Window open(String handler, String title) throws Exception {
			SwingUtilities.invokeLater(() -> {
				try {
					// The handlers are private methods of the frame, so reflection with
					// setAccessible is used. A failure is only printed, after which await below
					// gives up with a list of the showing windows.
					Method h = MinervaMainFrame.class.getDeclaredMethod(handler);
					h.setAccessible(true);
					h.invoke(mf);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			});
			// The title may be the window's frame or dialog title, or its class's simple name.
			return await(title, () -> window(title));
		}

		// ---- Swing helpers

		static Window window(String title) {
			for (Window w : Window.getWindows()) {
				String t = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
				if (w.isShowing() && (title.equals(t) || title.equals(w.getClass().getSimpleName()))) return w;
			}
			return null;
		}

		/** Waits for a message box with the given title, returns its message and presses its first button. */
		static String answer(String title) throws Exception {
			JDialog d = await("message " + title, () -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()) && find((Container) w, JOptionPane.class) != null) return (JDialog) w;
				return null;
			});
			JOptionPane pane = find(d, JOptionPane.class);
			edt(() -> {
				// A box with its own options is answered with the first one; otherwise OK_OPTION
				// is used.
				pane.setValue(pane.getOptions() == null ? JOptionPane.OK_OPTION : pane.getOptions()[0]);
				return null;
			});
			// The message is read after the box is answered; String.valueOf turns a null message
			// into "null".
			return String.valueOf(pane.getMessage());
		}

		/** Answers a file chooser with the given file. */
		static void chooseFile(File f) throws Exception {
			JFileChooser fc = await("file chooser", () -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && find((Container) w, JFileChooser.class) != null) return find((Container) w, JFileChooser.class);
				return null;
			});
			edt(() -> {
				fc.setSelectedFile(f);
				// approveSelection closes the chooser as if the user pressed its approve button.
				fc.approveSelection();
				return null;
			});
		}

		static void pick(Object list, String... names) {
			JList l = (JList) list;
			java.util.List<Integer> at = new java.util.ArrayList<>();
			for (int i = 0; i < l.getModel().getSize(); i++)
				for (String n : names) if (String.valueOf(l.getModel().getElementAt(i)).equals(n) || String.valueOf(l.getModel().getElementAt(i)).startsWith(n + " ")) at.add(i);
			l.setSelectedIndices(at.stream().mapToInt(Integer::intValue).toArray());
		}

		/**
		 * The condition is tried up to 150 times, 200 ms apart, each time on the event thread; a
		 * null or FALSE result counts as not yet.
		 */
		static <T> T await(String what, Callable<T> c) throws Exception {
			for (int i = 0; i < 150; i++) {
				AtomicReference<T> r = new AtomicReference<>();
				// Must not be called from the event thread, since invokeAndWait cannot wait on
				// itself.
				SwingUtilities.invokeAndWait(() -> {
					try {
						for (Window w : Window.getWindows())
							if (w.isShowing() && w instanceof JDialog && NOTICES.contains(((JDialog) w).getTitle())) {
								System.out.println("NOTICE " + ((JDialog) w).getTitle());
								JOptionPane pane = find((Container) w, JOptionPane.class);
								if (pane != null) pane.setValue(JOptionPane.OK_OPTION);
								else button((Container) w, "OK").doClick();
							}
						// The condition runs after the notices are cleared, so a notice cannot
						// hide the window being waited for.
						r.set(c.call());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				T t = r.get();
				if (t != null && !Boolean.FALSE.equals(t)) return t;
				Thread.sleep(200);
			}
			// The timeout message lists every showing window, with dialog titles and option-pane
			// messages, to show what stood in the way.
			StringBuilder open = new StringBuilder();
			for (Window w : Window.getWindows()) if (w.isShowing()) {
				open.append(' ').append(w.getClass().getSimpleName()).append(w instanceof java.awt.Dialog ? ":" + ((java.awt.Dialog) w).getTitle() : "");
				if (find((Container) w, JOptionPane.class) != null) open.append(" (").append(find((Container) w, JOptionPane.class).getMessage()).append(')');
			}
			throw new IllegalStateException("gave up waiting for " + what + "; showing:" + open);
		}

		static <T> T edt(Callable<T> c) throws Exception {
			AtomicReference<T> r = new AtomicReference<>();
			AtomicReference<Exception> e = new AtomicReference<>();
			// Runs on the event thread and waits. A checked exception from the task is carried
			// back and rethrown on the caller's thread.
			SwingUtilities.invokeAndWait(() -> {
				try {
					r.set(c.call());
				} catch (Exception x) {
					e.set(x);
				}
			});
			if (e.get() != null) throw e.get();
			return r.get();
		}

		static void click(AbstractButton b) throws Exception {
			SwingUtilities.invokeAndWait(b::doClick);
		}

		static Object get(Object o, String name) throws Exception {
			// Walks up the class chain because a field may be declared in a superclass;
			// NoSuchFieldException is thrown when no class declares it.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			throw new NoSuchFieldException(name);
		}

		static Object call(Object o, String name) throws Exception {
			// getMethod finds only public no-argument methods, including inherited ones.
			Method m = o.getClass().getMethod(name);
			return m.invoke(o);
		}

		/**
		 * Depth-first search returning the first match in component order; the container c itself
		 * is not tested.
		 */
		static <T> T find(Container c, Class<T> type) {
			for (Component k : c.getComponents()) {
				if (type.isInstance(k)) return type.cast(k);
				if (k instanceof Container) {
					T t = find((Container) k, type);
					if (t != null) return t;
				}
			}
			return null;
		}

		/**
		 * Depth-first search for the first button whose text equals the given text exactly.
		 */
		static AbstractButton button(Container c, String text) {
			for (Component k : c.getComponents()) {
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
