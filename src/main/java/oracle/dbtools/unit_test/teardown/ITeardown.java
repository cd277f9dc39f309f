package oracle.dbtools.unit_test.teardown;

import java.sql.Connection;

import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.startup.IStartup;

/**
 * Interface that represents a teardown stage in a unit test
 */
public interface ITeardown extends ICodeHook
{
    /**
     * Performs work represented by this teardown
     * 
     * @param connection Connection on which to perform work
     * @param startupState current state of startup stages
     * @throws Exception
     */
    public void performWork(Connection connection, 
                            IStartup startupState) throws Exception;
}
