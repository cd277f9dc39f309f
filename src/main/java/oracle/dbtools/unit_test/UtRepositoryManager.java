package oracle.dbtools.unit_test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.connections.ConnectionEvent;
import oracle.dbtools.raptor.connections.ConnectionListener;
import oracle.dbtools.raptor.controls.UIDBAccessSafe;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.runner.UtRunnerArb;
import oracle.ide.Ide;
import oracle.ide.IdeEvent;
import oracle.ide.IdeListener;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.util.ModelUtil;
import oracle.jdbc.OracleConnection;
import oracle.jdeveloper.db.DatabaseConnections;

/**
 * Assembles the functionality to open and close repositories
 * conveniently
 */
public class UtRepositoryManager
{
    /**
     * The logger is named after RepositoryManager, not this class, so both share one logger and
     * its level settings.
     */
    protected static final Logger LOGGER = 
        Logger.getLogger(RepositoryManager.class.getName());
    
    protected static void warn(Throwable t) {        
        // Only the first stack frame is put in the message; the full trace still goes to the log
        // as the throwable. A throwable with an empty stack trace would throw here.
        String msg = t.getMessage() + " - " + t.getStackTrace()[0].toString();
        
        LOGGER.log(Level.WARNING, msg, t);
    }
    
    protected static void severe(Throwable t) {        
        String msg = t.getMessage() + " - " + t.getStackTrace()[0].toString();
        
        LOGGER.log(Level.SEVERE, msg, t);
    }

    
    /**
     * Initializes the addin.
     */
    public void initialize()
    {
        // If the repository was remembered and it cannot be used now
        // because the password was not saved then force the 'Open
        // Repository' dialog to show by forgetting the repository in
        // the configuration.  Above all, it should not silently fail.
        Ide.addIdeListener(new IdeListener()
        {
            public void addinsLoaded(IdeEvent event)
            {
                String val = UtAddin.getConfig().getRepository();
                
                if (val != null && ! val.equals(""))
                {
                    String aliasName =
                        Connections.getDisplayName(val);
                    
                    DatabaseConnections conns =
                        DatabaseConnections.getInstance();
                    
                    try
                    {
                        Properties props = conns.getProperties(aliasName);
                        
                        // Missing properties count the same as an unsaved password: the remembered
                        // repository is cleared so the open dialog shows next time.
                        if (props == null || ! Boolean.parseBoolean(props.getProperty("SavePassword")))
                            UtAddin.getConfig().setRepository("");
                    }
                    catch (Exception e) { severe(e); }
                }
            }

            public void mainWindowClosing(IdeEvent arg0)
            {
                // Do nothing
            }

            public void mainWindowOpened(IdeEvent arg0)
            {
                // Do nothing
            }
        });
    }

    /**
     * Check if a repository is connected.
     *
     * @return <code>true</code> if a repository is connected.
     */
    public boolean isConnected()
    {
        // A name without a connection, as after a failed reopen, counts as not connected.
        if (m_name == null)
            return false;

        if (m_connection != null)
            return true;

        return false;
    }

    /**
     * Get the opened repository connection.  Reopens the connection
     * if it had been lost.
     *
     * @return The opened repository connection.
     */
    public Connection getConnection()
    {
        verifyConnection();
        
        return m_connection;
    }

    /**
     * Check if the repository connection still works by trying to
     * ping the database.
     * 
     * @return <code>true</code> if the ping succeeds.
     */
    @UIDBAccessSafe
    public boolean isReposPingable()
    {
        boolean ok = false;
        
        if (m_connection != null)
        {
            // The cast assumes the Oracle JDBC driver; any other connection type throws
            // ClassCastException here.
            OracleConnection oc = (OracleConnection) m_connection;

            try
            {
                // A result of zero means the ping succeeded; any other value, or an exception,
                // reports the connection as not pingable.
                if (oc.pingDatabase() == 0)
                    ok = true;
            }
            catch (SQLException e) { warn(e); }
        }

        return ok;
    }

    /**
     * Get the opened repository name.
     *
     * @return The opened repository name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Set the opened repository name.
     *
     * @param name  The opened repository name.
     */
    protected void setName(String name)
    {
        m_name = name;
    }

