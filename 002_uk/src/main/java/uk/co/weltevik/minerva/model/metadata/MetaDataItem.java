/*
 * A node in a tree of metadata items, holding a name, a type, free-form attributes and lists of
 * connected extended BNs, questionnaires and scenarios. Items link downward through the children
 * list and upward only through parentId, and the recursive methods walk the children. When
 * shareScenariosOverBNs is set, adding BNs or scenarios copies this item's BN ids onto its
 * connected scenarios as their relevant BN ids. State is saved as an XML element or as one
 * "~"-separated line. Reading restores connected objects only as id strings and the type only as
 * metaDataTypeId, so a later step must turn these into real objects and set the type before write
 * or writeXML is called.
 */
package uk.co.weltevik.minerva.model.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireList;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * A MetaDataItem can have a parent MetaDataItem which loosely defines the
 * 'location' of the MetaDataItem.
 */
public class MetaDataItem implements NamedFamilyMember, Writable
{
	// whenever this class is updated, increase the version number as follows:
	public static double version = 1.2;
	// version 1.2 added a boolean to control whether decendents can see the scenarios
	// owned by this item (if it has children)
	// version 1.1 added a boolean to control whether evidence is shared across BNs
	
	// Basic properties
	private int id=0;
	/**
	 * Holds the short and long descriptions; write() reads both, so this must be non-null before
	 * saving.
	 */
	NameDescription name = null;
	/**
	 * Set only by the two-argument constructor or setType; the read methods fill metaDataTypeId
	 * instead, while writeXML and write call getType().getId().
	 */
	MetaDataType type = null;
	/**
	 * Stays -1 unless read or readXML fills it; the save methods write the id taken from type, not
	 * this field.
	 */
	int metaDataTypeId=-1;
	/**
	 * Keys and values are cast to String by containsAttributeValue; neither writeXML nor write
	 * stores this map.
	 */
	Map attributes = new HashMap();
	
	
	
	// connected object lists
	ExtendedBNList connExtendedBNList = new ExtendedBNList();
	QuestionnaireList connQuestionnaireList = new QuestionnaireList();
	ScenarioList connScenarioList = new ScenarioList();
	/**
	 * When true, addExtendedBN, setConnScenarioList and addScenario push this item's BN ids onto
	 * its scenarios; a line saved before version 1.1 keeps this default.
	 */
	boolean shareScenariosOverBNs=true;
	/**
	 * Read by getSharingScenarioMDIs; a line saved before version 1.2 keeps this default of true.
	 */
	boolean shareScenariosWithMyChildren=true;
	
	// family relationships
	int parentId=-1;
	
	// used to read in connected lists BEFORE they're linked to real objects
	String connExtendedBNsString = "";
	/**
	 * These strings hold the id lists in the form TextHelper.writeIds produces, filled by read or
	 * readXML.
	 */
	String connScenariosString = "";
	String connQuestionnairesString = "";
	
	/**
	 * Each element is cast to MetaDataItem by getDecendents, getSharingScenarioMDIs and
	 * updateConnectedObjectNamesRecursively.
	 */
	List children = new ArrayList();
	
	// used to deal with bulk deletion
	private boolean markedForDelete=false;
	
	/**
	 * Constructor used when reading MetaDataItems back in.
	 */
	public MetaDataItem()
	{
		
	}
	
	/**
	 * Constructor used to make a new metaDataItem
	 * @param name
	 * @param type
	 */
	public MetaDataItem(NameDescription name, MetaDataType type)
	{
		this.name=name;
		this.type=type;
		connExtendedBNList = new ExtendedBNList();
		connQuestionnaireList = new QuestionnaireList();
		connScenarioList = new ScenarioList();
		children = new ArrayList();
	}
	
	public void setChildren(List children) {
		this.children = children;
	}

	public List getChildren() {
		return children;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getParentId() {
		return parentId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		// The field is static, so this changes the version for every instance and the value both
		// save methods emit.
		MetaDataItem.version = version;
	}

	public NameDescription getName() {
		return name;
	}

	public void setName(NameDescription name) {
		this.name = name;
	}
	
	public MetaDataType getType() {
		return type;
	}

	public void setType(MetaDataType type) {
		this.type = type;
	}

	/**
	 * Method to return the attributes Map of this item.  An attribute consists
	 * of a String name and a String value.
	 * @return a Map of attributes, a String name with String value
	 */
	public Map getAttributes() {
		return attributes;
	}

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}
	
	public ExtendedBNList getConnExtendedBNList() {
		return connExtendedBNList;
	}

