/*
 * Table model for a list of IStartup entries, with a narrow, unlabelled selector column and an
 * editable startup column that CodeHookPanel both edits and draws. setTable must be called to
 * install the column width, the editor and the renderer on the table. Edits flow from the panel's
 * "CODE_HOOK" property change into setValueAt, which swaps the matching row element for the new
 * value.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import oracle.dbtools.unit_test.codehook.CodeHook;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupArb;
import oracle.javatools.icons.OracleIcons;

public class StartupListTableModel extends ListTableModel<IStartup>
{

    /**
     * Column indexes matching the order of COL_NAMES.
     */
    private static final int                SELECTOR = 0;
    private static final int                STARTUP = 1;
    private static final String[]           COL_NAMES =
           new String[] {"", StartupArb.getString("STARTUP_LABEL")};

    private CodeHookLookup _lookup;

    public StartupListTableModel(CodeHookLookup lu) {
        super(COL_NAMES, null);

        _lookup = lu;
    }

    public void setTable(JTable table)
    {
      super.setTable(table);

      // Caps the selector column at 10 pixels wide.
      table.getColumnModel().getColumn(SELECTOR).setMaxWidth(10);
      // Both the editor and the renderer are registered by class, so they apply to any column
      // whose reported class is CodeHook.
      table.setDefaultEditor(CodeHook.class, new CodeHookCellEditor());
      table.setDefaultRenderer(CodeHook.class, new CodeHookCellRenderer());
      // A keystroke that starts an edit also moves focus into the editor panel.
      table.setSurrendersFocusOnKeystroke(true);
    }

    protected Object getValueAt(IStartup elem, int col)
    {
      Object value = null;

      switch (col)
      {
        case SELECTOR :
          value = "";
          break;

        case STARTUP :
          value = elem;
          break;
      }

      return value;
    }

    protected boolean isCellEditable(IStartup elem, int col)
    {
      boolean editable = false;

      switch (col)
      {
        case SELECTOR :
          break;

        case STARTUP :
          editable = true;
          break;
      }

      return editable;
    }

    protected void setValueAt(Object value, IStartup elem, int col)
    {
        switch (col)
        {
            case STARTUP:
            
                // Passing the same element does nothing; otherwise the first row equal to elem is
                // replaced. value must be an IStartup or the cast fails, and other columns are
                // ignored.
                if(!value.equals(elem))
                {
                    IStartup startup = (IStartup)value;
                    List rows = this.getRowList();
                    for(int i=0; i < rows.size(); i++)
                    {
                         if(rows.get(i).equals(elem))
                         {
                               rows.set(i, startup);
                               break;
                         }
                         
                    }
                }
        }
    }

        
    @Override
    public AbstractAction getRemoveSelectedAction() {
        
         final AbstractAction sa = super.getRemoveSelectedAction();
  
        
        // Wraps the superclass remove action with a delete icon, forwarding the action event to it
        // and sharing its enabled state.
        return new AbstractAction
          ("", OracleIcons.getIcon("delete.png"))
        {        
            @Override
          public void actionPerformed(ActionEvent e)
          {
              boolean canDelete = true;
              int startIdx = getSelectedRow();
              int  count = getSelectedRowCount();
              for(int n = 0; n < count; n++)
              {
                  Object obj = getValueAt(n + startIdx, STARTUP);
                  if(obj instanceof CodeHook)
                  {
                  }
              }
            
              if (canDelete)  sa.actionPerformed(e);
          }
    
            public boolean isEnabled() {return sa.isEnabled(); } ;
        };
    }

    class CodeHookCellEditor extends AbstractCellEditor implements TableCellEditor 
    {
        CodeHookPanel editor;

        public Component getTableCellEditorComponent(JTable pTable, Object value, boolean isSelected, final int pRow, final int pCol) 
        {
            // A fresh panel is built for each edit, and the field keeps the latest one for
            // getCellEditorValue.
            editor = new CodeHookPanel((ICodeHook)value, StartupListTableModel.this._lookup);
            editor.setEditable(isEditable());
            // Each CODE_HOOK change writes the panel's current hook straight into the model, so
            // the row updates while editing rather than only when editing stops.
            editor.addPropertyChangeListener("CODE_HOOK", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e) 
                {
                    pTable.getModel().setValueAt(editor.getCodeHook(), pRow, pCol);
                }
            });

            return editor;
        }

        @Override
        public Object getCellEditorValue() { return editor == null ? null : editor.getCodeHook(); }
    }

    /**
     * One shared, empty label, used for every cell whose value is null.
     */
    private static Component DUMMY_RENDERER = new JLabel();

    class CodeHookCellRenderer implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
                                              boolean isSelected,
                                              boolean hasFocus,
                                              int row, int column) {

            if (null == value) return DUMMY_RENDERER;

           
            // A new panel is built on every paint of the cell.
            CodeHookPanel result = new CodeHookPanel(
                (ICodeHook)value, StartupListTableModel.this._lookup);
            // Each paint resizes the row to the panel's preferred height.
            table.setRowHeight(row, result.getPreferredSize().height);
            result.setEditable(isEditable());

            if (hasFocus)
            {
                // The focus border is applied only if the look and feel supplies one.
                Border fb = UIManager.getBorder("Table.focusCellHighlightBorder");
                if (fb != null) {
                    result.setBorder(fb);
                }
            }

            return result;

        }
    }
}
