package uk.co.weltevik.minerva.guicomponents.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a means of defining the default
 * properties of an object. These might include font
 * properties, line colours etc. A single instance of
 * of this class will likely apply to all of the node
 * properties within a given layout.
 *
 */
public class ObjectDefaults
{
    //ObjectDefaults cascade down to the parent which is used
    //when the property on a lower ObjectDefault is not defined
    ObjectDefaults inheritSettingsFrom = null;
    
    //the OD is typically attached to an object, this is used so we can
    //identify which object contains this properties - it also gives
    //GUIs working with OD's somethere to get/send the information
    private Object linkedObject = null;
    
    //All default settings are held in a map.
    //This code supports numbers, strings and hashmaps as possible values
    Map mapOfDefaults = new HashMap();
    
    private String name = "Undefined";
    
    /**
     * Retrieves the name of this default instance - may be null
     * @return Returns the name of this default instance - may be null
     */
    public String getName()
    {
        return name;
    }
    /**
     * Sets the name of this default instance - not effectively used anywhere
     * but might be useful for debugging
     * @param name The name of this default instance - not effectively used anywhere
     * but might be useful for debugging
     */
    public void setName(String name)
    {
        this.name = name;
    }
    /**
     * Stores the supplied value under the given key as it is, without
     * converting it to a String.
     *
     * @param name The name of the default being imported
     * @param value The value of the default being imported as an Object
     */
    public void addObjectAsDefaultToMap(String name, Object value)
    {
        // The value is kept as given, so a HashMap or other non-String stays usable by clone(),
        // but the typed getters below cast to String and will fail on it.
        mapOfDefaults.put(name, value);
    }
    /**
     * Stores the String form of the supplied value under the given key.
     */
    public void addDefaultToMap(String name, Object value)
    {
        // Every value is stored as its toString() form, so typed getters can parse it later. A
        // null value throws NullPointerException here.
        mapOfDefaults.put(name, value.toString());
    }
    
    
    /**
     * Returns the requested default value, the default value will likely be a String or
     * other Object and thus will require casting.
     */
    public Object getDefaultValue(String defaultName, boolean lookInParentIfNotAvailable)
    {
        Object defaultValue = null;
        
        //get the object stored in the map with the key defaultName
        if (mapOfDefaults.containsKey(defaultName)) defaultValue = mapOfDefaults.get(defaultName);
        
        
        //if the value is not found and we are instructed to look in the parent
        //OD and the parent OD exists then we will get the requested item from
        //the parent OD
        if ((defaultValue == null) && (lookInParentIfNotAvailable) && (inheritSettingsFrom != null))
        {
            // The flag is passed on, so the search walks the whole chain until a non-null value or
            // the root. A cycle in the inheritSettingsFrom links would recurse until the stack
            // overflows.
            defaultValue = inheritSettingsFrom.getDefaultValue(defaultName, lookInParentIfNotAvailable);
        }
        
        //return the value that we found or null
        return defaultValue;
    }
    
    /**
     * This method finds the top level OD
     */
    public ObjectDefaults getTopLevelOD()
    {
        if (this.inheritSettingsFrom != null)
        {
            // Recurses up the chain. An OD with no parent is its own top level.
            return this.inheritSettingsFrom.getTopLevelOD();
        }
        else return this;
    }
    
    /**
     * Will return the first ObjectDefault via its inheritSettingsFrom property that
     * contains the required default. If ignoreThisOD is true then the variable defaultName
     * will be not be searched for in this OD.
     */
    public ObjectDefaults getFirstODThatContainsDefault(String defaultName, boolean ignoreThisOD)
    {
        ObjectDefaults selod = null;
        
        // This tests key presence, not a non-null value, so a key stored as null still stops the
        // search here. ignoreThisOD applies only to this OD; every parent is searched normally.
        if (this.mapOfDefaults.containsKey(defaultName) && !ignoreThisOD)
        {
            //if this current ObjectDefaults contains the default in question
            //then we will return a refernce to it and check no further up
            selod = this;
        }
        else if (this.inheritSettingsFrom != null)
        {
            //don't contain the key defaultName so we will check the next OD
            selod = this.inheritSettingsFrom.getFirstODThatContainsDefault(defaultName, false);
        }
        else
        {
            //the defaultName key is not in this OD or it's parent
            selod = null;
        }
        
        return selod;
    }
    
    /**
     * Returns a boolean default, returns false if no default exists
     */
    public boolean getDefaultValueAsBoolean(String defaultName, boolean lookInParentIfNotAvailable)
    {
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        if (value == null) return false; //else NPE when casting to String
        // Only the text "true", in any case, gives true; any other String gives false. A
        // non-String value such as a HashMap throws ClassCastException.
        return new Boolean((String)value).booleanValue();
    }
    