	public void setConnExtendedBNList(ExtendedBNList connExtendedBNList) {
		// A null argument becomes an empty list, so later calls such as getAllExtendedBNIds always
		// have a list to read.
		if (connExtendedBNList==null) {
			this.connExtendedBNList = new ExtendedBNList();
		}
		else {
			this.connExtendedBNList = connExtendedBNList;
		}
	}
	
	public void addExtendedBN(ExtendedBN exBN,Model m, boolean generateQuestionnaire)throws ExtendedBNException, InconsistentEvidenceException
	{
		if (exBN!=null) {
			connExtendedBNList.addExtendedBN(exBN,false);
			if (m!=null) {
				m.addExtendedBN(exBN, true);
			}
			// set shared evidence if necessary
			if (shareScenariosOverBNs){
				// The ids are taken after the new BN joins the list, so each connected scenario is
				// given every BN id including the new one.
				int relevantEBNIds[]=this.connExtendedBNList.getAllExtendedBNIds();
				for (int i=0;i<getConnScenarioList().getScenarios().size();i++) {
					Scenario s=(Scenario)getConnScenarioList().getScenarios().get(i);
					s.setUserDefinedRelevantExtendedBNIds(relevantEBNIds);
				}
			}
			// create a questionnaire if necessary
			if (generateQuestionnaire) {	
				// The questionnaire is flagged to follow the BN's name and is registered with the
				// model, when present, as well as with this item.
				Questionnaire q=Model.createQuestionnaireFromExtendedBN(exBN);
				q.setSyncToConnectedExBNName(true);
				this.addQuestionnaire(q,m);		
			}
		}
	}
	
	
	public void addQuestionnaire(Questionnaire q, Model m) {
		if (m!=null) {
			// The model is updated first, then the local list; with a null model only the local
			// list changes.
			m.addQuestionnaire(q);
		}
		this.connQuestionnaireList.addQuestionnaire(q);
	}
	
	public void addQuestionnaire(Questionnaire q) {
		connQuestionnaireList.addQuestionnaire(q);
	}
	
	public void removeExtendedBNs(List extendedBns,Model m, boolean invokeDestroyMethod) throws ModelException
	{
		for (int i =0;i<extendedBns.size();i++) {
			ExtendedBN exBN = (ExtendedBN)extendedBns.get(i);
			// A BN not connected here is skipped, so one unconnected entry does not stop removal
			// of the rest.
			try {
				this.getConnExtendedBNList().removeExtendedBN(exBN.getId());
			} catch (ExtendedBNNotFoundException e) {
				// not connected to this item, nothing to remove
			}
		}
		if (m!=null) {
			// The model receives the whole list in one call, including BNs this item never held.
			m.removeExtendedBNs(extendedBns,invokeDestroyMethod);
		}
		
	}
	public void removeExtendedBNs(ExtendedBN exBN, Model m, boolean invokeDestroyMethod) throws ModelException {
		List exBNList = new ArrayList();
		exBNList.add(exBN);
		// Wraps the single BN in a one-element list so both overloads share one removal path.
		this.removeExtendedBNs(exBNList, m, invokeDestroyMethod);
	}
	
	public void addScenario(Scenario s, Model m) {
		if (m!=null) {
			// Registers the scenario with the model, then addScenario(s) adds it locally and
			// resets its relevant BN ids.
			m.addScenario(s,null);
		}
		this.addScenario(s);
	}
	
	public QuestionnaireList getConnQuestionnaireList() {
		return connQuestionnaireList;
	}

	public void setConnQuestionnaireList(QuestionnaireList connQuestionnaireList) {
		this.connQuestionnaireList = connQuestionnaireList;
	}

	
	public ScenarioList getConnScenarioList() {
		return connScenarioList;
	}

	public void setConnScenarioList(ScenarioList connScenarioList) {
		this.connScenarioList = connScenarioList;
		// set shared evidence if necessary
		if (shareScenariosOverBNs){
			int relevantEBNIds[]=this.connExtendedBNList.getAllExtendedBNIds();
			
			// Unlike addScenario, this uses the add variant on each scenario in the new list, not
			// the set variant.
			List scenarios = connScenarioList.getScenarios();
			for (int i=0;i<scenarios.size();i++) {
				Scenario s=(Scenario)scenarios.get(i);
				s.addUserDefinedRevantExtendedBNIds(relevantEBNIds);
			}
		}
	}
	
