/*
 * Compares the results of two user-entered queries, a source and a target, and fails when the
 * inherited compareQueryResults returns false for them. Each query is held in a plain text field
 * and can also be edited in a PL/SQL editor opened in a one-page dialog. The two fields are the
 * only saved state: they are written to the XML source and target elements and read back by
 * loadFromXml. Before a run, each query gets test-argument substitution and trailing-semicolon
 * removal, and then both are compared on one connection.
 */
package oracle.dbtools.unit_test.process_validation;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.dialogs.WizardLauncher;

public class ResultSetCompare extends AbstractCompare
{
    private String           _name        = 
        ValidationArb.getString("RESULTSET_COMPARE_NAME");
    /**
     * The source query field is both what the panel shows and the value that is saved in XML, with
     * no separate copy.
     */
    private JTextField       _sourceQueryField =
        new JTextField("", 30);
    private JTextField       _targetQueryField =
        new JTextField("", 30);
    /**
     * Opens the larger code editor for the source query and is enabled only while the hook is
     * editable.
     */
    private JButton          _sourceEditButton = 
        new JButton(ValidationArb.getString("EDIT_BUTTON_LABEL"));
    private JButton          _targetEditButton = 
        new JButton(ValidationArb.getString("EDIT_BUTTON_LABEL"));

    public ResultSetCompare()
    {
        super();
       
        // Sets field editability and button enablement from isEditable() before the panel is ever
        // built.
        onChangeEditability();
    }
    
    public String getHookName()
    {
        return _name;
    }

    public String getDescription()
    {
        // With source 'select a from x' and target 'select a from y', this yields '(select a from
        // x) = (select a from y)'.
        return "(" + _sourceQueryField.getText() + ") = (" +
                      _targetQueryField.getText() + ")";
    }

    protected Component createComponent()
    {
        JPanel p = new JPanel(new GridBagLayout());
        
        JLabel sqlabel = 
            new JLabel(ValidationArb.getString("SOURCE_QUERY_LABEL") + " ");
        JLabel tqlabel = 
            new JLabel(ValidationArb.getString("TARGET_QUERY_LABEL") + " ");
        JLabel notelabel =
            new JLabel(ValidationArb.getString("RESULTSET_COMPARE_NOTE"));
    
        // Gives ten pixels of padding on every side of each grid cell.
        Insets insets = new Insets(10, 10, 10, 10);
        
        // The grid has three columns: label in column 0, text field in column 1 and edit button in
        // column 2. Row 0 is the source, row 1 the target and row 2 the note.
        p.add(sqlabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               insets, 0, 0));

        // Fill NONE keeps each text field at its 30-column preferred width instead of stretching
        // it.
        p.add(_sourceQueryField, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         insets, 0, 0));

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the button closes its row.
        p.add(_sourceEditButton, new GridBagConstraints(2, 0, 0, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL,
                                                         insets, 0, 0));

        p.add(tqlabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, 
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               insets, 0, 0));
        
        p.add(_targetQueryField, new GridBagConstraints(1, 1, 1, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         insets, 0, 0));

        p.add(_targetEditButton, new GridBagConstraints(2, 1, 0, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL,
                                                         insets, 0, 0));
        // REMAINDER width lets the note span the whole bottom row.
        p.add(notelabel, new GridBagConstraints(0, 2, 0, 1, 0, 0, 
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                insets, 0, 0));
                       
        // Both fields are passed to the inherited setUpChangeListener, and the edit buttons only
        // change the fields' text.
        setUpChangeListener(_sourceQueryField);
        setUpChangeListener(_targetQueryField);

        _sourceEditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
               
                // A fresh editor is seeded from the field on each click, so the field stays the
                // single copy of the query between dialogs.
                PLSQLCodeEditor codeEditor = new PLSQLCodeEditor();
                codeEditor.setCode(_sourceQueryField.getText());
    
                Component comp = codeEditor.createEditorPanel();               

                JEWTDialog wizard = OnePageWizardDialogFactory.createJEWTDialog(comp,
                                   null,
                                   ValidationArb.getString("EDIT_QUERY_TITLE"),
                                   3);

                wizard.setOKButtonEnabled(true);                
                // Text is copied back only when runDialog reports acceptance, so cancelling leaves
                // the field unchanged.
                if (WizardLauncher.runDialog(wizard))
                {
                   _sourceQueryField.setText(codeEditor.getCode());
                } 
            }
        });
        
        _targetEditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Same flow as the source button, acting on the target field.
                PLSQLCodeEditor codeEditor = new PLSQLCodeEditor();
                codeEditor.setCode(_targetQueryField.getText());
    
                Component comp = codeEditor.createEditorPanel();               

                JEWTDialog wizard = OnePageWizardDialogFactory.createJEWTDialog(comp,
                                   null,
                                   ValidationArb.getString("EDIT_QUERY_TITLE"),
                                   3);

                wizard.setOKButtonEnabled(true);                
                if (WizardLauncher.runDialog(wizard))
                {
                   _targetQueryField.setText(codeEditor.getCode());
                } 
            }
        });
                            
        return p;
    }

    public String getXml()
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<validation>");
        xml.append("<class><![CDATA[" + 
                    getClass().getCanonicalName() + "]]></class>");
        xml.append("<name><![CDATA[" + _name +"]]></name>");        
        // The description is derived from the two fields, and only source and target are read back
        // on load.
        xml.append("<description><![CDATA["  + 
                    getDescription() + "]]></description>");
        xml.append("<source><![CDATA[" + 
                    _sourceQueryField.getText() + "]]></source>");
        xml.append("<target><![CDATA[" + 
                    _targetQueryField.getText() + "]]></target>");
        xml.append("</validation>");

        return xml.toString();
    }

    public void loadFromXml(String xml)
    {
        String sourceQueryValue = "";
        String targetQueryValue = "";

        // A null document clears both fields to empty strings.
        if (xml != null)
        {
            sourceQueryValue =
                UtUtils.getXmlValue(xml, "validation", "source");              
            targetQueryValue =
                UtUtils.getXmlValue(xml, "validation", "target");              
        }
        // Missing elements are set as returned by getXmlValue.
        _sourceQueryField.setText(sourceQueryValue);
        _targetQueryField.setText(targetQueryValue);
    }

    protected void onChangeEditability()
    {
        // Both fields and both buttons follow the same isEditable() flag.
        _sourceQueryField.setEditable(isEditable());    
        _targetQueryField.setEditable(isEditable());
        _sourceEditButton.setEnabled(isEditable());
        _targetEditButton.setEnabled(isEditable());
    }

    public void runValidation(DataTypeConnectionProvider provider,
                              Map<String, Object> testArguments) 
        throws Exception
    {
        // Both queries are handed to the comparison together with this single connection.
        Connection conn = provider.getValidDataTypeConnection();
        // With source 'select * from emp where dept = {DEPT};' and DEPT=10, this gives 'select *
        // from emp where dept = 10'.
        String source = 
            UtUtils.removeTrailingSemiColons(
                  substituteValues(_sourceQueryField.getText(), testArguments));
        String target = 
            UtUtils.removeTrailingSemiColons(
                  substituteValues(_targetQueryField.getText(), testArguments));
        // A false comparison becomes an exception with a resource message, and a normal return
        // counts as a pass.
        if (!compareQueryResults(conn, source, target))
           throw new Exception(ValidationArb.
                               getString("RESULT_SET_COMPARE_CHECK_FAILED"));
    }
}
