/*
 * Compares the full contents of two tables. Each table name is turned into 'select * from' plus
 * the name, and both queries are handed to the inherited compareQueryResults; a difference raises
 * an exception. Names are typed into two text fields or picked with browse buttons that call
 * UtUtils.selectTableName. The fields' text is the only state written to and read from XML. Unlike
 * the query-based validations, no test-argument substitution or semicolon trimming is applied to
 * the names.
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

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.unit_test.utils.UtUtils;

public class TableCompare extends AbstractCompare
{
    private String           _name        = 
        ValidationArb.getString("TABLE_COMPARE_NAME");
    /**
     * Holds the source table name, which is both displayed and persisted.
     */
    private JTextField       _sourceTableField =
        new JTextField("", 30);
    private JTextField       _targetTableField =
        new JTextField("", 30);
    /**
     * Opens the table picker for the source field and is enabled only while the hook is editable.
     */
    private JButton           _sourceBrowseButton = 
        new JButton(ValidationArb.getString("BROWSE_BUTTON_LABEL"));
    private JButton           _targetBrowseButton = 
        new JButton(ValidationArb.getString("BROWSE_BUTTON_LABEL"));

    public TableCompare()
    {
        super();
        // Applies isEditable() to the fields and buttons before the panel is built.
        onChangeEditability();
    }
    
    public String getHookName()
    {
        return _name;
    }

    public String getDescription()
    {
        // For source EMP and target EMP_COPY this gives 'EMP = EMP_COPY', the same string that
        // getXml writes as the description.
        StringBuffer desc = new StringBuffer();
        desc.append(_sourceTableField.getText());
        desc.append(" = ");
        desc.append(_targetTableField.getText());
        return  desc.toString();
    }

    protected Component createComponent()
    {
        JPanel p = new JPanel(new GridBagLayout());
        
        JLabel s_l = new JLabel(ValidationArb.getString("SOURCE_TABLE_LABEL") + " ");
        JLabel t_l = new JLabel(ValidationArb.getString("TARGET_TABLE_LABEL") + " ");
        JLabel note_l = new JLabel(ValidationArb.getString("TABLE_COMPARE_NOTE"));
    
        // Ten pixels of padding around every cell.
        Insets insets = new Insets(10, 10, 10, 10);
        
        // The grid uses labels in column 0, fields in column 1 and browse buttons in column 2,
        // with source in row 0, target in row 1 and the note in row 2.
        p.add(s_l, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               insets, 0, 0));
        p.add(_sourceTableField, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         insets, 0, 0));
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the button ends its row.
        p.add(_sourceBrowseButton, new GridBagConstraints(2, 0, 0, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL,
                                                         insets, 0, 0));
        p.add(t_l, new GridBagConstraints(0, 1, 1, 1, 0, 0, 
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               insets, 0, 0));
        p.add(_targetTableField, new GridBagConstraints(1, 1, 1, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         insets, 0, 0));
        p.add(_targetBrowseButton, new GridBagConstraints(2, 1, 0, 1, 0, 0, 
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL,
                                                         insets, 0, 0));
        // The note spans the whole bottom row through the REMAINDER width.
        p.add(note_l, new GridBagConstraints(0, 2, 0, 1, 0, 0, 
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                insets, 0, 0));
                       
        // Registers both name fields with the inherited setUpChangeListener.
        setUpChangeListener(_sourceTableField);
        setUpChangeListener(_targetTableField);

        _sourceBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
               // A null return means no table was chosen, and the field keeps its current text.
               String tableName = UtUtils.selectTableName();
               if (tableName != null)
               {
                   _sourceTableField.setText(tableName);
               }
            }
        });
        _targetBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
               // Same handling for the target field.
               String tableName = UtUtils.selectTableName();
               if (tableName != null)
               {
                   _targetTableField.setText(tableName);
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
        // The description is derived from the fields, and only source and target are read back by
        // loadFromXml.
        xml.append("<description><![CDATA["  + 
                    getDescription() + "]]></description>");
        xml.append("<source><![CDATA[" + 
                    _sourceTableField.getText() + "]]></source>");
        xml.append("<target><![CDATA[" + 
                    _targetTableField.getText() + "]]></target>");
        xml.append("</validation>");

        return xml.toString();
    }

    public void loadFromXml(String xml)
    {
        String sourceTableName = "";
        String targetTableName = "";

        // A null document empties both fields.
        if (xml != null)
        {
            sourceTableName =
                UtUtils.getXmlValue(xml, "validation", "source");              
            targetTableName =
                UtUtils.getXmlValue(xml, "validation", "target");              
        }
        _sourceTableField.setText(sourceTableName);
        _targetTableField.setText(targetTableName);
    }

    protected void onChangeEditability()
    {
        // Fields and browse buttons all follow isEditable().
        _sourceTableField.setEditable(isEditable());    
        _targetTableField.setEditable(isEditable());
        _sourceBrowseButton.setEnabled(isEditable());
        _targetBrowseButton.setEnabled(isEditable());
    }

    public void runValidation(DataTypeConnectionProvider provider,
                              Map<String, Object> testArguments) 
        throws Exception
    {
        // Both generated queries run through the comparison with this one connection.
        Connection conn = provider.getValidDataTypeConnection();

        // The field text is appended exactly as typed, so HR.EMP gives 'select * from HR.EMP'.
        String source = "select * from " +
                        _sourceTableField.getText();
        String target = "select * from " +
                        _targetTableField.getText();
        // A false comparison is reported as an exception with a resource message.
        if (!compareQueryResults(conn, source, target))
           throw new Exception(ValidationArb.getString("TABLE_COMPARE_CHECK_FAILED"));
    }
}
