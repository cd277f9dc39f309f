/*
 * Backs a two-column table of validations: a narrow, read-only selector column and a column
 * holding each IValidation itself, which is drawn and edited by a CodeHookPanel for columns whose
 * class is CodeHook. setTable must be given the table to install that editor and renderer and to
 * size the selector column. The editor writes each code-hook change from its panel back into the
 * table model, where setValueAt swaps the matching entry in the row list. Row removal goes through
 * a wrapper around the inherited remove action that first refuses if a selected validation is
 * still in use.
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
import javax.swing.table.TableColumn;

import oracle.dbtools.unit_test.codehook.CodeHook;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationArb;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.icons.OracleIcons;

public class ValidationListTableModel extends ListTableModel<IValidation>
{
   /**
    * Column indexes; they must match the order of COL_NAMES.
    */
   private static final int SELECTOR   = 0;
   private static final int VALIDATION = 1;

   /**
    * The selector column has an empty header.
    */
   private static final String[] COL_NAMES =
                                    new String[] { "",
                                          ValidationArb.getString("VALIDATION_LABEL")
                                    };
   /**
    * Handed to every CodeHookPanel the editor and renderer build.
    */
   private CodeHookLookup _lookup;
   
   public ValidationListTableModel(CodeHookLookup lookup)
   {
      super(COL_NAMES, null);
      _lookup = lookup;
   }
   
   @Override
   public void setTable(JTable table)
   {
      super.setTable(table);

      TableColumn column = table.getColumnModel().getColumn(SELECTOR);
      // Keeps the selector column at most 10 pixels wide so nearly all the width goes to the
      // validation column.
      column.setMaxWidth(10);
      
      // Both are registered by class, so they apply to any column whose column class is CodeHook,
      // not to a fixed index.
      table.setDefaultEditor(CodeHook.class, new CodeHookCellEditor());
      table.setDefaultRenderer(CodeHook.class, new CodeHookCellRenderer());
      // Lets a keystroke that starts editing move focus into the editor's panel rather than leave
      // it on the table.
      table.setSurrendersFocusOnKeystroke(true);
      
   }

   @Override
   protected Object getValueAt(IValidation v, int col)
   {
      // Any column index other than the two known ones yields null.
      Object value = null;
      
      switch (col)
      {
         case SELECTOR:
            value = "";
            break;
            
         case VALIDATION:
            value = v;
            break;
      }
      
      return value;
   }

   @Override
   protected boolean isCellEditable(IValidation v, int col)
   {
      boolean rc = false;
      
      switch (col)
      {
         case SELECTOR:
            rc = false;
            break;
            
         case VALIDATION:
            rc = true;
            break;
      }

      return rc;
   }

   @Override
   protected void setValueAt(Object aValue, IValidation v, int col)
   {
      switch (col)
      {
         case SELECTOR:
            break;
            
         case VALIDATION:
            // A value equal to the current one is ignored; otherwise only the first list entry
            // equal to v is replaced in place, and if none matches the list is left unchanged.
            if (!aValue.equals(v))
            {
               IValidation validation = (IValidation)aValue;
               List vals = getRowList();
               for (int i=0; i<vals.size(); i++)
               {
                  if (vals.get(i).equals(v))
                  {
                     vals.set(i, validation);
                     break;
                  }
               }
            }
            break;
      }
   }
   
   /**
    * Returns a new action that wraps the inherited remove action, keeps its enabled state, and
    * runs it only once no selected row holds a referenced validation.
    */
   public AbstractAction getRemoveSelectedAction()
   {
      final AbstractAction sa = super.getRemoveSelectedAction();

      return new AbstractAction("", 
                                OracleIcons.getIcon("delete.png"))
      {
         public void actionPerformed(ActionEvent e) 
         {
            boolean proceed = true;
            // The scan covers rowCount rows from the first selected one, e.g. rows 3, 4 and 5 when
            // row 3 is selected with a count of 3.
            int rowStart = getSelectedRow();
            int rowCount = getSelectedRowCount();
            
            // Refuse removal when any selected validation is still referenced
            for (int row=0; row<rowCount; row++)
            {
               Object obj = getValueAt(row+rowStart, VALIDATION);
               
               // Only values that are CodeHook instances are checked; any other value never blocks
               // removal.
               if (obj instanceof CodeHook)
               {
                  // The use is looked up by the hook's owner id; the first hit shows one error and
                  // stops the scan.
                  if (UtUtils.isValidationUsed(((CodeHook)obj).getOwnerId()))
                  {
                     MessageDialog.error(Ide.getMainWindow(),
                                         UiArb.getString("REFERENCED_VALIDATION"), 
                                         UiArb.getString("REFERENCED_VALIDATION_TITLE"), 
                                         null);
                     
                     proceed = false;
                     break;
                  }
               }
            }
               
            if (proceed)
            {
               // Runs the inherited removal with the same event only when every checked row
               // passed.
               sa.actionPerformed(e);
            }            
         }
         
         public boolean isEnabled()
         {
            return sa.isEnabled();
         }
      };
   }

   /**
    * Builds a fresh CodeHookPanel each time editing starts and keeps it in editor for
    * getCellEditorValue.
    */
   class CodeHookCellEditor
      extends AbstractCellEditor
   implements TableCellEditor
   {
      CodeHookPanel editor;

      public Component getTableCellEditorComponent(final JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   final int row,
                                                   final int column)
      {
          editor = new CodeHookPanel((ICodeHook)value, _lookup);
          editor.setEditable(isEditable());
          
          // Writes the panel's current hook to the table model at this row and column as soon as
          // the panel fires CODE_HOOK, rather than waiting for editing to stop.
          editor.addPropertyChangeListener("CODE_HOOK", 
                                           new PropertyChangeListener()
          {
              public void propertyChange(PropertyChangeEvent e)
              {
                  table.getModel().setValueAt(editor.getCodeHook(), 
                                              row, column);
              }
          });
          
          return editor;
      }

      public Object getCellEditorValue()
      {
          // Null until a first editing session has built a panel.
          return editor == null ? null : editor.getCodeHook();
      }
   }

   /**
    * One shared empty label is returned for every null cell in every table.
    */
   private static Component DUMMY_RENDERER = new JLabel();

   class CodeHookCellRenderer
      implements TableCellRenderer
   {
       /**
        * Builds a new panel on each paint and sets that row's height to the panel's preferred
        * height, so each row is as tall as its own hook needs.
        */
       public Component getTableCellRendererComponent(JTable table,
                                                      Object value,
                                                      boolean isSelected,
                                                      boolean hasFocus,
                                                      int row,
                                                      int col)
       {
           if (null == value)
           {
               return DUMMY_RENDERER;
           }
           CodeHookPanel cp = new CodeHookPanel((ICodeHook)value, _lookup);
           
           table.setRowHeight(row, cp.getPreferredSize().height);
           cp.setEditable(isEditable());
           
           if (hasFocus)
           {
               // The look and feel's focus border marks the focused cell; if it defines none, the
               // panel keeps its own border.
               Border border = UIManager.getBorder("Table.focusCellHighlightBorder");
               
               if (border != null) 
               {
                   cp.setBorder(border);
               }
           }

           return cp;
       }
   }
}
