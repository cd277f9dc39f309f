/*
 * Installs, upgrades, drops and purges the unit test repository and creates or drops its synonyms.
 * Each action runs a SQL script resource found relative to this class inside a folder named after
 * REPO_VERSION. The repository version is read from the VERSION row of ut_metadata while the
 * connection is locked, and that number picks the upgrade path and the script file names. runUrl
 * runs each script with ScriptExecutor and, depending on continueOnError, either logs SQL errors
 * or turns them into IOException. hasReqPrivs separately checks that the session's system
 * privileges cover the object types the repository scripts need.
 */
package oracle.dbtools.unit_test.repository;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * Manager for unit test repository.
 */
final public class RepositoryManager
{
    protected static final Logger LOGGER = Logger.getLogger(RepositoryManager.class.getName());

    /**
     * Logs the exception message together with the first stack frame at WARNING level.
     */
    protected static void warn(Throwable e)
    {
      String msg = e.getMessage() + " - " + e.getStackTrace()[0].toString();
      LOGGER.log(Level.WARNING,msg,e);
    }

    /**
     * Target schema version; it also names the resource folder that holds every script.
     */
    public static final int REPO_VERSION = 20;
    
    /**
     * Known versions in ascending order. An upgrade runs the update script of every entry after
     * the current version, in list order.
     */
    private static LinkedList<String> repos = new LinkedList();
    static
    {
        repos.add("10");
        repos.add("20");
    }
    
    /**
     * Install the unit test repository, or upgrade an existing local one
     * @param con
     */
    public void installRepository(Connection con) throws IOException
    {
        boolean localRepos = UtUtils.isLocalRepos();
        
        // The upgrade branch runs only when a repository exists and is local. In every other case,
        // including an existing non-local repository, the create script runs.
        if (doesRepositoryExist(con) && localRepos)
        {
            // nothing to do when the repository is already current
            if (!localRepos || getCurentRepoVersion(con) >= REPO_VERSION)
            {
                // An already current repository is reported to the caller as an IOException
                // carrying the NO_ACTION message, not as a normal return.
                throw new IOException(UtAddinArb.getString("NO_ACTION"));
            }

            // perform upgrade
            String sVer = String.valueOf(getCurentRepoVersion(con));
            
            // For example, version 10 gives index 0, so iteration starts at index 1 and runs
            // 20/update20.sql. A version not in the list, such as the -99 fallback, gives -1, so
            // every update script runs from the start.
            int i = repos.indexOf(sVer);

            ListIterator iterUpgradePoints = repos.listIterator(i+1);
            
            while (iterUpgradePoints.hasNext())
            {
              String nextVersion = (String)iterUpgradePoints.next();
              
              // Update scripts continue past SQL errors.
              runUrl(this.getClass().getResource(nextVersion + "/update" + nextVersion + ".sql"),con,true);
            }
        }
        else // new install
        {
            // A new install runs 20/create20.sql and stops with an IOException at the first SQL
            // error.
            runUrl(this.getClass().getResource(REPO_VERSION + "/create" + REPO_VERSION + ".sql"),con,false);
        }
    }
    
    /**
     * Drop the unit test repository
     * @param con
     */
    public void dropRepository(Connection con) throws IOException
    {
        if (doesRepositoryExist(con))
        {
          int curRepVer = getCurentRepoVersion(con);
          // The folder is always REPO_VERSION, but the file is named after the installed version.
          // For example, an installed version 10 looks for 20/drop10.sql.
          URL url = this.getClass().getResource(REPO_VERSION + "/drop" + curRepVer + ".sql");
          
          if (url == null)
          {
              LOGGER.log(Level.WARNING,"Unable to load drop repository resource for version " + curRepVer);
              // If no drop script exists for the installed version, the drop script for the
              // current version is used.
              url = this.getClass().getResource(REPO_VERSION + "/drop" + REPO_VERSION + ".sql") ;
          }
            
          runUrl(url,con,true);
        }
    }

