/*
 * Checks that a user-written query returns at least one row. It mirrors the no-rows check: the
 * query sits in a PL/SQL code editor seeded from a resource template, and it is saved as and
 * restored from XML. When run, the query is executed on the locked test connection after
 * substitution, and an exception is thrown when the result set is empty. The editor's read-only
 * state tracks isEditable() through construction and every load.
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

public class QueryReturningRows extends Validation implements IValidation
{
    /**
     * Resource-bundle display name, written to the XML name element only and never restored from
     * it.
     */
    private String           _name       = 
        ValidationArb.getString("QUERY_ROWS_NAME");
    /**
     * The editor content is the whole persisted state of this validation.
     */
    private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();    

    public QueryReturningRows()
    {
        super();
        // Syncs read-only state before the template is placed, so the editor never starts editable
        // when the hook is not.
        onChangeEditability();
        setDefaultCode();
    }
    
    private void setDefaultCode()
    {
        String def = ValidationArb.getString("QUERY_RET_ROWS_TEMPLATE");
    
        _codeEditor.setCode(def);
    }
    
    public String getHookName()
    {
        return _name;
    }

    public String getDescription()
    {
        // The description and the code are the same text, and both are written to the XML.
        return _codeEditor.getCode();
    }

    protected Component createComponent()
    {
        KeyAdapter adapter = new KeyAdapter()
        {
            public void keyReleased(KeyEvent event)
            {
                // Notifies change listeners after every released key.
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
        // A null document leaves an empty query, not the template.
        String code =
            (xml == null ? "" : UtUtils.getXmlValue(xml, "validation", "code"));
        _codeEditor.setCode(code);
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
                // For 'select 1 from dual where {X} > 0;' with X=3, the prepared text is 'select 1
                // from dual where 3 > 0'.
                String code = 
                    UtUtils.removeTrailingSemiColons(
                            substituteValues(_codeEditor.getCode(), testArguments));
    
                PreparedStatement ps = conn.prepareStatement(code);
                try
                {
                    ResultSet rs = ps.executeQuery();
                    // A false first next() means the result set is empty, and that is the failing
                    // case here.
                    if (!rs.next())
                        throw new Exception(ValidationArb.
                                                getString("QUERY_ROWS_CHECK_FAILED"));
                }
                finally
                {
                    // Runs before the unlock in the outer finally, whether or not the check
                    // failed.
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