    /**
     * Returns an integer default, may return -1 if the value does not exist/
     * is not an integer
     */
    public int getDefaultValueAsInteger(String defaultName, boolean lookInParentIfNotAvailable)
    {
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        if(value == null) return -1; // else NPE when casting to String
        try
        {
            // A stored "3.5" or "" makes parseInt fail, so -1 comes back. -1 is also what a
            // missing key gives, so a real stored -1 cannot be told apart from those cases.
            return Integer.parseInt((String)value);
        }
        catch(NumberFormatException nfe)
        {
            return -1;
        }
    }
    
    /**
     * Returns a double default, returns NaN if the value does not exist/
     * is not a number
     */
    public double getDefaultValueAsDouble(String defaultName, boolean lookInParentIfNotAvailable)
    {
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        if(value == null) return Double.NaN; // else NPE when casting to String
        try
        {
            // A missing or unparsable value gives NaN. Test the result with Double.isNaN, because
            // NaN == NaN is false.
            return Double.parseDouble((String)value);
        }
        catch(NumberFormatException nfe)
        {
            return Double.NaN;
        }
    }
    
    /**
     * Returns the value of a String default, will likely need to be converted from String
     * by calling class - returns an empty String if no default exists
     */
   public String getDefaultValueAsString(String defaultName, boolean lookInParentIfNotAvailable)
    {
       Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
       if(value == null) return ""; // else NPE when casting to String
        // A present value that is not a String throws ClassCastException rather than returning "".
        return (String)value;
    }
    
    
    
    public ObjectDefaults getInheritSettingsFrom()
    {
        return inheritSettingsFrom;
    }
    
    public boolean containsKey(Object key)
    {
        // This is an exact-match test on this OD only; parents are not consulted.
        return mapOfDefaults.containsKey(key);
    }
    
    public boolean containsStingKey(String key)
    {
    	// This does a linear scan because the map is keyed case-sensitively. "Font" matches a
    	// stored "font". Non-String keys are skipped.
    	Set dcs = mapOfDefaults.keySet();
    	Iterator iterator = dcs.iterator();
    	while(iterator.hasNext())
    	{
    		Object object = iterator.next();
    		if(object instanceof String)
    		{
    			String s = (String)object;
    			if(s.equalsIgnoreCase(key))
    			{
    				return true;
    			}
    		}
    		
    	}
    	
    	return false;
    }
    public Object removeKey(Object key)
    {
        return mapOfDefaults.remove(key);
    }
    public void setInheritSettingsFrom(ObjectDefaults inheritSettingsFrom)
    {
        this.inheritSettingsFrom = inheritSettingsFrom;
    }
    public Map getMapOfDefaults()
    {
        // This returns the live map, not a copy; changes made through it alter this OD.
        return mapOfDefaults;
    }
    public void setMapOfDefaults(Map mapOfDefaults)
    {
        // The supplied map is adopted as is, not copied, so the caller and this OD share it
        // afterwards.
        this.mapOfDefaults = mapOfDefaults;
    }
    
