/*
 * Starts the program's main in a child JVM whose working folder and user.home are both a temporary
 * folder, after writing a product file and a licence page there. In that JVM a probe's daemon
 * thread checks the showing dialogs every 300 ms, clicks their buttons on the event thread and
 * prints what it finds to standard output. It then ends the JVM with status 0, or with 2 on any
 * exception. The parent waits for the child, reads its merged output and looks for the expected
 * lines.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program in a JVM of its own (its product and environment are set once per
 * JVM), in a fresh working and home folder, and reads the main window's title and menus.
 */
class MainFrameStartTest {

	@Test
	void theMainWindowOpensInTrialModeWithItsMenus(@TempDir Path dir) throws Exception {
		// launch returns only after the child has exited with status 0, so each check sees the
		// whole output, which also serves as the failure message.
		String out = launch(dir, Probe.class);
		assertTrue(out.contains("TITLE weltevik.ai modeller Trial"), out);
		assertTrue(out.contains("MENUS [File, Tools, Calculate, Help]"), out);
		assertTrue(out.contains("EULA accepted"), out);
	}

	@Test
	void closingTheOpeningDialogByItsWindowGivesTheKeysBack(@TempDir Path dir) throws Exception {
		String out = launch(dir, WindowCloseProbe.class);
		// the opening dialog's key dispatcher, which takes every key press, is gone
		assertTrue(out.contains("OPENING KEY DISPATCHERS 0"), out);
	}

	/** Runs the probe's main in a fresh folder of the desktop product and returns what it printed. */
	private static String launch(Path dir, Class<?> probe) throws Exception {
		// An assumption makes the test count as skipped rather than failed on a machine without a
		// display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"DESKTOP_PRODUCT_ID\"}");
		Files.writeString(dir.resolve("LicenceAgreement.htm"), "<html><body>Licence agreement</body></html>");
		// Prefers the classpath Surefire records for tests, falling back to this JVM's own
		// classpath.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Uses the java binary of the running JVM, and merges stderr into stdout so a single
		// stream holds everything the child prints.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", cp, probe.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		// On timeout the child is killed first, so reading its output below reaches end of stream
		// instead of blocking.
		if (!ended) p.destroyForcibly();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(ended, "the program did not come up in time:\n" + out);
		// Status 2 means the child's driver thread caught an exception and printed its stack
		// trace.
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** As Probe, but closes the opening-action dialog by its window's close button. */
	public static class WindowCloseProbe {
		public static void main(String[] args) throws Exception {
			Keys keys = new Keys();
			// The focus manager is replaced before main runs, so opening() can later see
			// dispatchers that the program registers.
			KeyboardFocusManager.setCurrentKeyboardFocusManager(keys);
			Thread driver = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(300);
						for (Window w : Window.getWindows()) {
							if (!(w instanceof JDialog) || !w.isShowing()) continue;
							if ("Opening Action".equals(((JDialog) w).getTitle())) {
								// A WINDOW_CLOSING event acts like the title-bar close button, not
								// a button inside the dialog.
								SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
								// The count is read on the event thread, after the closing event
								// has been handled there.
								SwingUtilities.invokeAndWait(() -> System.out.println("OPENING KEY DISPATCHERS " + keys.opening()));
								System.exit(0);
							}
							AbstractButton b = Probe.button(w, "I Accept");
							if (b == null) b = Probe.button(w, "OK");
							if (b != null) SwingUtilities.invokeAndWait(b::doClick);
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
					System.exit(2);
				}
			});
			// As a daemon the driver never keeps the JVM alive, and the JVM only ends through
			// System.exit.
			driver.setDaemon(true);
			driver.start();
			MinervaMainFrame.main(new String[0]);
		}
	}

	/** Reads the key dispatchers registered with the focus manager. */
	static class Keys extends DefaultKeyboardFocusManager {
		long opening() {
			// getKeyEventDispatchers is protected, which is why this reader subclasses the focus
			// manager. It matches any class whose name contains the text, nested classes included.
			List<java.awt.KeyEventDispatcher> all = getKeyEventDispatchers();
			return all == null ? 0 : all.stream().filter(d -> d.getClass().getName().contains("OpeningActionDialog")).count();
		}
	}

	/** Runs the program's main and answers its dialogs: the licence agreement, the trial notice, the opening action. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			Thread driver = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(300);
						for (Window w : Window.getWindows()) {
							if (!(w instanceof JDialog) || !w.isShowing()) continue;
							boolean opening = "Opening Action".equals(((JDialog) w).getTitle());
							AbstractButton b = button(w, "I Accept");
							if (b != null) System.out.println("EULA accepted");
							// The licence button is searched for first in every dialog. The
							// opening-action dialog is answered with Cancel, and any other dialog
							// with OK.
							if (b == null) b = button(w, opening ? "Cancel" : "OK");
							if (b == null) continue;
							AbstractButton click = b;
							SwingUtilities.invokeAndWait(click::doClick);
							if (opening) report();
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
					System.exit(2);
				}
			});
			driver.setDaemon(true);
			driver.start();
			MinervaMainFrame.main(new String[0]);
		}

		private static void report() throws Exception {
			SwingUtilities.invokeAndWait(() -> {
				// The frame is read on the event thread, so its title and menu bar are read where
				// Swing expects them to be.
				MinervaMainFrame mf = MinervaMainFrame.getInstance();
				System.out.println("TITLE " + mf.getTitle());
				JMenuBar bar = mf.getJMenuBar();
				List<String> menus = new ArrayList<>();
				// Menu texts are kept in bar order and printed through List.toString, for example
				// as "[File, Tools, Calculate, Help]".
				for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
				System.out.println("MENUS " + menus);
				mf.dispose();
			});
			System.exit(0);
		}

		/**
		 * Searches nested containers depth-first, because a dialog's direct child is its root
		 * pane. It returns the first button whose text matches exactly, or null.
		 */
		private static AbstractButton button(Container c, String text) {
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
