/* Stand-in for the host IDE's table editors and renderers of data values (written from this project's callers). */
package oracle.dbtools.raptor.datatypes.ui;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Cells show a value's display text ("(null)" for NULL). Editors hand back either the DataValue
 * picked or the text typed, which the data type converts (empty text is NULL).
 */
public final class DataValueUtils {
    private DataValueUtils() {
    }

    /** Text field editor (a TRUE/FALSE/NULL box for enumerated types). */
    public static TableCellEditor getTableCellEditor(DataValue value) {
        if (value.getDataType().isEnumeration()) {
            List<DataValue> choices = new java.util.ArrayList<>(value.getDataType().getEnumerationValues());
            choices.add(value.getDataType().getDataValue(null));
            return comboEditor(choices, false);
        }
        return new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object v, boolean sel, int row, int col) {
                return super.getTableCellEditorComponent(table, text(v), sel, row, col);
            }
        };
    }

    /** Editable box offering the given values; typed text is returned as is. */
    public static TableCellEditor getTableCellEditor(DataValue value, List<DataValue> choices) {
        return comboEditor(choices, !value.getDataType().isEnumeration());
    }

    public static TableCellRenderer getTableCellRenderer(DataValue value) {
        return new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object v) {
                setText(v instanceof DataValue ? ((DataValue) v).getStringValue().toString() : v == null ? "" : v.toString());
            }
        };
    }

    private static DefaultCellEditor comboEditor(List<DataValue> choices, boolean editable) {
        JComboBox<Object> box = new JComboBox<>(choices.toArray());
        box.setEditable(editable);
        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object v, int i, boolean sel, boolean focus) {
                Object shown = v instanceof DataValue ? ((DataValue) v).getStringValue().toString() : v;
                return super.getListCellRendererComponent(list, shown, i, sel, focus);
            }
        });
        box.setEditor(new BasicComboBoxEditor() {
            private Object item;

            @Override
            public void setItem(Object v) {
                item = v;
                editor.setText(text(v));
            }

            @Override
            public Object getItem() {
                String t = editor.getText();
                return item != null && t.equals(text(item)) ? item : t;
            }
        });
        return new DefaultCellEditor(box);
    }

    /** Text to edit: display text, empty for NULL. */
    private static String text(Object v) {
        if (v instanceof DataValue) {
            DataValue dv = (DataValue) v;
            return dv.isNull() ? "" : dv.getStringValue().toString();
        }
        return v == null ? "" : v.toString();
    }
}
