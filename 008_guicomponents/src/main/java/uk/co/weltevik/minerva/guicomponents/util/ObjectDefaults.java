/*
 * Keeps named default settings in a map and resolves lookups through an optional chain of parent
 * ObjectDefaults set with setInheritSettingsFrom. getDefaultValue checks this object's map first
 * and, when asked, climbs the chain until some ancestor yields a non-null value. The typed getters
 * build on it and turn a missing or unparsable value into a fixed fallback. addDefaultToMap stores
 * values as strings, which is the form the typed getters cast to. clone copies the map into a new
 * instance that shares the same parent, and incorporate merges another map into this one.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A class to hold default settings
 */
public class ObjectDefaults  {
    
    /**
     * Parent used for inherited lookups; null marks the top of the chain. The chain is walked by
     * recursion, so a loop back to an earlier object would recurse until the stack overflows.
     */
    ObjectDefaults inheritSettingsFrom = null;
    /**
     * Raw untyped map; clone casts its keys to String and the typed getters cast its values to
     * String, so entries are expected to use String keys.
     */
    Map mapOfDefaults = new HashMap();
    private String name="Undefined";
    
    public ObjectDefaults() {
        
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Adds an object to the map of settings
     * @param name
     * @param value
     */
    public void addObjectAsDefaultToMap(String name, Object value) {
        mapOfDefaults.put(name, value);   
    }
    
    /**
     * Adds a default value to the map - objects are added as string values
     * @param name
     * @param value
     */
    public void addDefaultToMap(String name, Object value) {
        // Stores value.toString(), so an Integer 5 is kept as "5", which getDefaultValueAsInteger
        // can parse back. A null value throws NullPointerException here.
        mapOfDefaults.put(name, value.toString());   
    }
    
    /**
     * A key that is present but mapped to null counts as absent and falls through to the parent.
     * Passing true upward keeps the search going through the whole chain. The result is null when
     * no level holds a non-null value, or when lookInParentIfNotAvailable is false and this map
     * has none.
     */
    public Object getDefaultValue(String defaultName, boolean lookInParentIfNotAvailable) {
        Object defaultValue = null;
        
        if (mapOfDefaults.containsKey(defaultName)) {
            defaultValue = mapOfDefaults.get(defaultName);
        }
    
        
        if (defaultValue == null) {
            if(lookInParentIfNotAvailable && (inheritSettingsFrom != null)) {
           defaultValue = inheritSettingsFrom.getDefaultValue(defaultName, true);
            }
            
        }
        
        return defaultValue;
        
    }
    
    public ObjectDefaults getTopLevelOD() {
        if(inheritSettingsFrom != null) {
            return inheritSettingsFrom.getTopLevelOD();
        } else {
            return this;
        }
    }
    
    /**
     * ignoreThisOD skips only the object it is called on, because false is passed upward. Unlike
     * getDefaultValue, a key mapped to null still counts as present. Returns null when no level
     * has the key.
     */
    public ObjectDefaults getFirstODThatContainsDefault(String defaultName, boolean ignoreThisOD) {
        ObjectDefaults selod = null;
        
        if (mapOfDefaults.containsKey(defaultName) && ignoreThisOD == false) {
            return this;  
        }  else {
            if (inheritSettingsFrom != null) {
                return inheritSettingsFrom.getFirstODThatContainsDefault(defaultName,false);
            }  else {
                return null;
            }
        }
        
        
        
        
    }
    
    /**
     * The value must be a String. The Boolean string constructor gives true only for "true" in any
     * letter case, so "yes", "1" or a missing key all give false.
     */
    public boolean getDefaultValueAsBoolean(String defaultName, boolean lookInParentIfNotAvailable) {
        
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
    
        if (value == null) {
            return false;
        } else {
            return (new Boolean((String)value)).booleanValue();
        }
        
    }
    
    /**
     * If the integer cannot be found or parsed -1 is returned - this is dealt with elsewhere
     * @return
     */
    public int getDefaultValueAsInteger(String defaultName, boolean lookInParentIfNotAvailable) {
          
        // Example: "12" gives 12, while "12.5" or "abc" gives -1. A stored "-1" cannot be told
        // apart from a missing key.
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        
        if (value == null) {
            return -1;
        } else {
             try {
            return Integer.parseInt((String)value);
             }
             catch (NumberFormatException nfe) {
                 return -1; 
             }
        }
        
        
        
    }
    
    
    
    /**
     * If the double cannot be found or parsed NaN is returned - this is dealt with elsewhere
     * @return
     */
    public double getDefaultValueAsDouble(String defaultName, boolean lookInParentIfNotAvailable) {
        
        // Callers detect a miss with Double.isNaN. Example: "3.5" gives 3.5 and "x" gives NaN.
        Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        
        if (value == null) {
            return Double.NaN;
        } else {
    
            try {
       return Double.parseDouble((String)value);
            }
            catch (NumberFormatException nfe) {
                return Double.NaN;   
            }
            
        }
        
    }
    
    
   /**
     * If the string cannot be found a "" is returned - this is dealt with elsewhere
     * @return
     */
    public String getDefaultValueAsString(String defaultName, boolean lookInParentIfNotAvailable) {
        
       Object value = getDefaultValue(defaultName, lookInParentIfNotAvailable);
        
        if (value == null) {
            return "";
        } else {
    
            return (String)value;
        }
        
    }
    
    public ObjectDefaults getInheritSettingsFrom() {
        return inheritSettingsFrom;
    }
    
    public boolean  containsKey(Object key) {
        return mapOfDefaults.containsKey(key); 
    }
    
    /**
     * Does a case insensitive query of only the keys
     * @param key
     * @return
     */
    public boolean  containsStingKey(String key) {
        
        // Scans only this object's own keys, one by one, and skips non-String keys; parents are
        // not consulted. Example: a stored key "Width" matches the query "WIDTH".
        Set dcs = mapOfDefaults.keySet();
        for (Object object : dcs) {
            
            
            if(object instanceof String) {
                String s = (String)object;
                
                if(s.equalsIgnoreCase(key)) {
                    return true;
                }
                
            }
        }
        
        return false;
        
   
    }
    
    public Object  removeKey(Object key) {
        return mapOfDefaults.remove(key);
    }
    
    public void setInheritSettingsFrom(ObjectDefaults inheritSettingsFrom) {
        this.inheritSettingsFrom = inheritSettingsFrom;
    }
    
    /**
     * Returns the live map, so edits made through it affect every later lookup. setMapOfDefaults
     * likewise adopts the caller's map as it is.
     */
    public Map getMapOfDefaults() {
        return mapOfDefaults;
    }
    
    
    public void setMapOfDefaults(Map mapOfDefaults) {
        this.mapOfDefaults = mapOfDefaults;
    }
    
 
    
    /**
     * Integer, Double, Float and Boolean values are rebuilt and stored through addDefaultToMap, so
     * they come back as strings. Example: Integer 5 becomes "5". Strings are kept as they are, and
     * HashMap values are deep-copied as maps. Any other value type, including an ObjectDefaults
     * held at this level, is left out of the copy. Each key is cast to String, so a non-String key
     * throws ClassCastException.
     */
    public Object clone() {
        ObjectDefaults od = new ObjectDefaults();
        
        Set dcs = mapOfDefaults.keySet();
        Iterator iterator = dcs.iterator();
        
        while(iterator.hasNext())
        {
            String setting=null;
            
            setting = (String)iterator.next();
            
            
            Object mappedValue = mapOfDefaults.get(setting);
            
            
            
            Object clonedCopy = null;
            
            if(mappedValue instanceof Integer) clonedCopy = new Integer(((Integer)mappedValue).intValue());
            
            if(mappedValue instanceof Double) clonedCopy = new Double(((Double)mappedValue).doubleValue());
            
            if(mappedValue instanceof String) clonedCopy = (String)mappedValue;
            
            if(mappedValue instanceof Float) clonedCopy = new Float(((Float)mappedValue).floatValue());
            
            if(mappedValue instanceof Boolean) clonedCopy = new Boolean(((Boolean)mappedValue).booleanValue());
            
            if(mappedValue instanceof HashMap) {
            clonedCopy = new HashMap();
            cloneHashMap((HashMap)mappedValue, (HashMap)clonedCopy);
            } 
            
            if(clonedCopy!=null)
            {
                
                if(clonedCopy instanceof HashMap) {
                od.addObjectAsDefaultToMap(setting,clonedCopy);
                } else {
                od.addDefaultToMap(setting,clonedCopy);
                }
            }
            
        }
        
        
        // The parent is shared rather than copied, so the clone resolves inherited values through
        // the same chain as the original.
        od.setInheritSettingsFrom(this.inheritSettingsFrom);
        
        return od;
    }
    
    
    /**
     * Applies the same type rules as clone, but copied values keep their own types, and
     * ObjectDefaults values are copied through their clone. Recursion handles maps nested at any
     * depth.
     */
    private static void cloneHashMap(HashMap oldhm, HashMap newhm) {
        
        
        
        Set dcs = oldhm.keySet();
        Iterator iterator = dcs.iterator();
        
        while(iterator.hasNext())
        {
            String setting=null;
            
            setting = (String)iterator.next();
            
            
            Object mappedValue = oldhm.get(setting);
            
            
            
            Object clonedCopy = null;
            
            if(mappedValue instanceof Integer) clonedCopy = new Integer(((Integer)mappedValue).intValue());
            
            if(mappedValue instanceof Double) clonedCopy = new Double(((Double)mappedValue).doubleValue());
            
            if(mappedValue instanceof String) clonedCopy = (String)mappedValue;
            
            if(mappedValue instanceof Float) clonedCopy = new Float(((Float)mappedValue).floatValue());
            
            if(mappedValue instanceof Boolean) clonedCopy = new Boolean(((Boolean)mappedValue).booleanValue());
            
            if(mappedValue instanceof HashMap) {
                clonedCopy = new HashMap();
                cloneHashMap((HashMap)mappedValue, (HashMap)clonedCopy);
            } 
            
            if(mappedValue instanceof ObjectDefaults) {
                clonedCopy = ((ObjectDefaults)mappedValue).clone();
                
            } 
            
            
            if(clonedCopy!=null)
            {
                newhm.put(setting,clonedCopy);
            }
            
        }
        
        
    }
    
    /**
     * Example: with {a=1} here and {a=2, b=3} given, override false keeps a=1 and adds b=3, while
     * override true gives a=2 and b=3. Values go in unconverted and only this object's own map
     * changes.
     */
    public void incorporate(Map mapToIncorporate, boolean override) {
        
        
        Set keys = mapToIncorporate.keySet();
        Iterator iter = keys.iterator();
        
        while(iter.hasNext()) {
            
            Object key = iter.next();
            
            boolean containsKey = mapOfDefaults.containsKey(key);
            
            if((containsKey && override) ||   (!(containsKey))  ) {
                mapOfDefaults.put(key, mapToIncorporate.get(key));
            }
        }
        
        
        
    }
    
}
