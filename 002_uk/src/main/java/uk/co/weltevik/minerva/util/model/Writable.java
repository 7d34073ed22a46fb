package uk.co.weltevik.minerva.util.model;

import java.util.List;

import org.dom4j.Element;

/**
 * An object that saves itself as lines of text or as XML and reads itself back.
 */
public interface Writable {

	/** The version of the class's saved form. */
	double getVersion();

	void setVersion(double version);

	/** The lines that record this object. */
	List write() throws MinervaReadWriteException;

	/** Reads this object from the lines starting at currentLineNumber; returns the next line's index. */
	int read(List strings, int currentLineNumber) throws MinervaReadWriteException;

	/** Adds this object's element under the parent element. */
	void writeXML(Element parentElement);

	void readXML(Element element) throws MinervaClassMismatchException, Exception;
}
