/*
 * Abstract base for process validations, supplying the shared parts: a fixed title, replacement of
 * {key} placeholders with test argument values, a repository lookup of library entries for the
 * concrete class, and delegation of subtype names and instance creation to ValidationRegistry.
 * Subclasses add the editor UI, the XML form and the check itself.
 */
package oracle.dbtools.unit_test.process_validation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.codehook.CodeHook;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.utils.UtUtils;

public abstract class Validation extends CodeHook implements IValidation
{
    public Validation()
    {
        super();
    }
    
    /**
     * Default functionality. Not abstract.
     */
    public String getTitle()
    {
        // Every validation shows the same resource title unless a subclass overrides it.
        return ValidationArb.getString("VALIDATION_LABEL");
    }

    protected String substituteValues(String code, 
                                      Map<String, Object> testArguments)
    {
        // Each key is wrapped in braces and replaced literally everywhere it occurs. With ID=5 and
        // NAME=null, 'id={ID} and n={NAME}' becomes 'id=5 and n=NULL'. Placeholders without a
        // matching key stay as typed, and replacements follow the map's key order.
        String result = code;

        for(String key : testArguments.keySet())
        {
            String bracedKey = "{" + key + "}";
            Object v = testArguments.get(key);
            // Null values become the text NULL so the substituted SQL still parses.
            String value = ( v == null ) ? null : v.toString();            
            if (value == null)
                value = "NULL";
            result = result.replace(bracedKey, value);
        }
        return result; 
    }
    
    public UtLibraryRef[] getCandidateLibraryRefs()
    {
        // Filled only while the repository connection is locked, and otherwise left empty.
        List<UtLibraryRef> candidates = new ArrayList<UtLibraryRef>();
        ResultSetWrapper rw = null;
        HashMap<String, Object> binds = new HashMap<String, Object>();
        Connection conn = 
            UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn))
        {
           try
           { 
		        DBUtil util = DBUtil.getInstance(conn);
            util.setRaiseError(false);
            String sql = UtUtils.getQuery("validationLibRefs");
            // The concrete subclass's fully qualified name is bound as CLASS for the
            // validationLibRefs query.
            binds.put("CLASS", getClass().getName());
            rw = util.executeOracleQuery(sql, binds);
            if (rw != null)
            {
                ResultSet rs = rw.getResultSet();
                // Each row becomes one reference built from the LIB_VALIDATION_ID and
                // LIB_VALIDATION_NAME columns.
                while (rs.next())
                {
                    String id = rs.getString("LIB_VALIDATION_ID");
                    String name = rs.getString("LIB_VALIDATION_NAME");
                    UtLibraryRef ref = new UtLibraryRef(id, name);
                    candidates.add(ref);
                }            
            }
          }
          catch (SQLException e)
          {
                Logger logger = Logger.getLogger(getClass().getName());
                // A SQL error while reading rows is logged as a warning, and whatever rows were
                // collected before it are still returned.
                logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
          }
          finally
          {  
              // The wrapper is closed before the lock is released.
              if (rw != null)
                 rw.close();
              Connections.getInstance().unlock(conn);
          }
        }
        // The result is an empty array, not null, when the lock is not obtained or no rows match.
        UtLibraryRef[] all = 
                new UtLibraryRef[candidates.size()];
        candidates.toArray(all);
        return (all);
    }

    public List<String> getHookSubtypeNames()
    {
        return ValidationRegistry.getLovValues();
    }

    public ICodeHook getInstanceFor(String name)
    {
        return ValidationRegistry.getInstanceFor(name);
    }
    
    public boolean isEnablable()
    {
        // Every validation reports itself as enablable.
        return true;
    }
}
