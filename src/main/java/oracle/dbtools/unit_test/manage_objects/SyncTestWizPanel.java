/*
 * Supplies the shared behaviour of both wizard steps. On entry each step caches the traversal
 * context and the SyncTestContext stored under the wizard's key. It later uses them to enable the
 * navigation buttons and to perform the upgrade when the wizard is finished.
 */
package oracle.dbtools.unit_test.manage_objects;

import oracle.dbtools.unit_test.testObjects.UpgradeController;
import oracle.ide.panels.ApplyEvent;
import oracle.ide.panels.CommitListener;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;

abstract class SyncTestWizPanel extends DefaultTraversablePanel implements CommitListener
{

    private SyncTestContext _syncTestWizContext;
    private TraversableContext _dataContext;


    SyncTestContext getWizContext()
    {
        // Return the wizard's context.
        return _syncTestWizContext;
    }


    /**
     * Requires onEntry to have run first, since both fields are set there. Finish is offered only
     * when an upgrade controller exists and reports that an upgrade is required; back and next are
     * passed through as given.
     */
    void enableButtons(boolean back, boolean next)
    {
        // Enable the Finish button only if an upgrade is required.
        UpgradeController upgController = _syncTestWizContext.getUpgradeController();
        boolean canFinish = (upgController != null) && upgController.upgradeRequired();
        _dataContext.getWizardCallbacks().wizardEnableButtons(back, next, canFinish);
    }


    protected void onEntryTestChanged()
    {
    }


    /*****************************
     *    TraversablePanel API   *
     *****************************/

     public void onEntry(TraversableContext dataContext)
    {
        // Save the data object and the test wizard context.
        _dataContext = dataContext;
        _syncTestWizContext = (SyncTestContext)_dataContext.get("SYNC_TEST_WIZ_CONTEXT");
    }


    public void onExit(TraversableContext dataContext) throws TraversalException
    {
    }


    /**************************
     *    CommitListener API  *
     **************************/

    public void checkCommit(ApplyEvent arg0) throws TraversalException
    {
    }
    
    
    /**
     * The committed flag lives in the shared context, so the upgrade runs once even if commit is
     * called on more than one panel. It relies on a controller being present, which holds when
     * Finish was enabled through enableButtons.
     */
    public void commit(ApplyEvent arg0)
    {
        // If the upgrade controller has not been committed, ask it to do so now.
        if ((_syncTestWizContext != null) && !_syncTestWizContext.isCommitted())
        {
            UpgradeController upgController =  _syncTestWizContext.getUpgradeController();
            upgController.upgradeTest();
            _syncTestWizContext.setCommitted();
        }
    }

    
    public void rollback(ApplyEvent arg0)
    {
    }
    
    
    public void cancel(ApplyEvent arg0)
    {
    }
    
}
