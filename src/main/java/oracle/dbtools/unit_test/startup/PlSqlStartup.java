/*
 * Holds one user-typed block of PL/SQL or SQL in a code editor and runs it as a connection startup
 * step. The constructor sets the editor's read-only state and loads a template. After that, the
 * editor text is the only data: getDescription, getXml and performWork all read it, and
 * loadFromXml replaces it. performWork sends the whole text to the given connection as a single
 * statement, and only while the shared connection lock is held.
 */
package oracle.dbtools.unit_test.startup;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * PlSql Startup class.
 * This is the generic PL/SQL startup class that presents a user interface
 * for the end user to enter some arbitrary code to be executed as a hook.
 */
public class PlSqlStartup extends Startup implements IStartup{
    /**
     * Display name for this hook, taken from the message bundle; getXml writes it to the name
     * element.
     */
    private String _name = StartupArb.getString("CODE_STARTUP_NAME");
    /**
     * The editor owns the hook's only state, the code text; no separate copy is kept.
     */
    private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();

    /** Constructor */
    public PlSqlStartup() {
        super();
        // Editability is applied before the template is loaded, so the editor starts read-only or
        // writable as isEditable reports.
        onChangeEditability();
        setDefaultCode();
    }

    /** Set the template code into the editor. */
    private void setDefaultCode() {
        String code = StartupArb.getString("PLSQL_STARTUP_TEMPLATE");
        _codeEditor.setCode(code);
    }

    public String getHookName() { 
        return _name;
    }
    
    public String getDescription() { 
        // The description is the full code text itself, not a summary.
        return _codeEditor.getCode(); 
    }

    protected Component createComponent() {
        // Every key release in the editor fires the change listeners, so each keystroke counts as
        // a change.
        return _codeEditor.createEditorPanel(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
              fireChangeListeners();
            }
        });
    }
    
    public String getXml() {
        // add in the xml tags
        String code = _codeEditor.getCode();
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        b.append("<startup>");
        b.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
        b.append("<name><![CDATA[" + _name + "]]></name>");
        // The code text is written twice, as description and as code; loadFromXml reads back only
        // the code element.
        b.append("<description><![CDATA[" + code + "]]></description>");
        b.append("<code><![CDATA[" + code + "]]></code>");
        b.append("</startup>");
        return b.toString();
    }
        
    public void loadFromXml(String xml) {
        String code = "";
        
        // A null xml leaves the code empty instead of keeping the template, and the read-only
        // state is applied again afterwards.
        if( xml != null ) {
            code = UtUtils.getXmlValue(xml, "startup", "code");
        }
        _codeEditor.setCode(code);
        _codeEditor.setReadOnly(!isEditable()); 
    }
    
    protected void onChangeEditability() {
        _codeEditor.setReadOnly(!isEditable());
    }
    
    public void performWork(Connection conn) throws Exception {
        // If the lock is not granted, nothing runs and no exception is raised.
        if( Connections.getInstance().lock(conn) ) {
            try {
                PreparedStatement ps = conn.prepareStatement(_codeEditor.getCode());
                try {
                    ps.execute();
                } finally {
                    ps.close();
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
    }
}
