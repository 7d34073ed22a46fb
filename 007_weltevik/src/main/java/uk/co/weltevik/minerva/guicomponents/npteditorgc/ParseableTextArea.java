package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import com.singularsys.jep.JepException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DecisionUniform;

/** 
 * <p>Title: ParseableTextArea</p>
 * <p>Description: A new JTextArea class that can receive input that will be
 * parsed. Invalid expressions will lead to a RED border around the text area.
 * Contents are required
 * Note that this currently uses the code from the parser extension </p>
 */

public class ParseableTextArea
    extends JTextArea
{

  /** a red border */
  private static final Border BORDER_RED = BorderFactory.createLineBorder(
      Color.RED);

  /** a light grey border */
  private static final Border BORDER_NORMAL = BorderFactory.createLineBorder(
      Color.LIGHT_GRAY);

  /** the parser used to parse the contents of the text area */
  private ExpressionParser parser = ExpressionParser.getInstance();

  /** the base number of columns in this text area */
  private static int BASE_COLUMN_COUNT = 45;

  /** if the contents of the text area are valid */
  private boolean validContents = false;

  /** the size of tabs in this text area */
  public static int TAB_SIZE = 3;

  /** the new lines to be inserted for wrapping */
  private List newLines = new ArrayList();

  /** a value holding the characters in the text when last wrapped, used for
   * removing new lines correctly
   */
  private int textLengthAtLastUpdate = -1;

  /** if the contents of this parseable text area are a partitioned expression */
  public final boolean partitionedExpression;

  /** the position of the last insert */
  private int positionOfInsert = -1;

  /** the valid parser variables */
  private List validParserVariables = null;


  /**
   * Creates a new ParseableTextArea object.
   * @param validParserVariables a list of feasible entries for
   * variables (in addition to any schemavariables)
   *
   * @param partitionedExpression if the contents are a partitioned expression;
   * if not, the DecisionUniform function is made available to the parser
   */
  public ParseableTextArea(List validParserVariables, boolean partitionedExpression)
  {
    this.validParserVariables = validParserVariables;
    this.partitionedExpression = partitionedExpression;
    applyDecisionUniformSetting();
  }

  /**
   * Adds DecisionUniform to the parser, or removes it, to match this area's setting
   */
  private void applyDecisionUniformSetting()
  {
    if(!partitionedExpression)
    {
	    // The parser comes from getInstance, so this changes a shared function table; each area
	    // sets DecisionUniform to match its own setting again before every parse.
	    parser.addFunction("DecisionUniform",
		    new DecisionUniform());
    }
    else
    {
    	parser.getFunctionTable().remove("DecisionUniform");
    }
  }

  /**
   * used to reset the document listener to listen for new values for the text
   * area
   */
  public void resetDocumentListener()
  {
    // The listener finds the area through this property, so it must be set before any document
    // event.
    getDocument().putProperty("Source", this);
    // Each call adds one more listener, so repeated calls parse the text several times per edit.
    getDocument().addDocumentListener(new DocumentListener()
    {
      /** handles the event of inserting text to the document listener */
      public void insertUpdate(DocumentEvent e)
      {
        documentListenerReaction(e);
      }

      /** handles the event of removing text from the document listener */
      public void removeUpdate(DocumentEvent e)
      {
        documentListenerReaction(e);
      }

      /** handles attribute changes in the document */
      public void changedUpdate(DocumentEvent e)
      {
        documentListenerReaction(e);
      }

    });
  }


  /**
   * If the variable holding the auto brought around lines is empty, this
   * takes a KeyAdapter's keyTyped char and updates the line wrapping in
   * accordance to that char, inserting (not at caret position) or removing
   * as appropriate
   *
   * @param keys the String that that is to be, (or has been) added to the
   * document by the caret listener
   */
  public void updateLineWrapping(String keys)
  {
    int pos = getCaretPosition();
    //  use old newLines to know how many new lines were before previous
    //  caretPos, for later comparison
    List oldNewLines = new ArrayList();

    for (int i = 0; i < newLines.size(); i ++)
    {
      Integer curLine = (Integer) newLines.get(i);
      oldNewLines.add(new Integer(curLine.intValue()));
    }

    //pos - adjustPosBy is postion before the insert or deletion
    int adjustPosBy = 0;
    //oldNewLinesBefore is no. of newlines before caret before insertion/
    //deletion
    int oldNewLinesBefore = 0;

    // Backspace, newline, tab, delete (127) and empty input add no visible characters, so the
    // caret is not moved back by their length.
    if( ! (keys.equals("\b") || keys.equals("\n") || keys.equals("\t")
          || keys.length() <= 0 || keys.charAt(0) == 127))
    {
      //if key pressed has been inserted
      adjustPosBy = keys.length();
    }

    for(int i = 0; i < oldNewLines.size(); i++)
    {
      int currentEntry = ((Integer) oldNewLines.get(i)).intValue();
      // Counts wrap breaks that sat before the caret's position before the edit; newLines is
      // rebuilt below, so the old values are copied first.
      if(currentEntry < pos - adjustPosBy)
      {
        oldNewLinesBefore++;
      }
    }
    configureTextAreaToLineWrapOnFunctionSymbols(this);
    //pos on next line including new key press
    int newPos = pos + keys.length();
    int newLinesBefore = 0;

    for(int i = 0; i < newLines.size(); i++)
    {
      int currentEntry = ((Integer) newLines.get(i)).intValue();
      if(currentEntry < newPos)
      {
        newLinesBefore ++;
      }
    }

    //find out how differences in no. of lines affects cursor position
    pos = pos + (newLinesBefore - oldNewLinesBefore);

    //set cursor
    if(this.getText().length() >= pos)
    {
      setCaretPosition(pos);
    }
  }



  /**
   * If the variable holding the auto brought around lines is empty, this
   * takes a KeyAdapter's keyTyped char and updates the line wrapping in
   * accordance to that char, inserting (not at caret position) or removing
   * as appropriate
   *
   * @param keyCode the keyCode that that is to be, (or has been) added to the
   * document by the caret listener
   */
  public void updateLineWrapping(int keyCode)
  {
    //if basic letter or number or backspace key
    if((keyCode >= 36 && keyCode <= 127) || keyCode == 8)
    {
      int caretPos = getCaretPosition();
      updateLineWrapping( new Character( (char) keyCode).toString());
      if(keyCode == 8)
      {
        for (int i = 0; i < newLines.size(); i ++)
        {
          Integer newL = (Integer) newLines.get(i);
          if(caretPos == newL.intValue())
          {
            // After a backspace at a wrap break the caret goes back to its old position, not the
            // adjusted one.
            setCaretPosition(caretPos);
            return;
          }
        }
      }
    }
    return;
  }

  /**
   * Updates the GUI in respond to a user text insertion or event
   *
   * @param e a DocumentEvent
   */
  private void documentListenerReaction(DocumentEvent e)
  {
    try
    {
      Document doc = e.getDocument();
      JTextArea jta = (JTextArea) doc.getProperty("Source");
      String expression = jta.getText();
      expression = TextHelper.removeNewLinesAndTabs(expression);
      // An empty text counts as valid, though isComplete still reports it as incomplete.
      if (expression.length() == 0)
      {
        jta.setBorder(BORDER_NORMAL);
        validContents = true;
        return;
      }
      //add variables as strings for the parser
      parser.addStringVars(validParserVariables);
      applyDecisionUniformSetting();

      //parse the expression to see if its OK
      try
      {
        parser.parse(expression);
        jta.setBorder(BORDER_NORMAL);
        jta.setToolTipText(expression);
        validContents = true;
      }catch(JepException e1)
      {
    	  e1.getMessage();
          if(e1!=null)
          {
          //put a red border round the text area to show that there's a problem
            jta.setBorder(BORDER_RED);
            // Only the first line of the parser message becomes the tooltip.
            String errorInfo  = new StringTokenizer(e1.getMessage(),"\n").nextToken();
            jta.setToolTipText(errorInfo);
            validContents = false;
          }
          else
          {
        	//restore the normal border as the expression is valid
            jta.setBorder(BORDER_NORMAL);
            jta.setToolTipText(expression);
            validContents = true;
          }
      }


    }
    catch (Exception e1)
    {
      e1.printStackTrace(Environment.err());
    }
    finally
    {
      //remove variables again
      parser.removeStringVars(validParserVariables);
    }

  }


  /**
   * called by the wrapping 'handler' method at key listener to wrap lines
   * @param jta a JTextArea
   */
  public void configureTextAreaToLineWrapOnFunctionSymbols(JTextArea jta)
  {
    int columnCount = BASE_COLUMN_COUNT;
    // Wrapping always starts from the text without earlier auto breaks, so old breaks are not
    // wrapped again.
    String text = getTextWithoutAutoEnteredNewLines();
    newLines = new ArrayList();
    int maxFit = getColumnCount(text, text.length());
    // A fit of zero or less means the width is unusable, such as before the area is laid out, so
    // the text is shown unwrapped.
    if(text.length() <= maxFit || maxFit <= 0)
    {
      jta.setText(text);
      return;
    }

    // newText to become wrapped text
    StringBuffer oldText = new StringBuffer(text);
    StringBuffer newText = new StringBuffer();
    int currentOldTextPos = 0;
    char c;
    StringBuffer tempLine = new StringBuffer();
    tempLine = new StringBuffer(oldText.substring(0, maxFit));
    columnCount = getColumnCount(tempLine.toString(), maxFit);
    // At least one column, so each pass moves on and the loop cannot stall.
    if(columnCount < 1)
    {
      columnCount = 1;
    }

    if(columnCount >= oldText.length())
    {
      columnCount = oldText.length();
    }
    tempLine = new StringBuffer(oldText.substring(0, columnCount));
    currentOldTextPos = columnCount;

    while(currentOldTextPos <= oldText.length())
    {
      boolean newLineSet = false;
      // A newline typed by the user ends the line there, and the position steps back so the rest
      // is read again on the next line.
      int newLinePos = tempLine.indexOf("\n");
      if(newLinePos != -1)
      {
        newText.append(tempLine.substring(0, newLinePos + 1));
        int charsToEnd = tempLine.length() - newLinePos;
        currentOldTextPos = currentOldTextPos - charsToEnd + 1;
        newLineSet = true;
      }
      else
      {
        //start from end of line and work backwards
        for(int i = columnCount - 1; i >= 0; i--)
        {
          c = tempLine.charAt(i);
          if( (c >= 'A' && c <= 'Z')
             || (c == '_')
             || (c >= 'a' && c <= 'z')
             || (c >= '0' && c <= '9')
             || (c == '\\') || (c == '\t')
             || (c == '"') || (c == '.') )
          {
            //if on first char of old text
            if(i == columnCount - 1)
            {
              //if end of old text reached
              if (currentOldTextPos + 1 > oldText.length())
              {
                newText.append(tempLine.substring(0, i + 1));
                //add new wrapped position so don't save this line over when the
                //text area is updated (otherwise point of caret listener)
                newLines.add(new Integer(newText.length()));
                newText.append("\n");
                newLineSet = true;
                break;
              }

              //if terminated before control char or symbol then accept this
              char tmp = oldText.charAt(currentOldTextPos);
              if(! ( (tmp >= 'A' && tmp <= 'Z')
                    || (tmp == '_')
                    || (tmp >= 'a' && tmp <= 'z')
                    || (tmp >= '0' && tmp <= '9')
                    || (c == '"') || (c == '.')
                    || (c == '\t')))
              {
                newText.append(tempLine.substring(0, i + 1));
                //add new wrapped position so don't save this line over when the
                //text area is updated (otherwise point of caret listener)
                newLines.add(new Integer(newText.length()));
                newText.append("\n");
                newLineSet = true;
                break;
              }
            }
          }
          else if( (c >= '<' && c <= '>') || (c == '|') || (c == '&')
                  || (c == '~') )
          {
            if( (currentOldTextPos + 1) > oldText.length())
            {
              newText.append(tempLine.substring(0, i + 1));
              //add new wrapped position so don't save this line over when the
              //text area is updated (otherwise point of caret listener)
              newLines.add(new Integer(newText.length()));
              newText.append("\n");
              newLineSet = true;
              break;
            }
            else
            {
              char tmp = oldText.charAt(currentOldTextPos);
              // Two operator symbols such as <= are kept together: the break goes before the first
              // and the position steps back one.
              if( (tmp >= '<' && tmp <= '>') || (tmp == '|') || (tmp == '&')
                 || (tmp == '~'))
              {
                newText.append(tempLine.substring(0, i));
                currentOldTextPos--;
                //add new wrapped position so don't save this line over when the
                //text area is updated (otherwise point of caret listener)
                newLines.add(new Integer(newText.length()));
                newText.append("\n");
                newLineSet = true;
                break;
              }
              else
              {
                newText.append(tempLine.substring(0, i + 1));
                //add new wrapped position so don't save this line over when the
                //text area is updated (otherwise point of caret listener)
                newLines.add(new Integer(newText.length()));
                newText.append("\n");
                newLineSet = true;
                break;
              }
            }
          }
          else
          {
            newText.append(tempLine.substring(0, i + 1));
            //add new wrapped position so don't save this line over when the
            //text area is updated (otherwise point of caret listener)
            newLines.add(new Integer(newText.length()));
            newText.append("\n");
            newLineSet = true;
            break;
          }

          //step the old text position back along with the loop index
          currentOldTextPos--;
        }
      }

      // If no break point was found the whole line is taken, so a long word is split at the column
      // limit.
      if(!newLineSet)
      {
        newText.append(tempLine.toString());
        //add new wrapped position so don't save this line over when the
        //text area is updated (otherwise point of caret listener)
        newLines.add(new Integer(newText.length()));
        newText.append("\n");
        currentOldTextPos = currentOldTextPos + columnCount;
      }

      tempLine = new StringBuffer(oldText.substring(currentOldTextPos));

      //if end of file is reached - add and continue loop
      int tmpCols = getColumnCount(tempLine.toString(), tempLine.length());
      if(tempLine.length() <= tmpCols)
      {
        newText.append(tempLine.toString());
        // The extra 1 puts the position past the end, which ends the loop after the last piece.
        currentOldTextPos = currentOldTextPos + tempLine.length() + 1;
        continue;
      }

      if(columnCount >= tempLine.length())
      {
        columnCount = tempLine.length();
      }

      tempLine = new StringBuffer(oldText.substring(currentOldTextPos,
          currentOldTextPos + columnCount));

      columnCount = getColumnCount(tempLine.toString(), columnCount);
      if(columnCount < 1)
      {
        columnCount = 1;
      }
      if(columnCount >= oldText.substring(currentOldTextPos).length())
      {
        columnCount = oldText.substring(currentOldTextPos).length();
      }
      tempLine = new StringBuffer(oldText.substring(currentOldTextPos,
          currentOldTextPos + columnCount));
      currentOldTextPos = currentOldTextPos + columnCount;
    }

    jta.setText(newText.toString());
    // Kept so the next unwrap can tell how much the text has grown or shrunk since this wrap.
    textLengthAtLastUpdate = newText.length();
  }


  /**
   * Works out the column count required for the new line to be added at
   * @param s the string to be to the new line, to calculate its maximum length
   * @param currentColumnCount the postion of the last column counted, or an
   * estimate
   * @return the column count for the new line to be added at
   */
  private int getColumnCount(String s, int currentColumnCount)
  {
    double requiredWidth = GUIComponent.calculateRequiredWidthOfTextField(s,
        getFont(), 5.0);

    double buffer = 0.02;
    double percentageChange = 1;
    //now, where does the charater entry position come in the actual width
    percentageChange = requiredWidth/this.getWidth();

    //make buffer a bit bigger, because the programmed calculated width
    //of the strings
    percentageChange = percentageChange + buffer;

    int adjustedColumnCount = (int) (currentColumnCount/percentageChange);

    //now see, if theres any tabs in the string to expand
    int noOfTabs = 0;
    for(int i = 0; i < currentColumnCount -1 && i < s.length() -1;i++)
    {
      String cur = s.substring(i,i+1);
      if(cur.equals("\t"))
      {
        noOfTabs ++;
      }
    }
    // One tab is taken as 37 pixels; each tab found counts as colsPerTab less one extra column.
    int tabWidthInTextArea = 37;
    if(noOfTabs > 0)
    {
      int noOfTabsOnLine = getWidth()/tabWidthInTextArea;
      // An area under 37 pixels wide is taken as holding one tab per line.
      if(noOfTabsOnLine < 1)
        noOfTabsOnLine = 1;
      int colsPerTab = adjustedColumnCount/noOfTabsOnLine;
      int tabChars = noOfTabs * (colsPerTab -1);
      adjustedColumnCount = adjustedColumnCount - tabChars;
    }

    return adjustedColumnCount;
  }


  /**
   * @param s a char as a string
   * @return true if string is a control char, false otherwise
   */
  private boolean isControlChar(String s)
  {
    if(s.equals("\t") || s.equals("\n"))
    {
      return true;
    }
    return false;
  }


  /**
   * returns the text that should actually be in the text area as a string,
   * ignoring the auto inserted new lines (just for displayed for format
   * purposes).
   *
   * @return the text without new lines
   */
  public String getTextWithoutAutoEnteredNewLines()
  {
    StringBuffer newText = new StringBuffer();
    String theText = getText();
    if(newLines != null && newLines.size()>0)
    {
      int previousInt = 0;

      int positionAdjust = 0;

      //find out how much the text length has changed since it was last wrapped
      if(textLengthAtLastUpdate != -1)
      {
          positionAdjust = theText.length() - textLengthAtLastUpdate;
      }

      int caretPos = getCaretPosition();
      // The edit is taken to end at the caret, so breaks past the edited range shift by the length
      // change.
      int textDeletedUpToPos = caretPos - positionAdjust;
      int textInsertedFromPos = caretPos - positionAdjust;
      for(int i=0; i < newLines.size() ;i++)
      {
        int curPos = ((Integer)newLines.get(i)).intValue();
        //text was deleted: shift new lines after the deleted range back
        if(positionAdjust < 0)
        {
        	
        	if( !( (curPos >= caretPos && curPos < textDeletedUpToPos) ) 
        			&& (curPos > textDeletedUpToPos) )
        	{
        		curPos = curPos + positionAdjust;
        	}
        }
        //new text or line inserted after current pos
        else if(curPos >= textInsertedFromPos)
        {
        	curPos = curPos + positionAdjust;
        }
        // Each break is taken as one character in the text, so previousInt steps over it.
        if(curPos < theText.length())
        {
          newText.append(theText.substring(previousInt, curPos));
        }
         previousInt = curPos + 1;
      }
      if(previousInt < theText.length())
      {
        newText.append(theText.substring(previousInt));
      }
      return newText.toString();
    }

    return theText;
  }

  public void clearAutoEnteredNewLines()
  {
      newLines.clear();
  }

  /**
   * @return if this cell is considered to be complete, ie has contents
   */
  public boolean isComplete()
  {
    // Any character counts, including only spaces or newlines.
    if( (getText().length() < 1))
    {
      return false;
    }
    return true;
  }


  /**
   * @return  true if this cell is valid
   */
  public boolean isValid()
  {
    return validContents;
  }

}
