/*
 * Builds cell editors and renderers for DataValue table cells and assigns component names for QA
 * lookup. Names come from formatNameForQA, which strips whitespace from each leaf, turns dots
 * inside a leaf into dashes and joins leaves with dots, so a dot only ever separates levels.
 * nameForQA and nameButtonsForQA use it to name a combo box and its button, or a toolbar and its
 * buttons.
 */
package oracle.dbtools.unit_test.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ui.DataValueUtils;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;

public class UiUtils {
    private static final char QA_NAME_SEP_CHAR = '.';
    
    public static TableCellEditor getTableCellEditor(DataValue dataVal) {
        // Casts the editor to DefaultCellEditor and sets it to start editing on a single click.
        DefaultCellEditor cellEditor =
            (DefaultCellEditor)DataValueUtils.getTableCellEditor(dataVal);
        cellEditor.setClickCountToStart(1);
        return cellEditor;
    }
    
    public static TableCellEditor getTableCellEditor(DataValue dataVal,List<DataValue> dataVals) {
        DefaultCellEditor cellEditor =
            (DefaultCellEditor)DataValueUtils.getTableCellEditor(dataVal,dataVals);
        cellEditor.setClickCountToStart(1);
        return cellEditor;
    }

    public static TableCellRenderer getTableCellRenderer(DataValue dataVal) {
        return DataValueUtils.getTableCellRenderer(dataVal);
    }

    /**
     * A null name becomes empty, so "a.b c" gives "a-bc" and null gives "".
     */
    private static String formatLeafNameForQA(String name) {
        // No spaces
        name = name == null? "": name;
        int length = name.length();
        StringBuilder f = new StringBuilder(length);
        char c;
        
        for (int i = 0; i < length; ++i) {
            c = name.charAt(i);
            if ( ! Character.isWhitespace(c) )
                f.append(c);
        }
        
        return f.toString().replace('.', '-');
    }
    
    public static String formatNameForQA(String ... leaves) {
        StringBuilder sb = new StringBuilder();
        // Empty leaves are skipped only while nothing has been written, so ("", "x") gives "x" but
        // ("a", "") gives "a."; ("My Table", "a.b") gives "MyTable.a-b".
        for (String leaf : leaves) {
            if ( 0 < sb.length() )
                sb.append(QA_NAME_SEP_CHAR); 
            if ( ! (0 == sb.length() && leaf.isEmpty()) )
                sb.append(formatLeafNameForQA(leaf));
        }
        return sb.toString();
    }
    
    public static void nameForQA(JComboBox jComboBox, String prefix, String ... nameincr) {
        // The formatted prefix gets "ComboBox" appended, and any nameincr leaves are put before
        // it. For prefix "Data Type" and nameincr "Edit", the box is named
        // "Edit.DataTypeComboBox". Its first JButton child, if any, is named
        // "Edit-DataTypeComboBox.SelectButton", because the whole name is reformatted as one leaf.
        prefix = formatNameForQA(prefix);
        prefix += "ComboBox";
        if ( null != nameincr ) {
            ArrayList<String> incrNameValues = new ArrayList<>(Arrays.asList(nameincr));
            incrNameValues.add(prefix);
            prefix = formatNameForQA(incrNameValues.toArray(nameincr));
        }
        
        String postfix = "SelectButton";
        jComboBox.setName(prefix);
        for (Component c : jComboBox.getComponents()) {
            if ( c instanceof JButton) {
                JButton b = (JButton)c;
                b.setName(formatNameForQA(prefix, postfix));
                break;
            }
        }
    }
    
    public static void nameButtonsForQA(Toolbar t, String prefix) {
        if ( null == t )
            return;
        
        prefix = formatNameForQA(prefix);
        prefix += "Toolbar";
        t.setName(prefix);
        
        String postfix = "";
        // Each button gets the toolbar name plus its IdeAction's command name and "Button".
        // Buttons without an IdeAction get just "Button", so several of them may share one name.
        for (Component c : t.getComponents()) {
            if ( c instanceof AbstractButton) {
                AbstractButton b = (AbstractButton)c;
                Action a = b.getAction();
                postfix = "";
                if ( a instanceof IdeAction ) {
                    postfix = Ide.findCmdName(((IdeAction)a).getCommandId()); 
                }
                postfix = formatNameForQA(postfix);
                postfix += "Button";
                b.setName(formatNameForQA(prefix, postfix));
            } else {
                int i = 1;
            }
        }
    }
}