    public void closeConnection()
    {
        try
        {
            // Auto-commit is turned off in initializeConnection, so work done while the repository
            // was open is lost unless committed here. A commit failure is only logged and closing
            // goes on.
            if (m_connection != null && ! m_connection.isClosed())
            {
                // commit anything that was done while repository was open
                m_connection.commit();
            }
        }
        catch (SQLException e) { warn(e); }

        if (m_privateName != null && ! m_privateName.equals(""))
        {
            // Close private connection
            Connections.getInstance().closeConnection(m_privateName);
        }

        // Fields are cleared even if closing the private connection failed, so the manager never
        // keeps a stale handle.
        m_privateName = null;
        m_connection = null;

        afterCloseConnection();
    }

    /**
     * Method which should be used *WITH CHECKS* if it's a manual connect.
     * 
     * Performs necessary checks before opening a repository.
     *
     * @param aliasName
     *            alias name of connection to the database schema owning the
     *            repository to open.
     *
     * @return <code>true</code> if the repository is opened successfully,
     *         <code>false</code> otherwise.
     */
    public boolean openConnectionWithChecks(String aliasName)
    {
        try
        {
            if (isConnected())
            {
                // Reopening the same alias keeps the current connection instead of dropping and
                // recreating it.
                if (getName().equals(aliasName))
                    // Already connected - nothing to do
                    return true;

                closeConnection();
            }

            setPrivateConnection(aliasName);

            // Verify this schema contains a repository.
            if (! RepositoryManager.doesRepositoryExist(m_connection))
            {
                if (m_connection != null && ! m_connection.isClosed())
                    // schema contains no repository - close the connection
                    Connections.getInstance().closeConnection(m_privateName);

                m_privateName = null;
                m_connection = null;

                String title = UtAddinArb.getString("ERROR");
                String msg = UtAddinArb.getString("NO_REPO");

                if (Ide.getIdeArgs().getCreateUI())
                    // Notify user
                    MessageDialog.error(Ide.getMainWindow(), msg, title, "f1_reponoexist_html");
                else
                    // Throw exception
                    throw new RuntimeException(title + ": " + msg);

                return false;
            }

            // Check if this repository was created with a current version of Unit
            // Testing, and notify user if not.
            if (! RepositoryManager.isCurrentVersion(m_connection))
            {
                if (m_connection != null && ! m_connection.isClosed())
                    // repository version is not current - close the connection
                    Connections.getInstance().closeConnection(m_privateName);

                m_privateName = null;
                m_connection = null;

                String title = UtAddinArb.getString("ERROR");
                String msg = UtAddinArb.getString("BAD_VERSION");

                if (Ide.getIdeArgs().getCreateUI())
                    // Notify user
                    MessageDialog.error(Ide.getMainWindow(), msg, title, "f1_badrepoversion_html");
                else
                    // Throw exception
                    throw new RuntimeException(title + ": " + msg);

                return false;
            }

            // Runs only after both checks pass, so the name, configuration and rename listener are
            // set only for a usable repository.
            afterOpenConnection(aliasName);

            return true;
        }
        catch (Exception e) {
            severe(e);
        }
        

        return false;
    }
    
    /**
     * Method which should be used *NO CHECKS*, if it's an automatic connect.
     * 
     * Opens a new repository connection.
     * 
     * @param aliasName
     *            alias name of connection to the database schema owning the
     *            repository to open.
     * 
     * @return <code>true</code> if the repository is opened successfully,
     *         <code>false</code> otherwise
     */
    public boolean openConnectionNoChecks(String aliasName)
    {
        try
        {
            if (isConnected())
            {
                if (getName().equals(aliasName))
                    // Already connected - nothing more to do
                    return true;

                closeConnection();
            }

            setPrivateConnection(aliasName);
            
            // Unlike the checked open, a failed connection is the only reason to refuse here.
            if (m_connection == null) {
                return false;
            }

            afterOpenConnection(aliasName);

            return true;
        }
        catch (Exception e) {
            severe(e);
        }

        return false;
    }

