package uk.co.weltevik.minerva.guicomponents.npteditorgc;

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
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * 
 * 
 * Defines a JTextArea that autmatically parses its contents. The border
 * is set to red if the contents are invalid. Tooltip tet is set to the
 * text area contents if valid or to the first found error line if invalid.
 * 
 * 
 */
public class ParseableTextArea extends JTextArea {

	private static final Border BORDER_RED = BorderFactory
			.createLineBorder(Color.RED);

	private static final Border BORDER_NORMAL = BorderFactory
			.createLineBorder(Color.LIGHT_GRAY);

	/**
	 * This parser is a shared singleton. The variables are added before each parse and removed in
	 * the finally block, so other users of the parser do not see them.
	 */
	private ExpressionParser parser = ExpressionParser.getInstance();

	/**
	 * The columns that will be displayed in the component if the text inside
	 * the component is small enough to fit in that many columns. The value can
	 * be overridden programmatically.
	 */
	private static int BASE_COLUMN_COUNT = 45;

	/**
	 * Indicates whether the contents currently form a valid expression
	 */
	private boolean validContents = false;

	public static int TAB_SIZE = 3;

	/**
	 * Contains the positions where new lines have been added automatically
	 * to wrap the text.
	 */
	private List newLines = new ArrayList();


	/**
	 * Contains the length of the text at the the last update, if there has been
	 * an update.
	 */
	private int textLengthAtLastUpdate = -1;

	/**
	 * Never read in this class.
	 */
	private int positionOfInsert = -1;

	private List validParserVariables = null;

	public ParseableTextArea(List validParserVariables) {
		super();		
		this.validParserVariables = validParserVariables;
		
	}

	/**
	 * Each call adds another listener, so calling it twice parses every edit twice. The "Source"
	 * property lets the handler find this text area from the document.
	 */
	public void resetDocumentListener() {

		 // Note "this" is the source of the property
		 getDocument().putProperty("Source", this);

		 // Listen to the model for document changes
		 getDocument().addDocumentListener(new DocumentListener() {

		 public void insertUpdate(DocumentEvent e) {
		 documentListenerReaction(e);
		 }

		 public void removeUpdate(DocumentEvent e) {
		 documentListenerReaction(e);
		 }

		 public void changedUpdate(DocumentEvent e) {
		 documentListenerReaction(e);
		 }
		 });

	}
 

	/**
	 * The caret is kept on the same logical character even when the automatic line breaks before
	 * it move. For example, caret 50 with 1 old break before it and 2 new ones gives caret 51.
	 */
	public void updateLineWrapping(String keys) {

		int pos = this.getCaretPosition();

		// store up current new line positions
		List oldNewLines = new ArrayList();
		for (int i = 0; i < this.newLines.size(); i++) {
			Integer curLine = (Integer) this.newLines.get(i);
			oldNewLines.add(new Integer(curLine.intValue()));
		}

		// count up old number of new lines before the cursor

		int adjustPosBy = 0;
		int oldNewLinesBefore = 0;
		// Only printable text moves the caret forward. Backspace, newline, tab, empty input and
		// DEL (127) do not, so the old break count is taken at the caret itself.
		if (!keys.equals("\b") && !keys.equals("\n") && !keys.equals("\t")
				&& keys.length() > 0 && keys.charAt(0) != 127) {
			adjustPosBy = keys.length();
		}

		for (int i = 0; i < oldNewLines.size(); i++) {
			int currentEntry = ((Integer) oldNewLines.get(i)).intValue();
			if (currentEntry < pos - adjustPosBy) {
				oldNewLinesBefore++;
			}
		}

		// This rebuilds the text and replaces newLines, which is why the old positions were copied
		// above.
		configureTextAreaToLineWrapOnFunctionSymbols(this);

		int newPos = pos + keys.length();

		// count up new number of new lines before the cursor (i.e. since lines
		// could have been adjusted between and including the cursor and other
		// lines before it

		int newLinesBefore = 0;
		for (int i = 0; i < this.newLines.size(); i++) {
			int currentEntry = ((Integer) this.newLines.get(i)).intValue();
			if (currentEntry < newPos) {
				newLinesBefore++;
			}
		}

		pos = pos + (newLinesBefore - oldNewLinesBefore);
		// If the shifted position is past the end of the text, the caret is left where setText put
		// it.
		if (this.getText().length() >= pos) {
			setCaretPosition(pos);
		}

	}

