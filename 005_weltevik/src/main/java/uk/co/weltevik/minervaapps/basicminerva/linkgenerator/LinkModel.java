/*
 * Defines one abstract step, linkBNs, that subclasses implement to do their linking work. It takes
 * no arguments, so each subclass must hold its own inputs, and it may fail with link, range,
 * network, evidence or NPT-generation exceptions.
 */
package uk.co.weltevik.minervaapps.basicminerva.linkgenerator;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * Abstract class to pattern a call to model the actual link for two nodes.
 * 
 *
 */
public abstract class LinkModel {

	public abstract void linkBNs() throws LinkModelException,
			MinervaRangeException, ExtendedBNException,
			InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException;
}
