package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * This object provides facilities to allow a user to see progress of a task
 * or stop it. The object is placed inside a dialog while the task is run in
 * a separate thread, and results are passed to a progresable task which
 * controls cancels, stops, timeouts etc. etc. and returns progress as int
 * values.
 */
public class ProgressBarDialog extends GUIComponent {
  
  /**
   * Upper bound until setProgressable replaces it with the task's own length.
   */
  private static final int DEFAULT_LENGTH = 100;
  
  /**
   * The dialog built by displayProgress; the polling thread disposes it, so startProgress must run
   * displayProgress before the thread ends.
   */
  private JDialog parentFrame = null;
  private JProgressBar progressBar;
  private Timer timer;
  private JLabel progressLabel;
  private JButton stop;
  private String progressMessage = "Current Progress:";
  private boolean allowStop = false;
  private Progressable task = null;
  private JFrame parent;
  private JDialog parentD;
  private boolean cancelled = false;
  private boolean killDialog = false;

  /** Creates a new instance of ProgressBarDialog */
  public ProgressBarDialog(
      String progressMessage, 
      boolean stopRequired,
      JFrame source) {
    // The private constructor builds the widgets first; only afterwards is the owner chosen, and a
    // null source gets a fresh hidden frame as owner.
    this(progressMessage,stopRequired);
    if (source == null)
        {parent = new javax.swing.JFrame();
        parent.setIconImage(java.awt.Toolkit.getDefaultToolkit().createImage(getClass().getResource("images/icon.jpg")));}
    else {
        parent  = source;
    }
  }
  
  /** Creates a new instance of ProgressBarDialog */
  public ProgressBarDialog(
      String progressMessage, 
      boolean stopRequired,
      JDialog source) {
    this(progressMessage,stopRequired);
    if (source == null)
        {parent = new javax.swing.JFrame();
        parent.setIconImage(java.awt.Toolkit.getDefaultToolkit().createImage(getClass().getResource("images/icon.jpg")));}
    else {
        // Only parentD is set here, so parent stays null and displayProgress parents the dialog on
        // this JDialog.
        parentD  = source;
    }
  }

  /** Creates a new instance of ProgressBar */
  private ProgressBarDialog(
      String progressMessage, 
      boolean stopRequired) {
    this.progressMessage  = progressMessage;
    this.allowStop = stopRequired;

    jbInit();

  }
  