    /**
     * Creates a cloned copy of this OD. The settings are cloned
     * but the ODs "cascade down" attached are not.
     *
     * This method supports the following object types:
     * <ul>
     * <LI>Integers</LI>
     * <LI>Doubles</LI>
     * <LI>Floats</LI>
     * <LI>Booleans</LI>
     * <LI>Strings</LI>
     * <LI>HashMaps</LI>
     * </ul>
     */
    public Object clone()
    {        
        ObjectDefaults od = new ObjectDefaults();
        
        //iterate over the nodes settings
        Set dcs = mapOfDefaults.keySet();
        Iterator iterator = dcs.iterator();
        while(iterator.hasNext())
        {
            // Keys are cast to String, so a non-String key makes clone throw ClassCastException.
            String setting = (String)iterator.next();
            Object mappedValue = mapOfDefaults.get(setting);
            Object clonedCopy = null;
            
            if(mappedValue instanceof Integer)
            {
                //clone the old integer by calling the Integer constructor
                int i = ((Integer)mappedValue).intValue();
                clonedCopy = new Integer(i);
            }
            if(mappedValue instanceof Double)
            {
                //clone the old double by calling the Double constructor
                double d = ((Double)mappedValue).doubleValue();
                clonedCopy = new Double(d);
            }
            // Strings are immutable, so the same instance is reused.
            if(mappedValue instanceof String)
            {
                //strings are immutable so the same instance is reused
                clonedCopy = mappedValue;
            }
            if(mappedValue instanceof Float)
            {
                //clone the old float by calling the float constructor
                float f = ((Float)mappedValue).floatValue();
                clonedCopy = new Float(f);
            }
            if(mappedValue instanceof Boolean)
            {
                //clone the old boolean by calling the boolean constructor
                boolean b = ((Boolean)mappedValue).booleanValue();
                clonedCopy = new Boolean(b);
            }
            // Values of any type not tested here, including ObjectDefaults, leave clonedCopy null
            // and are dropped from the copy.
            if(mappedValue instanceof HashMap)
            {
                //the object we have found is another HashMap so we are best
                //off creating this using it's constructor and then populating
                //it using a static method that will iterate as this method does
                clonedCopy = new HashMap();
                cloneHashMap((HashMap)mappedValue, (HashMap)clonedCopy);
            }
            
            //we have ckecked for various types so we should be able to
            //add our cloned object to the hashMap again
            if(clonedCopy != null)
            {
                // Anything that is not a HashMap goes through addDefaultToMap and is stored as a
                // String. An Integer 5 comes back as "5", so the clone's map types differ from the
                // source's while the typed getters still work.
                if (clonedCopy instanceof HashMap) od.addObjectAsDefaultToMap(setting, clonedCopy);
                else od.addDefaultToMap(setting, clonedCopy);
            }
        }        
        // The parent is shared, not cloned, so the copy keeps cascading to the same chain.
        od.setInheritSettingsFrom(this.inheritSettingsFrom);
        return od;
    }
    /**
     * This is a recursive deep copy. Unlike clone(), values keep their types and nested
     * ObjectDefaults are cloned. A map that contains itself would recurse without end.
     */
    private static void cloneHashMap(HashMap oldhm, HashMap newhm)
    {
        //iterate over the nodes settings
        Set dcs = oldhm.keySet();
        Iterator iterator = dcs.iterator();
        while(iterator.hasNext())
        {
            String setting = (String)iterator.next();
            Object mappedValue = oldhm.get(setting);
            Object clonedCopy = null;
            
            if(mappedValue instanceof Integer)
            {
                //clone the old integer by calling the Integer constructor
                int i = ((Integer)mappedValue).intValue();
                clonedCopy = new Integer(i);
            }
            if(mappedValue instanceof Double)
            {
                //clone the old double by calling the Double constructor
                double d = ((Double)mappedValue).doubleValue();
                clonedCopy = new Double(d);
            }
            if(mappedValue instanceof String)
            {
                //strings are immutable so the same instance is reused
                clonedCopy = mappedValue;
            }
            if(mappedValue instanceof Float)
            {
                //clone the old float by calling the float constructor
                float f = ((Float)mappedValue).floatValue();
                clonedCopy = new Float(f);
            }
            if(mappedValue instanceof Boolean)
            {
                //clone the old boolean by calling the boolean constructor
                boolean b = ((Boolean)mappedValue).booleanValue();
                clonedCopy = new Boolean(b);
            }
            if(mappedValue instanceof HashMap)
            {
                //the object we have found is another HashMap so we are best
                //off creating this using it's constructor and then populating
                //it using a static method that will iterate as this method does
                clonedCopy = new HashMap();
                cloneHashMap((HashMap)mappedValue, (HashMap)clonedCopy);
            }
            if(mappedValue instanceof ObjectDefaults)
            {
            	ObjectDefaults od = (ObjectDefaults)mappedValue;
               // The nested OD's own clone() still turns its non-HashMap values into Strings.
               clonedCopy = od.clone();
            }
            
            //we have ckecked for various types so we should be able to
            //add our cloned object to the hashMap again
            if(clonedCopy != null)
            {
                newhm.put(setting, clonedCopy);
            }
        }
    }
    
    
    
    /**
     * This method will take a supplied Map (must be Map<String, x>) and add all of its key, value
     * pairs to this ObjectDefaults. If <code>override</code> is true then all of the supplied values
     * will be added a la where else when override is set to false this will only happen for keys
     * that does not exist in this node.
     */
    public void incorporate(Map mapToIncorporate, boolean override)
    {
        Set keys = mapToIncorporate.keySet();
        Iterator iter = keys.iterator();
        
        while (iter.hasNext())
        {
            Object key = iter.next();
            // The test looks only at this OD's own map, not at its parents.
            boolean containsKey = this.mapOfDefaults.containsKey(key);
            
            //only add the key value pair if the key does not exist and override is set to false
            //or override is set to true
            if ((containsKey == true && override) || !containsKey)
            {
                // Values are stored as given, without a String conversion, so the typed getters
                // may need a cast that fails later.
                this.mapOfDefaults.put(key, mapToIncorporate.get(key));
            }
        }
    }

    /**
     * Retrieves the object to which this ObjectDefaults is linked/belongs to.
     * E.g. This may be a node
     */
	public Object getLinkedObject()
	{
		// A linked object set lower in the chain shadows any set on a parent; with none set
		// anywhere, the result is null.
		if(linkedObject != null) return linkedObject;
		else if(this.inheritSettingsFrom != null) return inheritSettingsFrom.getLinkedObject();
		else return null;
	}

	/**
	 * Stores the object to which this ObjectDefaults is linked/belongs to.
     * E.g. This may be a node
	 */
	public void setLinkedObject(Object linkedObject)
	{
		this.linkedObject = linkedObject;
	}
}