    private void verifyConnection()
    {
        // Runs on every getConnection call, so each access costs one database ping.
        if (m_connection != null && ! isReposPingable())
        {
            // Loop only to avoid more nested if statements
            do
            {
                // We can't do anything without UI
                if (! Ide.getIdeArgs().getCreateUI())
                {
                    break;
                }

                String title = UtAddinArb.getString("ERROR");
                String msg = UtAddinArb.getString("CONNECTION_LOST");

                if (! MessageDialog.confirm(Ide.getMainWindow(), msg, title, "f1_reponoexist_html"))
                {
                    // If user chose not to, get out of here.
                    break;
                }

                // The old private name is kept so it can be closed after the new private
                // connection has been opened.
                try { m_connection.close(); } catch (SQLException e) { severe(e); }

                final String privateName = m_privateName;

                setPrivateConnection(m_name);


                // A reopened connection needs auto-commit off and the roles set again, just like a
                // new one.
                initializeConnection();


                Connections.getInstance().closeConnection(privateName);

                if (m_connection == null)
                {
                    msg = UtAddinArb.getString("BAD_CONNECTION");
                    title = UtAddinArb.getString("ERROR");

                    MessageDialog.error(Ide.getMainWindow(), msg, title, null);

                    break;
                }
                // Making it here means all is well.
                return;
            }
                        while (false);

            // User chose not to retry connection or it could not be
            // reestablished. Schedule closing connection and fall
            // through to throw exception
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (Ide.getIdeArgs().getCreateUI())
                    {
                        // Close any Unit Testing UI we may have
                        UtAddin.closeAllUnitTestUI();
                    }

                    closeConnection();
                }
            });

            // Callers never get a dead connection back; when reconnecting is declined or fails,
            // this exception always follows.
            throw new RuntimeException(
                    "Repository connection lost: closing unit test navigator");
        }
    }

    private void setPrivateConnection(String aliasName)
    {
        try
        {
            // Both fields are cleared first so a failure below leaves a null connection and no
            // name of a private connection.
            m_privateName = null;
            m_connection = null;

            // Initialize private connection
            String privateName =
                Connections.getInstance().createPrivateConnection(aliasName);

            Connection connection =
                Connections.getInstance().getConnection(privateName);

            // Fields are set only after both calls succeed, so they always describe the same
            // connection.
            m_privateName = privateName;
            m_connection = connection;
        }
        catch (Exception e) {
            severe(e);
        }
    }


    public void initializeConnection()
    {
        if (m_connection != null)
        {
            // Repository changes stay uncommitted until closeConnection commits them.
            try { m_connection.setAutoCommit(false); } catch (SQLException e) { severe(e); }
            
            // Only the listed roles the user actually holds are enabled, joined into one comma
            // list, e.g. "RESOURCE,UT_REPO_USER". With none held, no SET ROLE is run.
            final String sql = 
            "declare " +
            "    role_list varchar2(64); " +
            "begin " +
            "    dbms_application_info.set_module('SQL Developer Unit Testing','Repository connection'); " +
            "    for r in (select granted_role from user_role_privs where granted_role in ('RESOURCE','DBA','SELECT_CATALOG_ROLE','UT_REPO_USER','UT_REPO_ADMINISTRATOR')) " +
            "    loop " +
            "        if role_list is null " +
            "        then " +
            "            role_list := r.granted_role; " +
            "        else " +
            "            role_list := role_list || ',' || r.granted_role; " +
            "        end if; " +
            "    end loop; " +
            "    if role_list is not null " +
            "    then " +
            "        execute immediate 'set role ' || role_list; " +
            "    end if; " +
            "end;";
            
            DBUtil.getInstance(m_connection).execute(sql, (List) null);
        }

        // The navigator root is reset even when there is no connection, so it never shows the
        // previous repository.
        RootFolder.getInstance().reset();
    }

    private ConnectionListener m_connListener = new ConnectionListener()
    {
        public void connectionClosed(ConnectionEvent event) { /* Nothing to do */ }

        public void connectionModified(ConnectionEvent event)
        {
            final String oldName = event.getOldName();
            final String newName = event.getConnectionName();

            // Edits that keep the name are ignored; only a real rename changes the stored
            // repository name.
            if (ModelUtil.areDifferent(oldName, newName))
            {
                processConnectionRename(oldName, newName);
            }

        }

        public void connectionOpened(ConnectionEvent event) { /* Nothing to do */ }

        public void connectionRenamed(ConnectionEvent event)
        {
            processConnectionRename(event.getOldName(), event.getConnectionName());
        }

        private void processConnectionRename(String oldName, String newName)
        {
            // Process only if is the current repository being altered
            if (ModelUtil.areEqual(oldName, UtRepositoryManager.this.getName()))
            {
                UtRepositoryManager.this.setName(newName);

                // The saved configuration follows the rename so the repository can still be found
                // next time.
                UtAddin.getConfig().setRepository(newName);
            }
        }

        public void connectionAdded(ConnectionEvent event) { /* Nothing to do */ }

        public void connectionRemoved(ConnectionEvent event) { /* Nothing to do */ }
    };
    

    protected void afterOpenConnection(final String aliasName)
    {
        initializeConnection();
        
        setName(aliasName);
        
        UtAddin.getConfig().setRepository(aliasName);
        
        // Registered on each open and removed on each close, so the listener is only active while
        // a repository is open.
        Connections.getInstance().addConnectionListener(m_connListener);

    }
    
    protected void afterCloseConnection()
    {
        Connections.getInstance().removeConnectionListener(m_connListener);

        setName(null);
        
        // An empty string, not null, is the "no repository" value that addinsLoaded checks for.
        UtAddin.getConfig().setRepository("");
        
    }

    /**
     * The public connection name (aka alias).  The connection returned by
     * getConnection(<name>) calls is private to this class.
     */
    private String m_name;

    /**
     * The name of the private (to this class) connection.
     */
    private String m_privateName;

    /**
     * The repository code works on.
     */
    private Connection m_connection;
    
    /** Hold indication whether a task is in progress or not. */
    private boolean taskInProgress = false;

    /**
     * Test to see whether a task is in progress or not.
     *
     * @return true if task is in progress.
     */
    public boolean isTaskInProgress() {
        return taskInProgress;
    }

    /**
     * Run a task.
     *
     * @param task task to run.
     */
    public void runTask(RaptorTask<Void> task) {
        
        // Tasks can be neither cancelled nor paused, so they always end by finishing or failing
        // and clear the flag.
        task.setCancellable(false);
        task.setPausable(false);
        task.getDescriptor().addListener(new SchemaTaskListener(this));
        // The flag is set before the task is queued so it is already true if a listener runs
        // early.
        taskInProgress = true;
        RaptorTaskManager.getInstance().addTask(task);
    }

    /**
     * Keeps the manager's in-progress flag up to date and reports the outcome of a task.
     */
    static class SchemaTaskListener extends RaptorTaskAdapter {

        private UtRepositoryManager _reposMgr;

        SchemaTaskListener(UtRepositoryManager mgr) {
            _reposMgr = mgr;
        }

        @Override
        public void taskFailed(RaptorTaskEvent event) {
            try {
                String msg =
                    UtRunnerArb.format("UT_TASK_FAIL",
                                           event.getTaskDescriptor().
                                           getName(),
                                           event.getTaskDescriptor().
                                           getMessage());
    
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                                                                msg);
                doneDialog(true, event.getTaskDescriptor().getMessage(),
                           UtAddinArb.getString("ERROR"));
            } finally {
                // The flag is cleared in finally so a failing log or dialog call cannot leave it
                // stuck.
                _reposMgr.taskInProgress = false;
            }
        }

        @Override
        public void taskCancelled(RaptorTaskEvent event) {
            try{
                String msg =
                    UtRunnerArb.format("UT_TASK_FAIL",
                                           event.getTaskDescriptor().
                                           getName(),
                                           event.getTaskDescriptor().
                                           getMessage());
    
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                                                                msg);
            } finally {
                _reposMgr.taskInProgress = false;
            }
        }

        @Override
        public void taskFinished(RaptorTaskEvent event) {
            try{
                // A task that finishes without a message finishes quietly, with no dialog.
                if (event.getTaskDescriptor().getMessage() != null)
                    doneDialog(false, event.getTaskDescriptor().getMessage(),
                           UtAddinArb.getString("SUCCESS"));
            } finally {
                _reposMgr.taskInProgress = false;
            }
        }

        private void doneDialog(final boolean error, final String msg,
                                final String title){
             // Task events may come from a background thread, so dialogs are shown on the Swing
             // thread.
             SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (error)
                        MessageDialog.error(Ide.getMainWindow(), msg, title, null);
                    else
                        MessageDialog.information(Ide.getMainWindow(), msg, title, null);
                }
            });
        }
    }

}
