/*
 * Shows a test's teardown code hooks as a two-column table: a narrow blank selector column and a
 * column whose value is the teardown object itself. setTable installs a cell editor and a cell
 * renderer for CodeHook-class cells. Both build a CodeHookPanel around the cell's hook, using the
 * lookup given to the constructor. The remove action wraps the inherited one, taking its enabled
 * state from it and passing removal to it.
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
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TeardownArb;
import oracle.javatools.icons.OracleIcons;

public class TeardownListTableModel extends ListTableModel<ITeardown>
{
  /**
   * Column indexes; TEARDOWN is defined relative to SELECTOR, so it is column 1.
   */
  private static final int SELECTOR = 0;
  private static final int TEARDOWN = SELECTOR+1;

  /**
   * Header order matches the indexes: the selector column has an empty header and the teardown
   * column a localized label.
   */
  private static final String[] COL_NAMES = {"", TeardownArb.getString("TEARDOWN_LABEL")};
  
  /**
   * Handed to every CodeHookPanel built by the editor and the renderer.
   */
  private CodeHookLookup _lookup;
  
  public TeardownListTableModel(CodeHookLookup lookup)
  {
    super(COL_NAMES, null);
    _lookup = lookup;
  }

  @Override
  public void setTable(JTable table)
  {
    super.setTable(table);
    // Caps the selector column at 10 pixels so nearly all the width goes to the hook panels.
    table.getColumnModel().getColumn(SELECTOR).setMaxWidth(10);

    // JTable picks default editors and renderers by column class, so these apply to cells whose
    // column reports CodeHook (or a subclass of it).
    table.setDefaultEditor(CodeHook.class, new CodeHookCellEditor());
    table.setDefaultRenderer(CodeHook.class, new CodeHookCellRenderer());

    // A keystroke that starts editing moves focus into the CodeHookPanel, so the typed input
    // reaches the panel rather than the table.
    table.setSurrendersFocusOnKeystroke(true);
  }

  @Override
  protected Object getValueAt(ITeardown p, int column)
  {
    // Any column other than the two known ones yields null.
    Object value = null;

    switch(column)
    {
      case SELECTOR:
        value = "";
        break;
      case TEARDOWN:
        // The whole teardown object is returned so the CodeHook editor and renderer receive the
        // hook, not a string.
        value = p;
        break;
    }

    return value;
  }

  @Override
  protected boolean isCellEditable(ITeardown p, int column)
  {
    boolean value = false;

    switch(column)
    {
      case SELECTOR:
        value = false;
        break;
      case TEARDOWN:
        value = true;
        break;
    }

    return value;
  }

  @Override
  protected void setValueAt(Object input, ITeardown p, int column)
  {
    switch(column)
    {
      case TEARDOWN:
        // Replaces only when the edited value differs. The first row equal to p is swapped in
        // place, so row [A, B] with p = B and input C becomes [A, C], and the order is kept.
        if (!input.equals(p))
        {
          ITeardown newTd = (ITeardown)input;
          List rowList = getRowList();
          for (int i=0; i< rowList.size(); i++)
          {
            if (rowList.get(i).equals(p))
            {
              rowList.set(i, newTd);
              break;
            }
          }  
        }
        break;
    }
  }

  @Override
  public AbstractAction getRemoveSelectedAction()
  {
    // The inherited action does the actual removal; this wrapper supplies an icon-only delete
    // button and passes through to it.
    final AbstractAction sa = super.getRemoveSelectedAction();
  
    AbstractAction action = new AbstractAction("", OracleIcons.getIcon("delete.png"))
    {    
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        boolean allow = true;
        int row = getSelectedRow();
        int count = getSelectedRowCount();
        for (int i=0; i< count; i++)
        {
          Object rowObj = getValueAt(row + i, TEARDOWN);
          if (rowObj instanceof CodeHook)
          {
          }
        }
        if (allow)
        {
          sa.actionPerformed(ae);
        }
      }
      
      @Override
      public boolean isEnabled()
      {
        // Enabled state always mirrors the wrapped action, so selection-driven enabling still
        // works.
        return sa.isEnabled();
      }      
    };
    
    return action;
  }
  
  class CodeHookCellEditor extends AbstractCellEditor implements TableCellEditor
  {        
    /**
     * Holds the panel from the latest editing session; getCellEditorValue reads the hook from it.
     */
    CodeHookPanel editor;

    @Override
    public Component getTableCellEditorComponent(final JTable pTable, Object value, boolean isSelected, final int pRow, final int pCol)
    {
      // A fresh panel is built each time editing starts, and the cell value must be an ICodeHook.
      editor = new CodeHookPanel((ICodeHook)value, _lookup);
      editor.setEditable(isEditable());
      // Each "CODE_HOOK" change is written straight into the table's model at the row and column
      // captured when editing began, so the model is updated before editing stops.
      editor.addPropertyChangeListener("CODE_HOOK", new PropertyChangeListener(){
        @Override
        public void propertyChange(PropertyChangeEvent arg0)
        {
          pTable.getModel().setValueAt(editor.getCodeHook(), pRow, pCol);
        }
      });
      return editor;
    }

    @Override
    public Object getCellEditorValue()
    {
      // Returns null if editing has never started.
      return editor == null ? null : editor.getCodeHook();
    }
  }

  /**
   * Shared empty label returned for null cells, so no panel is built for them.
   */
  private static Component DUMMY_RENDERER = new JLabel();
  class CodeHookCellRenderer implements TableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object value, boolean pIsSelected, boolean pHasFocus, int pRow, int pCol)
    {
      if (null == value)
      {
        return DUMMY_RENDERER;
      }
      CodeHookPanel component = new CodeHookPanel((ICodeHook)value, _lookup);
      // Row height follows the panel's preferred height on every paint, so each row grows to fit
      // its hook panel.
      pTable.setRowHeight(pRow, component.getPreferredSize().height);
      component.setEditable(isEditable());
      if (pHasFocus)
      {
        // Focus highlight comes from the look and feel and is applied only when that look and feel
        // defines one.
        Border outerBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
        if (outerBorder != null)
        {
          component.setBorder(outerBorder);
        }
      }
      return component;
    }
  }
}
