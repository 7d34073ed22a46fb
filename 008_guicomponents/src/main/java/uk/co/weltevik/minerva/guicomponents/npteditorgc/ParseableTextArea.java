package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import com.singularsys.jep.JepException;

import java.awt.Color;
import java.awt.Insets;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DecisionUniform;

/**
 * This is a JTextArea that Parses the entered expression when it changes and
 * marks it with a red border if the JEP Expression parser cannot parse it.
 * 
 * To use: after creation call resetDocumentListener() so that changes to the
 * text are checked.
 * 
 */

public class ParseableTextArea extends JTextArea{
   
   /**
    * The padding on each side of the text in the box
    */
   public static final Insets PADDING = new Insets(0, 2, 0, 0);
   
   /**
    * The border when if the expression fails to parse
    */
   private static final Border BORDER_RED = new CompoundBorder(BorderFactory.
         createLineBorder(Color.RED), new EmptyBorder(PADDING));
   
   /**
    * The border when the expression is empty or parses
    */
   private static final Border BORDER_NORMAL = new CompoundBorder(BorderFactory.
         createLineBorder(Color.LIGHT_GRAY), new EmptyBorder(PADDING));
   
   /**
    * An expression parser
    */
   private ExpressionParser parser = ExpressionParser.getInstance();
   
   
   /**
    * Is the Contents of this valid?
    */
   private boolean validContents = false;
   
   /**
    * Is it a partitioned expression or are we using "DecisionUniform"?
    */
   public final boolean partitionedExpression;
   
   /**
     * A list of the Strings that can be the names of string var(potential node
    * names for example) and hence will be allowed for when the expression is parsed
    */
   private List validParserVariables = null;
   
   /**
    * Constructor
    */
   public ParseableTextArea(List validParserVariables, boolean partitionedExpression){
      // The parser is a shared instance, so adding or removing "DecisionUniform" here changes it
      // for every other user of the parser, so each area sets the function to match its own
      // setting again before every parse.
      this.validParserVariables = validParserVariables;
      this.partitionedExpression = partitionedExpression;
      applyDecisionUniformSetting();
   }
   
   /**
    * Adds DecisionUniform to the parser, or removes it, to match this area's setting
    */
   private void applyDecisionUniformSetting(){
      if(!partitionedExpression){
         parser.addFunction("DecisionUniform", new DecisionUniform());
      }else{
         parser.getFunctionTable().remove("DecisionUniform");
      }
   }
   
   /**
    * Registers this text area as the "Source" property of its document and adds
    * a DocumentListener that re-checks the expression on every change.
    */
   public void resetDocumentListener(){
      //adds a listener to the text fields to check that the entered values are valid
      this.getDocument().putProperty("Source", this);
      this.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){
         public void insertUpdate(DocumentEvent e){
            documentListenerReaction(e);
         }
         
         public void removeUpdate(DocumentEvent e){
            documentListenerReaction(e);
         }
         
         public void changedUpdate(DocumentEvent e){
            documentListenerReaction(e);
         }
      });
   }
   
   /**
    * The reaction that updates the GUI borders depending on if the expressions is valid if non-Empty
    */
   private void documentListenerReaction(DocumentEvent e){
      try{
         Document doc = e.getDocument();
         // The text area is read back from the "Source" document property, so this only works
         // after resetDocumentListener() has stored it; before that the cast target is null and
         // the exception is caught below.
         JTextArea jta = (JTextArea)doc.getProperty("Source");
         String expression = jta.getText().trim();
         // An empty or whitespace-only expression counts as valid and keeps the normal border,
         // even though isComplete() reports empty text as incomplete.
         if(expression.length() == 0){
            jta.setBorder(BORDER_NORMAL);
            validContents = true;
            return;
         }
         // The variable names are added only for this one parse and removed in the finally block,
         // so they never stay registered on the shared parser between edits.
         parser.addStringVars(validParserVariables);
         applyDecisionUniformSetting();
         JepException parseError = null;
         try{
            parser.parse(expression);
         }catch(JepException e1){
            parseError = e1;
         }
         if(parseError == null){
            jta.setBorder(BORDER_NORMAL);
            jta.setToolTipText(expression);
            validContents = true;
         }else{
            jta.setBorder(BORDER_RED);
            // Only the first line of the parser message goes into the tooltip, for example
            // "Unrecognised symbol x" out of a multi-line message.
            String errorInfo = new StringTokenizer(parseError.getMessage(), "\n").nextToken();
            jta.setToolTipText(errorInfo);
            validContents = false;
         }
      }catch(Exception e1){
         e1.printStackTrace(Environment.err());
      }
      finally{
         parser.removeStringVars(validParserVariables);
      }
   }
   
   /**
    * Is there enough info? Returns false if the text is empty, otherwise true
    */
   public boolean isComplete(){
      // This checks the untrimmed text, so a string of spaces counts as complete while the
      // listener treats it as empty.
      if(this.getText().length() < 1){   return false; }
      return true;
   }
   
   
   /**
    * Has the contents of this TextArea been accepted by the Expression Parser?
    */
   public boolean isValid(){
      return validContents;
   }
}
