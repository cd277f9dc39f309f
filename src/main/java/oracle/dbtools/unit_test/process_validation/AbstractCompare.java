/*
 * Compares two queries by hashing their result rows in the database and checking whether the two
 * sums match. Each query is first run on its own, then passed to a PL/SQL block that reads it one
 * row at a time as XML, hashes each row and adds up the hashes. Both steps run while the
 * connection is locked, and the lock is always released.
 */
package oracle.dbtools.unit_test.process_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * Abstract class for comparing queries.
 */
public abstract class AbstractCompare extends Validation implements IValidation 
{
	/** Hashes the result of the specified query. */
	private long hashQueryResult(final Connection connection, String query) throws Exception 
	{
        // Stays 0 when the connection lock is not obtained, so two queries that are never run
        // compare as equal.
        long result = 0;
		
		// All statements run only while this connection is held, so other users of the connection
		// cannot interleave with them.
		if(Connections.getInstance().lock(connection)) 
		{
		try {
	
	        // The query is executed once on its own before hashing, so a statement that fails
	        // stops the comparison here with its own error.
	        final PreparedStatement queryStatement = connection.prepareCall(UtUtils.removeTrailingSemiColons(query));
	        
	        try
	        {
	            queryStatement.execute();
	        }
	        finally
	        {
	            queryStatement.close();
	        }
	        		
	        // With max rows 1, each getXML call returns one row, and the loop ends when a call
	        // processes no rows. get_hash_value with base 1 and size 65535 gives a hash from 1 to
	        // 65535, and each row's hash is added to the running sum.
	        CallableStatement hashStatement = connection.prepareCall(
	           "DECLARE" +
	           "    ctx DBMS_XMLGEN.ctxHandle;" +
	           "    hashSum NUMBER; " +
	           "BEGIN" +
	           "    ctx := DBMS_XMLGEN.newContext(?);" +
	           "    DBMS_XMLGEN.setMaxRows(ctx, 1);" +
	           "   hashSum := 0;" +
	           "    LOOP" +
	           "        DECLARE" +
	           "            rowVal CLOB;" +
	           "            hashVal NUMBER;" +
	           "        BEGIN" +
	           "            rowVal := DBMS_XMLGEN.getXML(ctx);" +
	           "            EXIT WHEN DBMS_XMLGEN.getNumRowsProcessed(ctx) = 0;" +
	           "            hashVal := DBMS_UTILITY.get_hash_value(rowVal, 1, POWER(2,16)-1);" +
	           "            hashSum := hashSum + hashVal;" +
	           "        END;" +
	           "    END LOOP;" +
	           "    DBMS_XMLGEN.closeContext(ctx);" +
	           "    ? := hashSum;" +
	           "END;");
	        // The raw query text becomes the XMLGEN context query; the version with trailing
	        // semicolons removed is used only for the first execution.
	        hashStatement.setString(1, query);
	        hashStatement.registerOutParameter(2, java.sql.Types.NUMERIC);
	        
	        try
	        {
	           hashStatement.execute();
	           // The NUMBER sum is read as a long; for example, three rows hashing to 10, 20 and
	           // 30 give 60.
	           result = hashStatement.getLong(2);
	        }
	        finally
	        {
	            hashStatement.close();
	        }
		} finally {
			// The unlock in finally runs even when preparing or executing either statement throws.
			Connections.getInstance().unlock(connection);
		}
		}
        return result;       
	}
	
/**
 * Because the sum ignores row order, rows hashing to 10 then 20 and rows hashing to 20 then 10
 * both give 30 and compare as equal.
 */
protected boolean compareQueryResults(Connection connection, String queryA, String queryB) throws Exception {
    return hashQueryResult(connection, queryA) == hashQueryResult(connection, queryB);
}
}
