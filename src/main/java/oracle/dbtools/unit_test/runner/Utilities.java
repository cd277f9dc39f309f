/*
 * Static helpers for the runner: closing a JDBC connection while logging instead of throwing, and
 * looking up named SQL from the runner's query XML resource.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.unit_test.UtAddin;

public class Utilities {

  /** Closes the connection passed in, logging any failure.
   */public static void closeConnection(Connection conn){
     try {
       conn.close();
     } catch (Exception ex) {
       // Uses the top stack frame as the log message and attaches the exception.
       Logger.getLogger(Utilities.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
     }
   }

  /**
   * Loads the runner's query definitions from the classpath resource and returns the SQL of the
   * named query for the repository manager's connection.
   */
  public static String getQuery(String queryName) {
      QueryXMLSupport qSupport = QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/runner/UtRunnerSql.xml");
      return qSupport.getQuery(queryName, UtAddin.getRepositoryManager().getConnection()).getSql();
    }
  }
