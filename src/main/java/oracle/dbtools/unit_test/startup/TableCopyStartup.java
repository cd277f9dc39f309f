/*
 * Copies rows from a source table into a target table as a connection startup step, and edits that
 * setup through a Swing form. The source table and an optional condition are assembled by
 * updateSelectStmtField into a read-only SELECT text field. performWork uses that field's text in
 * a CREATE TABLE ... AS statement, so the field must be refreshed whenever its inputs change.
 * Document listeners, the browse and edit buttons, applyDefaults and loadFromXml all trigger that
 * refresh. getXml and loadFromXml save and restore the three input fields; the generated query is
 * rebuilt on load rather than stored.
 */
package oracle.dbtools.unit_test.startup;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.dialogs.WizardLauncher;
import oracle.javatools.dialogs.MessageDialog;

/**
 * TableCopy startup class.
 * This startup copies the rows selected from a source table into a
 * temporary table.
 */
public class TableCopyStartup extends Startup implements IStartup {
    private String _name = StartupArb.getString("TABLE_COPY_STARTUP_NAME");
    /**
     * Source table, condition and target table fields hold the user's input; getXml persists only
     * these three.
     */
    private JTextField _sourceTableField = new JTextField("", 30);
    private JTextField _predicateField = new JTextField("", 30);
    private JTextField _tempTableField = new JTextField("", 30);
    private JButton _sourceBrowseButton = new JButton(StartupArb.getString("BROWSE_BUTTON_LABEL"));
    private JButton _predicateEditButton = new JButton(StartupArb.getString("EDIT_BUTTON_LABEL"));
    /**
     * Generated query text; only updateSelectStmtField writes it, and createComponent makes it
     * non-editable.
     */
    private JTextField _selectStmtField = new JTextField("", 30);
    private JButton _selectCheckButton = new JButton(StartupArb.getString("CHECK_BUTTON_LABEL"));
    private JButton _tempBrowseButton = new JButton(StartupArb.getString("BROWSE_BUTTON_LABEL"));

    /** Constructor */
    public TableCopyStartup () {
        super();
        onChangeEditability();
    }

    public String getHookName() {
        return _name;
    }
    
    public String getDescription() {
        // Joins the target table and the generated query, e.g. "TMP$SCOTT" with "SELECT ... FROM
        // EMP s " gives "TMP$SCOTT := SELECT ... FROM EMP s ".
        StringBuilder b = new StringBuilder();
        b.append(_tempTableField.getText());
        b.append(" := ");
        b.append(_selectStmtField.getText());
        
        return b.toString();
    }
    
    public CodeHookDefaults getDefaults() {
        // The current field values are passed as table name, temp table name and predicate, in the
        // same order applyDefaults reads them back.
        return new CodeHookDefaults(_sourceTableField.getText(), _tempTableField.getText(), _predicateField.getText());
    }
    
    protected void applyDefaults(CodeHookDefaults defaults) {
        // if the source text field has no text, add the table name.
        String txt = _sourceTableField.getText();
        // Each default fills its field only when that field is empty, so values the user typed or
        // loaded are never overwritten.
        if( txt == null || txt.equals("") ) {
            String tblName = defaults.getTableName();
            if( tblName != null && !tblName.equals("") ) {
                _sourceTableField.setText(tblName);
            }
        }
        
        // if the temp table field is empty, add a default temp table.
        txt = _tempTableField.getText();
        if( txt == null || txt.equals("") ) {
            String tmpTblName = defaults.getTempTableName();
            // With no temp table default, a quoted name is derived from the owner, or a fixed name
            // is used when no owner is given.
            if( tmpTblName == null || tmpTblName.equals("") ) {
                // need to compute a temp table name from the owner name.
                String owr = defaults.getOwnerName();
                if( owr == null || owr.equals("") ) {
                    // The quote characters are part of the stored text, so the name is used in SQL
                    // exactly as written.
                    tmpTblName = "\"T$TEMP_TABLE\"";
                } else if( owr.length() > 26 ) {
                    // temp table name will be tmp$ownername.
                    // if the owner name is > 26 characters, we truncate it to fit.
                    tmpTblName = "\"TMP$" + owr.substring(0, 26) + "\"";
                } else {
                    // For owner "SCOTT" this gives "TMP$SCOTT" with its quotes. A 30-character
                    // owner is cut to its first 26 characters, so the part inside the quotes is at
                    // most 30 characters long.
                    tmpTblName = "\"TMP$" + owr + "\"";
                }
            }
            _tempTableField.setText(tmpTblName);
        }
        
        // if the predicate field contains no text, add the predicate (may be null).
        txt = _predicateField.getText();
        if( txt == null || txt.equals("") ) {
            String predicate = defaults.getPredicate();
            // Unlike the temp table, a missing predicate gets no fallback; the field stays empty
            // and the copy takes every row.
            if( predicate != null && !predicate.equals("") ) {
                _predicateField.setText(predicate);
            }
        }
        
        // The generated query is rebuilt once at the end, because the defaults may have changed
        // the source or the predicate.
        updateSelectStmtField();
    }
    
