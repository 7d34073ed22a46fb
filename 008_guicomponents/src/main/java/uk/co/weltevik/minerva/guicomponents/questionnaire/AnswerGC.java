/*
 * Shows one questionnaire answer as a hand-laid-out Swing panel with a check box, a numeric
 * likelihood box, an evidence bar, and short and long description areas, and keeps it in step with
 * its Answer in both directions. Key releases in the description areas build a new NameDescription
 * and push it to the answer, while answerNameDescriptionChanged copies the answer's name back into
 * the areas. Ticking the box or leaving the numeric box reports back to the parent QuestionGC.
 * resizeContents positions every child for a given width, and the show and evidence-width setters
 * re-run it at the current width.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.AnswerEvent;
import uk.co.weltevik.minerva.model.questionnaire.AnswerListener;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;

public class AnswerGC extends JPanel implements AnswerListener{
   
   /**
    * Reserved width for the numeric box, counted into textLeft in resizeContents; with a 16-pixel
    * icon, textLeft is 16 + 10 + 30 = 56 and the evidence bar starts at 46.
    */
   static final int softEvidenceBoxWidth = 30;
   
   QuestionGC parent;   // panel containing this answer component
   Answer answer;
   boolean editable;
   
   private boolean showShortAnswer = true;
   private boolean showLongAnswer = false;
   /**
    * Fraction of the width to the right of textLeft that the evidence bar fills; for a width of
    * 300 and textLeft 56, a value of 0.5 gives (300 - 56) * 0.5 = 122 pixels, and the starting 0
    * gives an empty bar.
    */
   private double evidenceBarPercentageWidth = 0;
   
   /**
    * Static, so every answer panel shares the same two icons, loaded relative to this class's
    * package.
    */
   static ImageIcon checkBoxIcon = 
      new ImageIcon(AnswerGC.class.getResource("images/greySquare.jpg"));
   static ImageIcon selectedCheckBoxIcon = 
      new ImageIcon(
      AnswerGC.class.getResource("images/pressedSquare.jpg"));
   JTextArea jTextFieldShortDescription = new JTextArea("");
   JTextArea jTextAreaLongDescription = new JTextArea("");
   JCheckBox jCheckBoxAnswered = new JCheckBox();
   JTextArea jTextFieldNumericAnswer = new JTextArea();
   JPanel evidenceBar = new JPanel();   // evidence bar showing likelihood associated with this answer
   
   
   
   // -------------------------------------------------------------------
   
   public AnswerGC(Answer answer, QuestionGC parent, boolean editable){
      // Any failure while building is printed to Environment.err() and swallowed, so the panel may
      // be left partly set up rather than the constructor throwing.
      try{
         this.answer = answer;
         this.parent = parent;
         this.editable = editable;
         // Registered before jbInit; destroy must be called to remove this listener, or the answer
         // keeps a reference to this panel.
         answer.addAnswerListener(this);
         jbInit();
      }catch(Exception ex){
         ex.printStackTrace(Environment.err());
      }
   }
   
   // -------------------------------------------------------------------
   
   void jbInit() throws Exception {
      // With a null layout nothing sizes the children for us, so every child must be placed by the
      // reshape calls here and in resizeContents.
      this.setLayout(null);
      this.setOpaque(false);
      this.setBackground(new Color(255,220,150));
      this.add(jCheckBoxAnswered);
      jCheckBoxAnswered.setIcon(checkBoxIcon);
      jCheckBoxAnswered.setSelectedIcon(selectedCheckBoxIcon);
      jCheckBoxAnswered.setHorizontalAlignment(SwingConstants.CENTER);
      this.add(jTextFieldShortDescription);
      jTextFieldShortDescription.setOpaque(false);
      jTextFieldShortDescription.setFont(new java.awt.Font("Dialog", 1, 10));
      jTextFieldShortDescription.setForeground(Color.blue);
      this.add(jTextAreaLongDescription);
      jTextAreaLongDescription.setOpaque(false);
      jTextAreaLongDescription.setFont(new java.awt.Font("Dialog", 0, 10));
      jTextAreaLongDescription.setWrapStyleWord(true);
      jTextAreaLongDescription.setLineWrap(true);
      this.add(jTextFieldNumericAnswer);
      jTextFieldNumericAnswer.setBackground(Color.white);
      jTextFieldNumericAnswer.setBorder(BorderFactory.createLineBorder(new Color(150,150,150)));
      jTextFieldNumericAnswer.setFont(new java.awt.Font("Dialog", 0, 10));
      jTextFieldNumericAnswer.setForeground(Color.blue);
      // The numeric box is editable whatever the editable flag says, since likelihood entry is
      // separate from editing the answer's text.
      jTextFieldNumericAnswer.setEditable(true);
      jTextFieldNumericAnswer.setText("");
      this.add(evidenceBar);
      evidenceBar.setBackground(new Color(255,180,180));
      evidenceBar.setBorder(BorderFactory.createLineBorder(new Color(150,150,150)));
      jCheckBoxAnswered.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jCheckBoxAnswered_actionPerformed(e);
         }
      });
      jTextFieldNumericAnswer.addFocusListener(new java.awt.event.FocusAdapter() {
         public void focusLost(FocusEvent e) {
            jTextFieldNumericAnswer_focusLost(e);
         }
      });
      setEditable(editable);
      // An empty long description gets a placeholder only in editable mode; the short-description
      // handler checks for this exact text so it is not saved into the answer.
      if(answer.getName().getLongDescription().equalsIgnoreCase("") && editable)
         jTextAreaLongDescription.setText("<Enter Text Here>");
      else
         jTextAreaLongDescription.setText(answer.getName().getLongDescription());
      jTextFieldShortDescription.setText(answer.getName().getShortDescription());
      // The check box is a square whose side is the icon width.
      jCheckBoxAnswered.reshape(0, 0, jCheckBoxAnswered.getIcon().getIconWidth(), jCheckBoxAnswered.getIcon().getIconWidth());
      // Placed at x = 30 - 9 = 21, 30 pixels wide and as tall as the icon.
      jTextFieldNumericAnswer.reshape(softEvidenceBoxWidth - 9, 0, 30, jCheckBoxAnswered.getIcon().getIconHeight());
   }
   
   // -------------------------------------------------------------------
   
   /**
    * Try to resize the contents of the component.  Box sizes are hard-coded.
    */
   public void resizeContents(int requiredWidth){
      int dropLongDescriptionBy = 0;
      // The panel is at least as tall as the check box; the text areas can only make it taller.
      int componentHeight = jCheckBoxAnswered.getHeight();
      int checkBoxWidth = jCheckBoxAnswered.getIcon().getIconWidth();
      int textLeft = checkBoxWidth + 10 + softEvidenceBoxWidth;
      // Set the size of the evidence bar.
      int widthOfBar = (int)(((requiredWidth - textLeft) * evidenceBarPercentageWidth));
      evidenceBar.reshape(textLeft - 10, 0, widthOfBar, 16);
      if(this.showShortAnswer){
         // The short description has a fixed height of 20, and the long description is pushed down
         // by that height when the short one is shown; otherwise it starts at the top.
         jTextFieldShortDescription.reshape(textLeft, 0, requiredWidth - textLeft, 20);
         dropLongDescriptionBy = jTextFieldShortDescription.getHeight();
         if(jTextFieldShortDescription.getHeight() > componentHeight){
            componentHeight = jTextFieldShortDescription.getHeight();}
      }
      if(this.showLongAnswer){
         // The long description shares its left edge with the short one and takes its height from
         // calculateRequiredHeightOfTextField, using the area's current logical line count.
         jTextAreaLongDescription.reshape((int) jTextFieldShortDescription.getLocation().getX(), dropLongDescriptionBy,
               requiredWidth - textLeft,
               calculateRequiredHeightOfTextField(jTextAreaLongDescription.getText(),jTextAreaLongDescription.getFont(),requiredWidth - textLeft, jTextAreaLongDescription.getLineCount()));
         int possibleNewComponentHeight = jTextAreaLongDescription.getLocation().y + jTextAreaLongDescription.getHeight();
         if(possibleNewComponentHeight > componentHeight){
            componentHeight = possibleNewComponentHeight;
         }
      }
      // Two extra pixels are added below the tallest child.
      this.setSize(requiredWidth,componentHeight + 2);
   }
   
   // -------------------------------------------------------------------
   
   public Answer getAnswer(){
      return answer;
   }
   
   // -------------------------------------------------------------------
   
   public void answerNameDescriptionChanged(AnswerEvent ae){
      Answer ans = (Answer) ae.getSource();
      jTextFieldShortDescription.setText(ans.getName().getShortDescription());
      jTextAreaLongDescription.setText(ans.getName().getLongDescription());
   }
   
   
   // ================================EDITABLE STUFF=========================================
   public void setEditable(boolean editable){
      // Key listeners that write back to the answer are attached only when switching to editable;
      // setting false just makes the areas read-only.
      this.editable = editable;
      if(editable){
         jTextFieldShortDescription.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
               jTextFieldShortDescription_keyReleased(e);
            }
         });
         jTextAreaLongDescription.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
               jTextAreaLongDescription_keyReleased(e);
            }
         });
      }
      jTextAreaLongDescription.setEditable(editable);
      jTextFieldShortDescription.setEditable(editable);
   }
   
   public boolean getEditable(){
      return editable;
   }
   
   // ===========================SHOW/HIDE BOXES====================================================
   
   protected double getEvidenceBarPercentageWidth(){
      return evidenceBarPercentageWidth;
   }
   
   protected void setEvidenceBarPercentageWidth(double evidenceBarPercentageWidth){
      this.evidenceBarPercentageWidth = evidenceBarPercentageWidth;
      this.resizeContents(this.getWidth());
   }
   
   
   /**
    * Changing visibility alters the panel height, so the layout is redone at the current width.
    */
   public void setShowShortAnswer(boolean showShortAnswer){
      this.showShortAnswer = showShortAnswer;
      jTextFieldShortDescription.setVisible(showShortAnswer);
      this.resizeContents(this.getWidth());
   }
   
   public boolean getShowShortAnswer(){
      return showShortAnswer;
   }
   
   
   /**
    * Shows or hides the long description area, then re-runs the layout at the current width.
    */
   public void setLongShortAnswer(boolean showLongAnswer){
      this.showLongAnswer = showLongAnswer;
      jTextAreaLongDescription.setVisible(showLongAnswer);
      this.resizeContents(this.getWidth());
   }
   
   public boolean getShowLongAnswer(){
      return showLongAnswer;
   }
   
   
   // ============================UTILITY==================================
   
   
   public static int calculateRequiredHeightOfTextField(String myString,Font myFont, int requiredWidth, int lineCount){
      // Estimates height from character count, treating each character as half the font size wide;
      // e.g. 100 characters, size 10, width 200 and lineCount 1 give 200 / 5 = 40 characters per
      // line, 100 / 40 + 1 = 3.5 lines, and 3.5 * 10 * 1.4 = 49 pixels.
      double divideByWidthOfCharAmount = 2;   // approximate character width as half the font size
      double lineHeightMuliplierByFontSize = 1.4;  // increase for more line spaces
      // Adding lineCount accounts for explicit line breaks, which the character-based estimate
      // ignores.
      double numberOfLines = (myString.length() / (requiredWidth / ((double)myFont.getSize() /divideByWidthOfCharAmount)) + lineCount);    // line count has to be in here!
      
      return (int)(numberOfLines * myFont.getSize() * lineHeightMuliplierByFontSize);
   }
   
   
   // -------------------------------------------------------------------
   
   public void destroy(){
      // Call when the panel is discarded so the answer stops sending it name changes.
      answer.removeAnswerListener(this);
   }
   
   // -------------------------------------------------------------------
   
   void jTextAreaLongDescription_keyReleased(KeyEvent e){
      // The caret position is saved before setName and restored after it because, when the answer
      // notifies its listeners, answerNameDescriptionChanged calls setText on both areas; the text
      // is unchanged, so the saved position stays in range.
      int home = jTextAreaLongDescription.getCaretPosition();
      NameDescription name = new NameDescription(jTextFieldShortDescription.getText(), jTextAreaLongDescription.getText());
      answer.setName(name);
      jTextAreaLongDescription.setCaretPosition(home);
   }
   
   // -------------------------------------------------------------------
   
   void jTextFieldShortDescription_keyReleased(KeyEvent e){
      int home = jTextFieldShortDescription.getCaretPosition();
      String longText = jTextAreaLongDescription.getText();
      // If the long area still holds the placeholder, the answer's existing long description is
      // kept instead of storing the placeholder.
      if(longText.equals("<Enter Text Here>")) longText = answer.getName().getLongDescription();
      NameDescription name = new NameDescription(jTextFieldShortDescription.getText(), longText);
      answer.setName(name);
      jTextFieldShortDescription.setCaretPosition(home);
   }
   
   void jTextAreaNumTimesToApply_keyReleased(KeyEvent e)
   {
      
   }
   
   // -------------------------------------------------------------------
   
   void jTextFieldNumericAnswer_keyReleased(KeyEvent e){
      if(e.getKeyCode() == KeyEvent.VK_ENTER){
      }
   }
   
   // -------------------------------------------------------------------
   
   void jTextFieldNumericAnswer_focusLost(FocusEvent e){
      // The box is validated as a number before the parent rebuilds the observation from the
      // answer controls.
      GUIComponent.validateTextFieldForNumber(jTextFieldNumericAnswer);
      parent.generateObservationFromAnswerControls(false);
   }
   
   // -------------------------------------------------------------------
   
   void jCheckBoxAnswered_actionPerformed(ActionEvent e){
      // Ticking maps to a likelihood of 1.0 and unticking to 0.0 in the numeric box before the
      // parent is told this answer was observed directly.
      if(jCheckBoxAnswered.isSelected())
         jTextFieldNumericAnswer.setText("1.0");
      else
         jTextFieldNumericAnswer.setText("0.0");
      parent.directObservationEntered(this);
   }
   
   
   /**
    * Returns the likelihood entered by the user into the 'enter likelihood' text box.  If nothing
    * was entered, returns 0.
    *
    */
   public double getEnteredSoftEvidence(){
      // Only an exactly empty box counts as 0; any other text that is not a number, including
      // spaces alone, makes the Double constructor throw NumberFormatException.
      if (jTextFieldNumericAnswer.getText().equals(new String(""))) {return 0;}
      return new Double(jTextFieldNumericAnswer.getText()).doubleValue();
   }
   
   
   protected void configureForAnswerValue(double value, boolean selected){
      // setSelected and setText here fire neither the check box's action listener nor the focus
      // listener, so setting values this way does not call back into the parent.
      jCheckBoxAnswered.setSelected(selected);
      jTextFieldNumericAnswer.setText(new Double(value).toString());
   }
   
}
