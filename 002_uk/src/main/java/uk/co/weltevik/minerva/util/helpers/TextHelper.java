package uk.co.weltevik.minerva.util.helpers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Some string-related routines required by various methods of the tool.
 */
public abstract class TextHelper {

	//
	// STATIC FIELDS
	//
	/**
	 * The string separating the bounds of a range.
	 */
	public static final String RANGE_INDICATOR    = "-";
	/**
	 * Read case-insensitively by convertToRange, so "INF" and "Inf" also mean positive infinity.
	 */
	public static final String INFINITY_INDICATOR = "inf";
	public static final String NEG_INFINITY_INDICATOR = "-inf";
	public static final String KEY_VALUE_SEPARATOR = "=";

	/**
	 * IDs are stored in a file as a comma-separated set of integers. This is
	 * the separator used between them.
	 */
	public static final String ID_SEPARATOR = ",";

	//
	// The strings we use when using string arrays to store more complex objects
	//
	public static final String OBJECT_SEPARATOR = "^";
	/**
	 * This and OBJECT_SEPARATOR are escaped inside fields by escapeObjectSeparators, so field text
	 * can contain them without splitting a record.
	 */
	public static final String INTERNAL_OBJECT_SEPARATOR = "|";
	public static final String STRING_SEPARATOR = ",";

	//
	// This string is saved to file in place of carriage-returns
	//
	public static final String NEW_LINE_REPLACEMENT = "$n$";
	/**
	 * The token that stands in for FIELD_SEPARATOR; convertEmptiesAndNewLines swaps between the
	 * two.
	 */
	public static final String FIELD_SEPARATOR_REPLACEMENT = "$#$";
	public static final String OBJECT_SEPARATOR_REPLACEMENT = "$caret$";
	public static final String INTERNAL_OBJECT_SEPARATOR_REPLACEMENT = "$bar$";
	public static final String FIELD_SEPARATOR = "~";

	/**
	 * Denotes a carriage-return/newline. This system-dependent String should be
	 * replaced when reading and writing disk files, so they're platform
	 * independent.
	 */
	public static final String NEW_LINE_INDICATOR = System
			.getProperty("line.separator");

    private  static final  String UNIX_NEW_LINE_INDICATOR = "\n";
    private  static final  String WINDOWS_NEW_LINE_INDICATOR = "\r\n";


	/**
	 * Windows uses \\, so this string stores it properly in the filename in a
	 * string.
	 */
	public static final String FOLDER_SEPARATOR = "\\";

	/**
	 * Used to represent an "empty" string.
	 */
	public static final String EMPTY_STRING = "$0$";

	//
	// PUBLIC STATIC METHODS
	//

	/**
	 * Replaces carriage-return characters in the given String with the text
	 * defined by NEW_LINE_REPLACEMENT, or reverses that replacement if the
	 * String holds no new lines.
	 */
	public static String convertEmptiesAndNewLines(String s) {
		// Null and "" both become EMPTY_STRING, and EMPTY_STRING becomes "", so an empty field is
		// never written as nothing at all. This matters because StringTokenizer drops empty tokens
		// when the text is read back.
		if (s == null || s.equals(""))
		{
			return EMPTY_STRING;	
		}

		else if (s.equals(EMPTY_STRING)) {
			return "";
		}
		
		else
		{			
			//Check that we haven't got any disallowable characters
			if(s.indexOf(FIELD_SEPARATOR) != -1)
			{
				// The direction is decided by which form is present. If the text holds "~", only
				// the forward escape runs, even if "$#$" is also present.
				s = replace(s,FIELD_SEPARATOR,FIELD_SEPARATOR_REPLACEMENT);
			}
			
			// Check to see if the file contains the field separator replacement - if
			// so, we need to reverse the process
			else if (s.indexOf(FIELD_SEPARATOR_REPLACEMENT) != -1) {
				s = replace(s, FIELD_SEPARATOR_REPLACEMENT, FIELD_SEPARATOR);
			}
			// Look for the usual new-line character
			//
			boolean changedToOurEquivalent = false;
			// The platform sequence is replaced first, so on Windows "\r\n" becomes one "$n$"
			// rather than leaving a stray "\r".
			if (s.indexOf(NEW_LINE_INDICATOR) != -1) {
				s = replace(s, NEW_LINE_INDICATOR, NEW_LINE_REPLACEMENT);
				changedToOurEquivalent = true;
			}
			
			// Also look for the platform-specific new-line forms
			//
			if (s.indexOf(UNIX_NEW_LINE_INDICATOR) != -1) {
				s = replace(s, UNIX_NEW_LINE_INDICATOR, NEW_LINE_REPLACEMENT);
				changedToOurEquivalent = true;
			}
			
			if (s.indexOf(WINDOWS_NEW_LINE_INDICATOR) != -1) {
				s = replace(s, WINDOWS_NEW_LINE_INDICATOR, NEW_LINE_REPLACEMENT);
				changedToOurEquivalent = true;
			}

			// if we've changed new line to our equivalent, return it now.
			if(changedToOurEquivalent)
			{
				return s;
			}
			
			// If we haven't got a new line, perhaps we've got $n$
			if (s.indexOf(NEW_LINE_REPLACEMENT) != -1)
			{
				return replace(s, NEW_LINE_REPLACEMENT, NEW_LINE_INDICATOR);
			}

			else if (s.indexOf(NEW_LINE_REPLACEMENT) != -1)
			{
				return replace(s, NEW_LINE_REPLACEMENT, NEW_LINE_INDICATOR);
			}

			else return s;
			
		}
	}


