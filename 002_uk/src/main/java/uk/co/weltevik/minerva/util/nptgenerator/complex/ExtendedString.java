/*
 * Holds alias strings with the first as the primary value. equals() is true when any alias equals
 * the argument, so a plain String can match.
 */
package uk.co.weltevik.minerva.util.nptgenerator.complex;

public class ExtendedString {
	
	private String [] alias;
	
	public ExtendedString(String alias[]){
		this.alias = alias;
	}

	public boolean equals(Object obj){
		for(int i=0; i< alias.length; i++){
			if(alias[i].equals(obj))
				return true;
		}
		return false;
	}
	
	public String getValue(){
		return alias[0];
	}
	public String[] getAliases(){
		return alias;
	}
}
