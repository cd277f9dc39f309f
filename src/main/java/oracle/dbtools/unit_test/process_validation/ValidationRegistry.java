/*
 * Maps display labels to validation classes that implement IValidation, so UI lists and saved
 * settings can be turned into validation objects. A static block registers seven built-in
 * validations under labels read from ValidationArb, which makes the keys depend on the active
 * locale. Callers list the labels, look up a class by label or a label by class name, and create a
 * fresh instance reflectively. The shared map is guarded by the class lock on every method except
 * getInstanceFor, which reaches the map only through the synchronized getClassFor.
 */
package oracle.dbtools.unit_test.process_validation;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

public class ValidationRegistry
{
  /**
   * A TreeMap keeps the labels in natural String order, so every list and combo box built from
   * keySet comes out sorted by label text.
   */
  static private TreeMap<String,Class> _registry = new TreeMap<String,Class>();
  
  /**
   * The labels come from the bundle. If two keys resolved to the same text, the later registration
   * would replace the earlier one in the map.
   */
  static
  {
      registerValidation(ValidationArb.getString(ValidationArb.NONE),               oracle.dbtools.unit_test.process_validation.NullValidation.class    );
      registerValidation(ValidationArb.getString(ValidationArb.CODE_VALIDATION_NAME), oracle.dbtools.unit_test.process_validation.PlSqlValidation.class );
      registerValidation(ValidationArb.getString(ValidationArb.QUERY_ROWS_NAME),      oracle.dbtools.unit_test.process_validation.QueryReturningRows.class );
      registerValidation(ValidationArb.getString(ValidationArb.QUERY_NO_ROWS_NAME),   oracle.dbtools.unit_test.process_validation.QueryReturningNoRows.class );
      registerValidation(ValidationArb.getString(ValidationArb.BOOLEAN_FUNCTION_NAME),oracle.dbtools.unit_test.process_validation.BooleanFunction.class );
      registerValidation(ValidationArb.getString(ValidationArb.TABLE_COMPARE_NAME),   oracle.dbtools.unit_test.process_validation.TableCompare.class );
      registerValidation(ValidationArb.getString(ValidationArb.RESULTSET_COMPARE_NAME),oracle.dbtools.unit_test.process_validation.ResultSetCompare.class );
  }

  /**
   * The result is a new list of the labels in sorted order, so changing it does not touch the
   * registry.
   */
  public static synchronized ArrayList<String> getLovValues()
  {
     ArrayList<String> lovValues = new ArrayList<String>();
     for (String key: _registry.keySet())
     {
        lovValues.add(key);
     }
     
     return lovValues;
  }
  
  public static synchronized JComboBox getComboBox  ()
  {
      JComboBox cb = new JComboBox();
    
      // The none label is added first, so a new JComboBox shows it as the initial selection, ahead
      // of the sorted registry keys.
      cb.addItem(ValidationArb.getString(ValidationArb.NONE) );
      
      for (String key: _registry.keySet())
      {
        cb.addItem(key);
      }
    
      return cb;
  }
  
  public static synchronized void registerValidation(String label, Class clazz)
  {
      // This rejects any class that does not implement IValidation. A null class makes
      // isAssignableFrom throw NullPointerException.
      if (!IValidation.class.isAssignableFrom(clazz)) throw new IllegalArgumentException("Class must be instance of IValidation");

      // Registering an existing label replaces its class.
      _registry.put(label,clazz);
  }
  
  /**
   * Removing a label that is not registered leaves the map unchanged.
   */
  public static synchronized void unregisterValidation(String label)
  {
      _registry.remove(label);
  }

  public static synchronized Class getClassFor(String label)
  {
      return _registry.get(label);
  }
  
  /**
   * This is the reverse lookup, from a fully qualified class name to its display label. It returns
   * null when no registered class matches.
   */
  public static synchronized String getKeyFor(String className)
  {
      String key = null;
      
      // We want the user-friendly key for an internal name (class)      
      for (String k : _registry.keySet())
      {
          // The scan compares Class.getName() in label order and stops at the first match. If one
          // class is registered under several labels, the alphabetically first label is returned.
          if (_registry.get(k).getName().equals(className))
          {
              key = k;
              break;
          }
      }
      
      return key;
  }
  
  public static IValidation getInstanceFor(String label)
  {
      IValidation validation = null;
      
      Class clazz = getClassFor(label);
      
      if (clazz != null)
      {
          try
          {
            // This needs an accessible no-argument constructor. Any failure is caught below, and
            // the method then returns null, just as it does for an unknown label.
            validation = (IValidation) clazz.newInstance();
          }
          catch (Exception ex)
          {
              // The warning uses the first stack frame of the exception as its message text.
              Logger.getLogger(ValidationRegistry.class.getClass().getName()).log(Level.WARNING,ex.getStackTrace()[0].toString(),ex);
          }
      }  

      return validation;
  }
  
  public static synchronized boolean isSupported(String key)
  {
    // Returns true only when the label is registered.
    return (_registry.get(key) != null) ;
  }
}
