/*
 * Builds a query model from an XML file, runs its queries against the configured data sources and
 * pushes the resulting objects and observations into the main application frame. Loading reads
 * data sources, substitutions and one structure tree from the file's child nodes, then calls
 * runStructureQueries straight away. The data sources and their connections are held here, and
 * runInserts and closeDatabaseConnections act on them. The constructor stores each new instance in
 * a public static field, so that field always refers to the most recently constructed model.
 */
package uk.co.weltevik.minerva.model.querymodel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ClassQueryModel {
	/**
	 * Data sources in file order; each holds its own database connection, which
	 * closeDatabaseConnections releases.
	 */
	Vector dataSources = new Vector(10);
	Vector masterQueries = new Vector(10);
	Vector masterUpdates = new Vector(10);
	/**
	 * Keyed by the exact substitution name, so getSubstitution matches case-sensitively, while
	 * query lookups ignore case; a later node with the same name replaces an earlier one.
	 */
	HashMap substitutions = new HashMap(10);

	StructureElement structureRoot;
	MinervaMainFrame application;

	public static ClassQueryModel classQueryModel;

	public ClassQueryModel(MinervaMainFrame mmf) {
		application = mmf;
		classQueryModel = this;
	}

	/**
	 * Throws rather than returning null for an unknown name, so DataSource.load fails while
	 * loading when a data source names a substitution that is not yet registered.
	 */
	public Substitution getSubstitution(String name) throws QueryException {
		Substitution ret = null;
		Object o = substitutions.get(name);
		if (o == null) {
			throw new QueryException("Substitution: " + name + " not found");
		} else {
			ret = (Substitution) o;
		}
		return ret;
	}

	public QueryInstance findMasterQuery(String queryName) {
		return findQueryByName(masterQueries, queryName);
	}

	public QueryInstance findMasterUpdate(String queryName) {
		return findQueryByName(masterUpdates, queryName);
	}

	/**
	 * Linear scan that returns the first query whose name matches ignoring case, or null when
	 * there is none, including for an empty list.
	 */
	private QueryInstance findQueryByName(List queryList, String name) {
		QueryInstance result = null;
		Iterator iter = queryList.iterator();
		while (iter.hasNext()) {
			QueryInstance nextQuery = (QueryInstance) iter.next();
			String nextQueryName = nextQuery.getName();
			if (nextQueryName.equalsIgnoreCase(name)) {
				result = nextQuery;
				break;
			}
		}
		return result;
	}

	/**
	 * When the file names a model under agenamodel, the passed model is replaced by the
	 * application's current model after the default is set and checked, and the structure tree is
	 * built against that model. Child nodes are handled in document order, so a substitution node
	 * must come before any datasource that refers to it. Node names other than the three handled
	 * here are skipped.
	 */
	public void loadModel(Model model, String filename) throws QueryException,
			IOException {
		XmlHelper xmlHelper = new XmlHelper(filename);
		String modelFilename = xmlHelper.getValue("agenamodel");
		if (modelFilename != null) {
			application.setDefaultModel(modelFilename);
			application.checkForDefaultModel();
			model = application.getCurrentModel();
		}
		int nodeCount = xmlHelper.getsubnodecount();
		for (int i = 0; i < nodeCount; i++) {
			String subnodeName = xmlHelper.getSubnodeName(i);
			XmlHelper nodeHelper = xmlHelper.getHelper(i);
			if (subnodeName.equalsIgnoreCase("datasource")) {
				DataSource ds = DataSource.load(nodeHelper, this);
				dataSources.add(ds);
			} else if (subnodeName.equalsIgnoreCase("substitution")) {
				Substitution s = new Substitution(nodeHelper);
				substitutions.put(s.getName(), s);
			} else if (subnodeName.equalsIgnoreCase("structure")) {
				structureRoot = new StructureElement(this, model, null,
						nodeHelper);
			}
		}

		// Needs a structure node in the file, because runStructureQueries dereferences
		// structureRoot.
		runStructureQueries();

	}

	/**
	 * Works like loadModel but always builds the structure against the model passed in; the
	 * agenamodel value is read but not used.
	 */
	public void loadUsingModel(Model model, String filename)
			throws QueryException, IOException {
		XmlHelper xmlHelper = new XmlHelper(filename);
		xmlHelper.getValue("agenamodel");

		int nodeCount = xmlHelper.getsubnodecount();
		for (int i = 0; i < nodeCount; i++) {
			String subnodeName = xmlHelper.getSubnodeName(i);
			XmlHelper nodeHelper = xmlHelper.getHelper(i);
			if (subnodeName.equalsIgnoreCase("datasource")) {
				DataSource ds = DataSource.load(nodeHelper, this);
				dataSources.add(ds);
			} else if (subnodeName.equalsIgnoreCase("substitution")) {
				Substitution s = new Substitution(nodeHelper);
				substitutions.put(s.getName(), s);
			} else if (subnodeName.equalsIgnoreCase("structure")) {
				structureRoot = new StructureElement(this, model, null,
						nodeHelper);
			}
		}

		runStructureQueries();

	}
	public void closeDatabaseConnections() {
		// iterate over the data sources and close all open database
		// connections
		// the ones with null connections will be ignored
		Iterator i = dataSources.iterator();
		while (i.hasNext()) {
			DataSource dataSource = (DataSource) i.next();
			dataSource.closeConnection();
		}
	}

	/**
	 * The order matters: structure queries create the query objects before they are added to the
	 * view, and data queries and observations both start from the shared static root query object
	 * of StructureElement.
	 */
	public void runStructureQueries() throws QueryException {
		System.out.println("Creating Query Objects");
		structureRoot.runStructureQuery(null);
		System.out.println("Adding objects to Minerva");
		structureRoot.addObjectsToView(application, null);
		System.out.println("Running data queries");
		structureRoot.runDataQueries(StructureElement.rootQueryObject);
		System.out.println("Adding observations to Minerva");
		structureRoot.addObservations(application,
				StructureElement.rootQueryObject);
		try {
			System.out.println("Propagating model");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes every connection once the inserts finish, so any later query on these data sources
	 * needs restartConnection first.
	 */
	public void runInserts() throws QueryException {
		System.out.println("Running INSERTs");
		structureRoot.doInserts(application.getCurrentModel(),
				StructureElement.rootQueryObject);
		closeDatabaseConnections();
	}

	public Vector getDataSources() {
		return dataSources;
	}

	public void setDataSources(Vector dataSources) {
		this.dataSources = dataSources;
	}

	public Vector getMasterQueries() {
		return masterQueries;
	}

	public Vector getMasterUpdates() {
		return masterUpdates;
	}

	public StructureElement getStructureRoot() {
		return structureRoot;
	}

}
