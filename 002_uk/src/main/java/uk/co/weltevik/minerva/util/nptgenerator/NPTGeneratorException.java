package uk.co.weltevik.minerva.util.nptgenerator;

/**
 * An error in generating a node probability table from its expression.
 */
public class NPTGeneratorException extends Exception {

	public NPTGeneratorException() {
		super();
	}

	public NPTGeneratorException(String msg) {
		super(msg);
	}

	public NPTGeneratorException(Throwable throwable) {
		super(throwable);
	}

	public NPTGeneratorException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
