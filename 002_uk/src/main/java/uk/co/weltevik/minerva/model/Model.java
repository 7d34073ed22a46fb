package uk.co.weltevik.minerva.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.particle.GaussianIslandSummary;
import uk.co.weltevik.minerva.model.particle.ParticlePropagation;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.AnswerNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireList;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioEvent;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.model.scenario.ScenarioListener;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.helpers.ToolRun;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minerva.util.model.Notes;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

/**
 * A model: the extended Bayesian networks of one project with their scenarios, questionnaires,
 * meta data and message passing links, the settings of the calculation and the results of the
 * last one (the marginal data store).
 * <p>
 * The model listens to the propagation it runs and to its scenarios, and passes what changes on
 * to its {@link ModelListener}s.
 */
public class Model implements Writable, PropagationListener, ScenarioListener {

	/** Options of {@link Model#propagateDDAlgorithm(List, List, PropagationFlag...)}. */
	public enum PropagationFlag {
		/** Skip the expression check of the networks before the calculation. */
		SKIP_CHECK_EXPRESSIONS,
		/** Check the expressions of the networks before the calculation (the default). */
		CHECK_EXPRESSIONS,
		/** Keep the zero-probability tail states that dynamic discretisation leaves. */
		KEEP_TAILS_ZERO_REGIONS,
		/** Calculate with the particle engine instead of dynamic discretisation. */
		USE_PARTICLE_ENGINE,
		/** Calculate the ancestors of the networks (over message passing links) as well. */
		WITH_ANCESTORS
	}

	/** The version written with models; a model read back keeps the one it was written with. */
	public static double version = 1.0;

	/** Report of the last calculations, written out as HTML when simulation logging is on. */
	public static StringBuffer outputLogStringBuffer = new StringBuffer();

	/** "all" shows message dialogs, "system" logs them, "none" drops them. */
	public static String suppressMessages = "all";

	/** Whether to warn when many risk graphs are open during a calculation. */
	public static boolean checkMonitorsOpen = true;

	/**
	 * These switches are static, so setting one affects every model in the process, not only this
	 * one.
	 */
	public static boolean BINARY_FACTORIZATION = false;
	public static boolean BINARY_MAPPING = false;
	public static boolean BOOLEAN_FACTORIZATION = false;
	public static boolean COMPARATIVE_FACTORIZATION = false;
	public static boolean MLOGIT_FACTORIZATION = false;
	public static boolean COMPOUND_SUM_FUNCTION = false;
	public static boolean DISTRIBUTION_TRUNCATION = false;
	public static boolean BF_LOCALPROPAGATION = false;

	/** Tool modes: sensitivity analysis, parameter learning, value of information, HID, convolution. */
	public static boolean SMA = false;
	/**
	 * These tool flags are static and shared across all models.
	 */
	public static boolean EM_ON = false;
	public static boolean VOI_ON = false;
	public static boolean HID_ON = false;
	public static boolean CONV_ON = false;
	public static boolean convolutionCalculationOn = false;

	/** Multivariate analysis settings: network, query set, scenario, node list. */
	public static int Mul_ebn = 0;
	/**
	 * The multivariate settings are static and shared across all models.
	 */
	public static List Mul_queryset = null;
	public static int Mul_scn = 0;
	public static boolean Mul_switch = false;
	public static CoreBNNodeList Mul_nlst = null;

	/** Node names passed to the junction tree by parameter learning. */
	public static List<ArrayList> emdscnames = new ArrayList<ArrayList>();

	/** Set when a calculation met inconsistent evidence; reset by each new propagation. */
	public volatile boolean inconsistentEvidencePropagated = false;

	/** When true, inconsistent evidence is neither shown nor recorded as an error. */
	public boolean quietInconsistentEvidence = false;

	/** When true, a calculation that stops before it converges says so. */
	public boolean SimulationSettingWarningMessage = true;

	/** Cliques kept by a binary factorised calculation for parameter learning. */
	public CoreBNCliqueList EMCliques = null;

	/** Calculation flags relayed to the cores by the propagation. */
	public boolean impJTOn = false;
	public List<ArrayList> emDscNames = null;

	/** Share of the progress bar kept back for the tail of a tool run. */
	public double tailShareHint = 0.0;

	private NameDescription name = new NameDescription("", "");
	/**
	 * A new model starts at the class version; read and readXML replace this with the version
	 * found in the file.
	 */
	private double modelInstanceVersion = version;
	private ExtendedBNList extendedBNList = new ExtendedBNList();
	private ScenarioList scenarioList = new ScenarioList();
	private QuestionnaireList questionnaireList = new QuestionnaireList();
	private List messagePassingLinks = new ArrayList();
	private MetaData metaData = null;
	private boolean metaDataUsed = false;
	private MarginalDataStore marginalDataStore;
	private ReportDocument reportDocument = new ReportDocument();
	private TaxonomyDocument taxonomyParser = null;
	private Notes notes = new Notes();
	/**
	 * Access to this list is synchronised on the list itself. Events go to a copy, so a listener
	 * can add or remove listeners while an event is being handled.
	 */
	private final List modelListeners = new ArrayList();
	private List errors = new ArrayList();
	private List problemNodes = new ArrayList();

	private Propagation propagationAlgorithm = null;
	/**
	 * This flag is volatile because other threads poll it while a calculation runs.
	 */
	private volatile boolean inPropagation = false;
	private boolean lastPropagationSuccessful = false;
	private boolean propagateUsingModelScenarios = false;
	private boolean fireUpExtendedNodeEvent = true;
	private boolean bulkStructureEdit = false;

	/**
	 * These defaults are written into the header line and read back in the same order.
	 */
	private int simulationNoOfIterations = 25;
	private double simulationEntropyConvergenceTolerance = 0.01;
	private double simulationEvidenceTolerancePercent = 1.0;
	private int rankedSampleSize = 5;
	private boolean simulationLogging = false;
	private boolean simulationTails = false;
	private boolean emLogging = false;
	private boolean forceFullJoin = false;
	private boolean forceAllApc = false;

	private String filePathAbsolute = ""; // empty until the model is read from or saved to a file
	private String originalBFModelPath = null;
	private String factorizedBFModelPath = null;
	private List netFileAestheticData = null;
	private ToolRun toolRun = null;

	/** An empty model. */
	public Model() {
		// The store needs the model it belongs to, so it is made here and not where the field is
		// declared.
		marginalDataStore = new MarginalDataStore(this);
	}

	//
	// CREATION, LOADING AND SAVING
	//

	/** A model holding one empty network. */
	public static Model createEmptyModel() throws ModelException {
		Model m = new Model();
		// The String overload also gives the network its questionnaire.
		m.addExtendedBN("New Risk Object", "New Risk Object");
		return m;
	}

	/** A model holding one empty network, with the given message setting ("all", "system", "none"). */
	public static Model createEmptyModel(String suppress) throws ModelException {
		// This sets the static message setting, which applies to every model, not only the one
		// returned.
		suppressMessages = suppress;
		return createEmptyModel();
	}

	/** A model holding the network of a .net file. */
	public static Model createModelFromNetFile(String netFile) throws ModelException {
		try {
			Model m = new Model();
			List aesthetics = new ArrayList();
			// The .net reader fills the aesthetics list with the layout it finds.
			ExtendedBN ebn = ExtendedBN.createExtendedBNFromNetFile(m, netFile, aesthetics);
			m.netFileAestheticData = aesthetics;
			m.addExtendedBN(ebn, true);
			m.setFilePathAbsolute(new File(netFile).getAbsolutePath());
			return m;
		} catch (Exception e) {
			// Any failure, whether parsing or adding the network, comes back as one
			// ModelException.
			throw new ModelException("The model could not be made from " + netFile, e);
		}
	}

	/** Loads a model from a .cmp, .cmpx or .net file. */
	public static Model load(String filePath) throws FileHandlingException {
		Model m = FileHandler.loadModelFromFile(filePath);
		// A null result is returned as it is, with no path set.
		if (m != null) {
			m.setFilePathAbsolute(new File(filePath).getAbsolutePath());
		}
		return m;
	}

	/** Saves the model, with its networks' cores, to a .cmp file. */
	public void save(String filePath) throws FileHandlingException {
		FileHandler.saveModelToFile(this, filePath);
		// The path is recorded only after the save returns; if saving throws, the old path stays.
		setFilePathAbsolute(new File(filePath).getAbsolutePath());
	}

	/** Saves the model with empty diagram, default, GUI, view and pane settings. */
	public void saveWithGraphics(String filePath) throws FileHandlingException {
		List diags = new ArrayList();
		// The two empty lists are the diagram settings passed to the file handler.
		diags.add(new ArrayList());
		diags.add(new ArrayList());
		FileHandler.saveModelToFile(this, filePath, diags, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList());
		setFilePathAbsolute(new File(filePath).getAbsolutePath());
	}