    @Override
    protected Component createComponent() {
        JPanel container = new JPanel(new GridBagLayout());
        
        JLabel srcLabel = new JLabel(StartupArb.getString("SOURCE_TABLE_LABEL") + " ");
        JLabel predicateFieldLabel = new JLabel(StartupArb.getString("CONDITION_LABEL") + " ");
        JLabel selectStmtLabel = new JLabel(StartupArb.getString("GENERATED_QUERY_LABEL") + " ");
        JLabel tempLabel = new JLabel(StartupArb.getString("TARGET_TABLE_LABEL") + " ");
        
        // create the spacing
        Insets std = new Insets(10, 10, 10, 10);
        
        // The generated query can only be changed through the source and condition fields.
        _selectStmtField.setEditable(false);
        
        // add controls...
        container.add(srcLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        container.add(_sourceTableField, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, std, 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each button in column 2 ends its
        // row.
        container.add(_sourceBrowseButton, new GridBagConstraints(2, 0, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));

        container.add(predicateFieldLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        container.add(_predicateField, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, std, 0, 0));
        container.add(_predicateEditButton, new GridBagConstraints(2, 1, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));

        container.add(selectStmtLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        container.add(_selectStmtField, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        container.add(_selectCheckButton, new GridBagConstraints(2, 2, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        
        container.add(tempLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        container.add(_tempTableField, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, std, 0, 0));
        container.add(_tempBrowseButton, new GridBagConstraints(2, 3, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, std, 0, 0));
        
        // add document listeners.
        DocumentListener dl = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSelectStmtField();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSelectStmtField();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSelectStmtField();
            }
        };
        
        // Only the source and condition fields feed the generated query, so the temp table field
        // gets no document listener.
        _sourceTableField.getDocument().addDocumentListener(dl);
        _predicateField.getDocument().addDocumentListener(dl);
        this.setUpChangeListener(_sourceTableField);
        this.setUpChangeListener(_predicateField);
        this.setUpChangeListener(_tempTableField);
        
        /**
         * Browse source button handler.
         */
        _sourceBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // browse for tables
                String tblName = UtUtils.selectTableName();
                // A null result from the table chooser is treated as a cancel and leaves the field
                // unchanged.
                if(tblName != null) {
                    _sourceTableField.setText(tblName);
                    updateSelectStmtField();
                }
            }
        });
        
        /**
         * Edit predicate handler.
         */
        _predicateEditButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // show a dialog to edit the sql
                PLSQLCodeEditor codeEditor = new PLSQLCodeEditor();
                
                codeEditor.setCode(_predicateField.getText());
                // The condition is edited in a full code editor dialog; the new text is copied
                // back only if the dialog returns true.
                JEWTDialog dlg = OnePageWizardDialogFactory.createJEWTDialog(codeEditor.createEditorPanel(), null, StartupArb.getString("EDIT_CONDITION_TITLE"), 3);
                dlg.setOKButtonEnabled(true);
                    
                // Setting the field's text already fires its document listener, so the explicit
                // refresh afterwards rebuilds the query a second time.
                if(WizardLauncher.runDialog(dlg)) {
                    // get the text...
                    _predicateField.setText(codeEditor.getCode());
                    updateSelectStmtField();
                }
            }
        });
        
        /**
         * Select statement test handler.
         */
        _selectCheckButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // execute the select statement against the data connection.
                Exception error = null;
                try {
                    UtDataTypeConnectionProvider txcp = UtAddin.getDataTypeConnectionProvider();
                    Connection dataConn = UtUtils.getDataConnection(txcp.peekDataTypeConnectionQualName());
                    // With no data connection, the handler returns silently, with neither a
                    // success nor a failure message.
                    if(null == dataConn) {
                        return;
                    }

                    // remember the qualified name of the connection used.
                    txcp.setDataTypeConnectionQualName(UtUtils.getDbQualName(dataConn));
                    // The check only executes the query; rows are not fetched or shown. If the
                    // lock is refused, nothing runs and the success message still appears.
                    if( Connections.getInstance().lock(dataConn) ) {
                        try {
                            PreparedStatement ps = dataConn.prepareStatement(_selectStmtField.getText());
                            try {
                                ps.execute();
                            } finally {
                                ps.close();
                            }
                        } finally {
                            Connections.getInstance().unlock(dataConn);
                        }
                    }
                } catch( Exception e2 ) {
                    error = e2;
                }
                
                // Any exception, from getting the connection through executing the query, is
                // reported in the failure dialog with its localized message.
                if( error == null ) {
                    MessageDialog.information(Ide.getMainWindow(), 
                                              StartupArb.getString("SELECT_SUCCESS_MESSAGE"), 
                                              StartupArb.getString("SUCCESS_TITLE"), null);
                } else {
                    MessageDialog.error(Ide.getMainWindow(), 
                                        StartupArb.getString("SELECT_FAILED_MESSAGE") + "\n- " + error.getLocalizedMessage(), 
                                        StartupArb.getString("FAILED_TITLE"), null);
                }
            }
        });

        _tempBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // browse for tables
                String tblName = UtUtils.selectTableName();
                if(tblName != null) {
                    // The chosen name is used exactly as returned, and no query refresh is needed
                    // because the target table is not part of the SELECT.
                    _tempTableField.setText(tblName);
                }
            }
        });
        
        return container;
    }
    
    public String getXml() {
        // Generate xml to persist the content: a <startup> element holding
        // class, name, description, source, predicate and temp as CDATA.
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        b.append("<startup>");
        b.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
        b.append("<name><![CDATA[" + _name + "]]></name>");
        // The description is only for display; loadFromXml does not read it back.
        b.append("<description><![CDATA[" + getDescription() + "]]></description>");
        b.append("<source><![CDATA[" + _sourceTableField.getText() + "]]></source>");
        b.append("<predicate><![CDATA[" + _predicateField.getText() + "]]></predicate>");
        b.append("<temp><![CDATA[" + _tempTableField.getText() + "]]></temp>");
        b.append("</startup>");
        
        return b.toString();
    }
    
    public void loadFromXml(String xml) {
        String srcTbl = "";
        String prdct = "";
        String tmp = "";
        
        // A null xml clears all three fields. Because the text is set field by field, the document
        // listeners may rebuild the query midway, and the final call settles it on the complete
        // values.
        if( xml != null ) {
            srcTbl = UtUtils.getXmlValue(xml, "startup", "source");
            prdct = UtUtils.getXmlValue(xml, "startup", "predicate");
            tmp = UtUtils.getXmlValue(xml, "startup", "temp");
        }

        _sourceTableField.setText(srcTbl);
        _predicateField.setText(prdct);
        _tempTableField.setText(tmp);
        updateSelectStmtField();
    }
    
    private void updateSelectStmtField() {
        String srcTbl = _sourceTableField.getText();
        String pred = _predicateField.getText();
        String sql = "";

        // Example: source "EMP" and condition "DEPTNO = 10" give "SELECT ROWID AS SRC$ROWID, s.*
        // FROM EMP s  WHERE DEPTNO = 10". An empty source gives an empty query even when a
        // condition is set.
        if( srcTbl != null && !srcTbl.equals("") ) {
            StringBuffer b = new StringBuffer();
            b.append("SELECT ROWID AS SRC$ROWID, s.* FROM ");
            b.append(srcTbl);
            b.append(" s ");
            // The source rowid is exposed as column SRC$ROWID, and the source table is aliased as
            // s, so the condition can refer to s.
            if( pred != null && !pred.equals("") ) {
                b.append(" WHERE ");
                b.append(pred);
            }
            
            sql = b.toString(); 
        }
        
        _selectStmtField.setText(sql);
    }

    /**
     * Every input control and button follows isEditable; the generated query field stays read-only
     * in all cases.
     */
    protected void onChangeEditability() {
        _sourceTableField.setEditable(isEditable());
        _predicateField.setEditable(isEditable());
        _tempTableField.setEditable(isEditable());
        _sourceBrowseButton.setEnabled(isEditable());
        _predicateEditButton.setEnabled(isEditable());
        _selectCheckButton.setEnabled(isEditable());
        _tempBrowseButton.setEnabled(isEditable());
    }
    
    public void performWork(Connection conn) throws Exception {
        // create the target table.
        if( Connections.getInstance().lock(conn) ) {
            try {
                // check if the table exists with a count statement.
                boolean create = false;
                // The count query is only a probe for whether the target table exists. Any
                // SQLException, for any reason, is taken to mean it does not.
                PreparedStatement ps = conn.prepareStatement("select count(*) from " + _tempTableField.getText());
                try {
                    ps.execute();
                } catch(SQLException sqle) {
                    create = true;
                } finally {
                    ps.close();
                }
                
                // When the target exists, it is dropped so it can be recreated. If the drop
                // throws, the exception propagates and no create is attempted.
                if(!create) {
                    // drop the table and create it
                    ps = conn.prepareStatement("drop table " + this._tempTableField.getText());
                    try {
                        ps.execute();
                        create = true;
                    } finally {
                        ps.close();
                    }
                }
                
                // The target is built from the current generated query text, so its columns are
                // SRC$ROWID plus all the source columns.
                if( create ) {
                    // create the table...
                    ps = conn.prepareStatement("create table " + _tempTableField.getText() + " as " + _selectStmtField.getText());
                    try {
                        ps.execute();
                        // Commit is called explicitly after the create, on the connection that was
                        // passed in.
                        conn.commit();
                    } finally {
                        ps.close();
                    }
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
    }
    
    /**
     * Return a flag as to whether the copy is a complete table copy, or a conditional copy.
     * @return boolean
     */
    public boolean isCompleteTableCopy() {
        String pred = _predicateField.getText();
        // A null or empty condition means the generated query has no WHERE clause and copies every
        // row.
        return (pred == null || pred.equals("")); 
    }
}
