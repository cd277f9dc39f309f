/*
 * Defines a teardown hook that puts a table back from a copy after a test. A Swing panel collects
 * the table to restore, how rows are matched (primary key or ROWID), the copy table, an optional
 * filter condition, and whether to drop the copy. The panel widgets are the only state: getXml and
 * loadFromXml save and reload them, and applyDefaults fills in names that are empty. performWork
 * gets statement text from getUpdateSQL, which resolves the table's owner and name, reads its
 * columns and, for merges, its key columns. It then passes that text with the table name to a
 * query fetched through UtUtils.getQuery, and can afterwards drop the copy.
 */
package oracle.dbtools.unit_test.teardown;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.TableCopyStartup;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.dialogs.WizardLauncher;
import oracle.jdbc.OraclePreparedStatement;

/**
 *  Table Restore Teardown
 */

public class TableRestoreTeardown extends Teardown implements ITeardown
{
  /**
   * Row identifier choices in the key combo; PRIMARY_KEY also selects the key lookup in
   * getUpdateSQL and getKeyList.
   */
  private static final String PRIMARY_KEY = "PRIMARY KEY";
  private static final String ROWID = "ROWID";
  /**
   * Display name from the resource bundle; returned as the hook name and written into the XML.
   */
  private String _name;

  private JTextField _sourceTableField;
  private JTextField _tempTableField;
  private JTextField _predicateField;
  private JButton _sourceBrowseButton;
  private JButton _tempBrowseButton;
  private JButton _predicateEditButton;
  /**
   * Holds either PRIMARY_KEY or ROWID; the selection decides how the merge matches copied rows to
   * existing rows.
   */
  private JComboBox _sourceKeyCombo;
  
  /**
   * Starts checked, so a new hook drops the copy table after restoring unless the user unticks it.
   */
  private JCheckBox _dropTempTableCheck;
  

  public TableRestoreTeardown()
  {
    super();
    _name = TeardownArb.getString("TABLE_RESTORE_TEARDOWN_NAME");
    _sourceTableField = new JTextField("", 30);
    _sourceKeyCombo = new JComboBox(new String[]{ PRIMARY_KEY, ROWID });
    _tempTableField = new JTextField("", 30);
    _predicateField = new JTextField("", 30);
    _sourceBrowseButton = new JButton();
    _tempBrowseButton = new JButton();
    _predicateEditButton = new JButton();
    _sourceBrowseButton.setText(TeardownArb.getString("BROWSE_BUTTON_LABEL"));
    _tempBrowseButton.setText(TeardownArb.getString("BROWSE_BUTTON_LABEL"));
    _predicateEditButton.setText(TeardownArb.getString("EDIT_BUTTON_LABEL"));
    _dropTempTableCheck = new JCheckBox(TeardownArb.getString("DROP_TEMP_TABLE"),true);
    
    // Called last so that every widget built above takes the editable state of the base class at
    // once.
    onChangeEditability();
  }

  public String getHookName()
  {
    return _name;
  }

  @Override
  public String getDescription()
  {
      // Shows the direction of the restore, for example "TMP$SCOTT -> EMP": rows flow from the
      // copy into the table.
      return _tempTableField.getText() +  " -> " +  _sourceTableField.getText();
  }

  @Override
  public CodeHookDefaults getDefaults()
  {
    String tableName = _sourceTableField.getText();
    String tempTableName = _tempTableField.getText();
    
    // Offers the current table and copy names as defaults; the third value is left null.
    return new CodeHookDefaults(tableName, tempTableName, null);
  }

  /**
   * Fills only fields that are empty, so names the user typed are kept. With no copy name in the
   * defaults, one is made from the owner. Owner "SCOTT" gives "TMP$SCOTT", and an owner of 40
   * characters is cut to its first 26, so the name stays at 30 characters. An empty owner gives
   * "T$TEMP_TABLE". The result is wrapped in double quotes, so the database keeps its case and the
   * $ sign exactly.
   */
  protected void applyDefaults(CodeHookDefaults defaults)
  {
      String tableName = _sourceTableField.getText();
      if ( tableName == null || tableName.equals("") )
      {
          tableName = defaults.getTableName();
          if ( tableName != null && !tableName.equals("") )
              _sourceTableField.setText(tableName);
      }
      
      String tempTableName = _tempTableField.getText();
      if ( tempTableName == null || tempTableName.equals("") )
      {
          tempTableName = defaults.getTempTableName();
          if ( tempTableName == null || tempTableName.equals("") )
          {
              String ownerName = defaults.getOwnerName();
              if ( ownerName == null || ownerName.equals("") )
                  ownerName = "T$TEMP_TABLE";
              else if ( ownerName.length() > 26 )
                  ownerName = "TMP$" + ownerName.substring(0, 26);
              else 
                  ownerName = "TMP$" + ownerName;
              
              tempTableName = "\"" + ownerName + "\"";
          }
          _tempTableField.setText(tempTableName);
      }
  }


