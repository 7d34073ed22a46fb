package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered group of data sets, such as the priors a node has saved.
 */
public class DataSetGrouping {

	private final List dataSets = new ArrayList();

	public void addDataSet(DataSet dataSet) {
		dataSets.add(dataSet);
	}

	/** The data sets themselves, not a copy. */
	public List getDataSets() {
		return dataSets;
	}
}
