/*
 * Shows a small dialog with a message, a progress bar and an optional Cancel button while a
 * Progressable task runs. A caller constructs it with an owner window, attaches the task with
 * setProgressable and calls startProgress, which opens the dialog, disables the owners and starts
 * a polling thread. The poller copies the task's progress into the bar on the event thread. When
 * the task reports done or killDialog is set, it fills the bar, resets the task, re-enables the
 * owners and disposes the dialog. Cancel asks the task to terminate and sets killDialog.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ProgressBarDialog
    extends GUIComponent {
    /**
     * Initial bar maximum; setProgressable replaces it with the task's own length.
     */
    private static final int DEFAULT_LENGTH = 100;

    private JDialog parentFrame = null;
    private JProgressBar progressBar;
    /**
     * Set by any instance's Cancel button; nothing in this class clears it.
     */
    public static boolean outflag = false;



    private Timer timer;
    private JLabel progressLabel;
    private JButton stop;
    private String progressMessage = "Current Progress:";

    private boolean allowStop = false;
    private Progressable task = null;
    /**
     * Only one of parent and parentD is set; with a null source a new JFrame carrying the
     * application icons becomes the owner.
     */
    private JFrame parent;
    private JDialog parentD;
    /**
     * Reported by getCancelled; only the stop button sets it.
     */
    private boolean cancelled = false;
    /**
     * Read by the polling thread and by the wait loop in setProgressable to end their waiting
     * early.
     */
    private boolean killDialog = false;


  public ProgressBarDialog(String progressMessage, boolean stopRequired, JFrame source) {

    this(progressMessage, stopRequired);
    if(source == null) {
      parent = new JFrame();
      parent.setIconImages(Arrays.asList(new Image[]{MinervaMainFrame.ICON_16.getImage(), MinervaMainFrame.ICON_32.getImage(), MinervaMainFrame.ICON_64.getImage()}));
    } else {
      parent = source;
    }
  }


  /**
   * With a null dialog source the new JFrame is stored in parent, not parentD.
   */
  public ProgressBarDialog(String progressMessage, boolean stopRequired, JDialog source) {
    this(progressMessage, stopRequired);
    if(source == null) {
      parent = new JFrame();
      parent.setIconImages(Arrays.asList(new Image[]{MinervaMainFrame.ICON_16.getImage(), MinervaMainFrame.ICON_32.getImage(), MinervaMainFrame.ICON_64.getImage()}));
    } else {
      parentD = source;
    }
  }

  private ProgressBarDialog(String progressMessage, boolean stopRequired) {
    super();
    this.progressMessage = progressMessage;
    allowStop = stopRequired;

    jbInit();
  }

  private void jbInit() {
    // Appends a colon to the message, so "Saving" shows as "Saving:".
    progressLabel = new JLabel(progressMessage + ":");
    progressBar = new JProgressBar(0, DEFAULT_LENGTH);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    // The empty string hides the percentage while the bar is indeterminate;
    // setProgressBarToDeterminate sets it back to null so the default percentage text returns.
    progressBar.setString("");





    stop = new JButton("Cancel");
    stop.setName("stop");
    stop.setToolTipText("Stop current operation");
    stop.addActionListener(
        new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        stop_actionPerformed(arg0);
      }
    }
    );

    JTextPane textPane = new JTextPane();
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

  /**
   * Switches mode only once progress above zero arrives while the bar is still indeterminate; a
   * reported 0 keeps the animation.
   */
  public void setProgressBarToDeterminate(int currentProgress) {
    if (currentProgress > 0 &&
        progressBar.isIndeterminate() == true) {
      progressBar.setIndeterminate(false);
      progressBar.setString(null);
    }
  }

  /**
   * Shows the dialog and polls the task for progress on a background thread,
   * switching to a determinate bar once progress is reported and disposing
   * the dialog when the task is done or the dialog is killed.
   *
   * @param timerInterval int Delay in milliseconds between progress updates.
   */
  public void startProgress(final int timerInterval) {

    // The dialog is shown and the owners disabled before the poller starts, so the user cannot act
    // on the owners while it runs.
    displayProgress();
    setParentsEnabled(false);
    progressBar.setIndeterminate(true);
    // Clears any earlier kill request before the poller starts.
    setKillDialog(false);

  // The poller hands Swing updates to the event thread. It exits only when the task is done
  // or killDialog is set, or with no task only when killed.
  new Thread(new Runnable() {
    public void run() {
        while(true) {
          try {
            // The loop sleeps before each poll, and an interrupt ends polling the same way as
            // completion.
            Thread.sleep(timerInterval);
          } catch (InterruptedException ex) {
            break;
          }

          if(task!= null) {
            // Progress is read on the poller thread, and the final copy is handed to the event
            // thread for the bar update.
            final int currentProgress = task.getCurrentProgress();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                progressBar.setValue(currentProgress);
                // Switch from indeterminate to determinate progress bar when first progress update is reported
                setProgressBarToDeterminate(currentProgress);
              }
            });

            if (task.isProgressableTaskDone() || killDialog) {
              // On finish or kill, the bar is set to the task's length so it shows full before
              // closing.
              final int length = task.getLengthOfProgressableTask();
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  progressBar.setValue(length);
                }
              });

              break;
            }
          } else {
            if(killDialog) {
              break;
            }
          }
      }
      if(task!= null) {
        task.resetProgressableTask();
      }

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Returns the bar to its minimum with no text, then re-enables the owners and disposes
          // the window on the event thread.
          progressBar.setValue(progressBar.getMinimum());
          progressBar.setString("");

          setParentsEnabled(true);
          parentFrame.dispose();
        }
      });
    }
  }).start();
}

  /**
   * Blocks the calling thread, checking every 100 ms, until the task reports a length other than
   * -1 or killDialog is set. For example, with a length of 250, progress 100 then shows as 40
   * percent.
   */
  public void setProgressable(Progressable p) {
    task = p;
    // wait until the task's length is known
    while (task.getLengthOfProgressableTask() == -1 && !killDialog) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace(Environment.err());
      }
    }
    progressBar.setMaximum(task.getLengthOfProgressableTask());
  }

  public void displayProgress() {
    JDialog frame = null;
    // Owner precedence is parent, then parentD, then none.
    if(parent != null) {
      frame = new JDialog(parent);
    } else if(parentD != null) {
      frame = new JDialog(parentD);
    } else {
      frame = new JDialog();
    }
    frame.add(this);
    parentFrame = frame;
    parentFrame.setSize(400, 130);
    // The window's close button does nothing, so only the polling thread's finish path disposes
    // the dialog.
    parentFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    Dimension frameSize = parentFrame.getSize();
    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    parentFrame.setLocation ((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
    parentFrame.setTitle(progressMessage + "...Please Wait.");
    parentFrame.setVisible(true);
  }

  /**
   * Lays out the label, the progress bar and, if stopping is allowed, the stop button.
   */
  public void resizeContents() {
    if (preResizeCodeProcessing()) {
      int OFFSET = 10;
      final int PANEL_WIDTH = getPanelWidth();

      int yPos = OFFSET;
      progressLabel.reshape(OFFSET, yPos, 275, 20);
      yPos = getBottom(progressLabel) + 5;

      final int buttonWidth = 75;
      final int buttonHeight = 26;
      final int progressHeight = 26;
      // With a panel width of 400 and stop allowed, the bar starts at 10 and is 400 minus 30 minus
      // 75, that is 295, wide; the button starts at 315. Equal heights make stopButPos equal yPos.
      // Without stop the bar is 380 wide and the button is minimised.
      if (allowStop) {
        progressBar.reshape(OFFSET / 2 + 5,
                                  yPos,
                                  PANEL_WIDTH - OFFSET * 3 - buttonWidth,
                                  progressHeight);
        final int stopButPos = yPos +
            (progressHeight / 2 - buttonHeight / 2);
        stop.reshape(progressBar.getWidth() + OFFSET * 2,
                           stopButPos,
                           buttonWidth,
                           buttonHeight);
      }
      else {
        progressBar.reshape(OFFSET / 2 + 5, yPos, PANEL_WIDTH - OFFSET * 2, progressHeight);
        GUIComponent.minimiseComponent(stop);
      }
      yPos = getBottom(progressBar) + OFFSET;
    }
  }


    /**
     * Calls the progress task's terminate method, then disables the stop button.
     * Progress bar is set to indeterminate and text of the progress label changed to
     * inform the user that the current operation is being terminated.
     */
    void stop_actionPerformed(ActionEvent e) {
      if(task != null) {
        task.terminateProgressableTask();
      }
      progressLabel.setText("Terminating operation...");
      stop.setEnabled(false);
      progressBar.setIndeterminate(true);
      // Setting killDialog makes the poller stop at its next tick even if the task never reports
      // done.
      cancelled = true;
    outflag=true;
    setKillDialog(true);
    }


  /**
   * startProgress clears this flag; the stop button or any caller can set it to end polling.
   */
  public void setKillDialog(boolean kill) {
    killDialog = kill;
  }


    public boolean getCancelled() {
        return cancelled;
    }


  /**
   * Both owners are checked because either field may hold the window that owns the dialog.
   */
  private void setParentsEnabled(boolean enabled) {
    if(parentD != null) {
      parentD.setEnabled(enabled);
    }
    if(parent != null) {
      parent.setEnabled(enabled);
    }
  }

  public JDialog getParentFrame() {
    return parentFrame;
  }



}
