package oracle.dbtools.unit_test.startup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * Startup class.
 * This is the abstract base class for all startup classes.
 * The main work is left to the subclasses' performWork implementation.
 */
public abstract class Startup extends CodeHook implements IStartup {
    
    /**
     * Return the dialog title text for the selection dialog.
     * @return (String) the dialog title.
     */    
    public String getTitle() {
        return StartupArb.getString("STARTUP_LABEL");
    }

    /**
     * Get library references for ourselves.
     * This is a simple repository query that finds all
     * references for objects of a given class.
     */
    public UtLibraryRef[] getCandidateLibraryRefs() {
        // Returns an empty array, never null, when the lock fails, the query yields nothing, or a
        // SQLException occurs.
        ResultSetWrapper rsw = null;
        List<UtLibraryRef> refs = new ArrayList<UtLibraryRef>();
        
        HashMap<String, String> bindVars = new HashMap<String, String>();
        Connection repositoryConn = UtAddin.getRepositoryManager().getConnection();
        
        if( Connections.getInstance().lock(repositoryConn) ) {
            try {
                DBUtil dbUtils = DBUtil.getInstance(repositoryConn);
                // With raise-error off, query failures surface as a null wrapper, which the null
                // check below handles.
                dbUtils.setRaiseError(false);
                
                String qry = UtUtils.getQuery("startupLibRefs");
                // Matches by the runtime subclass name, so each concrete startup type sees only
                // its own library entries.
                bindVars.put("CLASS", this.getClass().getName());
                rsw = dbUtils.executeOracleQuery(qry, bindVars);
                if( rsw != null ) {
                    ResultSet rs = rsw.getResultSet();
                    while( rs.next() ) {
                        String libID = rs.getString("LIB_STARTUP_ID");
                        String libName = rs.getString("LIB_STARTUP_NAME");
                        refs.add(new UtLibraryRef(libID, libName));
                    }
                }
            } catch( SQLException ex ) {
                // Logged with the top stack frame as the message; the failure is swallowed and
                // partial results are still returned.
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            } finally {
                if( rsw != null ) {
                    rsw.close();
                }
                // Unlock runs in finally so the shared repository connection is released even when
                // reading rows fails.
                Connections.getInstance().unlock(repositoryConn);
            }
        }
        
        UtLibraryRef[] candidateRefs = new UtLibraryRef[refs.size()];
        refs.toArray(candidateRefs);
        
        return candidateRefs;
    }
    
    /**
     * Return a collection of valid subtype names.
     * @return List of String
     */
    @Override
    public List<String> getHookSubtypeNames() {
        return StartupRegistry.getLovValues();
    }

    /**
     * Return a new instance of a hook class based off a registered name.
     * @param key - the key name to use.
     * @return IStartup implementation
     */
    @Override
    public ICodeHook getInstanceFor(String key) {
        return StartupRegistry.getInstanceFor(key);
    }
}
