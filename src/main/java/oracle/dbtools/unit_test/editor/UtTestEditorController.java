/*
 * A controller shared through one lazily created instance; it handles and enables no action,
 * returning false for every call, and reports true for closing on connection disconnect.
 */
package oracle.dbtools.unit_test.editor;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;

public class UtTestEditorController implements Controller {

	private static UtTestEditorController s_instance;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static UtTestEditorController getInstance() {
		if (s_instance == null) {
			s_instance = new UtTestEditorController();
		}
		return s_instance;
	}
	
	private UtTestEditorController(){
		super();
	}
	
	public boolean handleEvent(IdeAction action, Context context) {
		return false;  // the action was not handled here
	}

	public boolean update(IdeAction action, Context context) {
        return false;
    }
	
	public boolean closeOnConnDisconnect() {
		return true;
	}
}
