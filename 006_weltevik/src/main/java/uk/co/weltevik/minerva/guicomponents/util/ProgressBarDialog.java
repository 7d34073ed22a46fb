/*
 * Shows a progress window over a source window and closes it when a Progressable task finishes or
 * the user cancels. The constructor builds a JDialog owned by the source window, and jbInit adds
 * and lays out the label, bar and Cancel button. A caller passes the task to setProgressable and
 * then calls startProgress. That shows the dialog, disables the source window and starts a Swing
 * Timer that copies the task's length and progress into the bar on each tick. Cancel asks the task
 * to terminate and sets the kill flag, so the next tick stops the timer, resets the task,
 * re-enables the source window and disposes the dialog.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * This class is used to show a progress dialog with a progress bar on it.
 * The progress bar is updated on a timer from the
 * <code>Progressable</code> task set via <code>setProgressable()</code>.
 */
public class ProgressBarDialog extends GUIComponent {

  private static final int DEFAULT_LENGTH = 100; //default number of increments to make progress bar
  private Window sourceWindow = null;
  private JDialog parentDialog = null;
  private JProgressBar progressBar;
  /**
   * Static, so it is shared by every instance; the Cancel handler sets it to true and nothing in
   * this class sets it back to false.
   */
  public static boolean outflag = false;
  private JLabel progressLabel;
  private JButton stop;
  private String progressMessage = "Current Progress:";
  private boolean allowStop = false;
  private Progressable task = null;
  private boolean cancelled = false;
  /**
   * Read by the timer on every tick; once true, the next tick closes the dialog even if the task
   * has not finished.
   */
  private boolean killDialog = false;

  /**
   * Constructor for ProgressBarDialog that takes in a String for the progress message,
   * a boolean indicating whether to show a stop button (e.g. to cancel a lengthy process),
   * and the window the dialog belongs to (the main frame if null).
   */
  public ProgressBarDialog(final String progressMessage, final boolean stopRequired, final Window source) {
    this.progressMessage = progressMessage;
    this.allowStop = stopRequired;
    // With no source window given, the dialog is owned by and centred on the main frame, and that
    // frame is the window disabled while it shows.
    if (source == null) {
      this.sourceWindow = MinervaMainFrame.getInstance();
    }
    else {
      this.sourceWindow = source;
    }
    this.parentDialog = new JDialog(sourceWindow);
    parentDialog.setIconImages(sourceWindow.getIconImages());
    // The window close button does nothing, so the dialog only goes away through the timer's exit
    // path, which is also what re-enables the source window.
    parentDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    jbInit();
  }