	   /**
     * Tries to create a Range object from the given two Strings.
     * 
     * @throws MinervaRangeException if the numbers are invalid
     */
    public static Range convertToRange(String lower, String upper)
            throws MinervaRangeException
    {
    	// Both initial values are always overwritten below.
    	double lowerVal = 0., upperVal = 1.;
		if (lower.equalsIgnoreCase(NEG_INFINITY_INDICATOR)) {
		    lowerVal = Double.NEGATIVE_INFINITY;
		}
		else
		{
			// Text that is not a number throws NumberFormatException rather than
			// MinervaRangeException. Only "-inf" is accepted as the lower infinity, and only "inf"
			// as the upper.
			lowerVal = Double.parseDouble(lower);
		}

		if (upper.equalsIgnoreCase(INFINITY_INDICATOR)) {
		    upperVal = Double.POSITIVE_INFINITY;
		}
		else
		{
			upperVal = Double.parseDouble(upper);
		}
		
		// Any ordering check on the bounds is left to the Range constructor.
		return new Range(lowerVal, upperVal);


    }	
	
	
	/**
	 * Uses Character.isDigit, so digits from other scripts also count. A sign, a decimal point or
	 * a space makes this return false.
	 */
	public static boolean containsOnlyNumbers(String str) {

		// It can't contain only numbers if it's null or empty...
		if ( (str == null) || (str.length() == 0))
			return false;

		for (int i = 0; i < str.length(); i++) {

			// If any character of the string is not a digit
			// then it is not made up of only numbers.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Formats the given double using the given number of decimal places.
	 * 
	 * @param number
	 *            A number to format.
	 * @param decPlaces
	 *            The number of decimal places.
	 */
	public static String formatDecimal(double number, int decPlaces) {

		// The format follows the default locale and includes grouping; e.g. 1234.5 with 2 places
		// gives "1,234.50" in an English locale.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(decPlaces);
		formatter.setMinimumFractionDigits(decPlaces);
		return formatter.format(number);

	}

	public static String formatDecimalUsingMask(String mask, double value) {

		DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance();
		df.applyPattern(mask);
	
		String formattedString = "Unknown";
		try {
			// The formatted text is parsed back with the same format and printed again as a Double,
			// so trailing zeros are lost: mask "0.000" with 1.5 gives "1.500", which becomes "1.5".
			formattedString = Double.toString(df.parse(df.format(value)).doubleValue());
		} catch (Exception ex) {
		}
	
		return formattedString;
	}

	
	
	/**
	 * Continually removes last letters from the entered text, until it can be
	 * converted to a double.
	 * 
	 * @param text
	 *            The text to push into a number.
	 */
	public static String removeChars(String text) {
		boolean isDouble = false;

		while (!isDouble) {
			try {
				Double.parseDouble(text);
				isDouble = true;
			}

			catch (Exception ex) {
				if (text.length() > 0) {
					text = text.substring(0, text.length() - 1);
				} else {
					return text;
				}
			}
		}
		return text;
	}

	/**
	 * Returns a String which has all of the non-Ascii characters of the given
	 * String replaced with _. Does not allow any extra characters.
	 */
	public static String convertToBasicASCII(String input) {
		// An empty BitSet allows no extra characters.
		BitSet bs = new BitSet();

		return convertToBasicASCII(input, bs);

	}

	/**
	 * Returns a String which has all of the non-Ascii characters of the given
	 * String replaced with _. Will not replace provided instances
	 */
	public static String convertToBasicASCII(String input, BitSet allowed) {
		// Only ASCII digits, letters and '_' pass unchanged, plus any character whose code is set
		// in allowed. Everything else becomes '_', so the output has the same length as the input;
		// e.g. "a-b é" becomes "a_b__".
		String output = new String();
		char c;
		int k;

		for (int i = 0; i < input.length(); i++) {
			c = input.charAt(i);
			k = c;

			if (k >= 48 && k <= 57) {
				output += c;
			}

			else if (k >= 65 && k <= 90) {
				output += c;
			}

			else if (k == 95) {
				output += c;
			}

			else if (k >= 97 && k <= 122) {
				output += c;
			} else if (allowed.get(c)) {
				output += c;
			} else {
				output += "_";
			}
		}

		return output;

	}

	/**
	 * Returns a string that is formed from the parameter string by replacing
	 * every occurrence of <code>find</code> with occurrences of
	 * <code>replace</code>.
	 *
	 */
	public static String replace(String s, String find, String replace) {

		if (s == null) {
			return "";
		}

		int stringLength = s.length();
		int findLength;

		if (find == null || (findLength = find.length()) == 0) {
			return s;
		}

		if (replace == null) {
			replace = "";
		}

		int replaceLength = replace.length();

		int length;

		// With equal lengths the output length is known without the counting pass.
		if (findLength == replaceLength) {
			length = stringLength;
		} else {

			int count = 0;

			for (int start = 0, end; (end = s.indexOf(find, start)) != -1;) {
				count++;
				start = end + findLength;
			}

			if (count == 0)
				return s;

			// The exact output size; e.g. "aXbXc" with "X" replaced by "YY" has count 2, so the
			// length is 5 - 2*(1-2) = 7.
			length = stringLength - count * (findLength - replaceLength);

		}

		// At this point we know that we'll be replacing the string at least
		// once, so
		// we must create the StringBuffer. Before we do that, however, check
		// once again
		// to see if there is something to replace.

		int start = 0;
		int end = s.indexOf(find, start);

		if (end == -1) {
			// we had nothing to replace...
			return s;
		}

		StringBuffer sb = new StringBuffer(length);

		while (end != -1) {

			sb.append(s.substring(start, end));
			sb.append(replace);

			start = end + findLength;

			end = s.indexOf(find, start);

		}

		end = stringLength;

		sb.append(s.substring(start, end));

		return sb.toString();

	}
	
	
	/**
	 * Returns a string that is formed from the parameter string by replacing
	 * every whole-word occurrence of <code>find</code> with occurrences of
	 * <code>replace</code>.
	 *
	 */
	public static String replaceIfWholeWord(String s, String find, String replace) {
	
	    if (s == null) {
	        return "";
	    }
	
	    int stringLength = s.length();
	    int findLength;
	
	    if (find == null || (findLength = find.length()) == 0) {
	        return s;
	    }
	
	    if (replace == null) {
	        replace = "";
	    }
	
	    int replaceLength = replace.length();
	
	    int length;
	
	    if (findLength == replaceLength) {
	        length = stringLength;
	    } else {
	
	        int count = 0;
	
	        for (int start = 0, end; (end = s.indexOf(find, start)) != -1;) {
	            count++;
	            start = end + findLength;
	        }
	
	        if (count == 0) {
	            return s;
	        }
	
	        length = stringLength - count * (findLength - replaceLength);
	
	    }
	
	    // At this point we know that we'll be replacing the string at least
	    // once, so
	    // we must create the StringBuffer. Before we do that, however, check
	    // once again
	    // to see if there is something to replace.
	
	    int start = 0;
	    int end = s.indexOf(find, start);
	
	    if (end == -1) {
	        // we had nothing to replace...
	        return s;
	    }
	
	    StringBuffer sb = new StringBuffer(length);
	
	    while (end != -1) {
	
	        sb.append(s.substring(start, end));
	
	        
	        // Now do a char either side (before and after)
	        // to see if we need to replace this whole word. If the character
	        // before, or the character after, is a number or letter,
	        // or an underscore, then we KNOW that we do NOT have a
	        // whole word. In any other case, then we must replace it...
	        // So this process starts after "end", because we find the first
	        // occurrence of the word, and we use that as a basis for making
	        // a change or not.
	          int wholeWord = end + findLength;
	          // endPoint - 1 is the index just after the match, so nextChar is the character that
	          // follows it.
	          int endPoint = wholeWord + 1;
	  
	          String nextChar = "";
	                  
	          // if we're at the end of the expression, then make this a ")" to make it easy to identify. This is quite nasty.
	          if (endPoint > stringLength)
	          {
	              // Any non-word character would serve here; ")" only marks the end of the string
	              // as a boundary.
	              nextChar = ")";
	              
	          }
	          else
	          {
        	      nextChar = s.substring(endPoint-1, endPoint);
	          }
	
	          char c = nextChar.charAt(0);
	          int n = c;
	
	          // Works out to end - 1, the character just before the match. It is read from the
	          // original s, so earlier replacements do not affect the test.
	          int startPoint = wholeWord - (findLength + 1);
	    
	          String previousChar = "";
	          // If we're at the start, it'll be a "(":
	          if (startPoint < 0) {
	        	  previousChar = "(";
	          }
	          
	          else {
	        	  previousChar = s.substring(startPoint, startPoint+1);
	          }
	          
	          char c1 = previousChar.charAt(0);
	          int p = c1;
	          
	          // If the previous OR next characters are any of these, it's NOT a whole word, and should be saved, as-is.
              if (
        			(n >= 48 && n <= 57)
        			||
        			(n >= 65 && n <= 90)
        			||
        			(n == 95)
        			||
        			(n >= 97 && n <= 122)
        			||
                  	(p >= 48 && p <= 57)
        			||
        			(p >= 65 && p <= 90)
        			||
        			(p == 95)
        			||
        			(p >= 97 && p <= 122)                            	
                  )
              {
                  // we need to SAVE THIS one, not replace it...
                  sb.append(s.substring(end, end+findLength));
              }
              else
              {        	
		        sb.append(replace);
              }
		
		        start = end + findLength;
		
		        end = s.indexOf(find, start);
	
	    }
	
	    end = stringLength;
	
	    sb.append(s.substring(start, end));
	
	    return sb.toString();
	
	}	
	/**
	 * 
	 * @param s The string to search within
	 * @param find the value to find, in its own right, (not an id), e.g. could be "TM4"
	 * 
	 * @return -1, or an index that is >= 0, and which points to the START of the word.
	 */
	public static int indexOfWholeWord(String s, String find) {
		 
		 if (s.length() < 1) {
			 return -1;
		 }
		 
	     int tmpIndex = s.indexOf(find, 0); 
	     
	     // We'll have to just loop all the way through...
	     // When we find an "instance", check the characters either side.
	     while (tmpIndex != -1)
	     {
	         char pre = ' ', sub = ' ';
	         
        // if we're at the start or end of the expression, then use a bracket to make it easy to identify. This is quite nasty.
        if ( (tmpIndex -1)< 0)
        {
            pre = '(';
        }
        else
        {
          pre = s.charAt(tmpIndex -1);
        }
        
        // A match that reaches the last character has no follower, so the end of the string counts
        // as a boundary.
        if ( (tmpIndex + find.length() ) >= s.length() )
        {
            sub = ')';
        }
        else
        {
          sub = s.charAt(tmpIndex + find.length() );
        }
        
        if (
  			(pre >= 48 && pre <= 57)
  			||
  			(pre >= 65 && pre <= 90)
  			||
  			(pre == 95)
  			||
  			(pre >= 97 && pre <= 122)
	        	||
                (sub >= 48 && sub <= 57)
			||
			(sub >= 65 && sub <= 90)
			||
			(sub == 95)
			||
			(sub >= 97 && sub <= 122)                            	
              )
        {        	
        }
        else
        {
      	  // we're ok, return this...
      	  return tmpIndex;
        }
      
        // The search resumes after the rejected match, so matches never overlap.
        if ( (tmpIndex + find.length() ) >= s.length() )
        {
        	tmpIndex = -1;
        }
        else
          tmpIndex = s.indexOf(find, (tmpIndex + find.length() ));
	     }
	     
	     return tmpIndex;
	} 
	
	
	//
	// Read and write strings describing objects of some kind.
	//

	/**
	 * A helper method to return the string describing a set of items, e.g. a
	 * list of Ints.
	 * 
	 * 
	 * @param ints
	 *            The int values to write.
	 *  
	 */
	public static String writeInts(int[] ints) {
		
		if (ints == null || ints.length < 1) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();

		 sb.append(ints[0]);
	
		
		for (int i = 1; i < ints.length; i++)
		{
			 sb.append(ID_SEPARATOR).append(ints[i]);
		}
				
		return sb.toString();	
	}


	/**
	 * A helper method to return the string describing a set of items, e.g. a
	 * list of Floats.
	 */
	public static String writeFloats(float[] floats) {
		
		 if (floats == null || floats.length < 1) {
		             return "";
		         }
		
		 StringBuffer sb = new StringBuffer();
		
		  sb.append(floats[0]);
		
		
		for (int i = 1; i < floats.length; i++)
		{
			 sb.append(ID_SEPARATOR).append(floats[i]);
		}
				
		return sb.toString();	
	}

	/**
	 * A helper method to return the string describing a set of items, e.g. a
	 * list of Doubles.
	 */
	public static String writeDoubles(double[] doubles) {
		
		 if (doubles == null || doubles.length < 1) {
		             return "";
		         }
		
		 StringBuffer sb = new StringBuffer();
		
		  sb.append(doubles[0]);
		
		
		for (int i = 1; i < doubles.length; i++)
		{
			 sb.append(ID_SEPARATOR).append(doubles[i]);
		}
				
		return sb.toString();	
	}



	/**
	 * ^ is replaced before |. Neither replacement produces the other character, so the order does
	 * not change the result.
	 */
	public static String escapeObjectSeparators(String s)
	{
		if (s == null) {
			return null;
		}
		
		if (s.indexOf(OBJECT_SEPARATOR) != -1)
		{
			s = replace(s, OBJECT_SEPARATOR, OBJECT_SEPARATOR_REPLACEMENT);
		}
		if (s.indexOf(INTERNAL_OBJECT_SEPARATOR) != -1)
		{
			s = replace(s, INTERNAL_OBJECT_SEPARATOR, INTERNAL_OBJECT_SEPARATOR_REPLACEMENT);
		}
		
		return s;
	}


	public static String unescapeObjectSeparators(String s)
	{
		if (s == null) {
			return null;
		}
		
		if (s.indexOf(OBJECT_SEPARATOR_REPLACEMENT) != -1)
		{
			s = replace(s, OBJECT_SEPARATOR_REPLACEMENT, OBJECT_SEPARATOR);
		}
		if (s.indexOf(INTERNAL_OBJECT_SEPARATOR_REPLACEMENT) != -1)
		{
			s = replace(s, INTERNAL_OBJECT_SEPARATOR_REPLACEMENT, INTERNAL_OBJECT_SEPARATOR);
		}
		
		return s;
	}
	

	/**
	 * Writes a list of NameDescriptions as a single string: each short and
	 * long description pair is joined with INTERNAL_OBJECT_SEPARATOR, and the
	 * pairs are joined with OBJECT_SEPARATOR, e.g. "a|b^c|d".
	 * 
	 *
	 */
	public static String writeNameDescriptions(List nameDescriptions) {
		
		if (nameDescriptions == null || nameDescriptions.size() < 1) {
			return "";
		}
			
		StringBuffer sb = new StringBuffer();
		
		NameDescription nd = (NameDescription) nameDescriptions.get(0);
		
	     // Every field passes through convertEmptiesAndNewLines, so an empty description is
	     // written as "$0$". This keeps the StringTokenizer in readNameDescriptions from losing
	     // it.
	     sb.append(writeNameDescriptionField(nd.getShortDescription()) ).append(INTERNAL_OBJECT_SEPARATOR); 
		
	     sb.append(writeNameDescriptionField(nd.getLongDescription()));  
		
		for (int i = 1; i < nameDescriptions.size(); i++) {
			
		     nd = (NameDescription) nameDescriptions.get(i);
		     
		     // add another field
		     sb.append(OBJECT_SEPARATOR);
		     
		     sb.append(writeNameDescriptionField(nd.getShortDescription())).append(INTERNAL_OBJECT_SEPARATOR);
		     
		     sb.append(writeNameDescriptionField(nd.getLongDescription()));
		     
		}
	
		
		return sb.toString();
	}
	
	private static String writeNameDescriptionField(String s)
	{
		// converts new lines and carriage returns, and escapes ^ and | already in the string so don't confuse the reader
		return escapeObjectSeparators(convertEmptiesAndNewLines(s));
	}

	/**
	 * Since an empty NameDescription will be written out, the bigString should not be empty...
	 */
	public static List readNameDescriptions(String bigString) {
		// Analyse the string to derive its substrings, which themselves
		// contain the concatenated short and long descriptions
    	if (bigString.equals("")) {
			return new ArrayList();
		}
		
		StringTokenizer st = new StringTokenizer(bigString, OBJECT_SEPARATOR);
		int numNameDescriptions = st.countTokens();
		List nameDescriptions = new ArrayList();  
		
		String s, shortDescription, longDescription = "";
		StringTokenizer st2;
		NameDescription nd;
		
		for (int i = 0; i < numNameDescriptions; i++) {
		    s = st.nextToken();
		    // The string contains and separates the sub-parts of the String field
		    st2 = new StringTokenizer(s, INTERNAL_OBJECT_SEPARATOR);
		    
		    // the long description may be missing
		    shortDescription = readNameDescriptionField(st2.nextToken());
		    // A record with no | yields an empty long description.
		    if (st2.hasMoreTokens())
		    {
			    longDescription = readNameDescriptionField(st2.nextToken());
		    }
		    else
		    {
		    	longDescription = "";
		    }
		    nd = new NameDescription(shortDescription, longDescription);
			    
		    nameDescriptions.add(nd);

		}
		
		return nameDescriptions;
	}

	private static String readNameDescriptionField(String s)
	{
		// unescapes ^ and |, and converts new lines and carriage returns back
		return convertEmptiesAndNewLines(unescapeObjectSeparators(s));
	}
	
	/**
	 * Joins the given strings, separating them with STRING_SEPARATORs,
	 * e.g. "a,b".
	 *  
	 */
	public static String writeStrings(List strings) {

		if (strings == null || strings.size() < 1) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		sb.append((String) strings.get(0));

		for (int i = 1; i < strings.size(); i++) {
			sb.append(STRING_SEPARATOR).append((String) strings.get(i));
		}

		return sb.toString();
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" reads as two strings.
	 */
	public static List readStrings(String bigString) {

		if (bigString.equals("")) {
			return new ArrayList();
		}

		StringTokenizer st = new StringTokenizer(bigString, STRING_SEPARATOR);
		int numStrings = st.countTokens();

		List strings = new ArrayList();

		for (int i = 0; i < numStrings; i++) {
			strings.add(st.nextToken());
		}

		return strings;
	}
	/**
	 * Takes the string of ids (the output from a call to writeInts) and returns
	 * an array of ints.
	 * 
	 *
	 */
	public static int[] readInts(String intString) {
		
		// Empty tokens are skipped, so "1,,2" gives {1, 2}. A token that is not an integer throws
		// NumberFormatException.
		if (intString.equals("")) {
			return new int[0];
		}
		
		StringTokenizer st = new StringTokenizer(intString, ID_SEPARATOR);
		int numIds = st.countTokens();  
		
		int[] ids = new int[numIds];
		
		for (int i = 0; i < numIds; i++) {
		    ids[i] = Integer.parseInt(st.nextToken());
		}
		
		return ids;
	}


	/**
	 * Takes the string of floats (the output from a call to writeFloats) and
	 * returns an array of floats.
	 * 
	 * 
	 */
	public static float[] readFloats(String floatString) {
		
		if (floatString.equals("")) {
			return new float[0];
		}
		
		StringTokenizer st = new StringTokenizer(floatString, ID_SEPARATOR);
		int numFloats = st.countTokens();  
		
		float[] floats = new float[numFloats];
		
		for (int i = 0; i < numFloats; i++) {
		    floats[i] = Float.parseFloat(st.nextToken());
		}
		
		return floats;
	}


	/**
	 * Creates the string used to store a list of identifiables, such that all
	 * the ids are put into a string, separated by a particular character
	 */
	public static String writeIds(List identifiables) {
		
		// create the int array of ids, then write this to
		// a string:
		int size = identifiables.size();
		int ids[] = new int[size];
		
		for (int i = 0; i < identifiables.size(); i++)
		{
			Identifiable identifiable = (Identifiable) identifiables.get(i);
			ids[i] = identifiable.getId();
		}
		
		return convertEmptiesAndNewLines(writeInts(ids));
		
	}
	
	
	
    /**
     * This converts any of the \ characters in filenames to \\ (in SAVE
     * files...)
     * 
     *  
     */
    public static String convertFileName(String filename) {
        // Turns C:\a\b into C:\\a\\b. StringTokenizer drops empty tokens, so leading or doubled
        // backslashes collapse, and an empty filename throws NoSuchElementException.
        String newString = new String();
        StringTokenizer st = new StringTokenizer(filename, FOLDER_SEPARATOR);

        while (true) {
            newString += st.nextToken();

            if (st.hasMoreTokens()) {
                newString += "\\\\";
            } else {
                return newString;
            }
        }
    }

	/**
	 * Each pass removes from the first '<' to the next '>' after it; e.g. "<b>x</b>" gives "x". Newlines
	 * are removed after the tags.
	 */
	public static String removeHTMLTags(String html)
	{
		String nohtml = html;

		int indexOfLessThanSign = nohtml.indexOf('<');
		while (indexOfLessThanSign != -1) {
			int indexOfGreaterThanSign = nohtml.indexOf('>', indexOfLessThanSign);
			if (indexOfGreaterThanSign != -1) {

				int lessThanindexPrior = indexOfLessThanSign;
				if (lessThanindexPrior < 0) {
					lessThanindexPrior = 0;
				}
				int moreThanindexPost = indexOfGreaterThanSign + 1;
				if (moreThanindexPost > nohtml.length()) {
					moreThanindexPost = nohtml.length();
				}

				nohtml = nohtml.substring(0, lessThanindexPrior)
						+ nohtml.substring(moreThanindexPost,
								nohtml.length());

			}
			else {
				// an unclosed '<' can never be removed
				break;
			}

			indexOfLessThanSign = nohtml.indexOf('<');

		}
		nohtml = nohtml.replaceAll("\n", "");
		return nohtml;
	}

	public static Map readMap(String map) {
	    
	    Map m = new HashMap();
	    if (map == null || map.length() == 0 || map.equals(EMPTY_STRING))
	    {
	        return m;
	    }
	    // Entries are split on "," and then on "=". An entry without "=" throws
	    // ArrayIndexOutOfBoundsException, and a value that itself holds "=" is cut at it. Keys and
	    // values stay Strings.
	    String[] attributes = map.split(STRING_SEPARATOR);
	    for (int i = 0; i < attributes.length; i++)
	    {
	        String[] pair = attributes[i].split(KEY_VALUE_SEPARATOR);
	        m.put(pair[0], pair[1]);
	    }
	    return m;
	}
	
	public static String writeMap(Map map) {
	    

	    // An empty map gives EMPTY_STRING, which readMap and readStringBooleanMap read back as an
	    // empty map. Entry order follows the map's iteration order.
	    if (map == null || map.size() == 0)
	    {
	        return EMPTY_STRING;
	    }
	    
	    StringBuffer sb = new StringBuffer();

	    Iterator iterator = map.keySet().iterator();
	    while (iterator.hasNext())
	    {
	        Object key = iterator.next();
	        Object value = map.get(key);
	        sb.append(key).append(KEY_VALUE_SEPARATOR).append(value).append(STRING_SEPARATOR);
	    }
	
	    String mapString = sb.toString();
	    if (mapString.endsWith(STRING_SEPARATOR))
	    {
	        mapString = mapString.substring(0, mapString.length() - 1);
	    }
	    return mapString;	    
	}


	public static Map readStringBooleanMap(String map) {
	    
	    Map m = new HashMap();
	    if (map == null || map.length() == 0 || map.equals(EMPTY_STRING))
	    {
	        return m;
	    }
	    String[] attributes = map.split(STRING_SEPARATOR);
	    for (int i = 0; i < attributes.length; i++)
	    {
	        String[] pair = attributes[i].split(KEY_VALUE_SEPARATOR);
	        // new Boolean(String) is true only for "true", ignoring case; any other text gives
	        // false.
	        m.put(pair[0], new Boolean(pair[1]));
	    }
	    return m;
	
	}
	
	/**
	 * Looks for the token in the source, and returns the text after the first
	 * instance of it. E.g. you might want to find the text after the first
	 * instance of a separator such as "/".
	 * 
	 */
	public static String removeUpToFirstInstanceOfToken(String source, String token) {
		
		int index = source.indexOf(token);
		if (index == -1)
		{
			return source;
		}
		// Skips exactly one character past the match start; e.g. "a/b" with "/" gives "b". With a
		// longer token, the rest of the token stays in the result.
		return source.substring(index + 1);
		
	}
	
	/**
	 * Checks to see if the candidate string can be broken into two parts,
	 * separated by a hyphen, and then if both parts can be parsed to a
	 * Double and form a valid Range, without any problems. This is a
	 * validation method.
	 */
	public static boolean isRange(String rangeCandidate) { 

		try
		{
			// make both bits double, so it can be OK to have them as an integer
			// or with a .0 on the end, even...
	        int indexOfSeparator = rangeCandidate.indexOf(TextHelper.RANGE_INDICATOR, 1);
	        if (indexOfSeparator == -1)
	        {
	            /*
	             * There's no separator, so this can only be a single value
	             */
	            return false;
	        }
	        
	        // If we're here, we KNOW we have a split to do: this is two values
	        String lowerBound = rangeCandidate.substring(0, indexOfSeparator).trim();
	        String upperBound = rangeCandidate.substring(indexOfSeparator + 1).trim();
			double lower = Double.parseDouble(lowerBound);
			double upper = Double.parseDouble(upperBound);
			
			// Built only so that the Range constructor can reject the bounds; any exception means
			// false.
			new Range(lower, upper); // does checking here
			
			// if we've got this far, then we must have a range
			return true;
		}
		
		catch (Exception e)
		{
			return false;
			
		}
		
	}
	
	

	/**
	 * Some may be read in from file, so removed the new lines from the string,
	 * so that they can be entered into the combo boxes, etc...
	 * 
	 */
	public static String removeNewLinesAndTabs(String s) {

		// Returns the same instance when there is nothing to strip. '\r' is not removed.
		if (s == null || ((s.indexOf('\n') < 0  &&  s.indexOf('\t') < 0))) {
			return s;
		}
		String toReturn = s.replace("\n", "");
		toReturn = toReturn.replace("\t", "");
		return toReturn;

	}
	

	/**
	 * Removes all double and single quotes from the string.
	 * 
	 */
	public static String removeInvertedCommas(String s) {

		// A null s throws NullPointerException.
		String toReturn = s.replaceAll("\"", "");
		toReturn = toReturn.replaceAll("'", "");
		return toReturn;

	}
	
    
    /**
     * Parses a string that describes a number, or a range, such as "1 - 3", and returns it as a double array of length 2.
     * A separator of " - " is required (so we don't get confused by -Infinity or scientific notation).
     *    
     * If a single value is given, then this value will be BOTH the lower and upper range bounds of the new array.<br>
     *   
     * @throws MinervaRangeException if the range string is invalid
     */
    public static double[] parseRange(String range) throws MinervaRangeException
    {

        double[] numericalRange = new double[2];
        
        // Splits only on the spaced form, so "-5" and "1e-3" stay single values; e.g. "1 - 3"
        // gives {1, 3} and "5" gives {5, 5}.
        String separator = " - ";
        int sepLength = 3;
        int indexOfSeparator = range.indexOf(separator);
        
        if (indexOfSeparator == -1)
        {
            // no '-'... this MUST be a single value
            double lowerAndUpper = Double.parseDouble(range);
            numericalRange[0] = lowerAndUpper;
            numericalRange[1] = lowerAndUpper;
            return numericalRange;
        }

        // If we're here, we KNOW we have a split to do: this is two values
        String lowerBound = range.substring(0, indexOfSeparator).trim();
        String upperBound = range.substring(indexOfSeparator + sepLength).trim();
        
        Range r = TextHelper.convertToRange(lowerBound, upperBound);

        numericalRange[0] = r.getLowerBound();
        numericalRange[1] = r.getUpperBound();

        return numericalRange;
    
    }
    
    
	

}