	/**
	 * updates line wrapping list based on the passed (int) expression value
	 * ONLY if the int expression value is a valid character for insertion. it
	 * resets the cursor position to keep it in place even where line wrap
	 * locations have changed.
	 * 
	 * 
	 */
	public void updateLineWrapping(int keyCode) {

		// Only key codes 36 to 127 and backspace (8) rewrap the text. Other keys leave the layout
		// alone.
		if ((keyCode >= 36 && keyCode <= 127) || keyCode == 8) {
			int caretPos = this.getCaretPosition();
			this.updateLineWrapping(new Character((char) keyCode).toString());
			// If backspace lands on an automatic break position, the caret is set back to the
			// recorded position so it does not drift.
			if (keyCode == 8) { //handle backspace button - if one of the newly
								// deleted lines is at the cursor position put
								// it back in place
				for (int i = 0; i < this.newLines.size(); i++) {
					Integer newL = (Integer) this.newLines.get(i);
					if (caretPos == newL.intValue()) {
						this.setCaretPosition(caretPos);
						break;

					}
				} // end for

			}
		}
	}

	private void documentListenerReaction(DocumentEvent e) {

		try {
			Document doc = e.getDocument();

			 JTextArea jta = (JTextArea) doc.getProperty("Source");

			String expression = jta.getText();
			
			// remove new lines and tab spacings
			expression = TextHelper.removeNewLinesAndTabs(expression);

			// Empty text counts as valid and is not parsed. The finally block still removes the
			// variables.
			if (expression.length() == 0) {
				jta.setBorder(BORDER_NORMAL);
				this.validContents = true;
				return;
			}

			// parse the field value
			this.parser.addStringVars(this.validParserVariables);
			this.parser.parseExpression(expression);

			if (this.parser.hasError()) {

				jta.setBorder(BORDER_RED);

				StringTokenizer firstLineTokenizer = new StringTokenizer(
						this.parser.getErrorInfo(), "\n");
				// Only the first line of the parser's error text goes in the tooltip.
				String errorInfo = firstLineTokenizer.nextToken();

				jta.setToolTipText(errorInfo);
				this.validContents = false;

			} else {
				jta.setBorder(BORDER_NORMAL);
				jta.setToolTipText(expression);
				this.validContents = true;
			}

		} catch (Exception e1) {

			// A failure here is printed and swallowed. The border and validity flag keep their
			// previous values.
			e1.printStackTrace();

		} finally {
			this.parser.removeStringVars(this.validParserVariables);
		}

	}