  private void jbInit() {
    progressLabel = new JLabel(progressMessage + ":");
    // The 0 to 100 range only applies until the first tick, which replaces the maximum with the
    // task's length.
    progressBar = new JProgressBar(0, 100);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    // An empty string hides the percentage text while the bar is indeterminate; setString(null)
    // later brings back the default percentage.
    progressBar.setString("");

    stop = new JButton("Cancel");
    stop.setName("stop");
    stop.setToolTipText("Stop current operation");
    stop.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        stop_actionPerformed(e);
      }
    });

    final JTextPane textPane = new JTextPane();
    textPane.setText(progressMessage);
    add(textPane);

    add(progressLabel);
    add(progressBar);
    add(stop);
    resizeContents();
  }

  public void setProgressBarToIndeterminate() {
    progressBar.setIndeterminate(true);
  }

  public void setProgressBarToDeterminate(final int currentProgress) {
    // Switches only once, on the first positive progress. For example, progress 0 keeps the bar
    // animating, while 3 of 10 shows a determinate bar at 30%.
    if (currentProgress > 0 && progressBar.isIndeterminate()) {
      progressBar.setIndeterminate(false);
      progressBar.setString(null);
    }
  }

  public void startProgress(final int timerInterval) {
    final Runnable show = () -> {
      // Clearing the content pane first means a second call does not add this panel twice.
      parentDialog.getContentPane().removeAll();
      parentDialog.getContentPane().add(ProgressBarDialog.this);

      parentDialog.setSize(400, 130);
      parentDialog.setLocationRelativeTo(sourceWindow);
      parentDialog.setTitle(progressMessage + "...Please Wait.");

      parentDialog.setVisible(true);
      setParentsEnabled(false);
      progressBar.setIndeterminate(true);
    };
    try {
      // Off the event thread, invokeAndWait makes the dialog visible before the timer starts. On
      // the event thread it runs directly, because invokeAndWait cannot be called there.
      if (!SwingUtilities.isEventDispatchThread()) {
        SwingUtilities.invokeAndWait(show);
      }
      else {
        show.run();
      }
    }
    catch (final InterruptedException | InvocationTargetException e) {
    }

    //this timer updates progress of the progress bar
    Timer updateTimer = null;
    // A Swing Timer runs its listener on the event dispatch thread, so every bar update and the
    // dispose happen there.
    updateTimer = new Timer(timerInterval, (ActionEvent evt) -> {
      boolean exit = false;
      if (task != null) {
        // The maximum is refreshed on each tick, so a task whose length changes while it runs is
        // still drawn to scale.
        progressBar.setMaximum(task.getLengthOfProgressableTask());
        final int currentProgress = task.getCurrentProgress();
        progressBar.setValue(currentProgress);
        setProgressBarToDeterminate(currentProgress);

        if (task.isProgressableTaskDone() || killDialog) {
          // Fills the bar to its maximum so a finished or killed task ends at 100% before the
          // dialog closes.
          progressBar.setValue(task.getLengthOfProgressableTask());
          exit = true;
        }
      }
      else if (killDialog) {
        exit = true;
      }
      if (exit) {
        ((Timer) evt.getSource()).stop();
        if (task != null) {
          task.resetProgressableTask();
        }
        // The source window is re-enabled before the dialog is disposed, so focus can go back to
        // it.
        setParentsEnabled(true);
        parentDialog.dispose();
      }
    });
    updateTimer.start();
  }

  public void setProgressable(final Progressable progressable) {
    task = progressable;
  }

  @Override
  public void resizeContents() {
    if (!preResizeCodeProcessing()) {
      return;
    }

    final int OFFSET = 10;
    final int PANEL_WIDTH = getPanelWidth();
    int yPos = 10;

    progressLabel.reshape(OFFSET, yPos, 275, 20);
    yPos = getBottom(progressLabel) + 5;

    final int BUTTON_WIDTH = 75;
    final int BUTTON_HEIGHT = 26;
    final int PROGRESS_HEIGHT = 26;

    if (allowStop) {
      // With a stop button, the bar leaves room for margins and the button. For a 400-pixel panel
      // it is 400 - 30 - 75 = 295 wide, and the button starts at 295 + 20 = 315.
      progressBar.reshape(OFFSET, yPos, PANEL_WIDTH - OFFSET * 3 - BUTTON_WIDTH, PROGRESS_HEIGHT);
      // Centres the button on the bar vertically; with both heights at 26 the offset is 0.
      final int stopButPos = yPos + (PROGRESS_HEIGHT / 2 - BUTTON_HEIGHT / 2);
      stop.reshape(progressBar.getWidth() + OFFSET * 2, stopButPos, BUTTON_WIDTH, BUTTON_HEIGHT);
    }
    else {
      // Without a stop button, the bar spans the panel minus a 10-pixel margin on each side, and
      // the button is shrunk away.
      progressBar.reshape(OFFSET, yPos, PANEL_WIDTH - OFFSET * 2, PROGRESS_HEIGHT);
      minimiseComponent(stop);
    }
    yPos = getBottom(progressBar) + OFFSET;
  }

  /**
   * Does not close the dialog itself; it sets the kill flag so the running timer closes it on its
   * next tick.
   */
  void stop_actionPerformed(final ActionEvent e) {
    if (task != null) {
      task.terminateProgressableTask();
    }
    progressLabel.setText("Terminating operation...");
    stop.setEnabled(false);
    progressBar.setIndeterminate(true);
    cancelled = true;
    outflag = true;
    setKillDialog(true);
  }

  public void setKillDialog(final boolean kill) {
    killDialog = kill;
  }

  /**
   * @return True if the user hit the cancel button.
   */
  public boolean getCancelled() {
    return cancelled;
  }

  /**
   * Only the source window is disabled and re-enabled; other windows stay usable while the dialog
   * shows.
   */
  private void setParentsEnabled(final boolean enabled) {
    sourceWindow.setEnabled(enabled);
  }

  public JDialog getParentDialog() {
    return parentDialog;
  }
}
