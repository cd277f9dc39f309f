/*
 * Opens the test synchronization wizard for a connection. A two-step state machine leads from the
 * selector step to the final summary step. A new SyncTestContext is placed in the wizard namespace
 * under the key both steps read, so one test, upgrade controller and commit flag are shared across
 * the steps of a single run.
 */
package oracle.dbtools.unit_test.manage_objects;

import oracle.ide.Ide;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.util.Namespace;
import oracle.ide.wizard.FSM;
import oracle.ide.wizard.FSMBuilder;
import oracle.ide.wizard.FSMInvalidException;
import oracle.ide.wizard.FSMWizard;
import oracle.ide.wizard.Step;

public class SyncTestWizMain
{

    private static FSM getFSM()
    {
        // Build the wizard's state machine: selector step, then summary step.
        FSMBuilder builder = new FSMBuilder();
        builder.newStartState(new Step(ManageObjectsArb.getString("SELECTOR_STEP"), SyncTestWizSelector.class, "f1_help_id_for_sync_selector_step"), null);
        // The transition name must match the value SyncTestWizSelector.getExitTransition returns,
        // otherwise Next from the selector has no target.
        builder.addStateTrans("SUMMARY_TRANS", "SUMMARY");
        builder.newFinalState("SUMMARY", new Step(ManageObjectsArb.getString("SUMMARY_STEP"), SyncTestWizSummary.class, "f1_help_id_for_sync_summary_step"));
        
        try
        {
            return builder.getFSM();
        }
        catch (FSMInvalidException e)
        {
            // An invalid machine yields null rather than an exception to the caller.
            return null;
        }
            
    }
    
    
    public static void launch(String connName)
    {
        // Create the instance.
        FSM fsm = getFSM();
        Namespace ns = new Namespace();
        // The key must equal the one SyncTestWizPanel.onEntry looks up; a new context per launch
        // means no state carries over between runs.
        ns.put("SYNC_TEST_WIZ_CONTEXT", new SyncTestContext(connName));
        FSMWizard wizard = new FSMWizard(fsm, ns);
        
        // Set title, icon, etc.
        wizard.setWizardTitle(ManageObjectsArb.getString("MAIN_TITLE"));
        wizard.setShowStepNumber(true);
        wizard.updateImage(ManageObjectsArb.getImage("WIZ_IMAGE"));
        wizard.setRoadmapVisible(true);
        wizard.setSize(800, 800);
        
        // Launch the wizard.
        WizardLauncher.runDialog(wizard.getDialog(Ide.getMainWindow()));
    }

}
