/*
 * Keeps a process-wide, name-sorted map from display names to teardown classes, filled by a static
 * block with four built-in kinds and open to further registration. Lookups run both ways, from
 * display name to class and from class name to display name, and getInstanceFor creates a new hook
 * from a name. Every method that reads or changes the map directly is synchronized on the class.
 */
package oracle.dbtools.unit_test.teardown;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

public class TearDownRegistry
{
  /**
   * TreeMap keeps names sorted, so lists and combo items come out alphabetically; registering an
   * existing name replaces its class.
   */
  private static TreeMap<String, Class> _registry = new TreeMap<String, Class>();

  static
  {
    registerHandler(TeardownArb.getString("NONE"),  NullTeardown.class);
    registerHandler(TeardownArb.getString("CODE_TEARDOWN_NAME"),  PlSqlTeardown.class);
    registerHandler(TeardownArb.getString("TABLE_RESTORE_TEARDOWN_NAME"),  TableRestoreTeardown.class);
    registerHandler(TeardownArb.getString("TABLE_DROP_TEARDOWN_NAME"),  TableDropTeardown.class);
  }

  public static synchronized ArrayList<String> getLovValues()
  {
    ArrayList<String> result = new ArrayList<String>();
    
    for (String k : _registry.keySet())
    {
      result.add(k);
    }

    return result;
  }

  public static synchronized JComboBox getComboBox()
  {
    JComboBox combo = new JComboBox();
    
    combo.addItem(TeardownArb.getString("NONE"));
    
    for (String k : _registry.keySet())
    {
      combo.addItem(k);
    }

    return combo;
  }

  /**
   * Only classes implementing ITeardown are accepted; any other class throws
   * IllegalArgumentException.
   */
  public static synchronized void registerHandler(String name, Class theClass)
  {
    if ( ITeardown.class.isAssignableFrom(theClass) )
        _registry.put(name, theClass);
    else
        throw new IllegalArgumentException("Class must be instance of IStartup");
  }

  public static synchronized void unregisterHandler(String name)
  {
    _registry.remove(name);
  }

  public static synchronized Class getClassFor(String name)
  {
    return _registry.get(name);
  }
  
  /**
   * Scans the map, comparing Class.getName with className. It returns the first matching display
   * name in sorted order, or null.
   */
  public static synchronized String getKeyFor(String className)
  {
      String key = null;
      
      Set<String> keys = _registry.keySet();
      
      for ( String k: keys )
      {
          Class c = _registry.get(k);
          if ( c.getName().equals(className) )
          {
              key = k;
              break;
          }
      }
      
      return key;
  }

  /**
   * Needs a public no-argument constructor. Any creation failure is logged as a warning and
   * returns null, as an unknown name does.
   */
  public static ITeardown getInstanceFor(String name)
  {
    Class theType = getClassFor(name);
    ITeardown handler = null;
    
    if ( theType != null )
    {
        try {
            handler = (ITeardown)theType.newInstance();
        }
        catch (Exception e)
        {
          Logger.getLogger(TearDownRegistry.class.getClass().getName()).log(Level.WARNING, 
              e.getStackTrace()[0].toString(), e);
        }
    }
    return handler;
  }

  public static synchronized boolean isSupported(String name)
  {
    Class theType = _registry.get(name);

    return ( theType != null ? true : false );
  }
}
