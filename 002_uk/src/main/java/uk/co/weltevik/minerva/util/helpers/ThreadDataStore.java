package uk.co.weltevik.minerva.util.helpers;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * General-purpose helper class that maintains a dictionary (map) of name/value pairs specific to a particular thread.<br>
 * Each Thread has its own store.<br>
 * <br>
 */
public class ThreadDataStore
{
    
    //
    // INNER CLASSES
    
    /**
     * Known keys for the store.<br>
     * <br>
     */
    public enum Dictionary
    {
        
        //
        // ENUMS
        //
        
        SkipFireEvents

    }
    
    //
    // FIELDS
    //
    
    private static final Map<Thread, Map<String, Object>> threadStores = new ConcurrentHashMap<>();
    
    //
    // CONSTRUCTOR
    //
    
    private ThreadDataStore()
    {
    }
    
    //
    // METHODS
    //
    
    /**
     * Returns the map associated with the current thread, creating it if not already present.<br>
     * <br>
     */
    public static Map<String, Object> getStore()
    {
        // Creates the store on first use. It stays in the static map, holding a reference to the
        // Thread, until clear or clearAll is called, even after the thread ends.
        return threadStores.computeIfAbsent(Thread.currentThread(), t -> new ConcurrentHashMap<>());
    }

    /**
     * Clears the store assigned to the current thread. Should be called during cleanup.<br>
     * <br>
     */
    public static void clear()
    {
        // Only the calling thread's store is removed; other threads keep theirs.
        threadStores.remove(Thread.currentThread());
    }

    /**
     * Clears all thread-specific stores.<br>
     * <br>
     */
    public static void clearAll()
    {
        threadStores.clear();
    }

    /**
     * Type-safe way to retrieve a value from the thread-specific store.
     * 
     * @param <T> the expected type of the value
     * @param key the name of the item to access
     * @param type the expected class of the value
     * @return Optional containing the value if present and matching the type, otherwise empty<br>
     * <br>
     */
    public static <T> Optional<T> getOptional(String key, Class<T> type)
    {
        // Locks on the current Thread object itself. The lookup creates an empty store if none
        // exists, and a missing, null or wrongly typed value gives Optional.empty().
        synchronized (Thread.currentThread())
        {
            Object value = getStore().get(key);
            return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
        }   
    }
    
}