	public void addScenario(Scenario s) {
		this.addScenario(s, true);
	}
	/**
	 * Passing false leaves the scenario's relevant BN ids untouched, as addScenarioToMetaDataItems
	 * does. If one scenario were reset on items A (BNs 1, 2) and then B (BN 3), it would end up
	 * with only {3}.
	 */
	public void addScenario(Scenario s, boolean resetRelevantEBNIds) {
		this.connScenarioList.addScenario(s);
		// set shared evidence if necessary
		if (resetRelevantEBNIds && shareScenariosOverBNs){
			int relevantEBNIds[]=this.connExtendedBNList.getAllExtendedBNIds();
			s.setUserDefinedRelevantExtendedBNIds(relevantEBNIds);
		}
	}
	
	/**
	 * Depth-first, with this item first. For A with children B (child D) and C the result is [A,
	 * B, D, C]. The children must form a tree, since a loop would recurse without end.
	 */
	public List getDecendents() {
		List allDecendants = new ArrayList();
		allDecendants.add(this);
		if (children!=null && children.size()>0) {
			for (int i= 0;i<children.size();i++) {
				MetaDataItem child=(MetaDataItem)children.get(i);
				List childsDecendents=child.getDecendents();
				allDecendants.addAll(childsDecendents);
			}
		}
		return allDecendants;
	}
	
	/**
	 * Returns this item if it shares with its children; otherwise returns the highest sharing
	 * items found down each branch. For A (false) with children B (true) and C (false, child D
	 * true) the result is [B, D]. A leaf that does not share gives an empty list.
	 */
	public List getSharingScenarioMDIs() {
		List rootMDISThatShareScenariosWithItsChildren = new ArrayList();
		if (isShareScenariosWithMyChildren()) {
			rootMDISThatShareScenariosWithItsChildren.add(this);
			return rootMDISThatShareScenariosWithItsChildren;
		}
		for (int i = 0;i<children.size();i++) {
			MetaDataItem mdi = (MetaDataItem)children.get(i);
			List rootOfChild = mdi.getSharingScenarioMDIs();
			rootMDISThatShareScenariosWithItsChildren.addAll(rootOfChild);
		}
		return rootMDISThatShareScenariosWithItsChildren;
	}
	
	
	/**
	 * Ids are concatenated item by item in list order, so a BN connected to two items appears
	 * twice; an empty list gives an empty array.
	 */
	public static int[] getExtendedBNIds(List metaDataItems) {
		List allebns = new ArrayList();
		for (int i =0;i<metaDataItems.size();i++) {
			MetaDataItem mdi = (MetaDataItem)metaDataItems.get(i);
			List extendedBNs = mdi.connExtendedBNList.getExtendedBNs();
			allebns.addAll(extendedBNs);
		}
		int allebnids[] = new int[allebns.size()];
		for (int i = 0;i<allebns.size();i++) {
			ExtendedBN ebn = (ExtendedBN)allebns.get(i);
			allebnids[i]=ebn.getId();
		}
		return allebnids;
	}
	
