package uk.co.weltevik.minerva.util.binaryfactorisation.function;

/**
 * MinMaxParser class Recursively rewrites nested min and max calls so that their
 * arguments are separated by CHAR_MIN or CHAR_MAX instead of commas
 */
public class MinMaxParser {

	public static final byte OPERATION_MIN=1;
	public static final byte OPERATION_MAX=2;
	public static final byte OPERATION_NONE=3;
	// characters that replace the commas between the arguments of a min or max call
	public static final char CHAR_MIN='@';
	public static final char CHAR_MAX='~';
	/**
	 * Global switch shared by all callers; when false, an unknown m-prefixed name and a missing
	 * '(' are not rejected.
	 */
	private static boolean SAFE=true;
	/**
	 * Executes the parse flow
	 * Example versus result
	 * Input: min(a,max(b,c))
	 * Output: (a@(b~c))
	 * 
	 * @param rawp compacted function expressed as described above
	 * @return rewritten function enclosed in parentheses
	 */
	public static String parseRecursive(final String rawp)throws IllegalArgumentException{
		// Only space characters are removed afterwards; other whitespace inside the string is
		// kept.
		String raw=rawp.trim();
		/**rimuovo tutti gli spazi*/
		raw=raw.replace(" ", "");
		if(raw==null)return "";
		/*
		 * empty input gives an empty result
		 */
		if(raw.length()==0)return "";
		// calculate length
		int raw_length=raw.length();
		// If SAFE is off and the name is neither min nor max, this stays 0 and the delimiter falls
		// back to CHAR_MIN.
		byte operation=0;
		if(raw.charAt(0)=='m'&&raw_length>=4&&raw.charAt(3)=='('&&(!SAFE||raw.startsWith("min")||raw.startsWith("max"))){
			if(raw.charAt(1)=='i'&&raw.charAt(2)=='n'){
				operation=OPERATION_MIN;
			}else if(raw.charAt(1)=='a'&&raw.charAt(2)=='x'){
				operation=OPERATION_MAX;
			}else if(SAFE)throw new IllegalArgumentException("Input string "+"\""+raw+"\""+" must be either MIN or MAX");
			// The closing ')' at the end is checked even when SAFE is off.
			if((SAFE&&((raw.charAt(3)!='('))||(raw.charAt(raw_length-1)!=')'))){
				throw new IllegalArgumentException("Input string "+"\""+raw+"\""+" misses parentheses.\n"+
						"Note that if Min or Max function is used, all parent variables must be inside this function."); 
			}
			// correct , strip off outside parentheses
			// remove Min() or Max() wrapping
			// and get inside elements too
			raw=raw.substring(1+3, raw_length-1);
		}else{
			// not a function, assume it is a variable if no comma is present
			// else there could be something wrong!
			return raw.contains(",")?"":raw;
		}
		/*
		 * prepare the output string
		 */
		String output="";
		// decide which char to use
		char operation_delim=operation==OPERATION_MAX?CHAR_MAX:CHAR_MIN;
		/*
		 * split the arguments at top-level commas
		 */
		String[] member_tail=null;
		member_tail=new String[2];
		// raw here has stripped off outside parentheses
		member_tail[0]="";
		member_tail[1]=raw;
		// For "a,max(b,c)" the members are "a" then "max(b,c)", giving "a@(b~c)".
		do{
			// get first chunk and the remaining tail
			member_tail=getFirstMember(member_tail[1]);
			/*
			 * parse each item
			 */
			String member=parseRecursive(member_tail[0]);
			// put the delimiter between members
			output=output+((output.length()!=0)?operation_delim:"")+member;
		}while(!member_tail[1].equals(""));
		// return stripped but enclosed in parentheses
		return "("+output+")";
	}

	/**
	 * Switches the safety checks of parseRecursive on or off
	 * @param safe activate sanity check
	 */
	public static void performSafetyChecks(boolean safe){
		SAFE=safe;
	}
	/**
	 * Splits at the first comma outside parentheses and returns {head, tail}; with no such comma
	 * the tail is "".
	 */
	private static String[] getFirstMember(String raw){
        String[] out = new String[2];
        /*
         * track '(' and ')' so that commas inside nested calls
         * are not taken as separators
         */
        byte level=0;
        // For "max(b,c),d" the comma inside the parentheses is skipped, giving {"max(b,c)", "d"}.
        for(int i=0;i<raw.length();i++){
        	if(raw.charAt(i)==','&&level==0){
        		out[0]=raw.substring(0, i);
        		out[1]=raw.substring(i+1, raw.length());
        		return out;
        	}
        	if(raw.charAt(i)=='(')level++;
        	if(raw.charAt(i)==')')level--;
        }
        out[0]=raw;
        out[1]="";
        return out;
	}
}
