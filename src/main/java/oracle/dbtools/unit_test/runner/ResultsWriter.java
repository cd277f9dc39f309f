/*
 * Writes unit-test run results into the repository database, one table row per call, and links
 * those rows together by generated ids. Each write method follows the same path: get the
 * repository connection from UtAddin, take the Connections lock on it, build a bind map, run a
 * named SQL statement loaded from UtRunnerSql.xml through DBUtil, commit, and release the lock in
 * a finally block. The ids tie the results into a hierarchy. mergeTestResult returns the id that
 * mergeTestImplResult binds as UTR_ID, and the implementation result id becomes UTIR_ID for
 * argument and validation results. addTestToSuite and addNestedSuiteToSuite then link test and
 * suite result ids.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;

/**
 * Holds only static methods and no state; the repository connection lock is the only thing shared
 * between calls.
 */
public class ResultsWriter 
{
    public static String getQuery(String queryName ) 
    {       
        // The SQL text is looked up by name in the bundled XML resource, and the repository
        // connection is passed along with the name, so each write needs the repository connection
        // to be available.
        QueryXMLSupport qs = QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/runner/UtRunnerSql.xml");
        return qs.getQuery(queryName, UtAddin.getRepositoryManager().getConnection() ).getSql();
    }
    
    /**
     * Returns the id of the test result row, or null when the lock cannot be taken or the
     * statement fails. Pass result_guid to write against an existing id again; pass null to get a
     * new random UUID.
     */
    public static String mergeTestResult(UtTest test, String result_guid, String testUserName, String connectionName, StatusObject result ) 
    {
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        // When the lock is refused the method returns at once, before the try block, so the
        // finally block never unlocks a lock it does not hold.
        if (!Connections.getInstance().lock(connection)) {
           return null;    
        }
         
        String query = null;
        String guid = null;
        
        // The id is fixed before the SQL runs, so on success the caller gets back exactly the
        // value bound as UTR_ID.
        if (result_guid == null)
        { guid = UUID.randomUUID().toString();  }
        else
        { guid = result_guid; }
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();              
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("mergeTestResult");
            
            bindMap.put("UTR_ID", guid);
            bindMap.put("UT_ID", test.getId());
            bindMap.put("TEST_NAME", test.getTestName());
            bindMap.put("STATUS", result.getStatus());
            // Messages pass through truncateMessage so that long text is cut to the size allowed
            // by the database version.
            bindMap.put("MESSAGE", truncateMessage(connection, result.getMessage()));
            bindMap.put("COVERAGE", result.getCoverage());
            bindMap.put("TEST_USER_NAME", testUserName);
            bindMap.put("CONNECTION_NAME", connectionName);
                        
            // The bind map keys must match the bind names in the "mergeTestResult" statement in
            // UtRunnerSql.xml.
            dbu.executeUpdate(query,bindMap);
                        
            // Each write commits its own row, so results already written stay in place if a later
            // call fails.
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            // The log message is only the top stack frame; the full exception is attached as the
            // throwable. Returning null tells the caller that nothing was written under the id.
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            guid = null;
        }
        finally
        {
            // Runs on success and on SQLException, so the repository connection is always released
            // after a successful lock.
            Connections.getInstance().unlock(connection);
        }
        return guid;
    }
    
    /**
     * Writes a suite result together with its optional startup and teardown phases. The returned
     * id is the UTSR_ID that the two linking methods expect.
     */
    public static String mergeSuiteResult( UtSuite suite, String result_guid, StatusObject result, StatusObject startup, StatusObject teardown ) 
    {
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return null;    
        }
        
        String query = null;
        String guid = null;
        
        if (result_guid == null)
        { guid = UUID.randomUUID().toString();  }
        else
        { guid = result_guid; }
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("mergeSuiteResult");
                        
            bindMap.put("UTSR_ID", guid);
            bindMap.put("UT_SID", suite.getSid());
            bindMap.put("SUITE_NAME", suite.getSuiteName());
            bindMap.put("STATUS", result.getStatus());
            bindMap.put("MESSAGE", truncateMessage(connection, result.getMessage()));                        
            
            // A phase that did not run is passed as null, and its five columns are then bound to
            // DBUtil.NULL_VALUE instead of being left out of the map.
            if (startup != null)
            {
                bindMap.put("STARTUP_STATUS", startup.getStatus());
                bindMap.put("STARTUP_MESSAGE", truncateMessage(connection, startup.getMessage()));
                bindMap.put("STARTUP_START_TIME", startup.getBeginTime());
                bindMap.put("STARTUP_END_TIME", startup.getEndTime());
                bindMap.put("STARTUP_DURATION", startup.getDuration());
            }
            else
            {
                bindMap.put("STARTUP_STATUS", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_MESSAGE", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_START_TIME", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_END_TIME", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_DURATION", DBUtil.NULL_VALUE);
            }
        
            if (teardown != null)
            {
                bindMap.put("TEARDOWN_STATUS", teardown.getStatus());
                bindMap.put("TEARDOWN_MESSAGE", truncateMessage(connection, teardown.getMessage()));
                bindMap.put("TEARDOWN_START_TIME", teardown.getBeginTime());
                bindMap.put("TEARDOWN_END_TIME", teardown.getEndTime());
                bindMap.put("TEARDOWN_DURATION", teardown.getDuration());            
            }
            else
            {
                bindMap.put("TEARDOWN_STATUS", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_MESSAGE", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_START_TIME", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_END_TIME", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_DURATION", DBUtil.NULL_VALUE);            
            }
            
            // Coverage comes from the overall suite result; the phase objects supply no coverage
            // value.
            bindMap.put("COVERAGE", result.getCoverage());
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            guid = null;
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }
        
        return guid;
    }
    
    /**
     * Writes the result of one test implementation, with the timing of the whole run and of each
     * of three optional phases (startup, operation call, teardown). testResult_guid should be the
     * id returned by mergeTestResult for the parent test.
     */
    public static String mergeTestImplResult(UtTestImpl impl, String testResult_guid, String implResult_guid, StatusObject result, 
                                             StatusObject startup, StatusObject opCall, StatusObject teardown ) 
    {
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return null;    
        }
        
        String query = null;
        String guid = null;
        if (implResult_guid == null)
        { guid = UUID.randomUUID().toString();  }
        else
        { guid = implResult_guid; }
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            
            dbu.setRaiseError(true);
            
            query = getQuery("mergeTestImplResult");
                        
            bindMap.put("UTIR_ID", guid);
            bindMap.put("UTI_ID", impl.getUtiId());
            // testResult_guid is bound as given, with no null check, so the parent test result
            // must be written first.
            bindMap.put("UTR_ID", testResult_guid);
            bindMap.put("IMPL_NAME", impl.getName());
            bindMap.put("STATUS", result.getStatus());
            bindMap.put("MESSAGE", truncateMessage(connection, result.getMessage()));
            bindMap.put("START_TIME", result.getBeginTime());
            bindMap.put("END_TIME", result.getEndTime());
            bindMap.put("DURATION", result.getDuration());
            
            if (startup != null)
            {  
                bindMap.put("STARTUP_STATUS", startup.getStatus());
                bindMap.put("STARTUP_MESSAGE", truncateMessage(connection, startup.getMessage()));
                bindMap.put("STARTUP_START_TIME", startup.getBeginTime());
                bindMap.put("STARTUP_END_TIME", startup.getEndTime());
                bindMap.put("STARTUP_DURATION", startup.getDuration());
            }
            else
            {
                bindMap.put("STARTUP_STATUS", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_MESSAGE", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_START_TIME", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_END_TIME", DBUtil.NULL_VALUE);
                bindMap.put("STARTUP_DURATION", DBUtil.NULL_VALUE);
            }
        
            // Each optional phase gets the same five columns; when the phase is null, all five are
            // bound to DBUtil.NULL_VALUE.
            if (opCall != null)
            {                    
                bindMap.put("OP_CALL_STATUS", opCall.getStatus());
                bindMap.put("OP_CALL_MESSAGE", truncateMessage(connection, opCall.getMessage()));
                bindMap.put("OP_CALL_START_TIME", opCall.getBeginTime());
                bindMap.put("OP_CALL_END_TIME", opCall.getEndTime());
                bindMap.put("OP_CALL_DURATION", opCall.getDuration());
            }
            else
            {
                bindMap.put("OP_CALL_STATUS", DBUtil.NULL_VALUE);
                bindMap.put("OP_CALL_MESSAGE", DBUtil.NULL_VALUE);
                bindMap.put("OP_CALL_START_TIME", DBUtil.NULL_VALUE);
                bindMap.put("OP_CALL_END_TIME", DBUtil.NULL_VALUE);
                bindMap.put("OP_CALL_DURATION", DBUtil.NULL_VALUE);                
            }
        
            if (teardown != null)
            {
                bindMap.put("TEARDOWN_STATUS", teardown.getStatus());
                bindMap.put("TEARDOWN_MESSAGE", truncateMessage(connection, teardown.getMessage()));
                bindMap.put("TEARDOWN_START_TIME", teardown.getBeginTime());
                bindMap.put("TEARDOWN_END_TIME", teardown.getEndTime());
                bindMap.put("TEARDOWN_DURATION", teardown.getDuration());
            }
            else
            {
                bindMap.put("TEARDOWN_STATUS", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_MESSAGE", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_START_TIME", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_END_TIME", DBUtil.NULL_VALUE);
                bindMap.put("TEARDOWN_DURATION", DBUtil.NULL_VALUE);
            }
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            guid = null;
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }
        return guid;
    }
    
    /**
     * Writes the result for one argument of an implementation run and returns its id. The parent
     * implementation result id and the implementation id are passed in as plain strings.
     */
    public static String mergeTestImplArgResult( String implArgResult_guid, String implResutl_guid, String implId, String argId, String argName, StatusObject result ) 
    {
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return null;    
        }
        
        String query = null;
        String guid = null;
        if (implArgResult_guid == null)
        { guid = UUID.randomUUID().toString();  }
        else
        { guid = implArgResult_guid; }
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("mergeTestImplArgResult");
                        
            bindMap.put("UTIAR_ID", guid);
            // implResutl_guid is the id returned by mergeTestImplResult.
            bindMap.put("UTIR_ID", implResutl_guid);
            bindMap.put("UTI_ID", implId);          
            bindMap.put("ARG_ID", argId);
            bindMap.put("ARG_NAME", argName);
            bindMap.put("STATUS", result.getStatus());
            bindMap.put("MESSAGE", truncateMessage(connection, result.getMessage()));                      
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            guid = null;
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }
        return guid;
    }
        
    /**
     * Writes a validation result under an implementation result. Unlike the argument result, it
     * also records the begin time, end time and duration from the StatusObject timer.
     */
    public static String mergeTestImplValResult( String implValResult_guid, String implResult_guid, String implId, String valId, String valType, StatusObject result ) 
    {
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return null;    
        }
        
        String query = null;
        String guid = null;
        if (implValResult_guid == null)
        { guid = UUID.randomUUID().toString();  }
        else
        { guid = implValResult_guid; }
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("mergeTestImplValResult");
                        
            bindMap.put("UTIVR_ID", guid);
            // implResult_guid should be the UTIR_ID returned by mergeTestImplResult for the same
            // run.
            bindMap.put("UTIR_ID", implResult_guid);
            bindMap.put("UTI_ID", implId);
            bindMap.put("VAL_ID", valId);
            bindMap.put("VAL_TYPE", valType);
            bindMap.put("STATUS", result.getStatus());
            bindMap.put("MESSAGE", truncateMessage(connection, result.getMessage()));
            bindMap.put("VAL_START_TIME", result.getBeginTime());
            bindMap.put("VAL_END_TIME", result.getEndTime());
            bindMap.put("VAL_DURATION", result.getDuration());
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            guid = null;
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }    
        return guid;
    }
    
    /**
     * Links a test result to a suite result at the given position; sequence is bound unchanged as
     * SEQUENCE.
     */
    public static void addTestToSuite(String suite_guid, String test_guid, int sequence)
    {
        // Checked before the connection is locked, so bad input logs a SEVERE message and returns
        // without touching the database or the lock.
        if ((suite_guid == null ) || (test_guid == null ))
        {             
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.SEVERE, "BAD DATA");
            return;
        }
        
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return;    
        }
                
        String query = null;
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("addTestToSuite");
                        
            // Both ids are expected to come from mergeSuiteResult and mergeTestResult; a null from
            // either of those calls ends up rejected here.
            bindMap.put("UTSR_ID", suite_guid);
            bindMap.put("UTR_ID", test_guid);
            bindMap.put("SEQUENCE", sequence);
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            // Failures are only logged; the method returns nothing, so callers cannot tell whether
            // the link was written.
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }
    }
    
    /**
     * Same steps as addTestToSuite, but links a child suite result (UTNSR_ID) under a parent suite
     * result (UTSR_ID).
     */
    public static void addNestedSuiteToSuite( String suite_guid, String nested_suite_guid, int sequence)
    {
        if ((suite_guid == null) || (nested_suite_guid == null))
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.SEVERE, "BAD DATA");
            return;
        }
        
        Connection connection = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(connection)) {
           return;    
        }
        
        String query = null;
        
        try 
        {
            HashMap<String, Object> bindMap = new HashMap();     
            DBUtil dbu = DBUtil.getInstance(connection);
            dbu.setRaiseError(true);
            
            query = getQuery("addNestedSuiteToSuite");
                        
            bindMap.put("UTSR_ID", suite_guid);
            bindMap.put("UTNSR_ID", nested_suite_guid);
            bindMap.put("SEQUENCE", sequence);
            
            dbu.executeUpdate(query,bindMap);
            
            connection.commit();
        } 
        catch (SQLException ex) 
        {
            Logger.getLogger(ResultsWriter.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
        }
        finally
        {
            Connections.getInstance().unlock(connection);
        }
    }
    
    /**
     * Limits message length by database version and returns null unchanged. For example, on a
     * version 10 or later database a 2500-character message becomes its first 1996 characters plus
     * "...", which is 1999 characters.
     */
    private static String truncateMessage( Connection connection, String message)
    { 
        int msgLength = 2000;
        // The database version is read on every call, so each message costs a version lookup on
        // the repository connection.
        if( DBUtil.getDbVersion(connection).toIntArray()[0] < 10)
        { msgLength = 1000; }
        
         if (( message != null ) && ( message.length() > msgLength))
        {
            // The cut is made at msgLength-4 and three dots are appended, so the result is one
            // character shorter than the limit.
            message = message.substring(0, msgLength-4) + "...";
        }
        
        return message;
    }
}