	public static void addScenarioToMetaDataItems(Scenario s, List mdis) {
		
		for (int i = 0; i<mdis.size();i++) {
			MetaDataItem mdi = (MetaDataItem)mdis.get(i);
			// False keeps each item from overwriting the scenario's relevant BN ids in turn.
			mdi.addScenario(s,false);
		}
	}
	
	
	/**
	 * Method to search this MetaDataItem for an attribute whose name equals
	 * attributeName (ignoring case) and whose value matches the regular
	 * expression value
	 * @param attributeName
	 * @param value
	 * @return boolean 
	 */
	public boolean containsAttributeValue(String attributeName, String value) {
		Set keys = attributes.keySet();
		Iterator iterator = keys.iterator();
		// Every key is checked because matching ignores case, so keys differing only in case are
		// all tried before false is returned.
		while (iterator.hasNext()) {
			String attName = (String)iterator.next();
			if (attName.equalsIgnoreCase(attributeName)) {
				String actualValue=(String)attributes.get(attName);
				Pattern p = Pattern.compile(value);
				Matcher m = p.matcher(actualValue);
				// find() accepts a match anywhere in the value, so the pattern "abc" matches
				// "xabcx"; an invalid pattern makes compile throw.
				if (m.find()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void updateConnectedObjectNames(String pathName) {
		ExtendedBNList extendedBNList = this.getConnExtendedBNList();
		List ebns = extendedBNList.getExtendedBNs();
		for (int i =0;i<ebns.size();i++) {
			ExtendedBN ebn = (ExtendedBN)ebns.get(i);
			NameDescription n = ebn.getName();
			// The long description becomes the path plus "." plus the short description, e.g. path
			// "Site.Plant" and short "Pump" give "Site.Plant.Pump".
			n.setLongDescription(pathName+ "." + n.getShortDescription());
			ebn.setName(n);
		}
		QuestionnaireList questionnaireList = getConnQuestionnaireList();
		List qlist = questionnaireList.getQuestionnaires();
		for (int i=0;i<qlist.size();i++) {
			Questionnaire questionnaire =(Questionnaire)qlist.get(i);
			NameDescription n = questionnaire.getName();
			n.setLongDescription(pathName+ "." + n.getShortDescription());
			questionnaire.setName(n);
		}
	}
	
	public void updateConnectedObjectNamesRecursively(MetaData metaDataroot) {
		// Each item asks the root for its own path, so every level is named from the top, parents
		// before children.
		String mdiPathName =metaDataroot.getPathAsName(this);
		this. updateConnectedObjectNames(mdiPathName);
		List children = this.getChildren();
		for (int i = 0; i< children.size();i++) {
			MetaDataItem mdi = (MetaDataItem)children.get(i);
			mdi.updateConnectedObjectNamesRecursively(metaDataroot);
		}
	}
	
	public void writeXML(Element parentElement) {
		Element metaDataItem = XMLUtilities.createElement(parentElement,"meta_data_item","");
		metaDataItem.addAttribute("class",this.getClass().getName());
		metaDataItem.addAttribute("version",""+version);
		metaDataItem.addAttribute("id",""+id);
		XMLUtilities.createNameElement(metaDataItem,this.name);
		XMLUtilities.createElement(metaDataItem,"parent_id",""+parentId);
		// The type id is written under parent_metadata_type; readXML reads it back into
		// metaDataTypeId.
		XMLUtilities.createElement(metaDataItem,"parent_metadata_type",""+this.getType().getId());

		XMLUtilities.createElement(metaDataItem,"share_scenarios_over_BNs",""+shareScenariosOverBNs);
		
		XMLUtilities.createElement(metaDataItem,"share_scenarios_with_my_children",""+shareScenariosWithMyChildren);
		
		// Connected objects are saved only as id strings, which readXML stores in the
		// conn...String fields.
		String tempString=TextHelper.writeIds(this.getConnExtendedBNList().getExtendedBNs());
		XMLUtilities.createElement(metaDataItem,"connected_extendedBN_list",tempString);
		
		tempString=TextHelper.writeIds(this.getConnQuestionnaireList().getQuestionnaires());
		XMLUtilities.createElement(metaDataItem,"connected_questionaire_list",tempString);
		
		tempString=TextHelper.writeIds(this.getConnScenarioList().getScenarios());
		XMLUtilities.createElement(metaDataItem,"connected_scenario_list",tempString);
		
	}
	
	
	public List write()
	throws uk.co.weltevik.minerva.util.model.MinervaReadWriteException {
		List objects = new ArrayList();
		
		StringBuffer fields = new StringBuffer();
		
		// The field order here is the order read() consumes: class, version, id, short and long
		// description, parentId, type id, the two flags, then the three id lists.
		fields.append(this.getClass().getName()).append("~");
		fields.append(MetaDataItem.version).append("~");
		
		fields.append(id).append("~");
		// StringTokenizer in read skips empty tokens, so positions only line up if no field is
		// empty; the descriptions go through convertEmptiesAndNewLines before joining.
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		fields.append(parentId).append("~");
		fields.append(this.getType().getId()).append("~");
		fields.append(shareScenariosOverBNs).append("~");
		fields.append(shareScenariosWithMyChildren).append("~");
		fields.append(TextHelper.writeIds(this.getConnExtendedBNList().getExtendedBNs())).append("~");
		fields.append(TextHelper.writeIds(this.getConnQuestionnaireList().getQuestionnaires())).append("~");
		fields.append(TextHelper.writeIds(this.getConnScenarioList().getScenarios()));

		// The whole item is one line, so read advances the line index by exactly one.
		objects.add(fields.toString());
		
		return objects;
	}
	
	public void readXML(Element metaDataItem) throws MinervaClassMismatchException, Exception{
		
		String tempString = XMLUtilities.getStringAttributeValue(metaDataItem,"class");
		// Rejects an element whose class attribute names another class, before any field is read.
		GenericHelper.checkForClassMismatch(tempString,this.getClass().getName());
		XMLUtilities.getDoubleAttributeValue(metaDataItem,"version").doubleValue();
		this.id=XMLUtilities.getIntAttributeValue(metaDataItem,"id");
		this.name=XMLUtilities.getNameObject(metaDataItem);
		parentId=XMLUtilities.getIntValue(metaDataItem,"parent_id");
		this.metaDataTypeId=XMLUtilities.getIntValue(metaDataItem,"parent_metadata_type");

		// These two elements are read for every element, with no check on the version attribute.
		shareScenariosOverBNs=XMLUtilities.getBooleanValue(metaDataItem,"share_scenarios_over_BNs");
		shareScenariosWithMyChildren=XMLUtilities.getBooleanValue(metaDataItem,"share_scenarios_with_my_children");
		
		// store the connected object strings
		this.connExtendedBNsString=XMLUtilities.getStringValue(metaDataItem,"connected_extendedBN_list");
		this.connQuestionnairesString=XMLUtilities.getStringValue(metaDataItem,"connected_questionaire_list");
		this.connScenariosString=XMLUtilities.getStringValue(metaDataItem,"connected_scenario_list");
		
	}
	
	
	public int read(List strings,int currentLineNumber)
	throws MinervaReadWriteException {
		
		try {
			
			// Only the line at currentLineNumber is read; the return value is the index of the
			// next line.
			String fields = (String)strings.get(currentLineNumber);
			
			StringTokenizer st = new StringTokenizer(fields,"~");
			String tempString = st.nextToken();
			GenericHelper.checkForClassMismatch(tempString,this.getClass().getName());
			// This local shadows the static version, so reading an old line does not change the
			// class version.
			double version = Double.valueOf(st.nextToken()).doubleValue();
			
			this.id=Integer.parseInt(st.nextToken());
			this.name=new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()),TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			parentId=Integer.parseInt(st.nextToken());
			this.metaDataTypeId=Integer.parseInt(st.nextToken());
			
			// added share scenarios over BNs to version 1.1
			if (version>=1.1) {
				
				// Boolean parsing yields true only for "true" in any case; any other token gives
				// false.
				shareScenariosOverBNs=new Boolean(st.nextToken()).booleanValue();
			}
			
			// added share scenarios with children to version 1.2
			if (version>=1.2) {	
				shareScenariosWithMyChildren=new Boolean(st.nextToken()).booleanValue();
			}
			
			// store the connected object strings
			this.connExtendedBNsString=TextHelper.convertEmptiesAndNewLines(st.nextToken());
			this.connQuestionnairesString=TextHelper.convertEmptiesAndNewLines(st.nextToken());
			this.connScenariosString=TextHelper.convertEmptiesAndNewLines(st.nextToken());
			
			// Reached only if every token parsed, so the index does not advance on failure.
			currentLineNumber += 1;
		}
		catch (Exception e) {
			throw new MinervaReadWriteException("Problem reading MetaDataItem at line "+(currentLineNumber+1),e);
		}
		
		return currentLineNumber;
		
	}

	public String getConnExtendedBNsString() {
		return connExtendedBNsString;
	}

	public void setConnExtendedBNsString(String connExtendedBNsString) {
		this.connExtendedBNsString = connExtendedBNsString;
	}

	public String getConnQuestionnairesString() {
		return connQuestionnairesString;
	}

	public void setConnQuestionnairesString(String connQuestionnairesString) {
		this.connQuestionnairesString = connQuestionnairesString;
	}

	
	public String getConnScenariosString() {
		return connScenariosString;
	}

	public void setConnScenariosString(String connScenariosString) {
		this.connScenariosString = connScenariosString;
	}

	public int getMetaDataTypeId() {
		return metaDataTypeId;
	}

	public void setMetaDataTypeId(int metaDataTypeId) {
		this.metaDataTypeId = metaDataTypeId;
	}

	public boolean isShareScenariosOverBNs() {
		return shareScenariosOverBNs;
	}

	public void setShareScenariosOverBNs(boolean shareScenariosOverBNs) {
		this.shareScenariosOverBNs = shareScenariosOverBNs;
	}

	public boolean isShareScenariosWithMyChildren() {
		return shareScenariosWithMyChildren;
	}

	public void setShareScenariosWithMyChildren(boolean shareScenariosWithMyChildren) {
		this.shareScenariosWithMyChildren = shareScenariosWithMyChildren;
	}
	
	public void markForDelete() {
		// Nothing in this class clears the flag; it only records the mark for isMarkedForDelete.
		this.markedForDelete=true;
	}
	
	public boolean isMarkedForDelete() {
		return this.markedForDelete;
	}
}
