/* Stand-in for the host's database-object menu action: run on the object a context menu was opened for (written from this project's callers). */
package oracle.dbtools.raptor.dialogs.actions;

import oracle.dbtools.raptor.utils.DBObject;
import oracle.ide.Context;

/** The host sets the object and the action's arguments, asks isEnabled, then calls launch(). */
public abstract class AbstractMenuAction {
    private DBObject _dbObject;

    public AbstractMenuAction() {
    }

    /** Does the action's work on getDBObject(). */
    public abstract void launch();

    /** Arguments given to the action in its definition. */
    public void setArgs(String args) {
    }

    public boolean isEnabled(Context context) {
        return true;
    }

    public DBObject getDBObject() {
        return _dbObject;
    }

    public void setDBObject(DBObject dbObject) {
        _dbObject = dbObject;
    }
}
