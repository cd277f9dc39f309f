/*
 * Runs a user-written PL/SQL block as a teardown stage. The text lives in one PLSQLCodeEditor,
 * which is the single source for the description, the saved XML, the executed statement and the
 * Swing editing panel. Key releases in that panel notify change listeners. Editability is copied
 * into the editor's read-only flag on construction and again after loading XML. Execution takes
 * the connection lock, runs the code as one prepared statement, and closes the statement and
 * releases the lock in finally blocks, even when execution throws.
 */
package oracle.dbtools.unit_test.teardown;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * A teardown that runs arbitrary PL/SQL
 */
public class PlSqlTeardown extends Teardown implements ITeardown
{
    /**
     * Fixed localized name; getXml writes it, but loadFromXml never reads it back.
     */
    String _name = TeardownArb.getString("CODE_TEARDOWN_NAME");
    
    private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();

    public PlSqlTeardown()
    {
        super();
        // Sets the editor's read-only flag from the inherited editability before any panel is
        // built.
        onChangeEditability();
        // Gives a new teardown the localized template as starting code; loadFromXml replaces it.
        setDefaultCode();
    }

    /**
     * Load the default template into the code window
     */
    private void setDefaultCode()
    {
        String code = TeardownArb.getString("PLSQL_TEARDOWN_TEMPLATE");
        _codeEditor.setCode(code);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.codehook.ICodeHook#getHookName()
     */
    public String getHookName()
    {
        return _name;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.codehook.ICodeHook#getDescription()
     */
    public String getDescription()
    {
        // The description is the full code text, so it changes with every edit.
        return _codeEditor.getCode();
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.teardown.Teardown#createComponent()
     */
    protected Component createComponent()
    {
        KeyAdapter fireChanges =
            new KeyAdapter()
            {
                public void keyReleased(KeyEvent e)
                {
                    // Each key release counts as a change, so listeners hear about edits while the
                    // user types.
                    fireChangeListeners();
                }
            };
        return _codeEditor.createEditorPanel(fireChanges);
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.codehook.ICodeHook#getXml()
     */
    public String getXml()
    {
        String code = _codeEditor.getCode();
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        builder.append("<teardown>");
        builder.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
        builder.append("<name><![CDATA[" + _name + "]]></name>");
        // The description element repeats the code, but loading reads only the code element.
        builder.append("<description><![CDATA[" + code + "]]></description>");
        builder.append("<code><![CDATA[" + code + "]]></code>");
        builder.append("</teardown>");
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.codehook.ICodeHook#loadFromXml(java.lang.String)
     */
    public void loadFromXml(String xml)
    {
        // Null XML clears the editor to empty code instead of keeping the template.
        String code = "";
        if (xml != null)
        {
            code = UtUtils.getXmlValue(xml, "teardown", "code");
        }
        _codeEditor.setCode(code);
        // Reapplied after setCode so the loaded text follows the current editability.
        _codeEditor.setReadOnly(!isEditable());
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.codehook.CodeHook#onChangeEditability()
     */
    protected void onChangeEditability()
    {
        _codeEditor.setReadOnly(!isEditable());
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.unit_test.teardown.ITeardown#performWork(java.sql.Connection, oracle.dbtools.unit_test.startup.IStartup)
     */
    public void performWork(Connection connection, 
                            IStartup startupState) throws Exception
    {
        // If the lock is not granted, the method returns without running anything and raises no
        // error.
        if (Connections.getInstance().lock(connection))
        {
            try
            {
                // The whole editor text is sent as a single statement, with no parameters bound.
                PreparedStatement act = connection.prepareStatement(_codeEditor.getCode());
                try
                {
                    act.execute();
                }
                finally
                {
                    act.close();
                }
            }
            finally
            {
                // The inner finally has already closed the statement, so the statement is always
                // closed before the connection is unlocked.
                Connections.getInstance().unlock(connection);
            }
        }
    }
}
