/*
 * Keeps unit-test preferences as key/value entries in a hash structure that is found or created
 * under the key "UtConfig" in a property storage. When a key is absent, reads fall back to a
 * static default table. Every getInstance overload ends in the PropertyStorage form, and the
 * no-argument form uses the IDE's global preferences, so each call returns a new adapter over the
 * same stored structure. Typed getters pass the default into the hash lookup. Pair elements are
 * kept as one "id|name" string and split back on read.
 */
package oracle.dbtools.unit_test.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.ide.config.Preferences;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.util.Copyable;

public class UtConfig extends HashStructureAdapter implements Copyable {
  // Unique key
  public final static String KEY = "UtConfig";
  
  public static final String LOOKUP_CATEGORY = "LOOKUP_CATEGORY";
  public static final String KEY_REPOSITORY = "Repository";
  private static final String EMPTY_REPOSITORY = "";
  /**
   * Defaults that the typed getters use when the hash holds no value; entries may be of any type
   * and are converted on read.
   */
  private static Map<String, Object> s_defaults = new HashMap<String, Object>();
  static {
   // Default INPUT lookup category, stored as "id|name"
    s_defaults.put(UtConfig.LOOKUP_CATEGORY, "AAbcAAbc123123abab|DEFAULT");
  }
  /**
   * An Integer default is returned as is and a missing one stays null; anything else goes through
   * Integer.parseInt of its text, which throws NumberFormatException on non-numeric text.
   */
  private static Integer       getIntegerDefault(String key) {
    Object o = s_defaults.get(key);
    return  (o instanceof Integer)?(Integer) o:(o==null)? null : Integer.parseInt(o.toString());
  }
  private static String        getStringDefault(String key) {
    Object o = s_defaults.get(key);
    return  (o instanceof String)?(String) o:(o==null)? null : o.toString();
  }
  private              Boolean getBooleanDefault(String key) {
    Object o = s_defaults.get(key);
    return  (o instanceof Boolean)?(Boolean) o:(o==null)? null : Boolean.valueOf(o.toString());
  }
  private UtConfig(HashStructure hash) {
    super(hash);
  }

  public static UtConfig getInstance(PropertyStorage store) {
    return new UtConfig(findOrCreate(store, KEY));
  }

  public static UtConfig getInstance(TraversableContext context) {
    return getInstance(context.getPropertyStorage());
  }

  public static synchronized UtConfig getInstance() {
    return getInstance(Preferences.getPreferences());
  }

    public String getString (String s) {return _hash.getString(s, getStringDefault(s));}
    public void   setString (String key, String value) {_hash.putString(key, value);}
    public int    getInt    (String s) {return _hash.getInt(s, getIntegerDefault(s));}
    public void   setInt    (String key, int value) {_hash.putInt(key, value);}
    public Boolean getBoolean(String s) {return _hash.getBoolean(s, getBooleanDefault(s));}
    public void   setBoolean(String key, boolean value) {_hash.putBoolean(key, value);}
    /**
     * Reads the stored string first and uses the default only when nothing is stored. Both are
     * split on '|' and the first two parts are taken: a stored "7|Inputs" gives id "7" and name
     * "Inputs", and any parts after a second '|' are dropped.
     */
    public PairElement getPairElement(String key) {
        String s;
        s = _hash.getString(key);
        if(s != null) {
            String[] sarr = s.split("\\|");
            return new PairElement(sarr[0], sarr[1]);
        }
        s = getStringDefault(key);
        if(s != null) {
            String[] sarr = s.split("\\|");
            return new PairElement(sarr[0],sarr[1]);
        }
        return null;
    }
    /**
     * Writes the form that getPairElement reads back, with id and name joined by '|'.
     */
    public void       setPairElement(String key, PairElement value) 
    {_hash.putString(key, value.getID() + "|" + value.getName());}
    /**
     * Empties the whole stored structure, including the repository entry, so later reads return
     * defaults.
     */
    public void clearBinds() {_hash.clear();  } 
  // repository

  public String getRepository() {
    // Returns the empty string rather than null when no repository has been set.
    return _hash.getString(KEY_REPOSITORY, EMPTY_REPOSITORY);
  }

  public synchronized void setRepository(String repository) {
    // A null argument leaves the current value unchanged.
    if (repository != null) {
      _hash.putString(KEY_REPOSITORY, repository);
    }
  }
  /**
   * Builds an adapter over a new structure that is not linked to any property storage.
   */
  public UtConfig() {
    super(HashStructure.newInstance());
    
  }
  public synchronized HashMap<String,Object> getAllParameters() {
      HashMap<String, Object> map = new HashMap<String,Object>();
      // The raw key set is iterated as strings through an unchecked cast, and each value is put
      // into the new map in whatever form the structure holds it.
      for(String s:(Set<String>) (Set) _hash.keySet()) {
          map.put(s, _hash.getObject(s));
      }
      return map;
  }

 /**
  * Every value is stored as its toString text, so typed values such as an Integer 5 are kept as
  * "5".
  */
 public synchronized void setAllParameters(HashMap<String, Object> x) {
     for(String s:x.keySet()) {
         _hash.putString(s, x.get(s).toString());
     }
 }

}
