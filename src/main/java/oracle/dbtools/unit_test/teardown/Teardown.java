/*
 * Gives every teardown hook a shared title, the list of teardown kinds and a factory for them,
 * both taken from TearDownRegistry, and a lookup of saved library teardowns. The lookup queries
 * the repository for entries recorded under the runtime class name, so each subclass sees only its
 * own kind.
 */
package oracle.dbtools.unit_test.teardown;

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
 *  Base class for Teardown quick panels
 */

public abstract class Teardown extends CodeHook implements ITeardown
{        
    public String getTitle()
    {
      return TeardownArb.getString("TEARDOWN_LABEL");
    }
    
    public UtLibraryRef[] getCandidateLibraryRefs()
    {
        ArrayList<UtLibraryRef> refs = new ArrayList<UtLibraryRef>();
        
        ResultSetWrapper wrapper = null;
        HashMap binds = new HashMap();
        // The repository connection is shared, so it is locked first; if the lock fails, the query
        // is skipped and an empty array is returned.
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if ( Connections.getInstance().lock(conn) )
        {
        try 
        {
            DBUtil db = DBUtil.getInstance(conn);
            db.setRaiseError(false);
            String statement = UtUtils.getQuery("teardownLibRefs");
            // Binding the runtime class name means a call on TableRestoreTeardown lists only
            // library entries stored for that class.
            binds.put("CLASS", this.getClass().getName());
            
            wrapper = db.executeOracleQuery(statement, binds);
            // A null wrapper leaves the result empty, and a SQLException while reading rows is
            // logged, not thrown.
            if ( wrapper != null )
            {
              ResultSet rs = wrapper.getResultSet();
              while ( rs.next() )
              {
                  // Load the values
                  String id = rs.getString("LIB_TEARDOWN_ID");
                  String name = rs.getString("LIB_TEARDOWN_NAME");
                  refs.add(new UtLibraryRef(id, name));
              }
            }
            
        }
        catch (SQLException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, 
                ex.getStackTrace()[0].toString(), ex);
        } 
        finally
        {
            // The wrapper is closed and the connection unlocked on every path, including after a
            // logged error.
            if ( wrapper != null )
                wrapper.close();
            Connections.getInstance().unlock(conn);
        }
        }
        
        UtLibraryRef[] result = new UtLibraryRef[refs.size()];
        refs.toArray(result);
        return result;
    }
    
    public List<String> getHookSubtypeNames()
    {
        return TearDownRegistry.getLovValues();
    }
    
    public ICodeHook getInstanceFor(String name)
    {
      return TearDownRegistry.getInstanceFor(name);
    }
}
