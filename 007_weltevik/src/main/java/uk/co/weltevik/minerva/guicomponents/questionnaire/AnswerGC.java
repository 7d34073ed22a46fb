/*
 * Swing panel that shows one answer of an option question as a checkbox, a small numeric
 * soft-evidence field, a short and a long description and a coloured evidence bar. The constructor
 * registers the panel as a listener on its Answer, so name changes made elsewhere refresh the
 * text, and destroy undoes that registration. Key releases in the description areas build a new
 * NameDescription and write it back to the answer. The checkbox and the numeric field report to
 * the parent QuestionGC. Children are placed by absolute coordinates, and resizeContents
 * recomputes them whenever a visibility flag or the bar fraction changes.
 */
package uk.co.weltevik.minerva.guicomponents.questionnaire;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.AnswerEvent;
import uk.co.weltevik.minerva.model.questionnaire.AnswerListener;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 *
 * 
 * GUI component for displaying an answer to an option question within a questionnaire
 * 
 */
public class AnswerGC extends JPanel implements AnswerListener{

    /**
     * Pixel width of the numeric field; resizeContents also adds it into the left offset of the
     * description text.
     */
    static final int softEvidenceBoxWidth = 30;
    
    QuestionGC parent;
    Answer answer;
    boolean editable;
    private boolean showShortAnswer = true;
    private boolean showLongAnswer = false;
    /**
     * Fraction of the width right of the text start that the evidence bar fills; at 0 the bar has
     * zero width.
     */
    private double evidenceBarPercentageWidth = 0;
    
    /**
     * Icons are loaded once for the class from resources next to AnswerGC, and their size drives
     * the checkbox and numeric field geometry.
     */
    static ImageIcon checkBoxIcon = new ImageIcon(AnswerGC.class.getResource("images/greySquare.jpg"));    
    static ImageIcon selectedCheckBoxIcon = new ImageIcon(AnswerGC.class.getResource("images/pressedSquare.jpg"));

    JTextArea jTextFieldShortDescription = new JTextArea("");
    JTextArea jTextAreaLongDescription = new JTextArea("");
    JCheckBox jCheckBoxAnswered = new JCheckBox();
    JTextArea jTextFieldNumericAnswer = new JTextArea();
    JPanel evidenceBar = new JPanel();
    
/**
 * The listener is registered before jbInit runs, and any exception during setup is caught and
 * printed, so a failure can leave the panel partly built but still attached to the answer.
 */
public AnswerGC(Answer answer, QuestionGC parent, boolean editable){
    
    try{
        this.answer = answer;
        this.parent = parent;
        this.editable = editable;
        answer.addAnswerListener(this);
        jbInit();
    }catch(Exception ex){
        ex.printStackTrace(Environment.err());
    }
    
}

/**
 *
 * Initializes the GUI component that displays this option answer's panel
 */
void jbInit() throws Exception {
    
    // With a null layout no child sizes itself; every bound comes from reshape calls here and in
    // resizeContents.
    this.setLayout(null);
    this.setOpaque(false);
    this.setBackground(new Color(255,220,150));

    this.add(jCheckBoxAnswered);
    jCheckBoxAnswered.setIcon(checkBoxIcon);
    jCheckBoxAnswered.setSelectedIcon(selectedCheckBoxIcon);
    jCheckBoxAnswered.setHorizontalAlignment(jCheckBoxAnswered.CENTER);
    
    this.add(jTextFieldShortDescription);
    jTextFieldShortDescription.setOpaque(false);
    jTextFieldShortDescription.setFont(new Font("Dialog", 1, 10));
    jTextFieldShortDescription.setForeground(Color.blue);
    
    this.add(jTextAreaLongDescription);
    jTextAreaLongDescription.setOpaque(false);
    jTextAreaLongDescription.setFont(new Font("Dialog", 0, 10));
    jTextAreaLongDescription.setWrapStyleWord(true);
    jTextAreaLongDescription.setLineWrap(true);
    
    this.add(jTextFieldNumericAnswer);
    jTextFieldNumericAnswer.setBackground(Color.white);
    jTextFieldNumericAnswer.setBorder(BorderFactory.createLineBorder(new Color(150,150,150)));
    jTextFieldNumericAnswer.setFont(new Font("Dialog", 0, 10));
    jTextFieldNumericAnswer.setForeground(Color.blue);
    jTextFieldNumericAnswer.setEditable(true);
    jTextFieldNumericAnswer.setText("");
    
    this.add(evidenceBar);
    evidenceBar.setBackground(new Color(255,180,180));
    evidenceBar.setBorder(BorderFactory.createLineBorder(new Color(150,150,150)));
        
    jCheckBoxAnswered.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            jCheckBoxAnswered_actionPerformed(e);
        }
    });
    
    jTextFieldNumericAnswer.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            jTextFieldNumericAnswer_focusLost(e);
        }
    });

    // Runs before the text is filled in so that the key listeners are in place; setText itself
    // fires no key events.
    this.setEditable(editable);
    // When editable, an empty long description gets a placeholder prompt. Once a key is released in
    // the long description, its text, placeholder included, is written back to the answer.
    if(answer.getName().getLongDescription().equalsIgnoreCase("")&&editable){
        jTextAreaLongDescription.setText("<Enter Text Here>");
    }else{
        jTextAreaLongDescription.setText(answer.getName().getLongDescription());
    }
    jTextFieldShortDescription.setText(answer.getName().getShortDescription());
    // The checkbox is a square whose side is the icon width, placed at the origin.
    jCheckBoxAnswered.reshape(0,0,jCheckBoxAnswered.getIcon().getIconWidth(),jCheckBoxAnswered.getIcon().getIconWidth());
    // Fixed x of 21 places the numeric field just right of the checkbox, as tall as the icon.
    jTextFieldNumericAnswer.reshape(21,0,softEvidenceBoxWidth,jCheckBoxAnswered.getIcon().getIconHeight());
    
}

