package oracle.dbtools.unit_test.startup;

import java.sql.Connection;

import oracle.dbtools.unit_test.codehook.ICodeHook;

/**
 * IStartup interface.
 * Startup hook interface
 *
 * The startup hook is effectively a connection initialiser.
 * Classes that implement this interface must have a default constructor.
 * In order to be available in the unit test addin any Startup class must
 * be registered using the StartupRegistry class.
 */
public interface IStartup extends ICodeHook {
    /**
     * Perform instance specific work on a connection.
     * This method is called to perform the startup job.
     *
     * @param conn the connection to operate on.
     *
     * @throws Exception if anything fails.
     */
    public void performWork(Connection conn) throws Exception;
}