  /**
   * Builds the form as a five-row grid: table with browse button, key choice, copy table with
   * browse button, condition with edit button, then the drop check box.
   */
  protected Component createComponent()
  {
      JPanel panel = new JPanel(new GridBagLayout());
    
      // The table field is labelled as the target because restored rows are written into it, while
      // the copy field below is labelled as their source.
      JLabel sourceLabel = new JLabel(TeardownArb.getString("TARGET_TABLE_LABEL")+ " ");
      JLabel sourceKeyLabel = new JLabel(TeardownArb.getString("ROW_IDENTIFIER_LABEL") + " ");
      JLabel tempLabel = new JLabel(TeardownArb.getString("SOURCE_TABLE_LABEL") + " ");
      JLabel predicateLabel = new JLabel(TeardownArb.getString("CONDITION_LABEL") + " ");
      
      Insets labelInsets = new Insets(10, 10, 10, 10);
      
      // Layout the components starting at the top left.
      panel.add(sourceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                labelInsets, 0, 0));
      panel.add(_sourceTableField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                labelInsets, 0, 0));
      // A grid width of 0 is GridBagConstraints.REMAINDER, so this button, and each later control
      // given width 0, closes its row.
      panel.add(_sourceBrowseButton, new GridBagConstraints(2, 0, 0, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
      
      panel.add(sourceKeyLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                labelInsets, 0, 0));
      panel.add(_sourceKeyCombo, new GridBagConstraints(1, 1, 0, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                labelInsets, 0, 0));
      
      panel.add(tempLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              labelInsets, 0, 0));
      
      panel.add(_tempTableField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              labelInsets, 0, 0));
      panel.add(_tempBrowseButton, new GridBagConstraints(2, 2, 0, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              labelInsets, 0, 0));
      
      panel.add(predicateLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              labelInsets, 0, 0));
      panel.add(_predicateField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              labelInsets, 0, 0));
      panel.add(_predicateEditButton, new GridBagConstraints(2, 3, 0, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              labelInsets, 0, 0));
      
      panel.add(_dropTempTableCheck,  new GridBagConstraints(0, 4, 0, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
      
      // Hook up the listeners
      _dropTempTableCheck.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event)
          {
              fireChangeListeners();
          }
      });
      
      // Text fields are wired through setUpChangeListener, while the check box and combo, which
      // raise action events, call fireChangeListeners directly.
      setUpChangeListener(_sourceTableField);
      
      _sourceKeyCombo.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event)
          {
              fireChangeListeners();
          }
      });
      
      setUpChangeListener(_tempTableField);
      setUpChangeListener(_predicateField);
      
      _sourceBrowseButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event)
          {
              // A null result leaves the field as it was.
              String selection = UtUtils.selectTableName();
              if ( selection != null )
                  _sourceTableField.setText(selection);
          }
      });
      
      _tempBrowseButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event)
          {
              String selection = UtUtils.selectTableName();
              if ( selection != null )
                  _tempTableField.setText(selection);
          }
      });
      
      _predicateEditButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event)
          {
              // The condition is edited in a PL/SQL editor dialog. The text is copied back only
              // when runDialog returns true, so cancelling keeps the old condition.
              PLSQLCodeEditor editor = new PLSQLCodeEditor();
              editor.setCode(_predicateField.getText());
              JEWTDialog dialog = OnePageWizardDialogFactory.createJEWTDialog(editor.createEditorPanel(), null, TeardownArb.getString("EDIT_CONDITION_TITLE"), 3);
              dialog.setOKButtonEnabled(true);
              if ( WizardLauncher.runDialog(dialog) )
              {
                  _predicateField.setText(editor.getCode());
              }
          }
      });
      
      return panel;
  }
  
  public String getXml()
  {
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      xml.append("<teardown>");
      // Each value sits in a CDATA section, so table names and conditions containing < or & need
      // no escaping.
      xml.append("<class><![CDATA["+getClass().getCanonicalName()+"]]></class>");
      xml.append("<name><![CDATA["+_name+"]]></name>");
      xml.append("<description><![CDATA["+getDescription()+"]]></description>");
      xml.append("<source><![CDATA["+_sourceTableField.getText()+"]]></source>");
      xml.append("<key><![CDATA["+_sourceKeyCombo.getSelectedItem()+"]]></key>");
      xml.append("<temp><![CDATA["+_tempTableField.getText()+"]]></temp>");
      xml.append("<predicate><![CDATA["+_predicateField.getText()+"]]></predicate>");
      // The check box is saved as yes or no. loadFromXml treats anything other than yes as
      // unchecked, including a missing element.
      xml.append("<dropTempTable><![CDATA["+ (_dropTempTableCheck.isSelected()?"yes":"no") +"]]></dropTempTable>");
      xml.append("</teardown>");
      return xml.toString();
  }

  /**
   * A null document resets the form: text fields become empty and the check box is unchecked.
   */
  public void loadFromXml(String xml)
  {
      String source = "";
      String key = "";
      String temp = "";
      String predicate = "";
      boolean dropTempTable = false;
      
      if ( xml != null )
      {
          source = UtUtils.getXmlValue(xml, "teardown", "source");
          key = UtUtils.getXmlValue(xml, "teardown", "key");
          temp = UtUtils.getXmlValue(xml, "teardown", "temp");
          predicate = UtUtils.getXmlValue(xml, "teardown", "predicate");
          
          String tempvalue = UtUtils.getXmlValue(xml, "teardown", "dropTempTable");
          if ( tempvalue != null && tempvalue.equals("yes") )
              dropTempTable = true;          
      }
      
      _sourceTableField.setText(source);
      // A non-editable Swing combo ignores an item that is not in its list, so an empty or unknown
      // key leaves the previous choice selected.
      _sourceKeyCombo.setSelectedItem(key);
      _tempTableField.setText(temp);
      _predicateField.setText(predicate);
      _dropTempTableCheck.setSelected(dropTempTable);
  }

  @Override
  protected void onChangeEditability()
  {
      // All eight controls follow isEditable together, so a read-only hook cannot be changed
      // through any field or button.
      _sourceTableField.setEditable(isEditable());
      _sourceKeyCombo.setEnabled(isEditable());
      _tempTableField.setEditable(isEditable());
      _sourceBrowseButton.setEnabled(isEditable());
      _predicateField.setEditable(isEditable());
      _predicateEditButton.setEnabled(isEditable());
      _tempBrowseButton.setEnabled(isEditable());
      _dropTempTableCheck.setEnabled(isEditable());
  }
  
  public void performWork(Connection conn, IStartup startup) throws Exception
  {
      // If the connection cannot be locked, the method returns without doing anything and without
      // an error.
      if ( Connections.getInstance().lock(conn) )
      {
          try {
              String statement = UtUtils.getQuery("tableRestoreTeardown");
              
              boolean completeCopy = false;
              // Only a complete copy made by TableCopyStartup allows replacing the whole table;
              // any other or null startup leads to a merge.
              if ( startup != null && startup instanceof TableCopyStartup )
                  completeCopy = ((TableCopyStartup)startup).isCompleteTableCopy();
              
              String predicate = _predicateField.getText();
              String updateSQL;
              // A complete copy with an empty condition deletes all rows and reinserts the copy. A
              // complete copy with condition "DEPTNO = 10" still merges, so only the filtered rows
              // are written back.
              if ( completeCopy && (predicate == null || predicate.equals("")) )
              {
                  updateSQL = getUpdateSQL(conn, true);
              }
              else
              {
                  updateSQL = getUpdateSQL(conn, false);
              }
              
              // The query text is bound by the names SOURCE and UPDATE_SQL through the Oracle
              // driver's named-parameter calls; the generated SQL travels as a plain string value.
              OraclePreparedStatement s = (OraclePreparedStatement)conn.prepareStatement(statement);
              try {
                  s.setStringAtName("SOURCE", _sourceTableField.getText());
                  s.setStringAtName("UPDATE_SQL", updateSQL);
                  
                  s.execute();
              }
              finally
              {
                  s.close();
              }
              
              // The copy is dropped only after the restore statement ran without throwing; an
              // error above skips the drop.
              if ( _dropTempTableCheck.isSelected() )
              {
                  PreparedStatement s1 = conn.prepareStatement("drop table "+ _tempTableField.getText());
                  try {
                      s1.execute();
                  }
                  finally
                  {
                      s1.close();
                  }
              }
          }
          finally
          {
            // The lock is released on every path, including failures while building or running the
            // statements.
            Connections.getInstance().unlock(conn);
          }
      }
  }
  
  /**
   * Builds the restore as one statement text. With replaceWholeTable it is a PL/SQL block, for
   * example "BEGIN DELETE FROM EMP;INSERT INTO EMP SELECT ID,NAME FROM TMP; end;". Otherwise it is
   * a MERGE that reads SRC$ROWID plus every column of the table from the copy, so the copy must
   * carry an SRC$ROWID column as well as the table's own columns.
   */
  private String getUpdateSQL(Connection conn, boolean replaceWholeTable) throws Exception
  {
      StringBuffer query = new StringBuffer();
      
      // Column names come from the dictionary using the resolved owner and name, while the SQL
      // text still uses the field text as typed.
      String[] names = resolveTableName(conn, _sourceTableField.getText());
      List<String> columns = getColumnList(conn, names[0], names[1]);
      if ( replaceWholeTable )
      {
          // Replace the whole table content with the copied rows
          query.append("BEGIN DELETE FROM ");
          query.append(_sourceTableField.getText());
          query.append(";");
          query.append("INSERT INTO ");
          query.append(_sourceTableField.getText());
          query.append(" SELECT ");
          query.append(getSQLColumnList(columns));
          query.append(" FROM ");
          query.append(_tempTableField.getText());
          query.append("; end;");
      }
      else
      {
          // With ROWID selected, conditionKeys stays null. getMatchPredicate then joins on p.ROWID
          // = t.SRC$ROWID, and getUpdateList sets every column.
          List<String> conditionKeys = null;
          if ( _sourceKeyCombo.getSelectedItem().equals(PRIMARY_KEY) )
              conditionKeys = getKeyList(conn, names[0], names[1], _sourceKeyCombo.getSelectedItem().toString());
          
          query.append("MERGE INTO ");
          query.append(_sourceTableField.getText());
          query.append(" P USING (SELECT SRC$ROWID, ");
          query.append(getSQLColumnList(columns));
          query.append(" FROM ");
          query.append(_tempTableField.getText());
          String predicate = _predicateField.getText();
          // The condition is appended unchanged as a WHERE clause on the copy, so only matching
          // copied rows take part in the merge.
          if ( predicate != null && !predicate.equals("") )
          {
              query.append(" WHERE ");
              query.append(predicate);
          }
          query.append(") T ON (");
          query.append(getMatchPredicate(conditionKeys));
          query.append(") WHEN MATCHED THEN UPDATE SET ");
          query.append(getUpdateList(columns, conditionKeys));
          query.append(" WHEN NOT MATCHED THEN INSERT (");
          query.append(getSQLColumnList(columns));
          query.append(") VALUES (");
          // Inserted values come from the T alias, for example "t.ID,t.NAME" for columns ID and
          // NAME.
          query.append(getSQLColumnList(columns, "t."));
          query.append(")");
      }
      
      return query.toString();
  }
   
  /**
   * Calls DBMS_UTILITY.NAME_RESOLVE on the text as typed. Its out parameters at positions 2 and 3
   * return the schema and the object name, which become result[0] and result[1].
   */
  private String[] resolveTableName(Connection conn, String tableName) throws Exception
  {
      //
      // Use DBMS_UTILITY.NAME_RESOLVE
      //
      String[] result = new String[2];
      
      CallableStatement stmt = conn.prepareCall("{ call dbms_utility.name_resolve(?, 2, ?, ?, ?, ?, ?, ?) }");
      try {
          stmt.setString(1, tableName);
          stmt.registerOutParameter(2, Types.VARCHAR);
          stmt.registerOutParameter(3, Types.VARCHAR);
          stmt.registerOutParameter(4, Types.VARCHAR);
          stmt.registerOutParameter(5, Types.VARCHAR);
          stmt.registerOutParameter(6, Types.VARCHAR);
          stmt.registerOutParameter(7, Types.VARCHAR);
          
          stmt.execute();
          
          result[0] = stmt.getString(2);
          result[1] = stmt.getString(3);
      }
      finally
      {
          stmt.close();
      }
      
      return result;
  }
  
  private List<String> getColumnList(Connection conn, String owner, String tableName) throws Exception
  {
      List<String> list = new ArrayList<String>();
      
      // The query has no ORDER BY, but one list feeds both the select list and the insert column
      // list, so the two stay in the same order.
      PreparedStatement stmt = conn.prepareStatement("select column_name from all_tab_columns where owner = ? and table_name = ?");
      try {
          stmt.setString(1, owner);
          stmt.setString(2, tableName);
       
          ResultSet resultSet = stmt.executeQuery();
          while ( resultSet.next() )
          {
              list.add(resultSet.getString(1));
          }
      }
      finally
      {
          stmt.close();
      }
      
      return list;
  }
  
  /**
   * For PRIMARY KEY, reads the columns of the table's 'P' constraint; for any other type, the list
   * is just SRC$ROWID. An empty list, as for a table without a primary key, throws with the
   * NO_PRIMARY_KEY message. That happens inside getUpdateSQL, which stops performWork before any
   * statement changes data.
   */
  private List<String> getKeyList(Connection conn, String owner, String tableName, String keyType) throws Exception
  {
      List<String> list = new ArrayList<String>();
      
      if ( keyType.equals(PRIMARY_KEY) )
          // Create a list with primary key columns
      {
          PreparedStatement stmt = conn.prepareStatement("select cc.column_name from all_constraints c, all_cons_columns cc where c.owner = cc.owner and c.table_name = cc.table_name and c.constraint_name = cc.constraint_name and constraint_type = 'P' and cc.owner = ? and cc.table_name = ?");
          try {
              stmt.setString(1, owner);
              stmt.setString(2, tableName);
           
              ResultSet resultSet = stmt.executeQuery();
              while ( resultSet.next() )
              {
                  list.add(resultSet.getString(1));
              }
          }
          finally
          {
              stmt.close();
          }
      } else // ROWID
      {
          // Create a list with SRC$ROWID
          list.add("SRC$ROWID");
      }
      
      if ( list.size() == 0 )
          throw new Exception(TeardownArb.getString("NO_PRIMARY_KEY"));
      
      return list;
  }
  
  private String getSQLColumnList(List<String> columns)
  {
      return getSQLColumnList(columns, "");
  }
  
  /**
   * Joins the names with commas and no spaces, each preceded by prefix: ["ID","NAME"] with "t."
   * gives "t.ID,t.NAME", and an empty list gives "".
   */
  private String getSQLColumnList(List<String> columns, String prefix)
  {
    StringBuffer buf = new StringBuffer();
    
    boolean first = true;
    for ( String column : columns )
    {
        if ( first )
            first = false;
        else
            buf.append(',');
        
        buf.append(prefix);
        buf.append(column);
    }
    
    return buf.toString();
  }
  
  /**
   * Keys [ID, REV] give "p.ID=t.ID and p.REV=t.REV"; a null list gives the ROWID match instead.
   * The lowercase p and t refer to the aliases P and T of the MERGE, since unquoted names ignore
   * case.
   */
  private String getMatchPredicate(List<String> conditionKeys)
  {
      StringBuffer result = new StringBuffer();
      
      if ( conditionKeys != null )
      {
          // key = t.key(s)...
          boolean first = true;
          for ( String column : conditionKeys )
          {
              if ( first )
                  first = false;
              else
                  result.append(" and ");
              
              result.append("p.");
              result.append(column);
              result.append("=");
              result.append("t.");
              result.append(column);
          }
      }
      else  // ROWID
      {
          result.append("p.ROWID = t.SRC$ROWID");
      }

      return result.toString();
  }
  
  /**
   * Builds the SET list of the MERGE and leaves out key columns, because Oracle does not allow a
   * MERGE to update columns named in its ON clause. Columns [ID, NAME, QTY] with keys [ID] give
   * "NAME=t.NAME,QTY=t.QTY", and the comparison ignores case. With null keys, every column is set.
   */
  private String getUpdateList(List<String> columns, List<String> keys)
  {
      StringBuffer result = new StringBuffer();
      
      boolean first = true;
      for ( String column : columns )
      {
          // Make sure the column is not part of the key list
          boolean include = true;
          
          if ( keys != null )
          {
              for ( String key : keys )
              {
                  if ( column.equalsIgnoreCase(key) )
                  {
                      include = false;
                      break;
                  }
              }
          }
          
          if ( include )
          {
              // column = t.column
              if ( first )
                  first = false;
              else
                  result.append(",");
              
              result.append(column);
              result.append("=t.");
              result.append(column);
          }
      }
      
      return result.toString();
  }
}