	/*
	 * Configure a text area so that it wraps on whitespace and symbols used in
	 * node functions to make it easier to construct them. Algorithm: seeks to
	 * use a new line character before reaching a functon/operator and puts its
	 * insertion point in sensible place after that function/operator to avoid
	 * key parts of expression being split between lines (e.g. don't want a line
	 * wrap between two characters or numbers).
	 * 
	 * The text area adds a new line return after a set number of characters
	 * regardless of what is in the array. This may cause a line wrap within a
	 * unit, but this is an edge case and is tolerated.
	 */
	public void configureTextAreaToLineWrapOnFunctionSymbols(JTextArea jta) {

		int columnCount = BASE_COLUMN_COUNT;

		// get the current text
		String text = this.getTextWithoutAutoEnteredNewLines();

		// adjust the columncount to allow for the font size and JTextArea width
		this.newLines = new ArrayList();
		// A fit of zero or less happens when the width calculation fails, for example when the
		// component has no width yet. The text is then left unwrapped.
		int maxFit = this.getColumnCount(text, text.length());

		// if no newlines needed or not enough room for any.... return and leave
		// text alone
		if (text.length() <= maxFit || maxFit <= 0) {
			jta.setText(text);
			return;
		} else { // insert newlines at best places

			StringBuffer oldText = new StringBuffer(text);
			StringBuffer newText = new StringBuffer();
			int currentOldTextPos = 0;

			// set the first line of the text
			StringBuffer tempLine = new StringBuffer();

			// if the colum no of chars is less than the text then get the max
			// fit
			tempLine = new StringBuffer(oldText.substring(0, maxFit));

			// The count is measured again on the actual first slice, because character widths
			// vary. It is clamped to between 1 and the text length.
			columnCount = this.getColumnCount(tempLine.toString(), maxFit);

			if (columnCount < 1) {
				columnCount = 1;
			}
			if (columnCount >= oldText.length()) {
				columnCount = oldText.length();
			}

			tempLine = new StringBuffer(oldText.substring(0, columnCount));
			currentOldTextPos = columnCount;

			// loop through text
			while (currentOldTextPos <= oldText.length()) {

				// set boolean flag when a new line has been set
				boolean newLineSet = false;

				// if there is an existing new line charater use that
				int newLinePos = tempLine.indexOf("\n");

				// if no new line in temp line loop backwards through the text
				// until you find a character that is not part of a unit (a
				// letter, a number, _ \ a tab, " or .) and set the new line
				// char after that
				if (newLinePos == -1) { // use previous new lines

					// This scans backwards from the end of the line for a break point that does
					// not split a unit: a name, a number, a quoted string, or a compound operator
					// such as "<=".
					for (int i = columnCount - 1; i >= 0; i--) {
						char c = tempLine.charAt(i);

						// if the character is a letter, number, _ \ tab " or .
						// then go back
						if ((c >= 'A' && c <= 'Z') || c == '_'
								|| (c >= 'a' && c <= 'z') || (c >= '0' && '9' >= c) || c == '\\'
								|| c == '\t' || c == '"' || c == '.') {
							if (i == columnCount - 1) {

								// before breaking make sure the new line char is
								// not split across the end of the line
								if (currentOldTextPos + 1 <= oldText.length()) {
									// The next character is checked so that a unit running past
									// the end of the line is not split by a break here.
									char tmp = oldText.charAt(currentOldTextPos);
									if ((tmp >= 'A' && 'Z' >= tmp)
											|| tmp == '_'
											|| (tmp >= 'a' && 'z' >= tmp)
											|| (tmp >= '0' && '9' >= tmp)
											|| c == '\t' || c == '"'
											|| c == '.') {
										// char has been found so go back to
										// this point rather than putting a line
										// feed at the end of the current line

									} else {
										// add a new line
										newText.append(tempLine.substring(0,
												i + 1));

										// add the new line char for this
										// tempLine
										newLines.add(new Integer(newText
												.length()));

										newText.append("\n");

										// set the new line flag to prevent a
										// break at the end of loop
										newLineSet = true;

										break;

									}// end if-else
								} else { // char at end of end line/entire
											// string

									// add a new line
									newText.append(tempLine.substring(0, i + 1));

									newLines.add(new Integer(newText.length()));

									newText.append("\n");

									// set the new line flag to prevent a break
									// at the end of loop
									newLineSet = true;

									break;

								}

							}// end check this is the end of the loop

							// Each backward step over a unit character also pulls back the read
							// position, so the characters dropped from this line start the next
							// one.
							currentOldTextPos--;

						} // end if char not valid for line break

						else {
							if (c >= '<' && c <= '>' || c == '|' || c == '&'
									|| c == '~') { // we have found a logical
								// operator so if we add a new line here it
								// could split the symbols and that will cause a
								// parse error, so check the next oldText char
								// and if it is also a symbol put the newline
								// before this one

								if (currentOldTextPos + 1 <= oldText.length()) {
									char tmp = oldText.charAt(currentOldTextPos);
									// When two operator characters are adjacent, as in "<=", the
									// break goes before this character so the pair stays together.
									if (tmp >= '<' && tmp <= '>' || tmp == '|'
											|| tmp == '&' || tmp == '~') {

										// its a symbol so shift off this one
										newText.append(tempLine.substring(0, i));
										currentOldTextPos--;
										newLines.add(new Integer(newText
												.length()));

										newText.append("\n");

										// set the new line flag to prevent a
										// break at the end of loop
										newLineSet = true;
										break;

									} else {
										newText.append(tempLine.substring(0,
												i + 1));

										newLines.add(new Integer(newText
												.length()));

										newText.append("\n");

										// set the new line flag to prevent a
										// break at the end of loop
										newLineSet = true;
										break;

									}// end if-else the char beyond this is
										// (also) a symbol
								} else {
									newText.append(tempLine.substring(0, i + 1));

									newLines.add(new Integer(newText.length()));

									newText.append("\n");

									// set the new line flag to prevent a break
									// at the end of loop
									newLineSet = true;
									break;

								}

							} else {
								// this isnt one of the contextual characters
								// where we need line breaks so create new line
								// here + not fussed
								newText.append(tempLine.substring(0, i + 1));

								newLines.add(new Integer(newText.length()));

								newText.append("\n");

								// set the new line flag to prevent a break at
								// the end of loop
								newLineSet = true;
								break;

							}// end if-else this isnt one of the contextual
								// characters

						}// end if-else char is a valid line break

					}// end for loop backwards over current temp line

				} else {// regard the existing line break as the safe point

					newText.append(tempLine.substring(0, newLinePos + 1));

					// update the column count position (for loop)
					int charsToEnd = tempLine.length() - newLinePos;

					// This continues from the character just after the existing newline. For
					// example, tempLine of length 10 with a newline at 3 moves the position back
					// by 6.
					currentOldTextPos = currentOldTextPos - charsToEnd + 1;

					// set the make sure we dont add this line before trying to
					// create the next line
					newLineSet = true;
				}
				// If no break point was found, the line is broken hard at the full column count.
				if (!newLineSet) {
					// no break point found so break at the end of the line
					newText.append(tempLine.toString());

					newLines.add(new Integer(newText.length()));
					newText.append("\n");

					currentOldTextPos += columnCount;
				}

				// set the text position to be columncount on from the last position
				tempLine = new StringBuffer(oldText.substring(currentOldTextPos));

				int tmpCols = this.getColumnCount(tempLine.toString(), tempLine.length());
				
				// Once the rest fits, the position is pushed past the end so the while loop stops.
				if (tempLine.length() <= tmpCols) {
					// the remaining text fits on one line so add it all
					newText.append(tempLine.toString());
					currentOldTextPos+=tempLine.length()+1;
				}
				else {
					//if the column no of chars is less than the text then get the max fit
					if(columnCount>=tempLine.length()) {
						columnCount = tempLine.length();
					}
					tempLine = new StringBuffer(oldText.substring(currentOldTextPos,currentOldTextPos+columnCount));
					columnCount  = getColumnCount(tempLine.toString(), columnCount);
					if(columnCount<1) {
						columnCount = 1;
					}
					
					// The line is clamped to the remaining text so substring never reads past the
					// end.
					if(columnCount>=oldText.substring(currentOldTextPos).length()) {
						columnCount = oldText.substring(currentOldTextPos).length();
								}
					tempLine = new StringBuffer(oldText.substring(currentOldTextPos,currentOldTextPos+columnCount));
					currentOldTextPos += columnCount;
				}

			}// end while loop

			jta.setText(newText.toString());

			// This lets getTextWithoutAutoEnteredNewLines shift the break positions by however
			// much the text has grown or shrunk since.
			this.textLengthAtLastUpdate = newText.length();

		}
	}

