package oracle.dbtools.unit_test.startup;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

/**
 * Startup Registry.
 * This class provides central access to registered startups.
 */
public class StartupRegistry {
    
    /**-------------------------------------------------------------------------------------
     * private data
     */
    private static TreeMap<String, Class> _registry = new TreeMap<String, Class>();
       
    /**-------------------------------------------------------------------------------------
     * Static initialiser.
     * Register the default startup types.
     */    
    static {
        // Keys are localized strings, so registry keys differ between locales; persisted data
        // should use class names via getKeyFor rather than these keys.
        StartupRegistry.registerStartup(StartupArb.getString("NONE"), NullStartup.class);
        StartupRegistry.registerStartup(StartupArb.getString("CODE_STARTUP_NAME"), PlSqlStartup.class);
        // Registering validates each class against IStartup; a class that fails would abort class
        // initialisation.
        StartupRegistry.registerStartup(StartupArb.getString("TABLE_COPY_STARTUP_NAME"), TableCopyStartup.class);
    }
    
    /**-------------------------------------------------------------------------------------
     * public methods
     */
    /**
     * Return a list of compatible startup type names.
     * @return ArrayList<String>
     */
    public synchronized static ArrayList<String> getLovValues() {
        // Returns a fresh copy in sorted key order, so callers may modify it without touching the
        // registry.
        ArrayList<String> values = new ArrayList<String>();
        for( String key : _registry.keySet() ) {
            values.add(key);
        }
        
        return values;
    }
    
    /**
     * Return a combobox component loaded with all of the registered keys
     * @return JComboBox
     */
    public synchronized static JComboBox getComboBox() {
        JComboBox cb = new JComboBox();
        // The NONE entry is added first and again by the loop because NullStartup is registered
        // under the same key, so the combo shows it twice.
        cb.addItem(StartupArb.getString("NONE"));
        for( String key : _registry.keySet() ) {
            cb.addItem(key);
        }
        
        return cb;    
    }

    /**
     * Register a given key to a startup class.
     * @param key - the key to associate the class with.
     * @param cls - the class type to register.  This class must implement IStartup interface.
     * In addition it must have a default constructor (i.e. no-args) so instances can be created.
     */
    public synchronized static void registerStartup(String key, Class cls) {
        // Only the interface is checked; a missing no-arg constructor shows up later as a null
        // from getInstanceFor.
        if( !IStartup.class.isAssignableFrom(cls) )
            throw new IllegalArgumentException("Class must be instance of IStartup");
            
        // insert the pair...
        _registry.put(key, cls);
    }

    /**
     * Unregister a given key.
     * @param key
     */
    public synchronized static void unregisterStartup(String key) {
        _registry.remove(key);
    }

    /**
     * Get the class associated with the key.
     * @param key
     * @return Class
     */
    public synchronized static Class getClassFor(String key) {
        return StartupRegistry._registry.get(key);
    }
    
    /**
     * Get the key for a given class.
     * @param name (String) classname
     * @return key
     */
    public synchronized static String getKeyFor(String name) {
        // iterate over the map and match the class name
        String key = null;
        // Linear scan in key order; if several keys map to the same class, the first in sorted
        // order wins, and null is returned when none match.
        for( String s : StartupRegistry._registry.keySet()) {
            Class cls = StartupRegistry._registry.get(s);
            if( cls.getName().equals(name)) {
                key = s;
                break;
            }
        }
        
        return key;
    }
    
    /**
     * Get an instance of the class associated with the given key.
     * @param key
     * @return IStartup instance.
     */
    public static IStartup getInstanceFor(String key) {
        // Not synchronized as a whole; only the lookup holds the lock, and instantiation happens
        // outside it.
        IStartup startup = null;
        Class cls = StartupRegistry.getClassFor(key);
        
        if( cls != null ) {
            try {
                // Any construction failure is logged and null is returned, so callers must handle
                // null for bad or unknown keys.
                startup = (IStartup)cls.newInstance();
            } catch (Exception e) {
                Logger.getLogger(StartupRegistry.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }
        }
        
        return startup;
    }
    
    /**
     * Check that a startup key is registered.
     * @param key
     * @return boolean
     */
    public synchronized static boolean isSupported(String key) {
        // A null key throws NullPointerException from the TreeMap rather than returning false.
        if( StartupRegistry._registry.get(key) != null)
            return true;
        return false;
    }
}
