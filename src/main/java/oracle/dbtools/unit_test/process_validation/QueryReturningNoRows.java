/*
 * Checks that a user-written query returns no rows. The query text lives in a PL/SQL code editor
 * that is seeded from a resource template when the object is built, saved to and restored from a
 * small XML document, and run against the test connection after test arguments are substituted. A
 * run returns normally when the result set is empty and throws an exception with a resource
 * message as soon as a first row exists. The editor's read-only state follows the inherited
 * isEditable flag and is reapplied after construction and after each XML load.
 */
package oracle.dbtools.unit_test.process_validation;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;

public class QueryReturningNoRows extends Validation implements IValidation
{
    /**
     * Display name read once per instance from the resource bundle; getXml writes it into the name
     * element, but loadFromXml never reads it back.
     */
    private String           _name       = 
       ValidationArb.getString("QUERY_NO_ROWS_NAME");
    /**
     * Holds the query text, the only state that getXml saves and loadFromXml restores.
     */
    private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();    

    public QueryReturningNoRows()
    {
        super();
        // Matches the editor's read-only state to isEditable() from the start, before any XML has
        // been loaded.
        onChangeEditability();
        setDefaultCode();
    }
    
    private void setDefaultCode()
    {
        String def = ValidationArb.getString("QUERY_RET_NO_ROWS_TEMPLATE");
    
        _codeEditor.setCode(def);
    }
    
    public String getHookName()
    {
        return _name;
    }

    public String getDescription()
    {
        // The description is the raw query text, so getXml writes the same text into both the
        // description and code elements.
        return _codeEditor.getCode();
    }

    protected Component createComponent()
    {
        KeyAdapter adapter = new KeyAdapter()
        {
            public void keyReleased(KeyEvent event)
            {
                // Every key release notifies change listeners, so each keystroke in the editor
                // counts as a modification.
                fireChangeListeners();
            }
        };
        return _codeEditor.createEditorPanel(adapter);
    }

    public String getXml()
    {
        String code = _codeEditor.getCode();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<validation>");
        // The canonical class name goes into the class element, so the saved document records
        // which validation type wrote it.
        xml.append("<class><![CDATA[" + 
                    getClass().getCanonicalName() + "]]></class>");
        xml.append("<name><![CDATA[" + _name +"]]></name>");        
        xml.append("<description><![CDATA[" + 
                    code + "]]></description>");
        xml.append("<code><![CDATA[" + code + "]]></code>");
        xml.append("</validation>");
        return xml.toString();
    }

    public void loadFromXml(String xml)
    {
        // A null document clears the editor to an empty query instead of keeping the template.
        String code = 
            (xml == null ? "" : UtUtils.getXmlValue(xml, "validation", "code"));
        _codeEditor.setCode(code);
        // Read-only state is reapplied on every load to match isEditable().
        _codeEditor.setReadOnly(!isEditable());
    }

    protected void onChangeEditability()
    {
        _codeEditor.setReadOnly(!isEditable());
    }

    public void runValidation(DataTypeConnectionProvider provider,
                              Map<String, Object> testArguments) 
        throws Exception
    {
        Connection conn = provider.getValidDataTypeConnection();

       if (Connections.getInstance().lock(conn)) 
        {
            try {
                // Substitution runs before trailing semicolons are trimmed, so 'select * from t
                // where id = {ID};' with ID=7 becomes 'select * from t where id = 7' before it is
                // prepared.
                String code = 
                    UtUtils.removeTrailingSemiColons(
                            substituteValues(_codeEditor.getCode(), testArguments));
    
                PreparedStatement ps = conn.prepareStatement(code);
                try
                {
                    ResultSet rs = ps.executeQuery();
                    // Only one fetch is made, because a single row is enough to fail the check.
                    if (rs.next())
                        throw new Exception(ValidationArb.
                                                getString("QUERY_NO_ROWS_CHECK_FAILED"));
                }
                finally
                {
                    // The statement closes even when the check throws, and the outer finally then
                    // releases the connection lock.
                    ps.close();
                }
            } 
            finally 
            {
                Connections.getInstance().unlock(conn);
            }
        }
    }
}