	/** A copy of the model, made by writing it and reading it back. */
	public static Model deepCopyInMemory(Model model) throws ModelException {
		try {
			Model copy = new Model();
			List lines = new ArrayList();
			// The text round trip copies everything except the networks' cores; those are copied
			// below by Java serialisation.
			for (Object o : model.write()) lines.add(o.toString());
			copy.read(lines, 0);
			List bns = model.getExtendedBNList().getExtendedBNs();
			for (int i = 0; i < bns.size(); i++) {
				ExtendedBN ebn = (ExtendedBN) bns.get(i);
				java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos);
				oos.writeObject(ebn.getConnBN());
				oos.close();
				// The core is deserialised from bytes, so the copy shares no objects with the
				// original core. It gets a fresh event generator before it is attached.
				CoreBN core = (CoreBN) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bos.toByteArray())).readObject();
				core.createEventGenerator();
				// Cores are matched to the copy's networks by index, which relies on read keeping
				// the order that write used.
				copy.getExtendedBNAtIndex(i).setConnBN(core);
			}
			copy.setFilePathAbsolute(model.getFilePathAbsolute());
			return copy;
		} catch (Exception e) {
			throw new ModelException("The model could not be copied", e);
		}
	}

	/**
	 * Adds the networks, scenarios, questionnaires and links of another model to this one. The
	 * networks keep their ids unless they clash, in which case they are renumbered along with the
	 * links and scenarios that name them.
	 */
	public void merge(Model other, boolean mergeScenarios, boolean mergeQuestionnaires, Object unused) {
		// This is a copy of the other model's list, so the event at the end lists the merged
		// networks even if that list changes.
		List bns = new ArrayList(other.getExtendedBNList().getExtendedBNs());
		List renumbered = new ArrayList();
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) bns.get(i);
			int oldId = ebn.getId();
			// Adding with a unique id can renumber the network when its id clashes, so the old id
			// is taken beforehand.
			extendedBNList.addExtendedBN(ebn, true);
			ebn.addExtendedBNListener(EDITS);
			ebn.setModel(this);
			if (oldId != ebn.getId()) renumbered.add(new int[] { oldId, ebn.getId() });
		}
		// a new id can only equal the old id of a later network, so later networks are renumbered first
		for (int i = renumbered.size() - 1; i >= 0; i--) {
			int oldId = ((int[]) renumbered.get(i))[0];
			int newId = ((int[]) renumbered.get(i))[1];
			// Only the other model's links and scenarios are renumbered, and this happens before
			// they join this model, so references in this model are never touched.
			for (int j = 0; j < other.messagePassingLinks.size(); j++) {
				((MessagePassingLinks) other.messagePassingLinks.get(j)).changeExtendedBNId(oldId, newId);
			}
			List ss = other.getScenarioList().getScenarios();
			for (int j = 0; j < ss.size(); j++) {
				Scenario s = (Scenario) ss.get(j);
				s.updateUserDefinedRelevantExtendedBNIds(oldId, newId);
				for (Object o : s.getObservations()) {
					if (((Observation) o).getConnExtendedBNId() == oldId) ((Observation) o).setConnExtendedBNId(newId);
				}
			}
		}
		// The link objects are taken over, not copied, so the other model's list still holds the
		// same objects.
		messagePassingLinks.addAll(other.messagePassingLinks);
		if (mergeScenarios) {
			List ss = other.getScenarioList().getScenarios();
			// The null argument resolves to the MetaDataItem overload. Each scenario fires its own
			// event and marks its relevant networks modified.
			for (int j = 0; j < ss.size(); j++) addScenario((Scenario) ss.get(j), null);
		}
		if (mergeQuestionnaires) questionnaireList.addQuestionnaires(other.getQuestionnaireList().getQuestionnaires());
		marginalDataStore.merge(other.getMarginalDataStore());
		fireModelChangedEvent(this, ModelEvent.MODELS_MERGED, new ArrayList(bns));
	}

	/** Releases the networks and the marginal data store. */
	public void destroy() {
		// The propagation is destroyed before the store and networks it may still use.
		if (propagationAlgorithm != null) propagationAlgorithm.destroy();
		marginalDataStore.destroy();
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) ((ExtendedBN) bns.get(i)).destroy();
		modelListeners.clear();
	}

	//
	// NETWORKS
	//

	public ExtendedBNList getExtendedBNList() {
		return extendedBNList;
	}

	/** The network with the given id. */
	public ExtendedBN getExtendedBN(int id) throws ExtendedBNNotFoundException {
		return extendedBNList.getExtendedBN(id);
	}

	public ExtendedBN getExtendedBNAtIndex(int index) {
		return extendedBNList.getExtendedBNAtIndex(index);
	}

	public ExtendedBN getExtendedBNWithName(String name) {
		return extendedBNList.getExtendedBNWithName(name);
	}

	/** The networks with the given ids; unknown ids are skipped. */
	public List getExtendedBNs(int[] ids) {
		return extendedBNList.getExtendedBN(ids, true);
	}

	/** The network that holds the node, or null. */
	public ExtendedBN getExtendedBNForNode(ExtendedNode node) {
		return extendedBNList.getExtendedBNThatContainsNode(node);
	}

	/** Logs every edit of a network's nodes and links, so that the next calculation takes it up again. */
	private static final ExtendedBNListener EDITS = new ExtendedBNListener() {
		private void log(ExtendedBNEvent e, String what) {
			((ExtendedBN) e.getSource()).addModificationLogItem(new NameDescription(what, what));
		}
		public void extendedNodeAdded(ExtendedBNEvent e, ExtendedNode n) {
			log(e, "Node added");
			ExtendedBN ebn = (ExtendedBN) e.getSource();
			if (ebn.getModel() != null) ebn.getModel().nodeAdded(ebn, n);
		}
		public void extendedNodeRemoved(ExtendedBNEvent e, ExtendedNode n) { log(e, "Node removed"); }
		public void extendedNodeReplaced(ExtendedBNEvent e, ExtendedNode o, ExtendedNode n, ExtendedBN b) { log(e, "Node replaced"); }
		public void extendedEdgeRemoved(ExtendedBNEvent e, ExtendedNode n) { log(e, "Link removed"); }
		public void extendedNodeEventFired(ExtendedBNEvent e, ExtendedNodeEvent ne, String name) {
			if (!"extendedNodeMarginalsChanged".equals(name)) log(e, "Node changed"); // a calculation's own result is no edit
		}
		public void extendedBNNameDescriptionChanged(ExtendedBNEvent e) {}
		public void extendedBNPropagated(ExtendedBNEvent e) {}
		public void extendedBNAllEvidenceRetracted(ExtendedBNEvent e) {}
		public void extendedBNInconsistentEvidencePropagated(ExtendedBNEvent e) {}
		public void extendedBNIDChanged(ExtendedBNEvent e) {}
		public void extendedBNAboutToBePropagated(ExtendedBNEvent e) {}
		public void extendedBNConnBNNotFound(ExtendedBNEvent e) {}
		public void extendedNodePasted(ExtendedBNEvent e, ExtendedBN s, ExtendedNode sn, ExtendedNode n) {}
		public void extendedNodeAboutToBeCut(ExtendedBNEvent e, ExtendedBN s, int t, int sn, String c) {}
		public void extendedBNLearnt(ExtendedBNEvent e) {}
	};

	/**
	 * Adds a network to the model; an id another network holds is always replaced, since networks
	 * are found by id (callers adding new networks pass false and still need ids of their own).
	 */
	public void addExtendedBN(ExtendedBN ebn, boolean assignUniqueId) {
		// The flag is ignored: the list is always asked for a unique id. The conn id below is
		// therefore built from the final id.
		extendedBNList.addExtendedBN(ebn, true);
		ebn.setModel(this);
		// A missing or empty conn id is made from the network's short name, "_" and its id, with
		// spaces turned into underscores.
		if (ebn.getConnID() == null || ebn.getConnID().equals("")) {
			ebn.setConnID(TextHelper.convertToBasicASCII(ebn.getName().getShortDescription() + "_" + ebn.getId(), new java.util.BitSet()).replace(' ', '_'));
		}
		List ss = scenarioList.getScenarios();
		// Every existing scenario is made relevant to the new network.
		for (int i = 0; i < ss.size(); i++) {
			((Scenario) ss.get(i)).addUserDefinedRevantExtendedBNIds(new int[] { ebn.getId() });
		}
		ebn.addModificationLogItem(new NameDescription("Risk object added", "Risk object added"));
		ebn.addExtendedBNListener(EDITS);
		List att = new ArrayList();
		att.add(ebn);
		fireModelChangedEvent(this, ModelEvent.EXTENDEDBNS_ADDED, att);
	}

	/** Gives a node added to a network a question in the network's questionnaires, and announces both. */
	private void nodeAdded(ExtendedBN ebn, ExtendedNode n) {
		List added = new ArrayList();
		// A node that cannot be answered gets no question, but the node-added event is still
		// fired.
		List qs = n.getAnswerable() ? questionnaireList.getQuestionnairesConnectedToExtendedBN(ebn.getId()) : new ArrayList();
		for (int i = 0; i < qs.size(); i++) {
			Question q = generateQuestionFromNode(ebn, n);
			((Questionnaire) qs.get(i)).addQuestion(q);
			added.add(q);
		}
		// During a bulk structure edit fireModelChangedEvent drops this event, but the
		// QUESTIONS_ADDED event below still goes out.
		fireModelChangedEvent(this, ModelEvent.EXTENDED_NODE_ADDED, new ArrayList(List.of(n)));
		// List.of(added) wraps the question list, so the event carries a single attribute: the
		// list of questions.
		if (!added.isEmpty()) fireModelChangedEvent(this, ModelEvent.QUESTIONS_ADDED, new ArrayList(List.of(added)));
	}

	/** Adds a new empty network with the given name, and its questionnaire. */
	public ExtendedBN addExtendedBN(String name, String description) throws ModelException {
		try {
			ExtendedBN ebn = ExtendedBN.createEmptyExtendedBN(this);
			ebn.setName(new NameDescription(name, description));
			// The id is chosen before the network is added, so the unique-id step in addExtendedBN
			// has no clash to resolve.
			ebn.setId(Identifier.getNextAvailableId(extendedBNList.getExtendedBNs()));
			addExtendedBN(ebn, true);
			Questionnaire q = createQuestionnaireFromExtendedBN(ebn);
			// The questionnaire's name then follows the network's name.
			q.setSyncToConnectedExBNName(true);
			addQuestionnaire(q);
			return ebn;
		} catch (ExtendedBNException e) {
			throw new ModelException(e);
		}
	}

	/** Removes a network with everything that names it. */
	public void removeExtendedBNs(ExtendedBN ebn, boolean invokeDestroyMethod) throws ModelException {
		List l = new ArrayList();
		l.add(ebn);
		removeExtendedBNs(l, invokeDestroyMethod);
	}

	/** Removes networks with the links, observations and questions that name them. */
	public void removeExtendedBNs(List ebns, boolean invokeDestroyMethod) throws ModelException {
		List removed = new ArrayList();
		for (int i = 0; i < ebns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) ebns.get(i);
			try {
				// A network that is not in the model is skipped entirely. It is neither announced
				// nor destroyed.
				extendedBNList.removeExtendedBN(ebn.getId());
			} catch (ExtendedBNNotFoundException e) {
				continue;
			}
			for (int j = 0; j < messagePassingLinks.size(); j++) {
				if (!((MessagePassingLinks) messagePassingLinks.get(j)).removeMessagePassLink(ebn.getId())) {
					// A false return drops the whole link group. The j-- makes the loop revisit
					// the index that the next group moves into.
					messagePassingLinks.remove(j--);
				}
			}
			List ss = scenarioList.getScenarios();
			for (int j = 0; j < ss.size(); j++) {
				Scenario s = (Scenario) ss.get(j);
				s.removeObservationsForExtendedBN(ebn.getId());
				s.setUserDefinedRelevantExtendedBNIds(GenericHelper.removeFromArray(ebn.getId(), s.getUserDefinedRelevantExtendedBNIds()));
			}
			questionnaireList.removeQuestionsForBN(ebn);
			removed.add(ebn);
		}
		// Listeners are told before any network is destroyed, so they still see live networks.
		fireModelChangedEvent(this, ModelEvent.EXTENDEDBNS_REMOVED, removed);
		if (invokeDestroyMethod) {
			for (int i = 0; i < removed.size(); i++) ((ExtendedBN) removed.get(i)).destroy();
		}
	}

	/** Removes one network, destroying it. */
	public void deleteExtendedBN(ExtendedBN ebn) throws ModelException {
		removeExtendedBNs(ebn, true);
	}

	/** Removes the node from its network along with its links, observations and questions. */
	public void removeAllTracesOfExtendedNode(ExtendedBN ebn, ExtendedNode node) throws ModelException {
		// References to the node are removed before the node itself. If removing the node then
		// fails, the links, observations, questions and stored marginals are already gone.
		for (int j = 0; j < messagePassingLinks.size(); j++) {
			if (!((MessagePassingLinks) messagePassingLinks.get(j)).removeAllRelatedMessagePassLinks(ebn.getId(), node.getId())) {
				messagePassingLinks.remove(j--);
			}
		}
		scenarioList.removeObservationsForNode(ebn.getId(), node.getId());
		questionnaireList.removeQuestionsForNode(ebn.getId(), node.getId(), "");
		marginalDataStore.removeAllDataForNode(ebn, node);
		try {
			ebn.removeExtendedNode(node);
		} catch (ExtendedBNException e) {
			throw new ModelException(e);
		}
		List att = new ArrayList();
		att.add(node);
		fireModelChangedEvent(this, ModelEvent.EXTENDED_NODES_DELETED, att);
	}

	/** Sets the connection id of a network; false if another network has it. */
	public boolean updateConnID(ExtendedBN ebn, String connID) {
		ExtendedBN other = extendedBNList.getExtendedBNWithConnID(connID);
		// A network may keep, or set again, the conn id it already holds.
		if (other != null && other != ebn) {
			return false;
		}
		ebn.setConnID(connID);
		return true;
	}

	/** A connection id made from name that no network of the model holds yet. */
	public String generateNewEbnConnId(String name) {
		String base = TextHelper.convertToBasicASCII(name, new java.util.BitSet()).replace(' ', '_');
		String connID = base;
		// Suffixes count up from 1 on the same base. With "Cost" and "Cost_1" both taken, a base
		// of "Cost" gives "Cost_2".
		for (int i = 1; extendedBNList.getExtendedBNWithConnID(connID) != null; i++) connID = base + "_" + i;
		return connID;
	}

	/** Compiles every network that is not compiled yet. */
	public void compileAllExtendedBNs() throws ExtendedBNException, InconsistentEvidenceException {
		extendedBNList.compileAllExtendedBNs(fireUpExtendedNodeEvent);
	}

	/** True while a network has changes its results do not show. */
	public boolean isEbnRecalculationRequired(ExtendedBN ebn) {
		// Any non-null log counts as needing recalculation, even one with no items.
		return ebn.getModificationLog() != null;
	}

	/** True when any of the networks needs recalculating. */
	public boolean getModificationLogStatus(List ebns) {
		// A null list means every network of the model.
		List bns = ebns == null ? extendedBNList.getExtendedBNs() : ebns;
		for (int i = 0; i < bns.size(); i++) {
			if (isEbnRecalculationRequired((ExtendedBN) bns.get(i))) return true;
		}
		return false;
	}

	/** The networks that feed the given one over message passing links. */
	public List<ExtendedBN> getParentExtendedBNs(ExtendedBN ebn) {
		// The LinkedHashSet keeps each parent once, in the order its links are found.
		Set<ExtendedBN> found = new LinkedHashSet<ExtendedBN>();
		List links = getMessagePassingLinksForChild(ebn.getId());
		for (int i = 0; i < links.size(); i++) {
			int[] ids = ((MessagePassingLinks) links.get(i)).getParentExtendedBNIds(ebn.getId());
			for (int j = 0; j < ids.length; j++) {
				ExtendedBN p = extendedBNList.getExtendedBNWithID(ids[j]);
				// Ids that name no network, and links from the network to itself, are skipped.
				if (p != null && p != ebn) found.add(p);
			}
		}
		return new ArrayList<ExtendedBN>(found);
	}

	/** The networks that feed the given one directly or through others. */
	public List<ExtendedBN> getAncestorExtendedBNs(ExtendedBN ebn) {
		Set<ExtendedBN> found = new LinkedHashSet<ExtendedBN>();
		List<ExtendedBN> todo = new ArrayList<ExtendedBN>(getParentExtendedBNs(ebn));
		while (!todo.isEmpty()) {
			ExtendedBN p = todo.remove(0);
			// The found.add guard stops cycles between networks. The starting network is never
			// included, even when a cycle leads back to it.
			if (p != ebn && found.add(p)) todo.addAll(getParentExtendedBNs(p));
		}
		return new ArrayList<ExtendedBN>(found);
	}

	/** The ancestors of the network that need recalculating. */
	public List<ExtendedBN> getAncestorExtendedBNsThatRequireRecalculation(ExtendedBN ebn) {
		List<ExtendedBN> l = new ArrayList<ExtendedBN>();
		for (ExtendedBN a : getAncestorExtendedBNs(ebn)) {
			if (isEbnRecalculationRequired(a)) l.add(a);
		}
		return l;
	}

	/** The networks not yet marked while ordering for message passing. */
	public List getUnmarkedMessagePassingExtendedBNs() {
		List l = new ArrayList();
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) {
			if (!((ExtendedBN) bns.get(i)).isMessagepassingMarkedFlag()) l.add(bns.get(i));
		}
		return l;
	}

	public boolean isAllParentExtendedBNsMarkedForMessagePassing(ExtendedBN ebn) {
		return isAllParentExtendedBNsMarkedForMessagePassing(ebn, null);
	}

	/** True when every parent network (among those given, if any) is marked. */
	public boolean isAllParentExtendedBNsMarkedForMessagePassing(ExtendedBN ebn, List ebnsToUse) {
		for (ExtendedBN p : getParentExtendedBNs(ebn)) {
			// Parents outside ebnsToUse are ignored. With a null list every parent must be marked.
			if ((ebnsToUse == null || ebnsToUse.contains(p)) && !p.isMessagepassingMarkedFlag()) return false;
		}
		return true;
	}

	/** True when the model has a dynamically discretised node. */
	public boolean containsDDNodes() {
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) {
			if (((ExtendedBN) bns.get(i)).hasDDNodes()) return true;
		}
		return false;
	}

	/** The network-qualified name of a node. */
	public String getFullyQualifiedPathForNode(ExtendedNode node) {
		ExtendedBN ebn = getExtendedBNForNode(node);
		// With network "Costs" and node "Total" this gives "Costs.Total". A node in no network
		// gives just "Total". With meta data present, its path name replaces the network name.
		String path = ebn == null ? "" : (metaData != null ? metaData.getPathName(ebn) : ebn.getName().getShortDescription()) + ".";
		return path + node.getName().getShortDescription();
	}

	/** The labelled nodes whose state names hold spaces. */
	public List<NodeBNPair> checkSpacesInStates() {
		List<NodeBNPair> l = new ArrayList<NodeBNPair>();
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) bns.get(i);
			for (Object o : ebn.getExtendedNodes()) {
				ExtendedNode n = (ExtendedNode) o;
				// Numerical nodes are skipped whatever their state names are.
				if (n instanceof NumericalEN) continue;
				for (Object s : n.getExtendedStates()) {
					if (((ExtendedState) s).getName().getShortDescription().indexOf(' ') >= 0) {
						l.add(new NodeBNPair(ebn, n));
						// Each node is listed once, however many of its states hold spaces.
						break;
					}
				}
			}
		}
		return l;
	}

	/** The model objects of the given class with the given id. */
	public List findIdentifiables(String className, String id) {
		List l = new ArrayList();
		List pool = new ArrayList();
		pool.addAll(extendedBNList.getExtendedBNs());
		pool.addAll(scenarioList.getScenarios());
		pool.addAll(questionnaireList.getQuestionnaires());
		pool.addAll(messagePassingLinks);
		for (int i = 0; i < pool.size(); i++) {
			Object o = pool.get(i);
			// The class name must match exactly, so subclasses do not match. A null, "" or "*" id
			// matches every id.
			if (o.getClass().getName().equals(className) && (id == null || id.equals("") || id.equals("*")
					|| id.equals(String.valueOf(((Identifiable) o).getId())))) {
				l.add(o);
			}
		}
		return l;
	}

	//
	// MESSAGE PASSING
	//

	/** The MessagePassingLinks of the model (a live list). */
	public List getMessagePassingLinks() {
		return messagePassingLinks;
	}

	public void setMessagePassingLinks(List links) {
		// The list is kept as given, not copied; only the event gets a copy.
		this.messagePassingLinks = links;
		fireModelChangedEvent(this, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, new ArrayList(links));
	}

	/** Adds MessagePassingLinks, giving each a free id when asked. */
	public void addMessagePassingLinks(List links, boolean assignUniqueIds) {
		for (int i = 0; i < links.size(); i++) {
			MessagePassingLinks mpl = (MessagePassingLinks) links.get(i);
			// Each link is added before the next id is chosen, so every link in one batch gets a
			// different id.
			if (assignUniqueIds) mpl.setId(Identifier.getNextAvailableId(messagePassingLinks));
			messagePassingLinks.add(mpl);
		}
		fireModelChangedEvent(this, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, new ArrayList(links));
	}

	/** The MessagePassingLinks that feed the network with the given id. */
	public List getMessagePassingLinksForChild(int childEbnId) {
		List l = new ArrayList();
		for (int i = 0; i < messagePassingLinks.size(); i++) {
			MessagePassingLinks mpl = (MessagePassingLinks) messagePassingLinks.get(i);
			if (mpl.isChildExtendedBN(childEbnId)) l.add(mpl);
		}
		return l;
	}

	/** The MessagePassingLinks with the given id, or null. */
	public MessagePassingLinks getMessageParseLinkWithID(int id) {
		return (MessagePassingLinks) Identifier.getIdentifiableWithId(messagePassingLinks, id);
	}

	/**
	 * Collects, in priority order, the MessagePassingLinks that lead out of the network with the
	 * given id and, following their children, out of the networks it feeds.
	 */
	public List getSequentialMessagePassingLinksOfInitialParent(ArrayList found, Integer parentEbnId, HashSet visited) {
		// The visited set stops the walk at a network already seen, so cycles of links end.
		if (!visited.add(parentEbnId)) return found;
		List children = new ArrayList();
		// The priority order is worked out again on every recursive call.
		List ordered = MessagePassingLinks.reorderByPriority(messagePassingLinks);
		for (int i = 0; i < ordered.size(); i++) {
			MessagePassingLinks mpl = (MessagePassingLinks) ordered.get(i);
			// Recursive links are never followed, and a link already collected is not added twice.
			if (mpl.isParentExtendedBN(parentEbnId.intValue()) && !mpl.isRecursive() && !found.contains(mpl)) {
				found.add(mpl);
				int[] ids = mpl.getChildrenExtendedBNIds(parentEbnId.intValue());
				for (int j = 0; j < ids.length; j++) children.add(Integer.valueOf(ids[j]));
			}
		}
		// All links of this parent are collected before any child is visited, so a parent's links
		// always come before its children's.
		for (int i = 0; i < children.size(); i++) {
			getSequentialMessagePassingLinksOfInitialParent(found, (Integer) children.get(i), visited);
		}
		return found;
	}

	/**
	 * Makes the child node of each link listen to its parent node, so that the parent's next
	 * marginals reach it: as its table when touchTable is set, as soft evidence otherwise, or as
	 * the value of its expression variable for constant links.
	 */
	public void setupParameterPasses(MessagePassingLinks mplinks, int noOfPasses, boolean touchTable, boolean savePrior,
			boolean reconfigureInputNodeStates) throws ModelException {
		try {
			List links = mplinks.getLinks();
			for (int i = 0; i < links.size(); i++) {
				MessagePassingLink l = (MessagePassingLink) links.get(i);
				ExtendedBN childBN = extendedBNList.getExtendedBN(l.getChildExtendedBNId());
				ExtendedBN parentBN = extendedBNList.getExtendedBN(l.getParentExtendedBNId());
				ExtendedNode child = childBN.getExtendedNode(l.getChildExtendedNodeId());
				ExtendedNode parent = parentBN.getExtendedNode(l.getParentExtendedNodeId());
				// The child's action is set up before it starts listening to the parent. Its
				// parameters list grows with each call, because nothing here clears it.
				child.setupActionForMarginalsChangedEvent(noOfPasses, touchTable, savePrior, reconfigureInputNodeStates,
						l instanceof ConstantMessagePassingLink, childBN);
				child.getMessagePassingParameters().add(new MessagePassingParameters(childBN, parentBN, child, parent, this, l));
				parent.addExtendedNodeListener(child);
			}
		} catch (ExtendedBNException e) {
			throw new ModelException(e);
		}
	}

	/** Links an output node to an input node of another network. */
	public MessagePassingLinks addMessagePassLink(ExtendedNode source, ExtendedNode target) throws MessagePassingLinkException {
		ExtendedBN sourceBN = getExtendedBNForNode(source);
		ExtendedBN targetBN = getExtendedBNForNode(target);
		if (sourceBN == null || targetBN == null) {
			throw new MessagePassingLinkException("Both nodes must belong to networks of the model.");
		}
		if (sourceBN == targetBN) {
			throw new MessagePassingLinkException("A link must join nodes of two different networks.");
		}
		if (!MessagePassingLinks.isValidLink(source, targetBN, target)) {
			throw new MessagePassingLinkException("The nodes " + source.getName().getShortDescription() + " and "
					+ target.getName().getShortDescription() + " differ in type or states.");
		}
		// The constructor takes the child network and node first, then the parent network and
		// node.
		MessagePassingLinks mpl = new MessagePassingLinks(targetBN.getId(), target.getId(), sourceBN.getId(), source.getId());
		List l = new ArrayList();
		l.add(mpl);
		addMessagePassingLinks(l, true);
		// The target network is marked modified, so the next calculate includes it.
		targetBN.addModificationLogItem(new NameDescription("Link added", "Link added"));
		return mpl;
	}

	/** Links an output node to a new input node of the given network, made like it. */
	public MessagePassingLinks addMessageParseLink(ExtendedNode source, ExtendedBN targetBN) {
		try {
			// The new node has the source's class and a clone of its name, and it is given the
			// source's states next.
			ExtendedNode target = targetBN.createNewExtendedNode(source.getClass().getName(), (NameDescription) source.getName().clone());
			target.replicateNodeStates(source);
			target.setConnectableInputNode(true);
			return addMessagePassLink(source, target);
		} catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return null;
		}
	}

	/** Removes the links between the two nodes. */
	public void removeMessageParseLinks(ExtendedNode source, ExtendedNode target) {
		ExtendedBN sourceBN = getExtendedBNForNode(source);
		ExtendedBN targetBN = getExtendedBNForNode(target);
		if (sourceBN == null || targetBN == null) return;
		for (int j = 0; j < messagePassingLinks.size(); j++) {
			// The arguments run child network, child node, parent network, parent node. A false
			// return drops the group.
			if (!((MessagePassingLinks) messagePassingLinks.get(j)).removeMessagePassLink(targetBN.getId(), target.getId(), sourceBN.getId(), source.getId())) {
				messagePassingLinks.remove(j--);
			}
		}
		fireModelChangedEvent(this, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, new ArrayList());
	}

	/** Drops the links that no longer fit a node whose input or output status changed. */
	public void changeStatusInputNodeMessagePassLinks(ExtendedNode node) {
		ExtendedBN ebn = getExtendedBNForNode(node);
		if (ebn == null) return;
		for (int j = 0; j < messagePassingLinks.size(); j++) {
			MessagePassingLinks mpl = (MessagePassingLinks) messagePassingLinks.get(j);
			List links = mpl.getLinks();
			for (int k = 0; k < links.size(); k++) {
				MessagePassingLink l = (MessagePassingLink) links.get(k);
				// A link is dropped when the node is its child but no longer an input, or its
				// parent but no longer an output.
				if ((!node.isConnectableInputNode() && l.getChildExtendedBNId() == ebn.getId() && l.getChildExtendedNodeId() == node.getId())
						|| (!node.isConnectableOutputNode() && l.getParentExtendedBNId() == ebn.getId() && l.getParentExtendedNodeId() == node.getId())) {
					links.remove(k--);
				}
			}
			// Groups left with no links are removed. The j-- keeps the following group from being
			// skipped.
			if (links.isEmpty()) messagePassingLinks.remove(j--);
		}
		fireModelChangedEvent(this, ModelEvent.MESSAGE_PASSING_LINKS_CHANGED, new ArrayList());
	}

	/** Removes the links between networks of different meta data items. */
	public void removeCrossMDIMessagePassingLinks() {
		if (metaData == null) return;
		for (int j = 0; j < messagePassingLinks.size(); j++) {
			List links = ((MessagePassingLinks) messagePassingLinks.get(j)).getLinks();
			for (int k = 0; k < links.size(); k++) {
				MessagePassingLink l = (MessagePassingLink) links.get(k);
				ExtendedBN p = extendedBNList.getExtendedBNWithID(l.getParentExtendedBNId());
				ExtendedBN c = extendedBNList.getExtendedBNWithID(l.getChildExtendedBNId());
				// Meta data items are compared by identity. Links that name a network not in the
				// model are kept, and no event is fired here.
				if (p != null && c != null && metaData.getMetaDataItemForExtendedBN(p) != metaData.getMetaDataItemForExtendedBN(c)) {
					links.remove(k--);
				}
			}
			if (links.isEmpty()) messagePassingLinks.remove(j--);
		}
	}

	//
	// SCENARIOS AND OBSERVATIONS
	//

	public ScenarioList getScenarioList() {
		return scenarioList;
	}

	public Scenario getScenarioAtIndex(int index) {
		return scenarioList.getScenarioAtIndex(index);
	}

	public Scenario getScenarioWithName(String name) {
		return scenarioList.getScenarioWithName(name);
	}

	/** The scenarios with the given ids; unknown ids are skipped. */
	public List getScenarios(int[] ids) {
		List l = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			try {
				l.add(scenarioList.getScenario(ids[i]));
			} catch (ScenarioNotFoundException e) {
				// skipped
			}
		}
		return l;
	}

	public void setScenarioList(List scenarios) {
		setScenarioList(scenarios, false);
	}

	/** Replaces the scenarios of the model; fireEvent tells the listeners. */
	public void setScenarioList(List scenarios, boolean fireEvent) {
		// The list is copied into the scenario list, and the model starts listening to each
		// scenario in it.
		scenarioList.setScenarios(new ArrayList(scenarios));
		for (int i = 0; i < scenarios.size(); i++) ((Scenario) scenarios.get(i)).addScenarioListenerPrimary(this);
		if (fireEvent) fireModelChangedEvent(this, ModelEvent.SCENARIOS_REPLACED, new ArrayList(scenarios));
	}

	/** Adds a scenario, relevant to every network, with the given name. */
	public Scenario addScenario(String name) {
		Scenario s = new Scenario(new NameDescription(name, name));
		// The scenario is relevant to the networks that exist now. Networks added later are made
		// relevant by addExtendedBN.
		s.setUserDefinedRelevantExtendedBNIds(extendedBNList.getAllExtendedBNIds());
		addScenario(s, null);
		return s;
	}

	/**
	 * Adds a scenario; the second argument, an ExtendedBN or MetaDataItem, tells the meta data
	 * where the scenario belongs.
	 */
	public void addScenario(Scenario s, Object connectedTo) {
		scenarioList.addScenario(s);
		s.addScenarioListenerPrimary(this);
		// The relevant networks get a log item, so the next calculate includes them.
		setNetworksModified(s.getRelevantExtendedBNIds(), "Scenario added");
		List att = new ArrayList();
		att.add(s);
		if (connectedTo != null) att.add(connectedTo);
		fireModelChangedEvent(this, ModelEvent.SCENARIOS_ADDED, att);
	}

	public void addScenario(Scenario s, MetaDataItem mdi) {
		// The cast selects the Object overload. Without it, overload resolution would pick this
		// method again and recurse without end.
		addScenario(s, (Object) mdi);
	}

	public void removeScenario(Scenario s) throws ScenarioNotFoundException {
		scenarioList.removeScenario(s);
		s.removeScenarioListener(this);
		setNetworksModified(s.getRelevantExtendedBNIds(), "Scenario removed");
		List att = new ArrayList();
		att.add(s);
		fireModelChangedEvent(this, ModelEvent.SCENARIOS_REMOVED, att);
	}

	/**
	 * Adds the scenarios of the list as new scenarios of the model; the event carries, for each
	 * scenario, its observations with their import checks, and the scenarios in order.
	 */
	public void importScenarios(ScenarioList imported) {
		List ss = imported.getScenarios();
		Map checks = new HashMap();
		for (int i = 0; i < ss.size(); i++) {
			Scenario s = (Scenario) ss.get(i);
			scenarioList.addScenario(s);
			s.addScenarioListenerPrimary(this);
			// A LinkedHashMap keeps the observations in scenario order. Its values are the flag
			// lists from importChecks.
			Map obs = new java.util.LinkedHashMap();
			for (Object o : s.getObservations()) obs.put(o, importChecks((Observation) o));
			checks.put(s, obs);
		}
		// The event carries two attributes: the map of checks by scenario, then the scenarios in
		// order.
		fireModelChangedEvent(this, ModelEvent.SCENARIOS_IMPORTED, new ArrayList(List.of(checks, new ArrayList(ss))));
	}

	/**
	 * The checks of an imported observation: 0 its node's id differs from the one it was made for,
	 * 1 the node has more states than then, 2 it names a state the node lacks, 3 its node is missing.
	 */
	private List importChecks(Observation o) {
		List flags = new ArrayList();
		try {
			ExtendedNode n = getExtendedBN(o.getConnExtendedBNId()).getExtendedNode(o.getConnExtendedNodeId());
			int states = n.getExtendedStates().size();
			if (!n.getConnNodeId().equals(o.getUniqueExNodeIdWhenCreated())) flags.add(0);
			// For example, an observation made when its node had 3 states gets flag 1 once the
			// node has 4.
			if (states > o.getNumExNodeStatesWhenCreated()) flags.add(1);
			for (Object p : o.getDataSet().getDataPoints()) {
				// This catches a data point whose state id is at or beyond the state count, for
				// example id 4 on a node with 4 states.
				if (((DataPoint) p).getConnObjectId() >= states) { flags.add(2); break; }
			}
		} catch (Exception e) {
			// A missing network or node adds flag 3 to any flags already found.
			flags.add(3);
		}
		return flags;
	}

	public boolean isPropagateUsingModelScenarios() {
		return propagateUsingModelScenarios;
	}

	public void setPropagateUsingModelScenarios(boolean b) {
		propagateUsingModelScenarios = b;
	}

	/** Removes every observation of every scenario. */
	public void clearAllObservations() {
		List ss = scenarioList.getScenarios();
		for (int i = 0; i < ss.size(); i++) ((Scenario) ss.get(i)).clearAllObservations(false);
	}

	/** Removes the observations of every (or every reportable) scenario. */
	public void clearObservations(boolean onlyActiveScenarios) {
		List ss = scenarioList.getScenarios();
		for (int i = 0; i < ss.size(); i++) {
			Scenario s = (Scenario) ss.get(i);
			// A scenario counts as active when it is displayed on risk graphs.
			if (!onlyActiveScenarios || s.isDisplayOnRiskGraphs()) s.clearAllObservations(false);
		}
	}

	/** Removes the observations on one network from every (or every displayed) scenario. */
	public void clearObservations(ExtendedBN ebn, boolean onlyActiveScenarios) {
		List ss = scenarioList.getScenarios();
		for (int i = 0; i < ss.size(); i++) {
			Scenario s = (Scenario) ss.get(i);
			if (!onlyActiveScenarios || s.isDisplayOnRiskGraphs()) s.removeObservationsForExtendedBN(ebn.getId());
		}
	}

	/**
	 * Records an observation on a node in a scenario. "Observation" takes the value as an answer
	 * of the node's question or the name of one of its states, "ObservationValue" and
	 * "ObservationValueProgramatic" take it as a number and "ClearObservation" removes the
	 * observations of the node.
	 */
	public static Observation generateObservation(String obType, String value, Scenario scenario, ExtendedNode node,
			ExtendedBN ebn, Model model) throws AnswerNotFoundException, ExtendedStateNotFoundException {
		if (obType.equals("ClearObservation")) {
			scenario.removeObservationsForNode(ebn.getId(), node.getId(), new int[] { Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE }, true);
			return null;
		}
		// startsWith covers both "ObservationValue" and "ObservationValueProgramatic".
		if (obType.startsWith("ObservationValue")) {
			DataSet ds = new DataSet(new NameDescription("", ""), node.getId());
			Observation o = new Observation(ebn.getId(), node.getId(), -1, ds, Observation.OBSERVATION_TYPE_NUMERIC,
					node instanceof IntegerIntervalEN ? String.valueOf((int) Double.parseDouble(value)) : String.valueOf(Double.parseDouble(value)));
			scenario.addObservation(o, true);
			return o;
		}
		int stateId = -1;
		// Without a model, the value is matched against state names only.
		List questions = model == null ? new ArrayList() : model.getQuestionnaireList().getQuestionsConnectedToNode(ebn, node);
		if (!questions.isEmpty()) {
			// Only the first question connected to the node is used to turn the value into a
			// state.
			Answer a = ((Question) questions.get(0)).getAnswerWithShortNameDescription(value);
			stateId = a.getConnExtendedStateId();
		} else {
			for (Object s : node.getExtendedStates()) {
				// There is no break, so if state names repeat, the last matching state wins.
				if (((ExtendedState) s).getName().getShortDescription().equals(value)) stateId = ((ExtendedState) s).getId();
			}
			if (stateId < 0) throw new ExtendedStateNotFoundException("No state " + value + " in node " + node.getName().getShortDescription());
		}
		DataSet ds = new DataSet(new NameDescription("", ""), node.getId());
		// The chosen state gets weight 1.0 and no other state is listed.
		ds.addDataPoint(new DataPoint(String.valueOf(stateId), 1.0, stateId));
		Observation o = new Observation(ebn.getId(), node.getId(), -1, ds, Observation.OBSERVATION_TYPE_SHORT_ANSWER, value);
		scenario.addObservation(o, true);
		return o;
	}

	/**
	 * Enters the observations of the scenario as evidence on the given networks (all when null),
	 * replacing their previous evidence, and propagates them when asked. A numeric observation
	 * goes on the state that holds its value: a point state on an integer or observed root
	 * dynamically discretised node, an evidence interval (the evidence tolerance around the value)
	 * on other dynamically discretised nodes.
	 *
	 * @param exclusivity passed on by the propagation; not used by the model
	 */
	public void applyScenario(Scenario scenario, boolean propagate, int exclusivity, List ebns)
			throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		List bns = ebns == null ? extendedBNList.getExtendedBNs() : ebns;
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) bns.get(i);
			// The refusal counter is read before the evidence is entered, so that only this
			// scenario's refusals are counted below.
			double rejected = ebn.inconsistentEvidenceWarningGivenCounter;
			try {
				// The call sign is the scenario id, which getMarginalDataItem later matches to
				// find this scenario's results.
				ebn.setPropagationCallSigns(new String[] { String.valueOf(scenario.getId()) });
				// the core keeps propagated evidence in its clique tables until they are rebuilt
				ebn.reinitialise(false);
				ebn.retractAllEvidence(false);
				List obs = scenario.getObservations();
				for (int j = 0; j < obs.size(); j++) {
					Observation o = (Observation) obs.get(j);
					// Expression-variable observations are not entered as evidence here.
					if (o.getConnExtendedBNId() == ebn.getId() && o.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
						enterObservation(ebn, o);
					}
				}
			} catch (InconsistentEvidenceException e) {
				// Inconsistent evidence is rethrown as it is, not wrapped in a
				// PropagationException.
				throw e;
			} catch (Exception e) {
				throw new PropagationException("The scenario " + scenario.getName().getShortDescription() + " could not be applied to "
						+ ebn.getName().getShortDescription() + ": " + e.getMessage(), e);
			}
			// evidence the core refused (on a state it holds impossible) is inconsistent
			if (ebn.inconsistentEvidenceWarningGivenCounter > rejected) {
				throw new ModelException("Inconsistent evidence in " + ebn.getName().getShortDescription() + " for scenario "
						+ scenario.getName().getShortDescription());
			}
			if (propagate) {
				try {
					ebn.propagate(fireUpExtendedNodeEvent, simulationLogging);
				} catch (Exception e) {
					throw new PropagationException(e);
				}
				if (ebn.getConnBN() != null) {
					// The stamp holds the scenario's index in the model's list, or -1 if the
					// scenario is not in it.
					putParticleTreeStamp(ebn.getId(), scenarioList.getScenarios().indexOf(scenario), ebn.getConnBN().getCalibrations());
				}
			}
		}
	}

	private void enterObservation(ExtendedBN ebn, Observation o) throws Exception {
		ExtendedNode n;
		try {
			n = ebn.getExtendedNode(o.getConnExtendedNodeId());
		} catch (ExtendedNodeNotFoundException e) {
			return; // observation on a node that has gone
		}
		if (o.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
			ExtendedState es = stateForValue(ebn, n, Double.parseDouble(o.getUserEnteredAnswer()));
			// A value that no state holds enters nothing.
			if (es != null) n.enterHardEvidence(es.getId(), false);
			return;
		}
		DataSet ds = o.getDataSet();
		// Otherwise every data point with a non-zero value is entered as hard evidence on its
		// state.
		if (ds.containsXNoZeroDataPoints(1)) {
			for (Object dp : ds.getDataPoints()) {
				if (((DataPoint) dp).getValue() != 0) n.enterHardEvidence(((DataPoint) dp).getConnObjectId(), false);
			}
		} else {
			n.enterDistributionOfEvidence(ds, false);
		}
	}

	/** The state of a numeric node that takes a numeric observation, made if need be. */
	private ExtendedState stateForValue(ExtendedBN ebn, ExtendedNode n, double v) throws Exception {
		// Ranked nodes are excluded even when they can be discretised dynamically.
		if (n instanceof ContinuousEN && ((ContinuousEN) n).isDynamicallyDiscretisable() && !(n instanceof RankedEN)) {
			ContinuousEN c = (ContinuousEN) n;
			// Integer nodes and nodes with no parents get a point state at the value.
			if (n instanceof IntegerIntervalEN || ebn.getParentNodes(n).isEmpty()) {
				c.insertStatesForValues(new double[] { v }, true, true, true);
			} else if (findState(n, v, true) == null) {
				// The tolerance is a percentage of |v|, with 1 used in place of |v| when v is 0.
				// At 1%, v = 200 gives a tolerance of 2 and the range [198, 202], while v = 0
				// gives [-0.01, 0.01].
				double tol = getSimulationEvidenceTolerancePercent(ebn) / 100.0 * (v == 0 ? 1.0 : Math.abs(v));
				c.splitForEvidence(new Range(v - tol, v + tol));
			}
		}
		ExtendedState point = findState(n, v, true);
		// A point state at the value is preferred over an interval that contains it.
		return point != null ? point : findState(n, v, false);
	}

	private static ExtendedState findState(ExtendedNode n, double v, boolean pointOnly) {
		List states = n.getExtendedStates();
		for (int i = 0; i < states.size(); i++) {
			ExtendedState es = (ExtendedState) states.get(i);
			Range r = es.getRange();
			if (r == null) continue;
			// Intervals are half-open, except that the last state also takes its upper bound. With
			// states [0,10) and [10,20], the value 10 falls in the second state, 20 also falls in
			// the second, and 25 falls in none.
			if (pointOnly ? (r.getLowerBound() == v && r.getUpperBound() == v)
					: (v >= r.getLowerBound() && (v < r.getUpperBound() || (v == r.getUpperBound() && i == states.size() - 1)))) {
				return es;
			}
		}
		return null;
	}

	//
	// QUESTIONNAIRES
	//

	public QuestionnaireList getQuestionnaireList() {
		return questionnaireList;
	}

	public List getQuestionnaires(int[] ids) throws QuestionnaireNotFoundException {
		return questionnaireList.getQuestionnaires(ids);
	}

	public void addQuestionnaire(Questionnaire q) {
		questionnaireList.addQuestionnaire(q);
		List att = new ArrayList();
		att.add(q);
		fireModelChangedEvent(this, ModelEvent.QUESTIONNAIRES_ADDED, att);
	}

	public void addQuestionnaires(List qs) {
		questionnaireList.addQuestionnaires(qs);
		fireModelChangedEvent(this, ModelEvent.QUESTIONNAIRES_ADDED, new ArrayList(qs));
	}

	public void removeQuestionnaire(Questionnaire q) throws QuestionnaireNotFoundException {
		// The questionnaire is removed by id, not by identity.
		questionnaireList.removeQuestionnaire(q.getId());
		List att = new ArrayList();
		att.add(q);
		fireModelChangedEvent(this, ModelEvent.QUESTIONNAIRE_REMOVED, att);
	}

	/** Moves a questionnaire above or under another, in the model and in the meta data. */
	public void shiftQuestionnaireInModelList(Questionnaire q, Questionnaire relatedQ, int moveDirection) {
		GenericHelper.moveObjectInList(questionnaireList.getQuestionnaires(), q, relatedQ, moveDirection);
		if (metaData != null) metaData.shiftQuestionnaireInMDLists(q, relatedQ, moveDirection);
	}

	/** A questionnaire holding one question for each answerable node of the network. */
	public static Questionnaire createQuestionnaireFromExtendedBN(ExtendedBN ebn) {
		Questionnaire q = new Questionnaire(new NameDescription(ebn.getName().getShortDescription(), ebn.getName().getLongDescription()));
		q.addRelevantExtendedBNId(ebn.getId());
		List nodes = ebn.getExtendedNodes();
		for (int i = 0; i < nodes.size(); i++) {
			ExtendedNode n = (ExtendedNode) nodes.get(i);
			if (n.getAnswerable()) q.addQuestion(generateQuestionFromNode(ebn, n));
		}
		return q;
	}

	/** A question on the node with one answer per state. */
	public static Question generateQuestionFromNode(ExtendedBN ebn, ExtendedNode node) {
		Question q = new Question(ebn.getId(), node.getId(), (NameDescription) node.getName().clone());
		q.setSyncToConnectedNodeName(true);
		q.setSyncAnswersToNodeStates(true);
		// Ranked nodes are answered by selection, even though they are numerical.
		q.setRecommendedAnsweringMode(node instanceof NumericalEN && !(node instanceof RankedEN) ? Question.ANSWER_NUMERICALLY
				: Question.ANSWER_BY_SELECTION);
		List states = node.getExtendedStates();
		for (int i = 0; i < states.size(); i++) {
			ExtendedState es = (ExtendedState) states.get(i);
			Answer a = new Answer(es.getId(), (NameDescription) es.getName().clone());
			// Answer ids are positions 0 to n-1, while each answer keeps its state's own id as the
			// connected state.
			a.setId(i);
			q.addAnswer(a);
		}
		return q;
	}

	/** Remakes the answers of the questions on the node that follow its states. */
	public void synchroniseQuestionAnswersToNodeStates(ExtendedBN ebn, ExtendedNode node) {
		List qs = questionnaireList.getQuestionsConnectedToNode(ebn, node);
		for (int i = 0; i < qs.size(); i++) {
			Question q = (Question) qs.get(i);
			// Only questions that follow the node's states are changed. Their answers come from a
			// freshly generated question.
			if (q.isSyncAnswersToNodeStates()) q.setAnswers(generateQuestionFromNode(ebn, node).getAnswers());
		}
	}

	//
	// META DATA, REPORTS, NOTES
	//

	/** The meta data of the model, made on first use. */
	public MetaData getMetaData() {
		// After this call write records meta data as present. Meta data made here is not added as
		// a model listener, unlike meta data passed through setMetaData.
		if (metaData == null) metaData = new MetaData(this);
		return metaData;
	}

	public void setMetaData(MetaData md) {
		// The previous meta data stops listening before the new one starts.
		if (metaData != null) removeModelListener(metaData);
		metaData = md;
		if (md != null) {
			md.setConnModel(this);
			addModelListener(md);
		}
	}

	public void setMetaDataUsed(boolean used) {
		metaDataUsed = used;
	}

	/**
	 * Lists, as errors, the networks, scenarios and questionnaires no meta data item holds, for the
	 * kinds asked for.
	 */
	public List LocateModelObjectsNoConnectedToMetaDataItems(boolean networks, boolean scenarios, boolean questionnaires) {
		List loose = new ArrayList();
		if (networks) loose.addAll(extendedBNList.getExtendedBNs());
		if (scenarios) loose.addAll(scenarioList.getScenarios());
		if (questionnaires) loose.addAll(questionnaireList.getQuestionnaires());
		if (metaData != null) loose.removeAll(metaData.connectedToMetaDataItem(loose, true));
		for (int i = 0; i < loose.size(); i++) {
			// Messages are appended on every call, so calling twice lists each object twice.
			errors.add(loose.get(i).getClass().getSimpleName() + " " + loose.get(i) + " is not connected to any meta data item.");
		}
		return loose;
	}

	public MarginalDataStore getMarginalDataStore() {
		return marginalDataStore;
	}

	public ReportDocument getReportDocument() {
		return reportDocument;
	}

	/** The taxonomy of the model's risk objects, empty until one is built. */
	public TaxonomyDocument getTaxonomyParser() {
		if (taxonomyParser == null) taxonomyParser = TaxonomyDocument.createEmptyTaxonomy();
		return taxonomyParser;
	}

	public Notes getNotes() {
		return notes;
	}

	public NameDescription getName() {
		return name;
	}

	public void setName(NameDescription name) {
		this.name = name;
	}

	/** Messages on errors met by the model, e.g. inconsistent evidence. */
	public List getErrors() {
		return errors;
	}

	/** The version of the file the model was read from (999 for library examples). */
	public double getModelInstanceVersion() {
		return modelInstanceVersion;
	}

	/** Application name, version and revision. */
	public static String getApplicationVersionAndRevisionNumber() {
		return ProductVersionAndRevision.APPNAME + " " + ProductVersionAndRevision.VERSION + " revision " + ProductVersionAndRevision.REVISION;
	}

	public String getFilePathAbsolute() {
		return filePathAbsolute;
	}

	public void setFilePathAbsolute(String path) {
		filePathAbsolute = path;
	}

	public String getOriginalBFModelPath() {
		return originalBFModelPath;
	}

	public void setOriginalBFModelPath(String path) {
		originalBFModelPath = path;
	}

	public String getFactorizedBFModelPath() {
		return factorizedBFModelPath;
	}

	public void setFactorizedBFModelPath(String path) {
		factorizedBFModelPath = path;
	}

	/** The layout read from the .net file the model was made from, or null. */
	public List getNetFileAestheticData() {
		return netFileAestheticData;
	}

	/** Marks a run of structural changes, during which nodes added are not announced one by one. */
	public void setBulkStructureEdit(boolean bulk) {
		bulkStructureEdit = bulk;
		// Ending a bulk edit fires one EXTENDEDBNS_REPLACED event with no attributes. It fires
		// even when no bulk edit was running, and it is the only notice listeners get of the nodes
		// added in the meantime.
		if (!bulk) fireModelChangedEvent(this, ModelEvent.EXTENDEDBNS_REPLACED, new ArrayList());
	}

	/** Binds the model to a tool run, whose calculations share the run's allowance. */
	public void bindToolRun(ToolRun run) {
		toolRun = run;
	}

	/** True while the model belongs to an open tool run. */
	public boolean isAllowanceCovered() {
		return toolRun != null && toolRun.isOpen();
	}

	/** Makes a private working model share the tool run of its owner. */
	public void deriveAllowanceFrom(Model owner) {
		// The owner's ToolRun object itself is shared, so both models see it open or closed
		// together.
		toolRun = owner.toolRun;
	}

	//
	// LISTENERS AND EVENTS
	//

	public void addModelListener(ModelListener l) {
		synchronized (modelListeners) {
			// A listener that is already registered is not added a second time.
			if (!modelListeners.contains(l)) modelListeners.add(l);
		}
	}

	public void removeModelListener(ModelListener l) {
		synchronized (modelListeners) {
			modelListeners.remove(l);
		}
	}

	private List listeners() {
		synchronized (modelListeners) {
			// A copy is handed out, so no lock is held while listeners run.
			return new ArrayList(modelListeners);
		}
	}

	/** Tells every model listener of a change. */
	public void fireModelChangedEvent(Model source, int eventType, List attributes) {
		// Only node-added events are held back during a bulk edit; every other type still goes
		// out.
		if (bulkStructureEdit && eventType == ModelEvent.EXTENDED_NODE_ADDED) return;
		ModelEvent me = new ModelEvent(source, eventType, attributes);
		List l = listeners();
		for (int i = 0; i < l.size(); i++) ((ModelListener) l.get(i)).modelChanged(me);
	}

	public boolean isFireUpExtendedNodeEvent() {
		return fireUpExtendedNodeEvent;
	}

	public void setFireUpExtendedNodeEvent(boolean b) {
		fireUpExtendedNodeEvent = b;
	}

	/** Called at the start of a network's slice; the model records no node events per thread. */
	public void clearFireUpExtendedNodeEventForThread() {
	}

	@Override
	public void simulationStarted(PropagationEvent pe) {
		inPropagation = true;
		ModelEvent me = new ModelEvent(this, ModelEvent.SIMULATION_STATUS_CHANGED);
		List l = listeners();
		for (int i = 0; i < l.size(); i++) ((ModelListener) l.get(i)).modelPropagationStarting(me);
	}

	/** Records the outcome; the networks calculated successfully no longer need recalculating. */
	@Override
	public void simulationFinished(PropagationEvent pe, boolean completionSuccessful, List ebns) {
		lastPropagationSuccessful = completionSuccessful;
		inPropagation = false;
		// Only a successful run clears the logs. After a failed run every network still needs
		// recalculating.
		if (completionSuccessful && ebns != null) {
			for (int i = 0; i < ebns.size(); i++) ((ExtendedBN) ebns.get(i)).resetModificationLog();
		}
		ModelEvent me = new ModelEvent(this, ModelEvent.SIMULATION_STATUS_CHANGED, ebns == null ? new ArrayList() : ebns);
		List l = listeners();
		for (int i = 0; i < l.size(); i++) {
			ModelListener ml = (ModelListener) l.get(i);
			// Each listener hears of the inconsistent evidence before it hears that the
			// propagation has finished.
			if (!completionSuccessful && inconsistentEvidencePropagated) ml.modelInconsistentEvidencePropagated(me);
			ml.modelPropagationFinished(me, completionSuccessful);
		}
	}

	@Override
	public void propagationIncremented(PropagationEvent pe, int sampleCount) {
		// progress is read from the propagation itself
	}

	@Override
	public void observationsAdded(ScenarioEvent se, List observations, boolean allowAutoPropagation) {
		observationsChanged(se, observations, allowAutoPropagation, ModelEvent.OBSERVATION_ADDED, "Observation added");
	}

	@Override
	public void observationsRemoved(ScenarioEvent se, List observations, boolean allowAutoPropagation) {
		observationsChanged(se, observations, allowAutoPropagation, ModelEvent.OBSERVATION_REMOVED, "Observation removed");
	}

	private void observationsChanged(ScenarioEvent se, List observations, boolean allowAutoPropagation, int type, String what) {
		// A null list changes nothing and fires no event.
		if (observations == null) return;
		int[] ids = new int[observations.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = ((Observation) observations.get(i)).getConnExtendedBNId();
		setNetworksModified(ids, what);
		List att = new ArrayList();
		att.add(Boolean.valueOf(allowAutoPropagation)); // read by the frame's automatic calculation
		att.add(se.getSource());
		att.add(observations);
		// The attributes are, in order: the auto-propagation flag, the scenario, and the
		// observations.
		fireModelChangedEvent(this, type, att);
	}

	@Override
	public void scenarioAttributeChanged(ScenarioEvent se, int attribute) {
		List att = new ArrayList();
		att.add(se.getSource());
		att.add(Integer.valueOf(attribute));
		fireModelChangedEvent(this, ModelEvent.SCENARIO_ATTRIBUTE_CHANGED, att);
	}

	private void setNetworksModified(int[] ids, String what) {
		for (int i = 0; i < ids.length; i++) {
			ExtendedBN ebn = extendedBNList.getExtendedBNWithID(ids[i]);
			// Ids that name no network are skipped.
			if (ebn != null) ebn.addModificationLogItem(new NameDescription(what, what));
		}
	}

	//
	// CALCULATION
	//

	/** Calculates every network that needs it, with its ancestors, for all scenarios. */
	public void calculate() throws ExtendedBNException, MessagePassingLinkException, PropagationException,
			InconsistentEvidenceException, PropagationTerminatedException {
		List bns = new ArrayList();
		List all = extendedBNList.getExtendedBNs();
		for (int i = 0; i < all.size(); i++) {
			// If no network needs recalculating, propagateDDAlgorithm returns without running
			// anything.
			if (isEbnRecalculationRequired((ExtendedBN) all.get(i))) bns.add(all.get(i));
		}
		propagateDDAlgorithm(null, bns, PropagationFlag.WITH_ANCESTORS);
	}

	/** Calculates the given networks (all when null) for the given scenarios (all when null). */
	public void propagate(List scenarios, List ebns) throws ExtendedBNException, MessagePassingLinkException,
			PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		propagateDDAlgorithm(scenarios, ebns);
	}

	/**
	 * Calculates with dynamic discretisation, or the particle engine, the given networks (all
	 * when null) for the given scenarios (the model's own when null).
	 */
	public void propagateDDAlgorithm(List scenarios, List ebns, PropagationFlag... flags) throws ExtendedBNException,
			MessagePassingLinkException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		// EnumSet.copyOf throws on an empty collection, so an empty set is made when no flags are
		// given.
		Set<PropagationFlag> f = flags.length == 0 ? EnumSet.noneOf(PropagationFlag.class) : EnumSet.copyOf(Arrays.asList(flags));
		// This is a copy, so adding ancestors never changes the caller's list.
		List bns = new ArrayList(ebns == null ? extendedBNList.getExtendedBNs() : ebns);
		if (f.contains(PropagationFlag.WITH_ANCESTORS)) {
			// Each network comes after its ancestors, and every network appears once. If A feeds B
			// and B feeds C, a call for C gives the order B, A, C.
			Set all = new LinkedHashSet();
			for (int i = 0; i < bns.size(); i++) {
				all.addAll(getAncestorExtendedBNs((ExtendedBN) bns.get(i)));
				all.add(bns.get(i));
			}
			bns = new ArrayList(all);
		}
		// Returning here leaves lastPropagationSuccessful and inPropagation as they were.
		if (bns.isEmpty()) return;
		// Every link group of the model is checked, not only those of the networks about to be
		// calculated.
		for (int i = 0; i < messagePassingLinks.size(); i++) {
			if (!((MessagePassingLinks) messagePassingLinks.get(i)).isValidForModel(this)) {
				throw new MessagePassingLinkException("A message passing link names a network or node that is not in the model, or joins nodes that differ in type or states.");
			}
		}
		// Only messages added by this check are quoted in the exception.
		int known = errors.size();
		// the compound sum analysis calculates working networks whose helper nodes keep unused parents
		if (!f.contains(PropagationFlag.SKIP_CHECK_EXPRESSIONS) && !convolutionCalculationOn && !checkExpressions(bns)) {
			throw new PropagationException("The expressions of one or more nodes are not valid: " + errors.subList(known, errors.size()));
		}
		Propagation p;
		if (f.contains(PropagationFlag.USE_PARTICLE_ENGINE)) {
			p = new ParticlePropagation(this);
		} else {
			DynDiscPropagation dd = new DynDiscPropagation(this);
			// Tails are kept if either the flag or the model's own setting asks for it.
			dd.setKeepTailsZeroRegions(f.contains(PropagationFlag.KEEP_TAILS_ZERO_REGIONS) || simulationTails);
			p = dd;
		}
		// The ranked sample size is static, so this model's value is set again before each run.
		RankedEN.setRankedSampleSize(rankedSampleSize);
		// nodes added since the last change event get their data lists
		marginalDataStore.validateMarginalDataStoreAgainstModel();
		// This is reset before the run, so a run that throws leaves it false.
		lastPropagationSuccessful = false;
		// The propagation is stored before it runs, so it can be reached while it is running.
		setPropagationAlgorithm(p);
		try {
			p.simulate(this, scenarios == null ? scenarioList.getScenarios() : scenarios, bns);
		} finally {
			// inPropagation is cleared here even when simulate throws, instead of relying on
			// simulationFinished.
			inPropagation = false;
		}
	}

	/** The calculation of the given networks, with booleans for the expression check and the ancestors. */
	public void propagateDDAlgorithm(List scenarios, List ebns, boolean checkExpressions, boolean withAncestors)
			throws ExtendedBNException, MessagePassingLinkException, PropagationException, InconsistentEvidenceException,
			PropagationTerminatedException {
		List<PropagationFlag> f = new ArrayList<PropagationFlag>();
		f.add(checkExpressions ? PropagationFlag.CHECK_EXPRESSIONS : PropagationFlag.SKIP_CHECK_EXPRESSIONS);
		if (withAncestors) f.add(PropagationFlag.WITH_ANCESTORS);
		propagateDDAlgorithm(scenarios, ebns, f.toArray(new PropagationFlag[0]));
	}

	public Propagation getPropagationAlgorithm() {
		return propagationAlgorithm;
	}

	public void setPropagationAlgorithm(Propagation p) {
		propagationAlgorithm = p;
	}

	public boolean isLastPropagationSuccessful() {
		return lastPropagationSuccessful;
	}

	public boolean isInPropagation() {
		return inPropagation;
	}

	public boolean wasLastPropagationParticleEngine() {
		return propagationAlgorithm instanceof ParticlePropagation;
	}

	/** The number of calculations a propagation of the model would take. */
	public int getPropagationCalculationEstimate() {
		// A fresh propagation is built only for the estimate; the model's stored one is not
		// replaced.
		return new DynDiscPropagation(this).getEstimatedNumberOfCalculations();
	}

	/** Null when the model can be calculated with the given propagation type, else why not. */
	public String checkBasicPropagationRequirements(String propagationType) {
		// The checks run in order, and the first one that fails gives the message.
		if (extendedBNList.size() == 0) return "The model has no risk objects.";
		if (scenarioList.getScenarios().isEmpty()) return "The model has no scenarios.";
		if (Propagation.BASIC_PROPAGATION.equals(propagationType) && containsDDNodes()) {
			return "The model has simulation nodes, which need dynamic discretisation.";
		}
		return new DynDiscPropagation(this).doesBasicChecksPass();
	}

	public boolean checkExpressions() {
		return checkExpressions(extendedBNList.getExtendedBNs());
	}

	/** Checks the expressions of the networks; the problems found go to the errors. */
	public boolean checkExpressions(List<ExtendedBN> ebns) {
		boolean ok = true;
		for (int i = 0; i < ebns.size(); i++) {
			ExtendedBN ebn = ebns.get(i);
			try {
				ebn.checkExpressions();
				for (int j = 0; j < ebn.expressionStatus.size(); j++) {
					// The status and message lists are parallel by index, and "notok" is matched
					// ignoring case.
					if ("notok".equalsIgnoreCase(ebn.expressionStatus.get(j))) {
						ok = false;
						errors.add(ebn.expressionMessages.get(j));
					}
				}
			} catch (Exception e) {
				// A network whose check throws counts as failed, and the remaining networks are
				// still checked.
				ok = false;
				errors.add(ebn.getName().getShortDescription() + ": " + e.getMessage());
			}
		}
		return ok;
	}

	/**
	 * Regenerates the tables of the nodes whose table is out of step with its expression, e.g.
	 * after loading; nodes whose partitioned expressions fail are kept as problem nodes.
	 */
	public void regenerateProblemNPTs() throws ExtendedBNException, InconsistentEvidenceException, NPTGeneratorException, PropagationException {
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) bns.get(i);
			for (Object o : ebn.getExtendedNodes()) {
				ExtendedNode n = (ExtendedNode) o;
				// Input nodes are skipped, and so is any node whose table needs no regeneration
				// and has not failed before.
				if (n.isConnectableInputNode() || !(n.isNptReCalcRequired() || n.nptGenerationFailed)) continue;
				try {
					ebn.regenerateNPT(n);
				} catch (NPTGeneratorException | MinervaRangeException | NPTGeneratorInsufficientStateRangeException e) {
					// Only nodes with function mode 2 are kept as problem nodes. For any other
					// mode the first failure stops the loop, with range exceptions wrapped as
					// NPTGeneratorException.
					if (n.getFunctionMode() != 2) throw e instanceof NPTGeneratorException ? (NPTGeneratorException) e : new NPTGeneratorException(e);
					// Problem nodes accumulate across calls until clearProblemNodes.
					problemNodes.add(n);
				}
			}
		}
	}

	public List getProblemNodes() {
		return problemNodes;
	}

	public void clearProblemNodes() {
		problemNodes.clear();
	}

	//
	// SIMULATION SETTINGS
	//

	public int getSimulationNoOfIterations() {
		return simulationNoOfIterations;
	}

	/** The iteration limit for the network: its own override, else the model's. */
	public int getSimulationNoOfIterations(ExtendedBN ebn) {
		// A null network, or one with no override, gets the model's value.
		Integer o = ebn == null ? null : ebn.getSimulationNoOfIterationsOverride();
		return o != null ? o.intValue() : simulationNoOfIterations;
	}

	public void setSimulationNoOfIterations(int n) {
		simulationNoOfIterations = n;
	}

	public double getSimulationEntropyConvergenceTolerance() {
		return simulationEntropyConvergenceTolerance;
	}

	/** The convergence tolerance for the network: its own override, else the model's. */
	public double getSimulationEntropyConvergenceTolerance(ExtendedBN ebn) {
		Double o = ebn == null ? null : ebn.getSimulationEntropyConvergenceToleranceOverride();
		return o != null ? o.doubleValue() : simulationEntropyConvergenceTolerance;
	}

	public void setSimulationEntropyConvergenceTolerance(double t) {
		simulationEntropyConvergenceTolerance = t;
	}

	public void setSimulationEntropyConvergenceTolerance(Double t) {
		// A null argument throws NullPointerException on unboxing.
		simulationEntropyConvergenceTolerance = t.doubleValue();
	}

	public double getSimulationEvidenceTolerancePercent() {
		return simulationEvidenceTolerancePercent;
	}

	/** The evidence tolerance for the network: its own override, else the model's. */
	public double getSimulationEvidenceTolerancePercent(ExtendedBN ebn) {
		Double o = ebn == null ? null : ebn.getSimulationEvidenceTolerancePercentOverride();
		return o != null ? o.doubleValue() : simulationEvidenceTolerancePercent;
	}

	public void setSimulationEvidenceTolerancePercent(double p) {
		simulationEvidenceTolerancePercent = p;
	}

	public void setSimulationEvidenceTolerancePercent(Double p) {
		simulationEvidenceTolerancePercent = p.doubleValue();
	}

	public int getRankedSampleSize() {
		return rankedSampleSize;
	}

	/** Sets the samples taken per ranked state, for this model and the ranked nodes. */
	public void setRankedSampleSize(int n) {
		rankedSampleSize = n;
		// This also sets the static size used by all ranked nodes, whichever model they belong to.
		RankedEN.setRankedSampleSize(n);
	}

	public void setRankedSampleSize(Integer n) {
		setRankedSampleSize(n.intValue());
	}

	public boolean isSimulationLogging() {
		return simulationLogging;
	}

	public void setSimulationLogging(boolean b) {
		simulationLogging = b;
	}

	public void setSimulationLogging(Boolean b) {
		simulationLogging = b.booleanValue();
	}

	public boolean isSimulationTails() {
		return simulationTails;
	}

	public void setSimulationTails(boolean b) {
		simulationTails = b;
	}

	public boolean isEMLogging() {
		return emLogging;
	}

	public void setEMLogging(boolean b) {
		emLogging = b;
	}

	public boolean isForceFullJoin() {
		return forceFullJoin;
	}

	public boolean isForceAllApc() {
		return forceAllApc;
	}

	//
	// READ AND WRITE
	//

	@Override
	public double getVersion() {
		return version;
	}

	@Override
	public void setVersion(double v) {
		version = v;
	}

	/**
	 * The header line (class, version, name, settings, number of message passing links) followed
	 * by the networks, scenarios, questionnaires, links, meta data, notes and marginal data store.
	 */
	@Override
	public List write() throws MinervaReadWriteException {
		List lines = new ArrayList();
		// The header has 13 "~"-separated tokens, read back in this order by read. With default
		// settings and name parts "a" and "b" it reads
		// "...Model~1.0~a~b~25~0.01~1.0~5~false~false~false~false~0".
		StringBuilder f = new StringBuilder(getClass().getName()).append("~").append(version).append("~");
		// StringTokenizer drops empty fields, so an empty token here would shift every later field
		// on read. Names pass through convertEmptiesAndNewLines on both sides.
		f.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		f.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		f.append(simulationNoOfIterations).append("~").append(simulationEntropyConvergenceTolerance).append("~");
		f.append(simulationEvidenceTolerancePercent).append("~").append(rankedSampleSize).append("~");
		f.append(simulationLogging).append("~").append(simulationTails).append("~").append(emLogging).append("~");
		// read relies on this count to know how many link groups follow the questionnaires.
		f.append(metaData != null).append("~").append(messagePassingLinks.size());
		lines.add(f.toString());
		lines.addAll(extendedBNList.write());
		lines.addAll(scenarioList.write());
		lines.addAll(questionnaireList.write());
		for (int i = 0; i < messagePassingLinks.size(); i++) lines.addAll(((MessagePassingLinks) messagePassingLinks.get(i)).write());
		// The sections must keep this order, because read consumes them in sequence.
		if (metaData != null) lines.addAll(metaData.write());
		lines.addAll(notes.write());
		lines.addAll(marginalDataStore.write());
		return lines;
	}

	@Override
	public int read(List strings, int line) throws MinervaReadWriteException {
		try {
			StringTokenizer st = new StringTokenizer((String) strings.get(line), "~");
			GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
			// The file's version goes into modelInstanceVersion; the static version is left
			// unchanged.
			modelInstanceVersion = Double.parseDouble(st.nextToken());
			name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			simulationNoOfIterations = Integer.parseInt(st.nextToken());
			simulationEntropyConvergenceTolerance = Double.parseDouble(st.nextToken());
			simulationEvidenceTolerancePercent = Double.parseDouble(st.nextToken());
			rankedSampleSize = Integer.parseInt(st.nextToken());
			simulationLogging = Boolean.parseBoolean(st.nextToken());
			simulationTails = Boolean.parseBoolean(st.nextToken());
			emLogging = Boolean.parseBoolean(st.nextToken());
			boolean hasMetaData = Boolean.parseBoolean(st.nextToken());
			int numLinks = Integer.parseInt(st.nextToken());
			line = extendedBNList.read(strings, line + 1);
			// Networks that are read need the edit listener that addExtendedBN would otherwise
			// attach.
			for (Object o : extendedBNList.getExtendedBNs()) ((ExtendedBN) o).addExtendedBNListener(EDITS);
			line = scenarioList.read(strings, line);
			line = questionnaireList.read(strings, line);
			for (int i = 0; i < numLinks; i++) {
				MessagePassingLinks mpl = new MessagePassingLinks();
				line = mpl.read(strings, line);
				// Links are appended, so any links the model already held are kept.
				messagePassingLinks.add(mpl);
			}
			if (hasMetaData) {
				MetaData md = new MetaData();
				line = md.read(strings, line);
				// setMetaData also links the meta data to this model and registers it as a
				// listener.
				setMetaData(md);
			}
			line = notes.read(strings, line);
			line = marginalDataStore.read(strings, line);
			// Linking waits until every section is read, because it joins objects from different
			// sections.
			linkUp();
			return line;
		} catch (MinervaReadWriteException e) {
			// Read errors from the sections pass through unwrapped.
			throw e;
		} catch (Exception e) {
			// By now line points to the start of the section being read, so the number reported is
			// that section's first line, counting from 1.
			throw new MinervaReadWriteException("Problem reading Model at line " + (line + 1), e);
		}
	}

	/** Joins what was read: networks to the model, scenarios to it as listener, the stores to their objects. */
	private void linkUp() throws Exception {
		List bns = extendedBNList.getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) ((ExtendedBN) bns.get(i)).setModel(this);
		List ss = scenarioList.getScenarios();
		for (int i = 0; i < ss.size(); i++) ((Scenario) ss.get(i)).addScenarioListenerPrimary(this);
		if (metaData != null) metaData.linkUpMetaData();
		marginalDataStore.linkUp();
	}

	@Override
	public void writeXML(Element parentElement) {
		Element e = XMLUtilities.createElement(parentElement, "model", "");
		e.addAttribute("class", getClass().getName());
		e.addAttribute("version", "" + version);
		XMLUtilities.createNameElement(e, name);
		Element s = XMLUtilities.createElement(e, "simulation_settings", "");
		XMLUtilities.createElement(s, "no_of_iterations", "" + simulationNoOfIterations);
		XMLUtilities.createElement(s, "entropy_convergence_tolerance", "" + simulationEntropyConvergenceTolerance);
		XMLUtilities.createElement(s, "evidence_tolerance_percent", "" + simulationEvidenceTolerancePercent);
		XMLUtilities.createElement(s, "ranked_sample_size", "" + rankedSampleSize);
		XMLUtilities.createElement(s, "logging", "" + simulationLogging);
		XMLUtilities.createElement(s, "tails", "" + simulationTails);
		XMLUtilities.createElement(s, "em_logging", "" + emLogging);
		extendedBNList.writeXML(e);
		scenarioList.writeXML(e);
		questionnaireList.writeXML(e);
		for (int i = 0; i < messagePassingLinks.size(); i++) ((MessagePassingLinks) messagePassingLinks.get(i)).writeXML(e);
		if (metaData != null) metaData.writeXML(e);
		notes.writeXML(e);
		marginalDataStore.writeXML(e);
	}

	/** Reads the model from the root element of its XML document. */
	@Override
	public void readXML(Element rootElement) throws MinervaClassMismatchException, Exception {
		Element e = XMLUtilities.getSingleNodeElement(rootElement, "model");
		GenericHelper.checkForClassMismatch(XMLUtilities.getStringAttributeValue(e, "class"), getClass().getName());
		modelInstanceVersion = XMLUtilities.getDoubleAttributeValue(e, "version").doubleValue();
		name = XMLUtilities.getNameObject(e);
		Element s = XMLUtilities.getSingleNodeElement(e, "simulation_settings");
		simulationNoOfIterations = XMLUtilities.getIntValue(s, "no_of_iterations");
		simulationEntropyConvergenceTolerance = XMLUtilities.getDoubleValue(s, "entropy_convergence_tolerance");
		simulationEvidenceTolerancePercent = XMLUtilities.getDoubleValue(s, "evidence_tolerance_percent");
		rankedSampleSize = XMLUtilities.getIntValue(s, "ranked_sample_size");
		simulationLogging = XMLUtilities.getBooleanValue(s, "logging");
		simulationTails = XMLUtilities.getBooleanValue(s, "tails");
		emLogging = XMLUtilities.getBooleanValue(s, "em_logging");
		extendedBNList.readXML(e);
		for (Object o : extendedBNList.getExtendedBNs()) ((ExtendedBN) o).addExtendedBNListener(EDITS);
		scenarioList.readXML(e);
		questionnaireList.readXML(e);
		for (Element l : XMLUtilities.getNodeSubList(e, "message_passing_links")) {
			MessagePassingLinks mpl = new MessagePassingLinks();
			mpl.readXML(l);
			messagePassingLinks.add(mpl);
		}
		// Meta data is read only when its element is present. It is read from the model element
		// itself.
		if (XMLUtilities.getSingleNodeElement(e, "meta_data") != null) {
			MetaData md = new MetaData();
			md.readXML(e);
			setMetaData(md);
		}
		notes.readXML(XMLUtilities.getSingleNodeElement(e, "notes"));
		marginalDataStore.readXML(e);
		linkUp();
	}

	//
	// PARTICLE RESULT STORE: records of the particle engine, by network, scenario index and node
	//

	private final Map<String, Object> particleStore = new java.util.concurrent.ConcurrentHashMap<String, Object>();
	/**
	 * These are the particle engine defaults. They are not written by write or writeXML.
	 */
	private int particleCount = 10000;
	private boolean particleAutoCount = true;
	private long particleSeed = 12345L;
	private double particleTargetSe = 0.05;
	private Double particleSharpen = null;

	private static String pkey(String kind, int... k) {
		// For example, pkey("values", 2, 0, 7) gives "values:2:0:7".
		StringBuilder b = new StringBuilder(kind);
		for (int i : k) b.append(':').append(i);
		return b.toString();
	}

	private Object pget(String kind, int... k) {
		return particleStore.get(pkey(kind, k));
	}

	private void pput(Object v, String kind, int... k) {
		// ConcurrentHashMap holds no null values, so storing null removes the record.
		if (v == null) particleStore.remove(pkey(kind, k));
		else particleStore.put(pkey(kind, k), v);
	}

	private double pdouble(String kind, int... k) {
		Object v = pget(kind, k);
		// A missing record reads as NaN.
		return v == null ? Double.NaN : ((Double) v).doubleValue();
	}

	private List<double[]> prows(String kind, int... k) {
		List<double[]> l = (List<double[]>) pget(kind, k);
		// The list is created on first use. CopyOnWriteArrayList lets rows be added while others
		// read.
		if (l == null) pput(l = new java.util.concurrent.CopyOnWriteArrayList<double[]>(), kind, k);
		return l;
	}

	public int getParticleCount() { return particleCount; }
	public void setParticleCount(int n) { particleCount = n; }
	public boolean isParticleAutoCount() { return particleAutoCount; }
	public void setParticleAutoCount(boolean b) { particleAutoCount = b; }
	public long getParticleSeed() { return particleSeed; }
	public void setParticleSeed(long seed) { particleSeed = seed; }
	public double getParticleTargetSe() { return particleTargetSe; }
	public void setParticleTargetSe(double se) { particleTargetSe = se; }
	public void setParticleSharpen(Double target) { particleSharpen = target; }

	/** Forgets every record of the network in the scenario, before it is calculated again. */
	public void clearParticleRecords(int ebnId, int si) {
		String mid = ":" + ebnId + ":" + si;
		// The part of the key after its kind, plus ":", must start with ":e:s:". Clearing network
		// 3 in scenario 1 removes "values:3:1:7" and "logZ:3:1", but keeps "values:3:10:7",
		// "values:13:1:7" and "stamp:3".
		particleStore.keySet().removeIf(k -> k.indexOf(':') > 0 && (k.substring(k.indexOf(':')) + ":").startsWith(mid + ":"));
	}

	/** The particle values of a node; a draw still pending for its network is made first. */
	public double[] getParticleSampleValues(int e, int s, int n) { if (pget("values", e, s, n) == null) materialisePendingDraw(e, s); return (double[]) pget("values", e, s, n); }
	public void putParticleSampleValues(int e, int s, int n, double[] v) { pput(v, "values", e, s, n); }
	public int[] getParticleSampleStates(int e, int s, int n) { if (pget("states", e, s, n) == null) materialisePendingDraw(e, s); return (int[]) pget("states", e, s, n); }
	public void putParticleSampleStates(int e, int s, int n, int[] v) { pput(v, "states", e, s, n); }
	public boolean isParticleNodeExact(int e, int s, int n) { return pget("exact", e, s, n) != null; }
	/** Records the node as calculated exactly, with the route and the method that did it. */
	public void putParticleNodeExact(int e, int s, int n, String route, String method) { pput(new String[] { route, method }, "exact", e, s, n); }
	/**
	 * true stores an empty array, so isParticleNodeExact holds; false removes the record.
	 */
	public void putParticleNodeExact(int e, int s, int n, boolean exact) { pput(exact ? new String[0] : null, "exact", e, s, n); }
	/** The exact law of a node: its family name and parameters, or null. */
	public Object[] getParticleExactFamily(int e, int s, int n) { return (Object[]) pget("family", e, s, n); }
	public void putParticleExactFamily(int e, int s, int n, String family, double[] params) { pput(new Object[] { family, params }, "family", e, s, n); }
	public double getParticleNodeSe(int e, int s, int n) { return pdouble("nodeSe", e, s, n); }
	public void putParticleNodeSe(int e, int s, int n, double se) { pput(se, "nodeSe", e, s, n); }
	public double[] getParticleStateSe(int e, int s, int n) { return (double[]) pget("stateSe", e, s, n); }
	public void putParticleStateSe(int e, int s, int n, double[] se) { pput(se, "stateSe", e, s, n); }
	public int[] getParticleImpossibleStates(int e, int s, int n) { return (int[]) pget("impossible", e, s, n); }
	public void putParticleImpossibleStates(int e, int s, int n, int[] states) { pput(states, "impossible", e, s, n); }
	public double[] getParticleCoordinateMoves(int e, int s, int n) { return (double[]) pget("moves", e, s, n); }
	public void putParticleCoordinateMoves(int e, int s, int n, double a, double b) { pput(new double[] { a, b }, "moves", e, s, n); }
	public double getParticleLogEvidence(int e, int s) { return pdouble("logZ", e, s); }
	public void putParticleLogEvidence(int e, int s, double v) { pput(v, "logZ", e, s); }
	public double getParticleLogEvidenceSe(int e, int s) { return pdouble("logZSe", e, s); }
	public void putParticleLogEvidenceSe(int e, int s, double v) { pput(v, "logZSe", e, s); }
	public double getParticleEss(int e, int s) { return pdouble("ess", e, s); }
	public void putParticleEss(int e, int s, double v) { pput(v, "ess", e, s); }
	public int getParticleCountUsed(int e, int s) { Object v = pget("count", e, s); return v == null ? 0 : ((Integer) v).intValue(); }
	public void putParticleCountUsed(int e, int s, int n) { pput(n, "count", e, s); }
	/** The particles behind the network's results: the effective sample size, else the count. */
	public double getParticleEffectiveBudget(int e, int s) { double ess = getParticleEss(e, s); return Double.isNaN(ess) && getParticleCountUsed(e, s) > 0 ? getParticleCountUsed(e, s) : ess; }
	public int getParticleReplicates(int e, int s) { Object v = pget("replicates", e, s); return v == null ? 0 : ((Integer) v).intValue(); }
	public void putParticleReplicates(int e, int s, int n) { pput(n, "replicates", e, s); }
	public int[] getParticleIds(int e, int s) { return (int[]) pget("ids", e, s); }
	public void putParticleIds(int e, int s, int[] ids) { pput(ids, "ids", e, s); }
	public int[] getParticleFeedPairing(int e, int s) { return (int[]) pget("pairing", e, s); }
	public void putParticleFeedPairing(int e, int s, int[] p) { pput(p, "pairing", e, s); }
	public Map<Integer, int[]> getParticleAncestry(int e, int s) { return (Map<Integer, int[]>) pget("ancestry", e, s); }
	public void putParticleAncestry(int e, int s, Map<Integer, int[]> a) { pput(a, "ancestry", e, s); }
	public GaussianIslandSummary getParticleGaussianIsland(int e, int s) { return (GaussianIslandSummary) pget("island", e, s); }
	public void putParticleGaussianIsland(int e, int s, GaussianIslandSummary g) { pput(g, "island", e, s); }
	public org.json.JSONObject getParticleRouting(int e, int s) { return (org.json.JSONObject) pget("routing", e, s); }
	public void putParticleRouting(int e, int s, org.json.JSONObject r) { pput(r, "routing", e, s); }
	/** The accuracy of the network's results: value, second and third figures. */
	public double[] getParticleAccuracy(int e, int s) { return (double[]) pget("accuracy", e, s); }
	public String getParticleAccuracyStatus(int e, int s) { return (String) pget("accuracyStatus", e, s); }
	public void putParticleAccuracy(int e, int s, double value, double third, double second, String status) {
		// The parameters arrive as value, third, second, but are stored as value, second, third,
		// which is the order getParticleAccuracy returns.
		pput(new double[] { value, second, third }, "accuracy", e, s);
		pput(status, "accuracyStatus", e, s);
	}
	public List<double[]> getParticleAttempts(int e, int s) { return (List<double[]>) pget("attempts", e, s); }
	/**
	 * Each row is {index, a, b}, with the index held as a double.
	 */
	public void putParticleAttempt(int e, int s, int index, double a, double b) { prows("attempts", e, s).add(new double[] { index, a, b }); }
	public double[] getParticleSharpenResult(int s) { return (double[]) pget("sharpen", s); }
	public String getParticleSharpenStatus(int s) { return (String) pget("sharpenStatus", s); }
	public void putParticleSharpenResult(int s, double a, double b, double c, int n, String status) {
		// The count n is held as a double in the last slot.
		pput(new double[] { a, b, c, n }, "sharpen", s);
		pput(status, "sharpenStatus", s);
	}
	public List<double[]> getParticleSharpenAttempts(int s) { return (List<double[]>) pget("sharpenAttempts", s); }
	public void putParticleSharpenAttempt(int s, int index, double a, double b) { prows("sharpenAttempts", s).add(new double[] { index, a, b }); }
	public double[][] getParticleDiscreteJoint(int e, int s, int a, int b) { return (double[][]) pget("joint", e, s, a, b); }
	public void putParticleDiscreteJoint(int e, int s, int a, int b, double[][] j) { pput(j, "joint", e, s, a, b); }

	/** The discrete joints of the network in the scenario, by "idA|idB". */
	public Map<String, double[][]> getParticleDiscreteJoints(int e, int s) {
		Map<String, double[][]> m = new HashMap<String, double[][]>();
		String p = pkey("joint", e, s) + ":";
		for (Map.Entry<String, Object> en : particleStore.entrySet()) {
			// "joint:2:0:4:9" becomes "4|9". A network and scenario with no joints give null, not
			// an empty map.
			if (en.getKey().startsWith(p)) m.put(en.getKey().substring(p.length()).replace(':', '|'), (double[][]) en.getValue());
		}
		return m.isEmpty() ? null : m;
	}

	/** Counts, from the sampled states, the joints of the wanted node pairs of each network. */
	public void computeParticleDiscreteJointsOnDemand(int s, Map<Integer, List<Integer>> wanted) {
		for (Map.Entry<Integer, List<Integer>> w : wanted.entrySet()) {
			int e = w.getKey().intValue();
			ExtendedBN ebn = extendedBNList.getExtendedBNWithID(e);
			List<Integer> ids = w.getValue();
			// A network that is not in the model skips all its pairs. Only pairs in list order are
			// counted, so there is an (a, b) joint but no (b, a).
			for (int i = 0; ebn != null && i < ids.size(); i++) {
				for (int j = i + 1; j < ids.size(); j++) {
					int a = ids.get(i).intValue(), b = ids.get(j).intValue();
					// Reading the states can trigger a pending draw for the network.
					int[] sa = getParticleSampleStates(e, s, a), sb = getParticleSampleStates(e, s, b);
					// A pair is skipped when either node has no sampled states, when the sample
					// counts differ, or when its joint already exists.
					if (sa == null || sb == null || sa.length != sb.length || getParticleDiscreteJoint(e, s, a, b) != null) continue;
					try {
						double[][] joint = new double[ebn.getExtendedNode(a).getExtendedStates().size()][ebn.getExtendedNode(b).getExtendedStates().size()];
						// Each particle adds 1/N to its cell. The four particles (0,1), (0,1),
						// (1,0), (0,0) give [0][1] = 0.5, [1][0] = 0.25 and [0][0] = 0.25.
						for (int k = 0; k < sa.length; k++) joint[sa[k]][sb[k]] += 1.0 / sa.length;
						putParticleDiscreteJoint(e, s, a, b, joint);
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
			}
		}
	}

	/** Reorders the per-particle records of the networks in the scenario: record k takes record srcIdx[k]. */
	public void permuteParticleRecords(List<Integer> nets, int s, int[] srcIdx) {
		for (Integer e : nets) {
			String mid = ":" + e + ":" + s;
			for (Map.Entry<String, Object> en : particleStore.entrySet()) {
				String k = en.getKey();
				if (!(k.substring(k.indexOf(':')) + ":").startsWith(mid + ":")) continue;
				Object v = en.getValue();
				// Any double[] or int[] whose length equals the particle count is reordered,
				// whatever it holds; lists and maps are left alone. srcIdx {2, 0, 1} turns {a, b,
				// c} into {c, a, b}.
				if (v instanceof double[] && ((double[]) v).length == srcIdx.length) {
					double[] o = (double[]) v, r = new double[o.length];
					for (int i = 0; i < r.length; i++) r[i] = o[srcIdx[i]];
					// ConcurrentHashMap entries write setValue through to the map.
					en.setValue(r);
				} else if (v instanceof int[] && ((int[]) v).length == srcIdx.length) {
					int[] o = (int[]) v, r = new int[o.length];
					for (int i = 0; i < r.length; i++) r[i] = o[srcIdx[i]];
					en.setValue(r);
				}
			}
		}
	}

	/** The ids of the nodes observed in the network in the scenario at the given index. */
	public List<Integer> getParticleEvidenceNodes(int e, int s) {
		List<Integer> l = new ArrayList<Integer>();
		// An index outside the scenario list gives an empty list.
		if (s < 0 || s >= scenarioList.getScenarios().size()) return l;
		for (Object o : getScenarioAtIndex(s).getObservations()) {
			Observation ob = (Observation) o;
			// Each node is listed once, in the order its observations appear.
			if (ob.getConnExtendedBNId() == e && !l.contains(ob.getConnExtendedNodeId())) l.add(ob.getConnExtendedNodeId());
		}
		return l;
	}

	/** The scenario index and core calibration count of the network's last propagation, or null. */
	public double[] getParticleTreeStamp(int e) {
		return (double[]) pget("stamp", e);
	}

	/** Stamps the network's junction tree as propagated for the scenario at the core's calibration count. */
	private void putParticleTreeStamp(int e, int s, long calibrations) {
		// The calibration count is stored as a double alongside the scenario index.
		pput(new double[] { s, calibrations }, "stamp", e);
	}

	/** Keeps a draw a route committed, to be made into particles later. */
	public void putParticlePendingDraw(ExtendedBN ebn, int s, int n, long seed, Object draw) {
		// There is one pending draw per network and scenario; a later draw replaces an earlier
		// one.
		pput(new Object[] { ebn, Integer.valueOf(n), Long.valueOf(seed), draw }, "pending", ebn.getId(), s);
	}

	/** Removes and returns the pending draw of the network in the scenario, or null. */
	public Object takeParticlePendingDraw(int e, int s) {
		Object[] p = (Object[]) pget("pending", e, s);
		pput(null, "pending", e, s);
		// Only the draw itself is returned; the network, count and seed stored with it are
		// dropped.
		return p == null ? null : p[3];
	}

	/** Makes the particles of the pending draw of the network in the scenario; false if none was made. */
	public boolean materialisePendingDraw(int e, int s) {
		Object[] p = (Object[]) pget("pending", e, s);
		if (p == null) return false;
		// The record is removed before drawing, so a draw runs at most once. If drawPending reads
		// sample values, the lookup finds no pending draw and does not recurse.
		pput(null, "pending", e, s);
		return ParticlePropagation.drawPending(this, (ExtendedBN) p[0], s, ((Integer) p[1]).intValue(), ((Long) p[2]).longValue(), p[3]);
	}

	/** Makes the particles of every pending draw of the network. */
	public void materialisePendingDraws(int e) {
		String p = pkey("pending", e) + ":";
		// This iterates over a copy of the keys, because materialising removes them. For network
		// 4, the key "pending:4:2" gives scenario 2.
		for (String k : new ArrayList<String>(particleStore.keySet())) {
			if (k.startsWith(p)) materialisePendingDraw(e, Integer.parseInt(k.substring(p.length())));
		}
	}

	/**
	 * Calculates the networks as propagateDDAlgorithm does (the last flag keeps tails' zero
	 * regions) and returns the model calculated, this one; EMCliques then holds the cliques of the
	 * last network's junction tree.
	 */
	public Model propagateDDAlgorithm_BF(List scenarios, List ebns, boolean checkExpressions, boolean withAncestors,
			boolean keepTailsZeroRegions) throws ExtendedBNException, MessagePassingLinkException, PropagationException,
			InconsistentEvidenceException, PropagationTerminatedException {
		List<PropagationFlag> f = new ArrayList<PropagationFlag>();
		f.add(checkExpressions ? PropagationFlag.CHECK_EXPRESSIONS : PropagationFlag.SKIP_CHECK_EXPRESSIONS);
		if (withAncestors) f.add(PropagationFlag.WITH_ANCESTORS);
		if (keepTailsZeroRegions) f.add(PropagationFlag.KEEP_TAILS_ZERO_REGIONS);
		propagateDDAlgorithm(scenarios, ebns, f.toArray(new PropagationFlag[0]));
		List bns = ebns == null ? extendedBNList.getExtendedBNs() : ebns;
		// The cliques come from the last network of the given list, or of the model's list when
		// the list is null, not from the list extended by ancestors.
		CoreBN core = bns.isEmpty() ? null : ((ExtendedBN) bns.get(bns.size() - 1)).getConnBN();
		EMCliques = core != null && core.getJT() != null ? core.getJT().getCoreBNCliqueList() : null;
		return this;
	}

	/**
	 * The marginals of the node that the last calculation of the scenario gave: the scenario's
	 * data item, or, when the store holds none, one made from the node's current marginals.
	 */
	public MarginalDataItem getMarginalDataItem(Scenario scenario, ExtendedBN ebn, ExtendedNode node) {
		MarginalDataItemList l = marginalDataStore.getMarginalDataItemListForNode(ebn, node);
		// Items are matched by the call sign that applyScenario sets, which is the scenario id.
		String sign = String.valueOf(scenario.getId());
		for (Object o : l == null ? new ArrayList() : l.getMarginalDataItems()) {
			MarginalDataItem mdi = (MarginalDataItem) o;
			if (mdi.getDataset() != null && sign.equals(mdi.getCallSignToUpdateOn())) return mdi;
		}
		MarginalDataItem mdi = new MarginalDataItem(scenario.getName().getShortDescription());
		// The fallback item is built from the node's current marginals and is not added to the
		// store.
		mdi.updateDataSet(node);
		return mdi;
	}
}