  private void jbInit()
  {
    progressLabel = new JLabel(progressMessage + ":");
    progressBar = new JProgressBar(
        JProgressBar.HORIZONTAL, 0, DEFAULT_LENGTH);

    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    progressBar.setString("");

    stop = new JButton("Cancel");
    stop.setName("stop");
    stop.setToolTipText("Stop current operation");
    stop.addActionListener(
    new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        stop_actionPerformed(event);
      }
    });
    
    javax.swing.JTextPane descripion = new javax.swing.JTextPane();
    descripion.setText(progressMessage);
    this.add(descripion);
    this.add(progressLabel);
    this.add(progressBar);

    this.add(stop);

    resizeContents();
  }

  public void setProgressBarToIndeterminate(){
        progressBar.setIndeterminate(true);
  }

  public void setProgressBarToDeterminate(int currentProgress){
            // Zero or negative progress leaves the bar indeterminate, so a task that has not yet
            // reported keeps the busy animation.
            if (currentProgress > 0) {
              if (progressBar.isIndeterminate() == true)
              {   
                  progressBar.setIndeterminate(false);
                  // A null string makes the bar paint its percentage instead of the empty string
                  // set in jbInit.
                  progressBar.setString(null);
              }
            }    
  }

  public void startProgress(int timerInterval)
  {
  
    displayProgress();
  
    // Parents are disabled before the thread starts; the thread re-enables them on every exit
    // path, including interruption.
    setParentsEnabled(false);
    
    progressBar.setIndeterminate(true); // indeterminate until progress is reported
    // Clears any kill request left from an earlier run before the poller starts, so the loop
    // does not stop on its first pass and a later kill request is kept.
    setKillDialog (false);

        new Thread(
            new Runnable(){

              public void run(){
                  
                  
             
                  // poll the task until it is done or the dialog is killed
                  while(true){
                      try{
                        // timerInterval is in milliseconds; an interrupt ends polling and falls
                        // through to the same cleanup as normal completion.
                        Thread.sleep(timerInterval);
                      }
                      catch (InterruptedException e){break;}
    
                        if (task != null)
                          {
                          // update the progress bar
                          final int currentProgress = task.getCurrentProgress(); // cache it as calling for it many times later
                          SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                              progressBar.setValue(currentProgress);
                              setProgressBarToDeterminate(currentProgress);
                            }
                          });
                          if (task.isProgressableTaskDone() || killDialog){
                            // Forces the bar to full when the task finishes or is killed, whatever
                            // the last reported value was.
                            final int length = task.getLengthOfProgressableTask();
                            SwingUtilities.invokeLater(new Runnable() {
                              public void run() {
                                progressBar.setValue(length); // make sure it finishes at the end, even if min and max length continue firing off random numbers.
                              }
                            });
                              break;
                          }
                          }
                          else
                          {
                            // With no task set, only a kill request ends the loop, so the dialog
                            // stays open until setKillDialog(true) or cancel.
                            if (killDialog){
                                break;}
                      
                          }
                  }
                    if (task != null){
                        // Resets the task so the same Progressable can be reused on a later run.
                        task.resetProgressableTask();
                      }  
                    // Swing state is changed on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                        progressBar.setValue(progressBar.getMinimum());
                        progressBar.setString("");
                        setParentsEnabled(true);
                        parentFrame.dispose();
                      }
                    });
                }
        }).start();

  }

  public void setProgressable(Progressable p)
  {
        task = p;
        // waits until the length of the task has been set, and then sets the progress bar maximum
        while(task.getLengthOfProgressableTask() == -1 && !killDialog)
          {
          try{
	  		// sleep for 0.1 s before checking again
            Thread.sleep(100);
 	       }catch ( InterruptedException e ){e.printStackTrace();}
          }
        // If the loop ended by kill while the length is still -1, the maximum becomes -1.
        progressBar.setMaximum(task.getLengthOfProgressableTask());


  }

  public void displayProgress()
  {  
    JDialog frame = null;
    if (parent != null)
         frame = new JDialog(parent);
    else if (parentD != null)
         frame = new JDialog(parentD);
    else
         frame = new JDialog();

    frame.add(this);
    parentFrame = frame;
    parentFrame.setSize(400,130);
    // Closing from the title bar does nothing, so the dialog only goes away through the polling
    // thread.
    parentFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    //Center the window
    Dimension frameSize = parentFrame.getSize();
    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    parentFrame.setLocation(
      (dimension.width - frameSize.width)/2,
      (dimension.height - frameSize.height)/2
      );
    parentFrame.setTitle(progressMessage + "...Please Wait.");
    parentFrame.setVisible(true);

  }

  public void resizeContents()
  {
    if (preResizeCodeProcessing()) {
      final int OFFSET = 10;
      int PANEL_WIDTH  = getPanelWidth();
      int yPos = 10;

      progressLabel.reshape(OFFSET, yPos, 275, 20);
      yPos = getBottom(progressLabel) + 5;

      int buttonWidth = 75;
      int buttonHeight = 26;
      int progressHeight = 26;
      if (allowStop)
        {progressBar.reshape(OFFSET, yPos, (PANEL_WIDTH - 15 - 15) - buttonWidth, progressHeight);
        // Centres the button vertically on the bar; with equal heights of 26 the offset is 0.
        int stopButPos =  yPos + ((progressHeight/2) - (buttonHeight/2));
        stop.reshape(progressBar.getWidth() + 20, stopButPos, buttonWidth, buttonHeight);}
      else
        {progressBar.reshape(OFFSET, yPos, (PANEL_WIDTH - (OFFSET*2)) , progressHeight);
        minimiseComponent(stop);}

      yPos = getBottom(progressBar) + 10;

    }

  }

  
  // called when the cancel button is pressed
  void stop_actionPerformed(ActionEvent e)
  {
    if (task != null){
        // The task is asked to stop; the dialog itself closes only when the polling thread sees
        // killDialog.
        task.terminateProgressableTask();
    }

    progressLabel.setText("Terminating operation...");
    stop.setEnabled(false);
    progressBar.setIndeterminate(true);
    cancelled  = true;
    setKillDialog (true);
  }
  
  public void setKillDialog (boolean kill){
    this.killDialog = kill;
  }
  
  public boolean getCancelled (){
    return cancelled;
  }
  
    private void setParentsEnabled(boolean enabled){
        if (parentD != null)
            parentD.setEnabled(enabled);
        if (parent != null)
            parent.setEnabled(enabled);
        if (MinervaMainFrame.getInstance() != null){
            MinervaMainFrame.getInstance().setEnabled(enabled);
        }
    }
        
  }
