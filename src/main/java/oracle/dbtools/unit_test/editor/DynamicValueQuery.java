/*
 * Wraps a PL/SQL code editor as a dynamic value query code hook, where the editor's text is both
 * the hook's description and its stored code. Editability flows from the CodeHook base into the
 * editor's read-only flag through onChangeEditability, and keystrokes in the editor panel are
 * reported as change events to the hook's listeners. The code round-trips through a small dvq XML
 * document built by getXml and read back by loadFromXml, while getCandidateLibraryRefs lists the
 * library queries from the repository connection that can be picked for this hook.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.codehook.CodeHook;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.utils.UtUtils;

public class DynamicValueQuery extends CodeHook {
    private PLSQLCodeEditor _codeEditor;

    /**
     * Syncs the new editor's read-only flag with the hook's initial editability, before any XML is
     * loaded.
     */
    public DynamicValueQuery() {
        _codeEditor = new PLSQLCodeEditor();
        onChangeEditability();
    }

    @Override
    public String getTitle() {
        return UiArb.getString("DVQ_LABEL"); 
    }

    @Override
    public UtLibraryRef[] getCandidateLibraryRefs() {
        ArrayList<UtLibraryRef> libs = new ArrayList<UtLibraryRef>();
        ResultSetWrapper rsw = null;
        HashMap bind = new HashMap();

        // Runs only if the repository connection can be locked; otherwise no query runs and an
        // empty array is returned. The bind map is empty, and with raise-error off a failed query
        // yields a null wrapper, which also leaves the list empty.
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(false);
                rsw = dbUtil.executeOracleQuery(UtUtils.getQuery("dynQueryLibRefs"), bind);

                if (null != rsw) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        String libId = rs.getString("LIB_DYN_QUERY_ID");
                        String libName = rs.getString("LIB_DYN_QUERY_NAME");
                        libs.add(new UtLibraryRef(libId, libName));
                    }
                }
            } catch (SQLException e) {
                // The first stack frame is used as the log message, so the warning points at where
                // the SQL error arose.
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                                           e.getStackTrace()[0].toString(), 
                                                           e);
            } finally {
                // Closes the result set wrapper and releases the connection lock on every path,
                // including after a logged SQLException.
                if (null != rsw)
                    rsw.close();
                Connections.getInstance().unlock(conn);
            }
        }
        UtLibraryRef refs[] = new UtLibraryRef[libs.size()];
        libs.toArray(refs);
        return refs;
    }

    @Override
    public List<String> getHookSubtypeNames() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(UiArb.getString("DVQ_NAME"));
        return list;
    }

    /**
     * Only one subtype exists, so any name, known or not, maps back to this same instance.
     */
    @Override
    public ICodeHook getInstanceFor(String subtypeName) {
        return this;
    }

    @Override
    public String getHookName() {
        return UiArb.getString("DVQ_NAME");
    }

    @Override
    public String getDescription() {
        return _codeEditor.getCode();
    }

    @Override
    protected Component createComponent() {
        // Each key release fires the change listeners, so edits are reported as they are typed
        // rather than only when the editor closes.
        return _codeEditor.createEditorPanel(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                fireChangeListeners();
            }
        });
    }

    @Override
    public String getXml() {
        String code = _codeEditor.getCode();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<dvq>");
        xml.append("<class><![CDATA[" + this.getClass().getCanonicalName() + "]]></class>");
        xml.append("<name><![CDATA[" + UiArb.getString("DVQ_NAME") + "]]></name>");
        // The same code text goes into both description and code, matching getDescription, which
        // returns the editor's code.
        xml.append("<description><![CDATA[" + code + "]]></description>");
        xml.append("<code><![CDATA[" + code + "]]></code>");
        xml.append("</dvq>");
        return xml.toString();
    }

    @Override
    public void loadFromXml(String input) {
        // A null input clears the editor to empty code; read-only is applied again after loading
        // so it keeps matching the hook's editability.
        String code = input == null ? "" : UtUtils.getXmlValue(input, "dvq", "code");
        _codeEditor.setCode(code);
        _codeEditor.setReadOnly(!isEditable());
    }
    
    public void setTemplateCode(String code) {
        _codeEditor.setCode(code);
    }
    
    /**
     * Returns the code element with trailing semicolons stripped, so a stored "select x from t;"
     * comes back as "select x from t"; a null document or a missing code element gives an empty
     * string, never null.
     */
    public static String getQueryFromXml(String xml) {
        String query = null;
        if (xml != null) {
            query = UtUtils.getXmlValue(xml, "dvq", "code");
            if (query != null)
                query = UtUtils.removeTrailingSemiColons(query);
        }
        if (query == null)
            query = "";
        return query;
    }

    @Override
    protected void onChangeEditability() {
        _codeEditor.setReadOnly(!isEditable());
    }
}