/**
 *
 * Lays out this GUI component to fit into the given width looking for all internal
 * components on the option question panel
 * @param requiredWidth Integer defining the required width of this component
 */
public void resizeContents(int requiredWidth){

    int dropLongDescriptionBy = 0;
    // Starts from the checkbox height, so the panel is never shorter than the checkbox.
    int componentHeight = jCheckBoxAnswered.getHeight();
    int checkBoxWidth = jCheckBoxAnswered.getIcon().getIconWidth();
    // Example with a 16 px icon: textLeft = 16+10+30 = 56; with requiredWidth 300 and fraction 0.5
    // the bar is (300-56)*0.5 = 122 px wide, starting at x 46.
    int textLeft = checkBoxWidth+10+softEvidenceBoxWidth;
    int widthOfBar = (int)((requiredWidth-textLeft) * evidenceBarPercentageWidth);
    
    evidenceBar.reshape(textLeft-10,0,widthOfBar,16);
    
    if(showShortAnswer){
        // Shift description a little to the right for the soft evidence box
        jTextFieldShortDescription.reshape(textLeft,0,requiredWidth-textLeft,20);
        // The long description drops below the short one only when the short one is shown;
        // otherwise it starts at y 0.
        dropLongDescriptionBy = jTextFieldShortDescription.getHeight();
        if(jTextFieldShortDescription.getHeight()>componentHeight){
            componentHeight = jTextFieldShortDescription.getHeight();
        }

    }
    if(showLongAnswer){

        // Size the Long Description Text Field
        jTextAreaLongDescription.reshape(
                (int)jTextFieldShortDescription.getLocation().getX(),
                dropLongDescriptionBy,
                requiredWidth-textLeft,
                calculateRequiredHeightOfTextField(
                    jTextAreaLongDescription.getText(),
                    jTextAreaLongDescription.getFont(),
                    requiredWidth-textLeft,
                    jTextAreaLongDescription.getLineCount()
                    )
                    );
        // The panel height grows to the bottom edge of the long description when that is lower
        // than anything placed so far.
        int possibleNewComponentHeight = jTextAreaLongDescription.getLocation().y+jTextAreaLongDescription.getHeight();
        if (possibleNewComponentHeight>componentHeight){componentHeight=possibleNewComponentHeight;}

    }

    // Two extra pixels are added below the tallest child.
    this.setSize(requiredWidth,componentHeight+2);
                
}

/**
 *
 * @return The <CODE>Answer</CODE> associated with this <CODE>AnswerGC</CODE>
 */
public Answer getAnswer(){return answer;}

/**
 *
 * Invoked when this component's associated <CODE>Answer</CODE>
 * has its <CODE>NameDescription</CODE> changed
 * @param e the answer event
 */
public void answerNameDescriptionChanged(AnswerEvent e){
    // Text is read from the event source, so both areas show whatever the answer now holds,
    // replacing any placeholder.
    Answer ans = (Answer)e.getSource();
    jTextFieldShortDescription.setText(ans.getName().getShortDescription());
    jTextAreaLongDescription.setText(ans.getName().getLongDescription());
}

/**
 *
 * @param isEditable Sets whether or not the short and long descriptions
 * of the associated answer are editable
 */
