package uk.co.weltevik.minerva.util.model;

/**
 * An error in linking family members to their parents.
 */
public class FamilyMemberException extends Exception {

	public FamilyMemberException() {
		super();
	}

	public FamilyMemberException(String msg) {
		super(msg);
	}

	public FamilyMemberException(Throwable throwable) {
		super(throwable);
	}

	public FamilyMemberException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
