package oracle.dbtools.unit_test.manage_objects;

import oracle.dbtools.unit_test.testObjects.UpgradeController;
import oracle.dbtools.unit_test.testObjects.UtTest;

/**
 * Shared state for one run of the sync-test wizard, held in the wizard namespace under
 * "SYNC_TEST_WIZ_CONTEXT" so every page sees the same instance.
 */
class SyncTestContext
{

    private UtTest _test;
    private UpgradeController _upgController = null;
    /**
     * Guards against applying the upgrade twice, because commit may be delivered to more than one
     * page.
     */
    private boolean _committed = false;
    
    
    SyncTestContext(String connName)
    {
        // Constructor.
        _test = new UtTest(connName);
    }
    
    
    UtTest getTest()
    {
        // Return the test.
        return _test;
    }


    UpgradeController getUpgradeController()
    {
        // Return the upgrade controller.
        return _upgController;
    }


    void setUpgradeController(UpgradeController upgController)
    {
        // Set the upgrade controller.
        _upgController = upgController;
    }


    boolean isCommitted()
    {
        // Return TRUE if the wizard data has been committed.
        return _committed;
    }


    void setCommitted()
    {
        // Indicate that the wizard data has been committed.
        _committed = true;
    }

}
