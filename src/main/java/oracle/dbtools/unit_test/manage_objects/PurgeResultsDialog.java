/*
 * Purges stored test and suite results from the repository after asking the user for a cut-off.
 * Each static entry point builds a fresh instance and runs promptDate to show the date panel. Only
 * on confirmation does it call a doPurge method, which picks a named query and its bind map and
 * hands both to purgeResultsInDB. The chosen date is kept in the date field between the prompt and
 * the purge. getDateString turns it into the BEFORE bind, or null when every result is to go. Each
 * purge runs under the repository connection's lock and commits on its own.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.dialogs.OnePageWizardDialogFactory;

public class PurgeResultsDialog
{
    
    /**
     * Cut-off picked in the dialog; stays null when the user keeps all results selected, which
     * makes every doPurge method choose its query without BEFORE.
     */
    private Date date;

    public static boolean purgeAll()
    {
        PurgeResultsDialog purgeResultsDialog = new PurgeResultsDialog();
        // The returned flag reports whether the dialog was confirmed, not whether the delete
        // succeeded, because database errors are handled inside purgeResultsInDB.
        boolean ok = purgeResultsDialog.promptDate(ManageObjectsArb.getString("PURGE_ALL_TITLE"));
        if (ok)
        {
            // Tests are purged before suites with the same cut-off; each call commits separately,
            // so a failure in the suite purge leaves the test purge in place.
            purgeResultsDialog.doPurgeAllTests();
            purgeResultsDialog.doPurgeAllSuites();
        }
        return ok;
    }
    
    public static boolean purgeTest(String name)
    {
        PurgeResultsDialog purgeResultsDialog = new PurgeResultsDialog();
        boolean ok = purgeResultsDialog.promptDate(ManageObjectsArb.getString("PURGE_TEST_TITLE"));
        if (ok)
        {
            purgeResultsDialog.doPurgeTest(name);
        }
        return ok;
    }
    
    public static boolean purgeSuite(String name)
    {
        PurgeResultsDialog purgeResultsDialog = new PurgeResultsDialog();
        boolean ok = purgeResultsDialog.promptDate(ManageObjectsArb.getString("PURGE_SUITE_TITLE"));
        if (ok)
        {
            purgeResultsDialog.doPurgeSuite(name);
        }
        return ok;
    }
    
    
    private boolean promptDate(String title)
    {
        PurgeResultsPanel panel = new PurgeResultsPanel();
        // The date is copied only on confirmation; after a cancel nothing is purged, since every
        // caller checks ok first.
        boolean ok = OnePageWizardDialogFactory.runDialog(panel, panel, title, 3);
        if (ok)
        {
            date = panel.getSelectedDate();
        }
        return ok;
    }
    
    
    private void doPurgeAllTests()
    {
        String queryName = null;
        HashMap<String, Object> binds = new HashMap<String, Object>();
        String dateString = getDateString();
        if (dateString == null)
        {
            queryName = "PurgeAllTests";
        }
        else
        {
            queryName = "PurgeAllTestsBefore";
            binds.put("BEFORE", dateString);
        }
        purgeResultsInDB(queryName, binds);
    }

    
    private void doPurgeAllSuites()
    {
        String queryName = null;
        HashMap<String, Object> binds = new HashMap<String, Object>();
        String dateString = getDateString();
        if (dateString == null)
        {
            queryName = "PurgeAllSuites";
        }
        else
        {
            queryName = "PurgeAllSuitesBefore";
            binds.put("BEFORE", dateString);
        }
        purgeResultsInDB(queryName, binds);
    }

    
    private void doPurgeTest(String name)
    {
        String queryName = null;
        HashMap<String, Object> binds = new HashMap<String, Object>();
        // The test name is bound as ID for both the plain query and the BEFORE variant.
        binds.put("ID", name);
        String dateString = getDateString();
        if (dateString == null)
        {
            queryName = "PurgeTest";
        }
        else
        {
            queryName = "PurgeTestBefore";
            binds.put("BEFORE", dateString);
        }
        purgeResultsInDB(queryName, binds);
    }

    
    private void doPurgeSuite(String name)
    {
        String queryName = null;
        HashMap<String, Object> binds = new HashMap<String, Object>();
        binds.put("ID", name);
        String dateString = getDateString();
        if (dateString == null)
        {
            queryName = "PurgeSuite";
        }
        else
        {
            queryName = "PurgeSuiteBefore";
            binds.put("BEFORE", dateString);
        }
        purgeResultsInDB(queryName, binds);
    }

    
    /**
     * Renders the cut-off as year, month, day, hour, minute and second numbers in the default time
     * zone, each followed by a space. Months are shifted from Calendar's zero base, so January
     * gives 1. Fields are unpadded, so 7 minutes appears as 7, not 07. Returns null when no date
     * was chosen.
     */
    private String getDateString()
    {
        StringBuffer sb = null;
        if (date != null)
        {
            sb = new StringBuffer();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            sb.append(cal.get(Calendar.YEAR));
            sb.append(' ');
            sb.append(cal.get(Calendar.MONTH) + 1);
            sb.append(' ');
            sb.append(cal.get(Calendar.DAY_OF_MONTH));
            sb.append(' ');
            sb.append(cal.get(Calendar.HOUR_OF_DAY));
            sb.append(' ');
            sb.append(cal.get(Calendar.MINUTE));
            sb.append(' ');
            sb.append(cal.get(Calendar.SECOND));
            sb.append(' ');
        }
        return (sb != null) ? sb.toString() : null;
    }

    
    private void purgeResultsInDB(String queryName, HashMap<String, Object> binds)
    {
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // The purge runs only if the shared connection lock is taken; otherwise the method returns
        // without touching the database. Once the lock is held, the finally block releases it on
        // every path.
        if (Connections.getInstance().lock(conn))
        {
            try
            {
                DBUtil sqlUtils = DBUtil.getInstance(conn);
                String query = UtUtils.getQuery(queryName);
                sqlUtils.setRaiseError(true);
                sqlUtils.executeUpdate(query, binds);
                // Commits right after the update, so each purge call is its own transaction.
                conn.commit();
            }
            catch (SQLException e)
            {
                // Errors are reported to the user and logged at WARNING with the first stack frame
                // as the message. They are not rethrown, so the public entry points still return
                // true.
                ExceptionHandler.handleException(e);
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }   
            finally
            {
                Connections.getInstance().unlock(conn);
            }
        }
    }
    

}
