/*
 * Restricts what a Swing text document accepts: each insertion is checked character by character
 * against acceptedChars, and the whole insertion is dropped if any character is outside that set.
 * The UPPERCASE and LOWERCASE sets convert case before checking. The numeric sets also refuse a
 * second decimal point or a second exponent letter. setNegativeAccepted adds "-" to a numeric or
 * alphanumeric set, and the point and exponent checks then match that extended set only while
 * negativeAccepted stays true.
 */
package uk.co.weltevik.minerva.util.io;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TextFilter extends PlainDocument
{
  public static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
  public static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public static final String ALPHA = LOWERCASE + UPPERCASE;
  public static final String INTEGER = "0123456789";
  public static final String NUMERIC = INTEGER + "eE";
  public static final String FLOAT = NUMERIC + ".";
  public static final String ALPHA_NUMERIC = ALPHA + NUMERIC;

  protected String acceptedChars = null;
  protected boolean negativeAccepted = false;

  public TextFilter()
  {
    this(ALPHA_NUMERIC);
  }

  public TextFilter(String acceptedchars)
  {
    acceptedChars=acceptedchars;
  }

  public void setNegativeAccepted(boolean negativeaccepted) {
		this.negativeAccepted = negativeaccepted;
	  // Once "-" has been appended, the set no longer equals any of the four constants, so a
	  // repeated call adds nothing.
	  if (negativeAccepted
			&& (acceptedChars.equals(NUMERIC)
				|| acceptedChars.equals(INTEGER)
				|| acceptedChars.equals(FLOAT)
				|| acceptedChars.equals(ALPHA_NUMERIC))) {
		  acceptedChars = acceptedChars + "-";
	 }
	}

  @Override
  public void insertString(int offset,String str,AttributeSet attr)
    throws BadLocationException
  {
    // A null insertion is ignored and the document is left unchanged.
    if (str == null)
      return;
    // Converting first lets letters of the wrong case through: with UPPERCASE, typing "ab" inserts
    // "AB".
    if (acceptedChars.equals(UPPERCASE))
      str = str.toUpperCase();
    else if (acceptedChars.equals(LOWERCASE))
      str = str.toLowerCase();
    for (int i = 0; i < str.length(); i++)
    {
      // One rejected character discards the whole string, so pasting "12a" into an INTEGER filter
      // inserts nothing.
      if (acceptedChars.indexOf(String.valueOf(str.charAt(i)))==-1)
        return;
    }
    //prevent user from entering two dots
    if ((acceptedChars.equals(FLOAT) || (acceptedChars.equals(FLOAT + "-") && negativeAccepted))  &&
        str.indexOf(".") != -1 &&
        getText(0,getLength()).indexOf(".")  != -1)
          return;
    //prevent user from entering two e-s
    if (acceptedChars.equals(FLOAT) ||
        (acceptedChars.equals(FLOAT + "-") && negativeAccepted) ||
        acceptedChars.equals(NUMERIC) ||
        (acceptedChars.equals(NUMERIC + "-") && negativeAccepted))
    { if (str.indexOf("e") != -1)
      { if (getText(0,getLength()).indexOf("e") != -1)
          return;
        // Either letter counts as the exponent, so after "1E5" has been entered, a typed "e" is
        // refused too.
        if (getText(0,getLength()).indexOf("E") != -1)
          return;
      }
      if (str.indexOf("E") != -1)
      { if (getText(0,getLength()).indexOf("E") != -1)
          return;
        if (getText(0,getLength()).indexOf("e") != -1)
          return;
      }
    }
    // Reached only when every character passed and no point or exponent check returned early.
    super.insertString(offset,str,attr);
  }
}