    /**
     * Purge the unit test repository
     * @param con
     */
    public void purgeRepository(Connection con) throws IOException
    {
        if (doesRepositoryExist(con))
        {
            // Purging stops at the first SQL error and throws, unlike the synonym and drop
            // scripts.
            runUrl(this.getClass().getResource(REPO_VERSION + "/purge" + getCurentRepoVersion(con) + ".sql"),con,false);
        }
    }
        
    /**
     * Drop synonyms to the unit test repository
     * @param con
     */
    public void dropSynonyms(Connection con) throws IOException
    {
        if (doesRepositoryExist(con))
        {
            runUrl(this.getClass().getResource(REPO_VERSION + "/dropSynonyms" + getCurentRepoVersion(con) + ".sql"),con,true);
        }
    }
    
    /**
     * Create synonyms to the unit test repository
     * @param con
     */
    public void createSynonyms(Connection con) throws IOException
    {
        if (doesRepositoryExist(con))
        {
            runUrl(this.getClass().getResource(REPO_VERSION + "/createSynonyms" + getCurentRepoVersion(con) + ".sql"),con,true);
        }
    }
    
    /**
     * Check if a Unit Test Repository exists
     * @param con
     * @return 
     */
    public static boolean doesRepositoryExist(Connection con)
    {
        // Returns false for a null connection, when the lock is not obtained, or when the query
        // fails.
        boolean repositoryExits = false;
        if (con != null)
        {
          try
          {
            if (Connections.getInstance().lock(con))
            {
              if (DBUtil.getConnectionResolver() == null)
                  DBUtil.setConnectionResolver(Connections.getInstance());
                                          
              try
              {
                // The query succeeds only if ut_metadata resolves for this user and holds a
                // VERSION row, and either the table is owned by the user or UT_REPO_USER has been
                // granted tables whose names start with UT. A missing table surfaces as a
                // SQLException and is logged.
                PreparedStatement stmt = con.prepareStatement
                (
                  "select value from ut_metadata where name = 'VERSION' and " +
                  "(exists (select null from user_tables where table_name = 'UT_METADATA') or " +
                  "exists (select null from dba_tab_privs where grantee = 'UT_REPO_USER' and table_name like 'UT%'))"
                );
                try
                {
                    ResultSet rset = stmt.executeQuery();

                    // One row is enough to count the repository as present.
                    repositoryExits = rset.next();
                }
                finally
                {
                    // Closing the statement in finally also releases its result set under JDBC
                    // rules.
                    stmt.close();
                }
              }
              catch (SQLException e)
              {
                  warn(e);
              }
            }
          }
          finally
          {
              Connections.getInstance().unlock(con);
          }
        }
                
        return repositoryExits;
    }

    public static boolean upgradeRepository(Connection con)
    {
        return false;
    }

    public static int getCurentRepoVersion(Connection con)
    {
      // -99 is the result when no repository is found or the stored value is not a number.
      int curRepVer = -99;
         
      if (doesRepositoryExist(con))
      {
          try
          {
            if (Connections.getInstance().lock(con))
            {
                DBUtil db = DBUtil.getInstance(con);
                
                if (DBUtil.getConnectionResolver()  == null)
                    DBUtil.setConnectionResolver(Connections.getInstance());

                db.setRaiseError(false);
                
                String sVersion = db.executeOracleReturnOneCol("select value from ut_metadata where name = 'VERSION'",null);
                
                try
                {
                   // A null or non-numeric value throws NumberFormatException, which is logged,
                   // and -99 is kept.
                   curRepVer = Integer.valueOf(sVersion);
                } 
                catch (Exception e) 
                {
                  warn(e);
                }
            }
          }
          finally
          {
            Connections.getInstance().unlock(con);
          }
       } 
       
       return curRepVer;
    }
    
    public static boolean isCurrentVersion(Connection con)
    {
        // Only an exact match counts. Older versions and any newer number both return false.
        return (getCurentRepoVersion(con) == REPO_VERSION);         
    }

