package oracle.dbtools.unit_test.actions;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.create_wizard.CreateWizMain;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.ide.Context;
import oracle.ide.model.UpdateMessage;

public class CreateUnitTestAction extends AbstractMenuAction {
    public CreateUnitTestAction() {
        super();
    }

    /**
     * Called by the framework when the user invokes the 
     * action associated with this class.
     */
    public void launch() {
        // The wizard is opened for the object the menu was invoked on, and the unit test tree is
        // refreshed from its root afterwards so anything the wizard created shows up.
        CreateWizMain.launch(getDBObject());
        UpdateMessage.fireStructureChanged(RootFolder.getInstance());
        
    }

    /**
     * Specify the serialized attributes of the action. Ignored here.
     *
     * @param string The attributes of the action.
     */
    public void setArgs(String string) {
    }

    /**
     * Enabled only while the repository manager holds a connection, since the wizard needs one to
     * work against.
     */
    public boolean isEnabled(Context context)
    {
      // get the currently active connection and enable the action only if it is not null
      return !(UtAddin.getRepositoryManager().getConnection() == null);
    }


}