	/**
	 * Accepts a string value and returns the appropriate number of columns to
	 * fit it into the available component width based on the current font
	 * and width of the component.
	 * 
	 * @param s
	 *            the string value whose size is to be determined
	 * @param currentColumnCount
	 *            the number of columns the string currently takes up
	 * @return
	 */
	private int getColumnCount(String s, int currentColumnCount) {

		double requiredWidth = GUIComponent
				.calculateRequiredWidthOfTextField(s, this.getFont(), 5.0); // use
																			// 5
																			// char
																			// buffer
																			// for
																			// width
																			// calc

		double buffer = 0.02;

		// give a small extra buffer to make sure we dont have text flowing over
		// the new line char

		double percentageChange = 1.0;
		// This is the ratio of the required width to the actual width. A component width of 0
		// makes it infinite, so the count becomes 0.
		percentageChange = requiredWidth / this.getWidth();

		// allow a 2% buffer
		percentageChange += buffer;

		// workout the new number of characters
		int adjustedColumnCount = (int) (currentColumnCount / percentageChange);

		// check if the tabs have messed up the width on the lines
		// and allocate sufficient buffer based on no of tabs and their
		// size in the text compared to black chars
		int noOfTabs = 0;
		// The final character is never checked for a tab.
		for (int i = 0; i < currentColumnCount - 1 && i < s.length() - 1; i++) {
			String cur = s.substring(i, i + 1);
			if (cur.equals("\t")) {
				noOfTabs++;

			}
		}
		// This is a fixed pixel width for one tab. Each tab uses up the columns of several
		// characters.
		int tabWidthInTextArea = 37; // this is the width the tab appears to be
										// when displayed in the text area
		if (noOfTabs > 0) {
			// scale noOfTabs based on nunber of visible tabs.
			int noOfTabsOnLine = this.getWidth() / tabWidthInTextArea;
			if (noOfTabsOnLine < 1) {
				noOfTabsOnLine = 1;
			}

			// A component narrower than one tab is treated as holding one tab per line.
			int colsPerTab = adjustedColumnCount / noOfTabsOnLine;
			int tabChars = noOfTabs * (colsPerTab - 1);

			// --- adjust the column count to fit in the larger number of tabs
			adjustedColumnCount = adjustedColumnCount - tabChars;

		}

		return adjustedColumnCount;
	}