    public static boolean hasReqPrivs(Connection con)
    {
        boolean retCode = false;

        // Matching is by substring, so CREATE TABLE or CREATE ANY TABLE both satisfy TABLE.
        String[] reqPrivs = {"TABLE", "VIEW", "SEQUENCE", "PROCEDURE","TYPE"};

        String[] currentPrivs = getUserPrivileges(con);

        boolean privFound = false;

        for (int i = 0; i < reqPrivs.length; i++)
        {
            privFound = false;

            for (int j = 0; j < currentPrivs.length; j++)
            {
                if (currentPrivs[j].contains(reqPrivs[i]))
                {
                  privFound = true;
                }
            }

            // retCode holds the result for the privilege just checked, and the loop stops at the
            // first one that is missing, so true means all five were found. With no privileges
            // returned, the first check fails and the result is false.
            retCode = privFound;
            if (!retCode) break;
        }

        return retCode;
    }

    private static String[] getUserPrivileges(Connection con)
    {
        if ((con == null))
        {
            return new String[0];
        }
        ArrayList<String> privs = new ArrayList<String>();

        Map<String, Object> map = new HashMap<String, Object>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // This is the union of system privileges from the session's enabled roles and those
        // granted directly to the user.
        final String query = "select PRIVILEGE from role_sys_privs where role in (select role from session_roles)"
                + "UNION select PRIVILEGE from user_sys_privs";

        try
        {
            map.clear();

            // The map is empty, so the query runs with no bind values.
            stmt = DBUtil.getInstance(con).prepareExecute(query, map);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                privs.add(rs.getString("PRIVILEGE"));
            }

        }
        catch (SQLException e)
        {
            warn(e);
        }
        finally
        {
            // Errors while closing are swallowed, so they never replace the privilege list.
            try
            {
                rs.close();
                stmt.close();
            }
            catch (Exception e)
            {
            }
        }

        // After a SQLException, the privileges read before the failure are still returned.
        return privs.toArray(new String[privs.size()]);

    }
    
    public void runUrl(URL scriptUrl,Connection con,boolean continueOnError) throws IOException
    {
        if (scriptUrl == null)
        {
            // A missing script resource ends in an IOException with the NO_RESOURCE message before
            // anything runs.
            throw new IOException(UtAddinArb.getString("NO_RESOURCE"));
        }
        else
        {
            ScriptRunnerContext ctx = new ScriptRunnerContext();
            ctx.setTopLevel(true);
            ctx.setLastUrl(scriptUrl);
            // continueOnError decides which of the two SQL error settings the script runner uses.
            if (continueOnError)
            {
              ctx.setSqlError(1);
            }
            else
            {
              ctx.setSqlError(6);
            }
            ctx.setOsError(6);
            
            ByteArrayOutputStream os = null;

            BufferedOutputStream bos = null;

              // Script output goes to an in-memory buffer, not to a console.
              os = new ByteArrayOutputStream();

              bos = new BufferedOutputStream(os);

            ScriptExecutor exe = new ScriptExecutor(scriptUrl,con);

            exe.setScriptRunnerContext(ctx);
            exe.setOut(bos);
            exe.setName("Unit Test Repository Manager Thread");

            // The error check below relies on run having finished the whole script first.
            exe.run();
            
            // The runner reports failure through the sqldev.error property. The last error message
            // is always logged, but it is thrown only when continueOnError is false.
            if (ctx.getProperty("sqldev.error").equals(Boolean.TRUE))
            {
                String errMsg = (String)ctx.getProperty("sqldev.last.err.message");
                
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING,errMsg);
                
                if (!continueOnError)
                {
                  if (errMsg == null)
                  {
                    // If the runner recorded no message text, a generic message is thrown instead.
                    throw new IOException("SQLException");
                  }
                  else
                  {
                    throw new IOException(errMsg);
                  }
                }
            }
        }

    }
        
}