public void setEditable(boolean isEditable){
    
    editable = isEditable;

    // Key listeners are only ever added here, never removed, so turning editing off relies on
    // setEditable of the text areas to block input.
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

/**
 *
 * @return Whether or not the short and long descriptions
 * of the associated answer are editable
 */
public boolean getEditable(){return editable;}

protected double getEvidenceBarPercentageWidth() {
    return evidenceBarPercentageWidth;
}

/**
 * Relayout uses the current width, so the bar updates at once.
 */
protected void setEvidenceBarPercentageWidth(double percentage) {
    evidenceBarPercentageWidth=percentage;
    resizeContents(getWidth());
}

public void setShowShortAnswer(boolean showShort){
        
    showShortAnswer = showShort;
    jTextFieldShortDescription.setVisible(showShort);  
    this.resizeContents(getWidth());
    
}

public boolean getShowShortAnswer(){
    
    return showShortAnswer;
    
}

/**
 * Toggles the long description and relays out at the current width so the panel height follows.
 */
public void setLongShortAnswer(boolean showLong){
    
    showLongAnswer = showLong;
    jTextAreaLongDescription.setVisible(showLong);
    this.resizeContents(getWidth());
    
}

public boolean getShowLongAnswer(){
    
    return showLongAnswer;
    
}

/**
 * Rough estimate: a character is taken as half the font size wide. Example: 100 characters, width
 * 200, font 10 gives 5 px per character and 40 per line, so 2.5 lines plus lineCount 3 is 5.5
 * lines, times 10 times 1.4, giving 77 px.
 */
public static int calculateRequiredHeightOfTextField(String myString, Font myFont, int requiredWidth, int lineCount){

    double divideByWidthOfCharAmount = 2.0;   // The amount to divide the width of a single character by
    double lineHeightMuliplierByFontSize = 1.4;
    double numberOfLines = (myString.length()/(requiredWidth/(myFont.getSize()/divideByWidthOfCharAmount)))+lineCount;
    return (int)(numberOfLines*myFont.getSize()*lineHeightMuliplierByFontSize);

}

/**
 *
 * Removes this <CODE>AnswerGC</CODE> as an <CODE>AnswerListener</CODE> from the <CODE>Answer</CODE> with which it is associated
 */
public void destroy(){
    
    // Call when the panel is discarded so the answer stops notifying it.
    answer.removeAnswerListener(this);
    
}

void jTextAreaLongDescription_keyReleased(KeyEvent e) {

    // setName notifies this panel, whose listener resets the text through setText and moves the
    // caret; saving and restoring it keeps the typing position.
    int home = jTextAreaLongDescription.getCaretPosition();
    NameDescription name = new NameDescription(jTextFieldShortDescription.getText(),jTextAreaLongDescription.getText());
    answer.setName(name);
    jTextAreaLongDescription.setCaretPosition(home);
    
}

void jTextFieldShortDescription_keyReleased(KeyEvent e) {

    int home = jTextFieldShortDescription.getCaretPosition();
    
    String longText = jTextAreaLongDescription.getText();
    // While the long description still shows the placeholder and the answer has no long
    // description, editing the short one saves an empty long description instead of the prompt.
    if(longText.equals("<Enter Text Here>")&&answer.getName().getLongDescription().equals("")){
        longText = "";
    }
    NameDescription name = new NameDescription(jTextFieldShortDescription.getText(),longText);
    answer.setName(name);
    jTextFieldShortDescription.setCaretPosition(home);
    
}


void jTextFieldNumericAnswer_keyReleased(KeyEvent e) {

    if(e.getKeyCode()==10){
    }
    
}

void jTextFieldNumericAnswer_focusLost(FocusEvent e) {
    
    // The field is validated first, then the parent rebuilds its observation from the answer
    // controls with a false flag.
    GUIComponent.validateTextFieldForNumber(jTextFieldNumericAnswer);
    parent.generateObservationFromAnswerControls(false);
    
}

void jTextAreaNumTimesToApply_keyReleased(KeyEvent e) {
    
}

void jCheckBoxAnswered_actionPerformed(ActionEvent e) {

    // A ticked box means 1.0 and an unticked one 0.0 in the numeric field before the parent is
    // told of a direct entry.
    if(jCheckBoxAnswered.isSelected()){
        jTextFieldNumericAnswer.setText("1.0");
    }else{
        jTextFieldNumericAnswer.setText("0.0");
    }
    parent.directObservationEntered(this);
    
}

public double getEnteredSoftEvidence(){
    
    // Empty text counts as 0.0; any other text is parsed by Double, which throws
    // NumberFormatException on non-numeric input.
    if(jTextFieldNumericAnswer.getText().equals(new String(""))){
        return 0.0;
    }else{
        return new Double(jTextFieldNumericAnswer.getText()).doubleValue();
    }
    
}

/**
 * The checkbox state comes from the flag, not from m; the field shows m as Double prints it, e.g.
 * 0.25 becomes "0.25".
 */
protected void configureForAnswerValue(double m, boolean forceComputerEntered){
    
    jCheckBoxAnswered.setSelected(forceComputerEntered);
    jTextFieldNumericAnswer.setText(new Double(m).toString());

}

}