	private boolean isControlChar(String s) {

		if (s.equals("\t") || s.equals("\n")) {
			return true;
		}
		return false;
	}

	/**
	 * @return the text loaded into the text area without all the line breaks
	 *         that the the text area puts in to ensure that the
	 *         text is displayed on multiple lines.
	 */
	public String getTextWithoutAutoEnteredNewLines() {

		StringBuffer newText = new StringBuffer();

		String theText = this.getText();

		// if there are no new lines set the text
		if ((this.newLines != null && this.newLines.size() > 0) == true) {
			int previousInt = 0;

			// get the position of the last update
			int positionAdjust = 0;

			if (this.textLengthAtLastUpdate != -1) {
				// A positive value means text was added since the last wrap and a negative value
				// means text was removed. Break positions at or after the edit are shifted by this
				// amount.
				positionAdjust = theText.length() - this.textLengthAtLastUpdate; // this
																					// is
																					// +
																					// ve
																					// if
																					// text
																					// added
																					// and
																					// -ve
																					// is
																					// text
																					// removed
			}

			int caretPos = this.getCaretPosition();

			// Both values assume the edit ended at the caret.
			int textDeletedUpToPos = caretPos - positionAdjust;
			int textInsertedFromPos = caretPos - positionAdjust;
			// now go through the new lines array
			for (int i = 0; i < this.newLines.size(); i++) {
				// now process the text
				int curPos = ((Integer) this.newLines.get(i)).intValue();

				// first adjust the curPos based on the movements in the text
				if (positionAdjust < 0) { // text deleted

					// check that the current position is not inside the text
					// that has been deleted
					if (curPos >= caretPos && curPos < (textDeletedUpToPos)) {
						// leave the curPos alone
					} else if (curPos > textDeletedUpToPos) {
						curPos = curPos + positionAdjust; // shift it by the
															// amount of text
															// removed
					}
				} else { // text inserted (if no text inserted then the
							// textInsertedFromPos will also be the caretPos and
							// this curPos will be unaltered)
					if (curPos >= textInsertedFromPos) {
						curPos = curPos + positionAdjust; // shift it by the
															// amount of text
															// added
					}

				}

				// if its over the length of the text dont try to add any more
				// text as it wont be there!
				if (curPos < theText.length()) {
					// Each recorded break character is skipped by starting the next piece one
					// character after it.
					newText.append(theText.substring(previousInt, curPos));
				}
				// set the new start position of the text
				previousInt = curPos + 1;
			}
			// after the final entry add the remaining
			if (previousInt < theText.length()) {
				newText.append(theText.substring(previousInt));
			}
		} else { // no new lines to remove so leave everything in there.
			return theText;

		}

		return newText.toString();

	}

	public void clearAutoEnteredNewLines() {
		this.newLines.clear();
	}

	/**
	 * This only checks that the text is not empty, not that it is valid.
	 */
	public boolean isComplete() {

		// return false if no text is there to check
		if (this.getText().length() < 1) {
			return false;
		}

		return true;
	}

	/**
	 * This overrides Component.isValid, which Swing uses for layout validity, and returns the
	 * parse result instead.
	 */
	public boolean isValid() {
		return this.validContents;
	}
}
