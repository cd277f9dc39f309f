/*
 * Runs the command-line install twice against a new file database and checks the results. The
 * first run creates the repository user, its repository at version 20 and its stored connection;
 * the second run names that user and must leave the data already in its repository as it is.
 */
package oracle.dbtools.unit_test.repository;

import static oracle.dbtools.unit_test.UtTestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.Test;

/** ./ututil -install: the admin connection, the repository user and its repository, from a new database. */
public class InstallJobTest {
    @Test
    public void installMakesRepositoryUserAndKeepsAnExistingRepository() throws Exception {
        // The database is a file under the test home, db/inst, given as the connection URL.
        String db = "file:" + new File(UtTestSupport.home(), "db/inst").getPath();
        // Calls the command-line entry point in-process with the admin user, its password and the
        // database; the printed output is returned for the checks.
        String out = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil", "-install", "SYSTEM", "manager", db);
        assertTrue(out.contains("install completed"), out);
        assertEquals("20", one("UT_REPOS", "select VALUE from UT_METADATA where NAME = 'VERSION'"));
        // The repository user is granted the administrator role with ADMIN_OPTION YES.
        assertEquals("YES", one("SYSDBA", "select ADMIN_OPTION from DBA_ROLE_PRIVS where GRANTEE = 'UT_REPOS'"
            + " and GRANTED_ROLE = 'UT_REPO_ADMINISTRATOR'"));
        // The stored connections are read as a properties file; the password saved for UT_REPOS
        // must not equal the user name.
        Properties connections = new Properties();
        try (FileInputStream in = new FileInputStream(Connections.getConnectionsFile())) {
            connections.load(in);
        }
        assertNotEquals("UT_REPOS", connections.getProperty("UT_REPOS.password"), "the password is not the user name");

        // named repository user that already holds a repository: kept as it is
        UtTestSupport.sql("UT_REPOS", "insert into UT_TEST (UT_ID, NAME) values ('T1', 'T1')");
        // The extra argument names the repository user in lower case; the one test row inserted
        // above must still be there afterwards.
        out = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil", "-install", "SYSTEM", "manager", db, "ut_repos");
        assertTrue(out.contains("install completed"), out);
        assertEquals("1", one("UT_REPOS", "select count(*) from UT_TEST"));
    }
}
