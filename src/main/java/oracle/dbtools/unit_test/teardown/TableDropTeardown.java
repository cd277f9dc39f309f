/*
 * Drops one named table as a teardown stage. The table name is held only in a Swing text field,
 * which supplies the description, the saved target element, the CodeHookDefaults value and the
 * drop statement. A browse button fills the field from a table picker. applyDefaults fills the
 * field from a temporary table name only when it is empty. Execution takes the connection lock,
 * builds the drop statement from the field text, and closes the statement and unlocks in finally
 * blocks.
 */
package oracle.dbtools.unit_test.teardown;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * A teardown that drops an entire table
 */
public class TableDropTeardown extends Teardown implements ITeardown
{
    private String _name = TeardownArb.getString("TABLE_DROP_TEARDOWN_NAME");

    /**
     * Single store of the target name; 30 sets the preferred width in columns, not a length limit.
     */
    private JTextField _targetTableField = new JTextField("", 30);

    private JButton _targetBrowseButton = new JButton(TeardownArb.getString("BROWSE_BUTTON_LABEL"));

    public TableDropTeardown()
    {
        super();
        // Applies the initial editability to both the field and the button before any panel
        // exists.
        onChangeEditability();
    }

    public String getHookName()
    {
        return _name;
    }    
    
    public String getDescription()
    {
        return _targetTableField.getText();
    }    
    
    public CodeHookDefaults getDefaults()
    {
        // Publishes the current field text in the second slot of the defaults; the other two slots
        // are null.
        return new CodeHookDefaults(null,
                                    _targetTableField.getText(),
                                    null);
    }
    
    protected void applyDefaults(CodeHookDefaults defaults)
    {
        // Only an empty field is filled, so a typed or loaded name is never overwritten. Example:
        // an empty field with default TMP_T becomes TMP_T; a field holding EMP stays EMP; a null
        // or empty default leaves the field unchanged.
        String value = _targetTableField.getText();
        if (value == null ||
            value.equals(""))
        {
            value = defaults.getTempTableName();
            if (value != null &&
                !value.equals(""))
            {
                _targetTableField.setText(value);
            }
        }
    }

    protected Component createComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        JLabel label = new JLabel(TeardownArb.getString("TABLE_LABEL") + " ");
        // The same 10-pixel margin applies on every side of all three cells.
        Insets insets = new Insets(10, 10, 10, 10);
        panel.add(label, new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(_targetTableField, new GridBagConstraints(
            1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the button ends the row.
        panel.add(_targetBrowseButton, new GridBagConstraints(
            2, 0, 0, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        // Connects the text field to the inherited change notification when the panel is built.
        setUpChangeListener(_targetTableField);
        _targetBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String tableName = UtUtils.selectTableName();
                // A null result from the picker leaves the current name untouched.
                if(tableName != null)
                _targetTableField.setText(tableName);
            }
        });
        return panel;
    }

    public String getXml()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        builder.append("<teardown>");
        builder.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
        builder.append("<name><![CDATA[" + _name + "]]></name>");
        // Description and target carry the same field text, but loadFromXml reads only the target
        // element.
        builder.append("<description><![CDATA[" + getDescription() + "]]></description>");
        builder.append("<target><![CDATA[" + _targetTableField.getText() + "]]></target>");
        builder.append("</teardown>");
        return builder.toString();
    }

    public void loadFromXml(String xml)
    {
        // Null XML clears the field.
        String value = "";
        if (xml != null)
        {
            value = UtUtils.getXmlValue(xml, "teardown", "target");
        }
        _targetTableField.setText(value);
    }

    protected void onChangeEditability()
    {
        _targetTableField.setEditable(isEditable());
        // The button is disabled along with the field, so a read-only teardown cannot be changed
        // through the picker either.
        _targetBrowseButton.setEnabled(isEditable());
    }
    
    public void performWork(Connection connection, 
                            IStartup startupState) throws Exception
    {
        // If the lock is not granted, the drop is skipped without any error.
        if (Connections.getInstance().lock(connection))
        {
            try
            {
                // The statement is "drop table " followed by the field text exactly as typed; for
                // example, HR.TMP_T gives drop table HR.TMP_T.
                PreparedStatement act = connection.prepareStatement("drop table " + _targetTableField.getText());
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
                // Runs after the inner finally has closed the statement, so the lock is always
                // released last.
                Connections.getInstance().unlock(connection);
            }
        }
        
    }
}
